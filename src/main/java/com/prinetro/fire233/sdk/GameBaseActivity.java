/*
 * Hosts the game in a web view that openGame builds and stacks on top of the activity's existing
 * content, then forwards back presses and lifecycle calls to it. Until openGame runs, mGameWebView
 * is null, and each override checks for that. The page reaches the activity through onMessage,
 * because GameWebView picks up this activity as its ActivityInterface.
 */
package com.prinetro.fire233.sdk;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.prinetro.fire233.sdk.browser.base.GameWebView;
import com.prinetro.fire233.sdk.browser.x5webview.GameX5WebView;

/**
 * Hosts the game: the game page opens in a GameX5WebView over the activity's own screen.
 */
public class GameBaseActivity extends Activity implements GameWebView.ActivityInterface {

    protected GameX5WebView mGameWebView;

    public void openGame(String url) {
        // Each call builds a new view, and addContentView places it full screen over whatever the
        // window already shows.
        mGameWebView = new GameX5WebView(this, false);
        mGameWebView.exposeJsInterface();
        addContentView(mGameWebView.getMainContentView(),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mGameWebView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the page history first; the activity handles the key only when there is no
        // history left.
        if (keyCode == KeyEvent.KEYCODE_BACK && mGameWebView != null && mGameWebView.canGoBack()) {
            mGameWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mGameWebView != null) {
            mGameWebView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mGameWebView != null) {
            mGameWebView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mGameWebView != null) {
            mGameWebView.destroy();
        }
    }

    @Override
    public void onMessage(String id, Object data) {
        if ("close_app".equals(id)) {
            finish();
        }
    }
}
