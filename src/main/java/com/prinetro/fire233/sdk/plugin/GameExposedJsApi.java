package com.prinetro.fire233.sdk.plugin;

import android.webkit.JavascriptInterface;

import com.prinetro.fire233.sdk.browser.base.GameWebView;

/**
 * The native API that the game page sees as AppExt.
 */
public class GameExposedJsApi {

    private final GameWebView.Bridge mBridge;

    public GameExposedJsApi(GameWebView.Bridge bridge) {
        mBridge = bridge;
    }

    @JavascriptInterface
    public void clearCache(boolean refreshPage, boolean killProcess) {
        mBridge.clearCache(refreshPage, killProcess);
    }
}
