/*
 * Robolectric tests that open the game activity through AppHost, find its WebView and take the
 * WebViewClient installed on it. They then call that client and the activity directly to check URL
 * routing, lifecycle forwarding, the AppExt bridge, conversion logging and serving cached game
 * files from assets. Each test launches a fresh activity in openGame and tears it down in close.
 * Logged conversion actions are checked by reading INFO log entries under the tag GDTAction.
 */
package com.prinetro.fire233.sdk.browser.x5webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prinetro.fire233.AppHost;
import com.prinetro.fire233.MCConfig;
import com.prinetro.fire233.MainActivity;
import com.prinetro.fire233.sdk.plugin.GameExposedJsApi;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameX5WebViewTest {

  /**
   * Its shadow queues started intents; getNextStartedActivity removes one per call and gives null
   * when none are left.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  private ActivityController<AppHost.RecordingActivity> controller;
  private MainActivity activity;
  private WebView webView;
  private WebViewClient client;

  @Before
  public void openGame() {
    controller = AppHost.launch();
    activity = controller.get();
    webView = AppHost.findWebView(activity.getWindow().getDecorView());
    // Read from the shadow, so tests invoke the client's callbacks directly instead of going
    // through real page navigation.
    client = shadowOf(webView).getWebViewClient();
  }

  @After
  public void close() {
    AppHost.destroyAll();
  }

  @Test
  public void gamePageOpensWithSettingsInForce() {
    assertEquals("https://game.example", shadowOf(webView).getLastLoadedUrl());
    assertTrue(webView.getSettings().getJavaScriptEnabled());
    assertTrue(webView.getSettings().getDomStorageEnabled());
  }

  @Test
  public void appLinksGoToAnIntentAndOthersLoadInTheView() {
    // App-scheme links must be consumed (true) and handed to an ACTION_VIEW intent rather than
    // loaded into the view.
    assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?id=1"));
    assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    assertTrue(client.shouldOverrideUrlLoading(webView, "mqqopensdkapi://bizAgent/qm/qr"));
    assertEquals("mqqopensdkapi://bizAgent/qm/qr", shadowOf(app).getNextStartedActivity().getDataString());
    client.shouldOverrideUrlLoading(webView, "https://game.example/next");
    assertEquals("https://game.example/next", shadowOf(webView).getLastLoadedUrl());
    // The https link started no intent, since both intents queued earlier were already taken.
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void backPauseResumeAndDestroyReachTheView() {
    shadowOf(webView).setCanGoBack(true);
    // With history, back is consumed and goBack runs once; without history the count stays at 1.
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    shadowOf(webView).setCanGoBack(false);
    activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertEquals(1, shadowOf(webView).getGoBackInvocations());

    controller.pause();
    assertTrue(shadowOf(webView).wasOnPauseCalled());
    controller.resume();
    assertTrue(shadowOf(webView).wasOnResumeCalled());
    // The controller must pass through pause and stop before destroy.
    controller.pause().stop().destroy();
    assertTrue(shadowOf(webView).wasDestroyCalled());
  }

  @Test
  public void appExtClearCacheReloadsOrClosesTheApp() {
    GameExposedJsApi appExt = (GameExposedJsApi) shadowOf(webView).getJavascriptInterface("AppExt");
    // clearCache(true, false) clears the cache, switches to LOAD_NO_CACHE and reloads the game URL
    // while the activity stays open; clearCache(false, true) finishes the activity.
    appExt.clearCache(true, false);
    assertTrue(shadowOf(webView).wasClearCacheCalled());
    assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());
    assertEquals("https://game.example", shadowOf(webView).getLastLoadedUrl());
    assertFalse(activity.isFinishing());

    appExt.clearCache(false, true);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void marketChannelLogsRegisterOnceAndAPaidOrderOnce() throws Exception {
    // Every reply has HTTP status 200, so only the JSON code tells apart success (0, paths under
    // /ok) from failure (400).
    HttpServer server = AppHost.serve("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      String answer = path.startsWith("/ok") ? "{\"code\":0,\"msg\":\"\\u652f\\u4ed8\\u6210\\u529f\"}"
          : "{\"code\":400,\"msg\":\"\\u5931\\u8d25\"}";
      byte[] body = answer.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    try {
      // Clearing the log keeps entries from earlier tests out of actions().
      ShadowLog.clear();
      request("https://game.example/log/createRoleLog?role=1");
      request("https://game.example/log/createRoleLog?role=2");
      // Both role logs are counted, yet the expected actions below hold only one REGISTER.
      assertEquals(2, activity.getSharedPreferences("market_app_sdk_data", Context.MODE_PRIVATE).getInt("create_role_count", 0));
      // Trace: amount 6 is held, the first /ok check logs PURCHASE with value 600, and the second
      // /ok check logs nothing. Amount 3 followed by a failed check also logs nothing.
      request("https://game.example/preparepay?payment_amount=6");
      request(AppHost.url(server, "/ok/checkorder"));
      request(AppHost.url(server, "/ok/checkorder"));
      request("https://game.example/preparepay?payment_amount=3");
      request(AppHost.url(server, "/fail/checkorder"));
      assertEquals(List.of("REGISTER", "PURCHASE {\"value\":600}"), actions());
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void getParameterSplitsTheDecodedQuery() {
    // Example: "a=1" gives "1", "%E4%B8%AD" decodes to "中", and "c=x=y" splits on the first '='
    // only, so c maps to "x=y".
    HashMap<String, String> params = GameX5WebViewClient.getParameter("https://g.example/p?a=1&name=%E4%B8%AD&c=x=y");
    assertEquals("1", params.get("a"));
    assertEquals("中", params.get("name"));
    assertEquals("x=y", params.get("c"));
    assertTrue(GameX5WebViewClient.getParameter("https://g.example/p").isEmpty());
    // A bare key with no '=' does not stop later pairs from being read.
    assertEquals("6", GameX5WebViewClient.getParameter("https://g.example/p?flag&payment_amount=6").get("payment_amount"));
  }

  @Test
  public void cachedResourcesOfGameOneComeFromTheAssets() throws Exception {
    // The MIME type follows the file extension; the unknown .modo type falls back to
    // application/octet-stream.
    assertEquals("image/png", request("https://game.example/game/logo.png").getMimeType());
    assertEquals("application/javascript", request("https://game.example/game/main.js").getMimeType());
    assertEquals("application/octet-stream", request("https://game.example/game/map.modo").getMimeType());
    assertEquals("var game = 1;", new String(request("https://game.example/game/main.js").getData().readAllBytes(), "UTF-8").trim());
    // A file absent from assets gives null, and so does any file once the game id is no longer
    // "1".
    assertNull(request("https://game.example/game/missing.png"));
    MCConfig.getInstance().setMcGameId("2");
    assertNull(request("https://game.example/game/logo.png"));
  }

  /**
   * Returns null when the client does not intercept, which leaves loading to the WebView.
   */
  private android.webkit.WebResourceResponse request(String url) {
    return client.shouldInterceptRequest(webView, AppHost.request(url));
  }

  /**
   * Only INFO entries are kept, in the order they were logged.
   */
  private static List<String> actions() {
    List<String> actions = new ArrayList<String>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GDTAction")) {
      if (item.type == android.util.Log.INFO) {
        actions.add(item.msg);
      }
    }
    return actions;
  }
}
