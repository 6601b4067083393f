package com.prinetro.fire233.sdk.browser.x5webview;

import android.content.Context;
import android.os.Build;

import com.tencent.smtt.sdk.WebSettings;
import com.prinetro.fire233.sdk.browser.base.GameBaseSettings;
import com.prinetro.fire233.sdk.config.GamePreferences;

public class GameX5WebViewSettings extends GameBaseSettings {
    private WebSettings mWebViewSettings;
    private Context mContext;

    public GameX5WebViewSettings(WebSettings settings, Context context) {
        mWebViewSettings = settings;
        mContext = context;
    }

    public void syncSettings() {
        super.syncSettings();

        GamePreferences pref = GamePreferences.getInstance();

        if (mWebViewSettings != null) {
            // 设置
            // 1.Is JavaScript enabled or disabled
            mWebViewSettings.setJavaScriptEnabled(pref.enableJavascript());
        }
    }

    /**
     * 设置webview不变的配置项
     *
     */
    public void syncStaticSettings() {
        super.syncStaticSettings();
        if (mWebViewSettings != null) {
            /*
             * 需要当用户点击文档中的字段输入文本时，Webview能够获取焦点，则需要设置
             */
            mWebViewSettings.setNeedInitialFocus(true);

            // 允许后台打开多窗口。需要App在回调方法onCreateWindow中为新窗口提供WebView。如果没有提供，传递的消息将会是空的。
            mWebViewSettings.setSupportMultipleWindows(true);

            // The ContentProvider access is not enabled by default. If you
            // enable this access then you should also make sure that there
            // is no malicious code inside your content providers.
            mWebViewSettings.setAllowContentAccess(true);

            /*
             * 设置本地应用缓存Application Cache
             *
             * @deprecated use {@link android.webkit.WebSettings#setDomStorageEnabled(boolean)
             * } (for localStorage) and/or {@link android.webkit.WebSettings#setDatabaseEnabled(boolean)
             * } (for WebSQL) instead.
             */
            mWebViewSettings.setAppCacheEnabled(true);

            // Enable Database storage API
            mWebViewSettings.setDatabaseEnabled(true);

            // Enable DOM storage API
            mWebViewSettings.setDomStorageEnabled(true);

            // Enable geolocation
            mWebViewSettings.setGeolocationEnabled(true);

            // 设置定位的数据库路径
            String dir = mContext.getDir("geolocation", Context.MODE_PRIVATE).getPath();
            mWebViewSettings.setGeolocationDatabasePath(dir);

            /*
             * Return true if javascript is able to open a window automatically. The return value indicates whether
             * JavaScript may automatically open a window without a user gesture
             *
             * @return true if JavaScript can open window automatically
             */
            mWebViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);

            /*
             * Set whether the WebView should save form data.
             */
            mWebViewSettings.setSaveFormData(true);

            /*
             * 设置Viewport使用可视区域无效 =
             * TRUE时布局宽度使用双倍可视区域对于在Html中未设置视口标记的情况时，此设置决定web页面被初次加载时缩放的级别 =
             * FALSE时视口加载WEBVIEW默认的宽度
             */
            mWebViewSettings.setUseWideViewPort(true);

            /**
             * 此设置的WebView载入网页是否具有普通浏览的布局，全面屏幕视图。 = true：WebView以全部缩小的方式加载网页（web page）。
             * = false：普通浏览 注意此设置只有UseWideViewPort设置为TRUE时生效。
             */
            mWebViewSettings.setLoadWithOverviewMode(true);

            // 允许媒体无需用户手势即可播放
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mWebViewSettings.setMediaPlaybackRequiresUserGesture(false);
            }
        }
    }

    /**
     * 设置webview的全局配置项，基本不会变动
     *
     */
    public void syncSharedSettings() {
        super.syncSharedSettings();
    }

    public void onSettingsChanged() {
        super.onSettingsChanged();
    }
}
