package com.prinetro.fire233.sdk.browser.x5webview;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.qq.gdt.action.GDTAction;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.prinetro.fire233.sdk.GameSDKAndroid;
import com.prinetro.fire233.sdk.browser.base.GameWebViewDelegate;
import com.prinetro.fire233.sdk.util.ImageCacheLoader;
import com.prinetro.fire233.sdk.util.JavaScriptCacheLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONObject;

public class GameX5WebViewClient extends WebViewClient {

    /**
     * Prefix for asset paths. An item whose local path is "/a.png" is opened from "res/a.png".
     */
    public static final String ASSETS_PREFIX = "res";		// 缓存资源在assets中的目录
    /**
     * Amount in hundredths, set by a /preparepay request and set back to 0 once a purchase has
     * been logged.
     */
    private int lastPayMoney = 0;
    private String sdkChannel = "";

    private GameWebViewDelegate mWebViewDelegate;

    /**
     * The channel comes from the "sdk_channel" meta-data entry. If reading it throws, for example
     * when the app has no meta-data bundle, the channel is set to "".
     */
    public GameX5WebViewClient(GameWebViewDelegate delegate) {
        mWebViewDelegate = delegate;
        // 从meta-data读取渠道标识
        try {
            ApplicationInfo appInfo = delegate.getActivity().getPackageManager()
                    .getApplicationInfo(delegate.getActivity().getPackageName(),
                            PackageManager.GET_META_DATA);
            sdkChannel = appInfo.metaData.getString("sdk_channel");
            Log.d("GameX5WebView", "get channel:" + sdkChannel);
        } catch (Exception e) {
            e.printStackTrace();
            sdkChannel = "";
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean isShouldOverrideUrlLoading = true;
        if (!TextUtils.isEmpty(url) && url.toLowerCase().startsWith("weixin://")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                mWebViewDelegate.getActivity().startActivity(intent);
            } catch (Exception e) {
            }
        } else if (!TextUtils.isEmpty(url) && url.toLowerCase().startsWith("mqqopensdkapi://")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                mWebViewDelegate.getActivity().startActivity(intent);
            } catch (Exception e) {
            }
        } else {
            // Other URLs are loaded here, and the delegate decides the return value.
            // GameX5WebView's version loads the URL as well and always returns true.
            view.loadUrl(url);
            isShouldOverrideUrlLoading = mWebViewDelegate.shouldOverrideUrlLoading(url);
        }
        return isShouldOverrideUrlLoading;
    }

    /**
     * 页面开始加载时通知代理
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        mWebViewDelegate.onPageStarted(url, favicon);
    }

    /**
     * 拦截URL方法
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest webResourceRequest) {
        try {
            // Logging errors are caught so that they never stop the cache lookup below.
            userActionLog(webResourceRequest.getUrl().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The asset cache is used only when the game id is exactly "1". All other requests go to
        // the default handling.
        if (GameSDKAndroid.getGameMicroClientGameId() != null &&
                GameSDKAndroid.getGameMicroClientGameId().equals("1")) {
            try {
                // Images are checked before scripts. If a loader has no item for the URL, the
                // request falls back to the default handling.
                if (ImageCacheLoader.getInstance(mWebViewDelegate.getActivity()).shouldLoadFromCache(webResourceRequest)) {
                    try {
                        ImageCacheLoader.ImageCacheItem imageItem = ImageCacheLoader.getInstance(mWebViewDelegate.getActivity()).getImageCacheItem(webResourceRequest.getUrl());
                        if (imageItem == null) {
                            return super.shouldInterceptRequest(view, webResourceRequest);
                        } else {
                            // 获取cache资源
                            InputStream stream = mWebViewDelegate.getActivity().getAssets().open(ASSETS_PREFIX + imageItem.imageLocalPath);
                            // Every cached image is served as image/png, whatever its file
                            // extension.
                            return new WebResourceResponse("image/png", "UTF-8", stream);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        super.shouldInterceptRequest(view, webResourceRequest);
                    }
                } else if (JavaScriptCacheLoader.getInstance(mWebViewDelegate.getActivity()).shouldLoadFromCache(webResourceRequest)) {
                    try {
                        JavaScriptCacheLoader.JSCacheItem jsItem = JavaScriptCacheLoader.getInstance(mWebViewDelegate.getActivity()).getJSCacheItem(webResourceRequest.getUrl());
                        if (jsItem == null) {
                            return super.shouldInterceptRequest(view, webResourceRequest);
                        } else {
                            InputStream stream = mWebViewDelegate.getActivity().getAssets().open(ASSETS_PREFIX + jsItem.jsLocalPath);
                            // Items whose name ends in ".modo" are served as binary data. Any
                            // other script item is served as JavaScript.
                            if (jsItem.jsName.endsWith(".modo")) {
                                return new WebResourceResponse("application/octet-stream", "UTF-8", stream);
                            } else {
                                return new WebResourceResponse("application/javascript", "UTF-8", stream);
                            }
                        }
                    } catch (Exception exception) {
                        return super.shouldInterceptRequest(view, webResourceRequest);
                    }
                } else {
                    Log.i("sss", "shouldOverrideUrlLoading3333");
                }
            } catch (Exception e) {
                return super.shouldInterceptRequest(view, webResourceRequest);
            }
        }

        return super.shouldInterceptRequest(view, webResourceRequest);
    }


    // user action count start
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void userActionLog(String url) {
        // 市场
        if (sdkChannel.equals("marketappsdk")) {
            marketAppSdkActionLog(url);
        }

    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void marketAppSdkActionLog(String url) {
        if (!"".equals(url)) {
            // Checks run in order, so a URL that matches createRoleLog is never also treated as a
            // payment.
            if (url.contains("log/createRoleLog")) {

                SharedPreferences sharedPreferences = mWebViewDelegate.getActivity()
                        .getSharedPreferences(
                                "market_app_sdk_data", // 本地化存储key
                                Context.MODE_PRIVATE);
                // The count is stored in private preferences. Only the first createRoleLog seen
                // with a count of 0 logs REGISTER and stores 1. Later ones only increase the
                // count, so REGISTER is not logged again unless that data is cleared.
                int createRoleCount = sharedPreferences.getInt("create_role_count", 0);
                if (createRoleCount == 0) {
                    // register
                    GDTAction.logAction("REGISTER");
                    createRoleCount = 1;
                } else {
                    createRoleCount = createRoleCount + 1;
                }
                SharedPreferences.Editor sharedata = sharedPreferences.edit()
                        .putInt("create_role_count", createRoleCount);
                sharedata.commit();

            } else if (url.contains("/preparepay")) {
                try {
                    HashMap<String, String> urlParams = getParameter(url);
                    String paymentAmount = urlParams.get("payment_amount");
                    // Stores the amount times 100. For "payment_amount=12" it stores 1200. A
                    // missing or non-integer amount throws, the error is caught, and the previous
                    // value is kept.
                    this.lastPayMoney = Integer.valueOf(paymentAmount) * 100;
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            } else if (url.contains("/checkorder")) {
                // Nothing is logged unless a /preparepay request has set an amount first. The same
                // URL is then fetched again here to read its response body.
                if (lastPayMoney > 0) {
                    String backStr = loadJSON(url);
                    if (backStr != null) {
                        if (backStr.contains("400") || backStr.contains("0")) {
                            // PURCHASE is logged only when the body contains this fixed escaped
                            // marker. Setting the amount back to 0 stops a repeated /checkorder
                            // from logging the same payment twice.
                            if (backStr.contains("\\u652f\\u4ed8\\u6210\\u529f")) {
                                Log.d("GDTAction:", "支付成功" + backStr);
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("value", lastPayMoney);
                                    GDTAction.logAction("PURCHASE", jsonObject);
                                    lastPayMoney = 0;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Log.d("GDTAction:", "支付失败" + backStr);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取参数的通用方法
     */
    public static HashMap<String, String> getParameter(String orignUrl) {
        HashMap<String, String> urlParams = new HashMap<String, String>();
        try {
            // The whole URL is decoded before splitting, so an encoded & or = inside a value also
            // acts as a separator.
            String url = URLDecoder.decode(orignUrl, "utf-8");
            if (url.indexOf('?') != -1) {
                final String pairs[] = url.substring(url.indexOf('?') + 1)
                        .split("&");
                for (int i = 0; i < pairs.length; i++) {
                    // Pairs with no "=" are skipped, and only the first "=" splits a pair. For
                    // "p?a=1&b&c=x=y" the result is {a=1, c=x=y}. When a key repeats, its last
                    // value is kept.
                    if (pairs[i].indexOf("=") == -1) {
                        continue;
                    }
                    String key = pairs[i].substring(0, pairs[i].indexOf("="));
                    String value = pairs[i].substring(pairs[i].indexOf("=") + 1);
                    urlParams.put(key, value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // When decoding throws, null is returned instead of a map.
            urlParams = null;
        }
        return urlParams;
    }


    /**
     * 下载json内容
     *
     * @param url
     * @return
     */
    public static String loadJSON(String url) {
        // Reads the response line by line and joins the lines with no separators. When opening or
        // reading fails, the text read so far is returned, which may be "".
        StringBuilder json = new StringBuilder();
        try {
            URL jsonUrl = new URL(url);
            URLConnection connection = jsonUrl.openConnection();
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
            String inputLine = null;
            while ((inputLine = in.readLine()) != null) {
                json.append(inputLine);
            }
            in.close();
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        }
        return json.toString();
    }
}
