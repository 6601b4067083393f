/*
 * Follows the same pattern as ImageCacheLoader for script requests. Paths ending in .js or .modo
 * are candidates, and getJSCacheItem returns an item only when the assets hold the path, using
 * ImageCacheLoader.inAssets for the check. One instance is kept per Context object.
 */
package com.prinetro.fire233.sdk.util;

import android.content.Context;
import android.net.Uri;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;

/**
 * Finds the game's scripts in the app's assets, under GameX5WebViewClient.ASSETS_PREFIX.
 */
public class JavaScriptCacheLoader {

    private static JavaScriptCacheLoader sInstance;
    private final Context mContext;

    private JavaScriptCacheLoader(Context context) {
        mContext = context;
    }

    public static synchronized JavaScriptCacheLoader getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context) {
            sInstance = new JavaScriptCacheLoader(context);
        }
        return sInstance;
    }

    public boolean shouldLoadFromCache(WebResourceRequest request) {
        String path = request.getUrl().getPath();
        return path != null && (path.endsWith(".js") || path.endsWith(".modo"));
    }

    public JSCacheItem getJSCacheItem(Uri uri) {
        String path = uri.getPath();
        // For a URL with the path /js/main.js, the item holds /js/main.js and the name main.js; a
        // path missing from the assets gives null.
        return ImageCacheLoader.inAssets(mContext, path) ? new JSCacheItem(path, uri.getLastPathSegment()) : null;
    }

    public static class JSCacheItem {
        public final String jsLocalPath;
        public final String jsName;

        public JSCacheItem(String jsLocalPath, String jsName) {
            this.jsLocalPath = jsLocalPath;
            this.jsName = jsName;
        }
    }
}
