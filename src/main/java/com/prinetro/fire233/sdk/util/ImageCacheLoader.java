/*
 * Decides which web requests are images that may be served from the app's assets, and checks
 * whether a given path exists there. One instance is kept per Context: getInstance replaces it
 * whenever a different Context object is passed.
 */
package com.prinetro.fire233.sdk.util;

import android.content.Context;
import android.net.Uri;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.prinetro.fire233.sdk.browser.x5webview.GameX5WebViewClient;

import java.io.IOException;
import java.io.InputStream;

/**
 * Finds the game's images in the app's assets, under GameX5WebViewClient.ASSETS_PREFIX.
 */
public class ImageCacheLoader {

    private static ImageCacheLoader sInstance;
    private final Context mContext;

    private ImageCacheLoader(Context context) {
        mContext = context;
    }

    public static synchronized ImageCacheLoader getInstance(Context context) {
        // Contexts are compared by identity, so passing another activity rebuilds the loader
        // instead of reusing the one bound to the old context.
        if (sInstance == null || sInstance.mContext != context) {
            sInstance = new ImageCacheLoader(context);
        }
        return sInstance;
    }

    public boolean shouldLoadFromCache(WebResourceRequest request) {
        String path = request.getUrl().getPath();
        // Matches only a lowercase .png or .jpg at the end of the path. The query is not part of
        // getPath, so /img/a.png?v=2 matches and /img/A.PNG does not.
        return path != null && (path.endsWith(".png") || path.endsWith(".jpg"));
    }

    public ImageCacheItem getImageCacheItem(Uri uri) {
        String path = uri.getPath();
        return inAssets(mContext, path) ? new ImageCacheItem(path) : null;
    }

    /** Whether the assets hold ASSETS_PREFIX + path. */
    static boolean inAssets(Context context, String path) {
        // Opening the file is the existence check. The stream is closed at once, and any
        // IOException, a missing file included, gives false.
        try {
            InputStream stream = context.getAssets().open(GameX5WebViewClient.ASSETS_PREFIX + path);
            stream.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static class ImageCacheItem {
        public final String imageLocalPath;

        public ImageCacheItem(String imageLocalPath) {
            this.imageLocalPath = imageLocalPath;
        }
    }
}
