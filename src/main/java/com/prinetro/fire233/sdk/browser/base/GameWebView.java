/*
 * Base for a game view that wraps a web engine. The constructor builds the FrameLayout that the
 * host adds to its window, and it links the activity as ActivityInterface when the activity
 * implements it. Subclasses supply the engine work through the abstract methods and by overriding
 * empty hooks such as loadUrl, goBack, resume and syncCurrentState. Page script reaches native
 * code through Bridge, which moves each call onto the UI thread before calling onHandleClearCache.
 */
package com.prinetro.fire233.sdk.browser.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.smtt.export.external.interfaces.JsResult;

import java.util.Map;

/**
 * A game page in a web view. mMainContentView holds the web view; the host adds it to its window.
 */
public abstract class GameWebView implements GameWebViewDelegate {

    /**
     * One shared instance of match-parent parameters for views that fill their container.
     */
    protected static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    /** The host activity, told of what the page asks of the app, such as "close_app". */
    public interface ActivityInterface {
        void onMessage(String id, Object data);
    }

    /** The current page. */
    public static class State {
        public String mUrl = "";
        public String mOriginalUrl;
        public String mTitle;
        public Bitmap mFavicon;
    }

    /** Carries the page's calls to this view, on the UI thread. */
    public class Bridge {
        public void clearCache(final boolean refreshPage, final boolean killProcess) {
            // Calls exposed to page script can run off the UI thread, so the work is posted to the
            // activity's UI thread; clearCache returns before onHandleClearCache runs.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onHandleClearCache(refreshPage, killProcess);
                }
            });
        }
    }

    protected Activity mContext;
    protected FrameLayout mMainContentView;
    /**
     * Stays null when the context does not implement ActivityInterface.
     */
    protected ActivityInterface mActivityInterface;
    protected Bridge mBridge = new Bridge();
    protected State mCurrentState = new State();

    public GameWebView(Activity context, boolean showTitleBar) {
        mContext = context;
        mMainContentView = new FrameLayout(context);
        if (context instanceof ActivityInterface) {
            mActivityInterface = (ActivityInterface) context;
        }
    }

    public abstract void initWebView();

    public abstract void onHandleClearCache(boolean refreshPage, boolean killProcess);

    public abstract void exposeJsInterface();

    public abstract boolean isWebViewInitComplete();

    public abstract boolean canGoBack();

    public abstract boolean canGoForward();

    public abstract boolean onJsConfirm(String url, String message, String defaultValue, JsResult result);

    public FrameLayout getMainContentView() {
        return mMainContentView;
    }

    @Override
    public Activity getActivity() {
        return mContext;
    }

    /**
     * At this level the extra headers are dropped and only the URL goes to the one-argument form;
     * a subclass that needs the headers overrides this method.
     */
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        loadUrl(url);
    }

    public void loadUrl(String url) {
    }

    public void goBack() {
    }

    public void goForward() {
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        // Lets a subclass refresh mCurrentState at the start of each page load; the base
        // syncCurrentState does nothing.
        syncCurrentState();
    }

    protected void syncCurrentState() {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }

    public void onReload() {
    }

    public void onStopLoading() {
    }
}
