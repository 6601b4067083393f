/*
 * Wraps a Tencent X5 WebView inside the shared GameWebView shell, so that navigation, lifecycle
 * and state calls from the base class are also applied to the X5 view. The constructor calls
 * initWebView, which builds the view, attaches GameX5WebViewClient, applies GameX5WebViewSettings
 * and sets isInitialized. Most forwarding methods check isWebViewInitComplete first, so they do
 * nothing before that setup. onHandleClearCache runs the private cache, cookie, form and database
 * clearing helpers in order, then can reload the page or ask the host to close the app.
 */
package com.prinetro.fire233.sdk.browser.x5webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewDatabase;
import com.prinetro.fire233.sdk.browser.base.GameWebView;
import com.prinetro.fire233.sdk.plugin.GameExposedJsApi;

import java.io.File;
import java.util.Map;

public class GameX5WebView extends GameWebView {

    public static final String TAG = "GameX5WebView";

    // 是否初始化完毕
    private boolean isInitialized = false;

    /**
     * Created only in initWebView; stays null until then, which the null checks below guard
     * against.
     */
    private WebView mX5WebView;

    /**
     * 应用缓存目录
     */
    private static final String APP_CACHE_DIRNAME = "/webcache";

    /**
     * initWebView runs after the base constructor, so mContext and mMainContentView must already
     * be set by then.
     */
    public GameX5WebView(Activity context, boolean showTitleBar) {
        super(context, showTitleBar);
        initWebView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void initWebView() {
        // The view is added to mMainContentView before any settings are applied. isInitialized is
        // set only after all three settings passes.
        mX5WebView = new WebView(mContext);
        mX5WebView.setLayoutParams(COVER_SCREEN_PARAMS);
        mMainContentView.addView(mX5WebView);
        mX5WebView.setWebViewClient(new GameX5WebViewClient(this));
        GameX5WebViewSettings settings = new GameX5WebViewSettings(mX5WebView.getSettings(), mContext);
        settings.syncStaticSettings();
        settings.syncSharedSettings();
        settings.syncSettings();
        isInitialized = true;

        //添加Cookie
        CookieManager cookieManager = CookieManager.getInstance();
        // Third-party cookies need API 21 or higher, so below that only first-party cookies are
        // accepted.
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(mX5WebView, true);
        }
    }

    /**
     * 清除缓存操作
     *
     * @param refreshPage 是否需要刷新当前页面
     * @param killProcess 是否需要关闭当前app
     */
    @Override
    public void onHandleClearCache(boolean refreshPage, boolean killProcess) {
        // 清除缓存相关
        try {
            // All four steps share one try block, so an exception in an earlier step skips the
            // later ones.
            clearCache();
            clearCookie();
            clearFormData();
            clearDatabaseFile();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 刷新当前页面
        if (refreshPage && mX5WebView != null) {
            // LOAD_NO_CACHE stays set after this reload and affects every later load as well.
            mX5WebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            mX5WebView.loadUrl(mX5WebView.getUrl());
        }

        // 可自行选择是否需要退出当前app
        if (killProcess && mX5WebView != null) {
            // Clients are detached and JavaScript is turned off before the host is told to close,
            // so the page cannot run code or call back while the app shuts down.
            mX5WebView.setWebChromeClient(null);
            mX5WebView.setWebViewClient(null);
            mX5WebView.getSettings().setJavaScriptEnabled(false);
            mX5WebView.clearCache(true);

            // 通知宿主关闭当前app
            mActivityInterface.onMessage("close_app", null);
        }
    }


    /**
     * 向javascript暴露native接口
     */
    @Override
    public void exposeJsInterface() {
        if (mX5WebView != null) {
            // Pages reach the GameExposedJsApi methods through a global JavaScript object named
            // AppExt.
            mX5WebView.addJavascriptInterface(new GameExposedJsApi(mBridge), "AppExt");
        }
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Override
    public void loadUrl(String url) {
        // Null or empty URLs are ignored and reach neither the base class nor the X5 view.
        if (!TextUtils.isEmpty(url)) {
            super.loadUrl(url);
            if (mX5WebView != null) {
                mX5WebView.loadUrl(url);
            }
        }
    }

    @Override
    public boolean isWebViewInitComplete() {
        // Both conditions are needed: the flag shows that setup finished, and the null check
        // covers a missing view.
        return isInitialized && mX5WebView != null;
    }

    @Override
    public boolean canGoBack() {
        return isWebViewInitComplete() && mX5WebView.canGoBack();
    }

    @Override
    public boolean canGoForward() {
        return isWebViewInitComplete() && mX5WebView.canGoForward();
    }

    @Override
    public boolean onJsConfirm(String url, String message, String defaultValue, JsResult result) {
        // Gives false for every confirm dialog and never calls the JsResult.
        return false;
    }

    @Override
    public void goBack() {
        super.goBack();
        if (isWebViewInitComplete()) {
            mX5WebView.goBack();
        }
    }

    @Override
    public void goForward() {
        super.goForward();
        if (isWebViewInitComplete()) {
            mX5WebView.goForward();
        }
    }

    @Override
    protected void syncCurrentState() {
        super.syncCurrentState();
        if (isWebViewInitComplete()) {
            mCurrentState.mUrl = mX5WebView.getUrl();
            // A null URL is stored as "", so readers of mCurrentState.mUrl never get null from
            // here.
            if (mCurrentState.mUrl == null) {
                mCurrentState.mUrl = "";
            }
            mCurrentState.mOriginalUrl = mX5WebView.getOriginalUrl();
            mCurrentState.mTitle = mX5WebView.getTitle();
            mCurrentState.mFavicon = mX5WebView.getFavicon();
        }
    }

    @Override
    public void resume() {
        super.resume();
        // The X5 view is resumed only on API levels above 11 (Honeycomb).
        if (isWebViewInitComplete() && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            mX5WebView.onResume();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (isWebViewInitComplete() && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            mX5WebView.onPause();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (isWebViewInitComplete()) {
            mX5WebView.destroy();
        }
    }


    @Override
    public void onReload() {
        super.onReload();
        if (null != mX5WebView) {
            mX5WebView.reload();
        }
    }

    @Override
    public void onStopLoading() {
        super.onStopLoading();
        mX5WebView.stopLoading();
    }

    /**
     * 返回X5 webview
     *
     * @return
     */
    public WebView getWebView() {
        return mX5WebView;
    }


    /**
     * Always returns true. A non-empty URL is loaded into the X5 view here.
     */
    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        if (!TextUtils.isEmpty(url)) {
            mX5WebView.loadUrl(url);
        }
        return true;
    }


    /** 清除WebView缓存 */
    private void clearCache() {
        if (mX5WebView != null) {
            mX5WebView.clearCache(true);
        }
    }

    /** 清除WebView的Cookie */
    @SuppressWarnings("deprecation")
    private void clearCookie() {
        // The sync manager is created before use, so the getInstance call below returns an
        // instance even if none existed before.
        CookieSyncManager.createInstance(mContext);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }

    /** 清除WebView缓存中的表单数据 */
    @SuppressWarnings("deprecation")
    private void clearFormData() {
        WebViewDatabase webViewDatabase = WebViewDatabase.getInstance(mContext);
        webViewDatabase.clearFormData();

        mX5WebView.clearFormData();
    }

    /**
     * 清除WebView缓存中的数据库数据，删除数据库失败时改为直接删除缓存目录
     */
    private void clearDatabaseFile() {
        try {
            // deleteDatabase以返回值表示失败，删除databases失败或有异常都采用下面删除文件的方式
            if (!mContext.deleteDatabase("webview.db") | !mContext.deleteDatabase("webviewCache.db")) {
                throw new IllegalStateException("webview databases not deleted");
            }
        } catch (Exception e) {
            // The fallback removes cacheDir/webviewCache and filesDir/webcache, each only if it
            // exists.
            File webviewCache = new File(mContext.getCacheDir()
                    .getAbsolutePath() + "/webviewCache");
            if (webviewCache.exists()) {
                deleteFile(webviewCache);
            }
            // 清除应用缓存目录
            File webcacheCache = new File(mContext.getFilesDir()
                    .getAbsolutePath() + APP_CACHE_DIRNAME);
            if (webcacheCache.exists()) {
                deleteFile(webcacheCache);
            }
        }
    }

    /** 删除文件，若是目录则递归删除其中内容后再删除目录本身 */
    @SuppressWarnings("unused")
    public void deleteFile(File file) {
        // Works depth first: for a directory holding a.txt and sub/b.txt, it deletes b.txt, then
        // sub, then a.txt, and only then the emptied directory.
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
            }
            file.delete();
        }
    }


}
