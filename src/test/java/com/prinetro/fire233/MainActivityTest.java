/*
 * Runs MainActivity under Robolectric through its whole start: the phone permission gate, the
 * config read, the optional interpreter download with pause and install, the start button on
 * Wi-Fi, and the start log kept in shared preferences. Each test launches through AppHost. close
 * resets the shared MCConfig preference and destroys every activity, so nothing leaks into the
 * next test. Downloads go to a real local HTTP server, and the test runs DownloadService by hand
 * from the intent the activity started.
 */
package com.prinetro.fire233;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.prinetro.fire233.download.DownloadBaseInfo;
import com.prinetro.fire233.download.DownloadService;
import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @After
  public void close() {
    // MCConfig is a process-wide singleton, so a URL left here would start a download in the next
    // test; null makes getPref return null, and the next launch opens the game directly.
    MCConfig.getInstance().setPref("xwalkUrl", null);
    AppHost.destroyAll();
  }

  @Test
  public void permissionGateAsksWithCode64AndAsksAgainAfterADenial() {
    String[] phone = {Manifest.permission.READ_PHONE_STATE};
    // create alone is enough to make the first request with code 64, and the title stays empty
    // because the start flow waits for the grant.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
    MainActivity activity = controller.get();
    ShadowActivity shadow = shadowOf(activity);
    ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
    assertEquals(64, first.requestCode);
    assertEquals("", AppHost.title(activity));

    // A denial shows the missing-permission dialog. Pressing its negative button calls
    // permissionsDenied, and the activity then asks again with a new request.
    activity.onRequestPermissionsResult(64, phone, new int[] {PackageManager.PERMISSION_DENIED});
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertNotSame(first, shadow.getLastRequestedPermission());
    assertEquals(64, shadow.getLastRequestedPermission().requestCode);
    assertEquals("", AppHost.title(activity));

    // The shadow grant makes the next permission check pass, and the granted result runs the start
    // flow up to the game-opened title.
    shadowOf(app).grantPermissions(phone);
    activity.onRequestPermissionsResult(64, phone, new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals("打开游戏", AppHost.title(activity));
    controller.destroy();
  }

  @Test
  public void startWithoutInterpreterOpensTheGame() {
    AppHost.RecordingActivity activity = AppHost.launch().get();
    // With no xwalkUrl, the flow reports states 1, 7 and 5, one title each, and the web view loads
    // the configured index URL.
    assertEquals(Arrays.asList("正在初始化", "请求游戏", "打开游戏"), activity.titles);
    assertEquals("https://game.example", shadowOf(AppHost.findWebView(activity.getWindow().getDecorView())).getLastLoadedUrl());
  }

  @Test
  public void configGetsTheClipboardIdOnTheIndexUrl() {
    ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    // Each launch parses the config again, so the index URL follows the clipboard text present at
    // launch; text that does not match leaves the base URL.
    clipboard.setPrimaryClip(ClipData.newPlainText("id", "xduop:42"));
    AppHost.launch();
    assertEquals("https://game.example/xduop/42", MCConfig.getInstance().getMcIndexUrl());
    assertEquals("1", MCConfig.getInstance().getMcGameId());

    clipboard.setPrimaryClip(ClipData.newPlainText("id", "tuia:7"));
    AppHost.launch();
    assertEquals("https://game.example/tuia/7", MCConfig.getInstance().getMcIndexUrl());

    clipboard.setPrimaryClip(ClipData.newPlainText("id", "hello"));
    AppHost.launch();
    assertEquals("https://game.example", MCConfig.getInstance().getMcIndexUrl());
  }

  @Test
  public void interpreterDownloadInstallsThenOpensTheGame() throws Exception {
    // 2,500,000 zero bytes: each percent step is 25,000 bytes, larger than one 8,192-byte buffer,
    // so every value from 0 to 100 gets posted.
    final byte[] body = new byte[2_500_000];
    HttpServer server = AppHost.serve("/xwalk.apk", exchange -> {
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    try {
      MCConfig.getInstance().setPref("xwalkUrl", AppHost.url(server, "/xwalk.apk"));
      connect(ConnectivityManager.TYPE_WIFI);
      final AppHost.RecordingActivity activity = AppHost.launch().get();
      assertEquals("游戏加载中", AppHost.title(activity));
      // Robolectric only records started services, so the test builds DownloadService from the
      // recorded intent and runs its start command, which starts the real worker thread.
      Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
      // Waits while the worker posts progress and the finished file, which leads the activity to
      // install and then open the game.
      AppHost.idleUntil(() -> "打开游戏".equals(AppHost.title(activity)));

      // One title for each of states 1, 7, 8, 4 and 5, in the order MicroClientManager reports
      // them.
      assertEquals(Arrays.asList("正在初始化", "请求游戏", "游戏加载中", "开始安装游戏", "打开游戏"), activity.titles);
      // The last progress post carries 100 percent, from 2,500,000 * 100 / 2,500,000.
      assertEquals("100 %  (2M)", message(activity));
      File file = new File(app.getFilesDir(), "download/xwalk.apk");
      assertEquals(body.length, file.length());
      // The installer intent points at the downloaded file, and the game page loads after it.
      Intent install = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, install.getAction());
      assertEquals("application/vnd.android.package-archive", install.getType());
      assertEquals(file.getPath(), install.getData().getPath());
      assertEquals("https://game.example", shadowOf(AppHost.findWebView(activity.getWindow().getDecorView())).getLastLoadedUrl());
      // the game opened before the start button's delay ran out, so the button stays hidden
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
      assertEquals(View.GONE, activity.findViewById(R.id.start_game).getVisibility());
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void startButtonOnWifiPausesTheDownloadAndOpensTheGame() throws Exception {
    final CountDownLatch clicked = new CountDownLatch(1);
    final CountDownLatch served = new CountDownLatch(1);
    final byte[] chunk = new byte[64 * 1024];
    HttpServer server = AppHost.serve("/xwalk.apk", exchange -> {
      // The declared length is 16 chunks, 1,048,576 bytes, but only the first chunk is sent before
      // the click, so the download is still incomplete when the pause arrives.
      exchange.sendResponseHeaders(200, chunk.length * 16);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(chunk);
        out.flush();
        // Holds the remaining chunks back until the test has clicked the button, for at most ten
        // seconds.
        clicked.await(10, TimeUnit.SECONDS);
        for (int i = 1; i < 16; i++) {
          out.write(chunk);
        }
      } catch (Exception ignored) {
        // the client stopped reading
      } finally {
        // Counted down however the handler ends, so the test can tell when the server side has
        // finished.
        served.countDown();
      }
    });
    try {
      MCConfig.getInstance().setPref("xwalkUrl", AppHost.url(server, "/xwalk.apk"));
      connect(ConnectivityManager.TYPE_MOBILE);
      ActivityController<AppHost.RecordingActivity> mobile = AppHost.launch();
      // Drops the mobile launch's download intent, so the next getNextStartedService returns the
      // intent from the Wi-Fi launch.
      shadowOf(app).clearStartedServices();
      // On a mobile network, the start button stays hidden even after six seconds.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
      assertEquals(View.GONE, mobile.get().findViewById(R.id.start_game).getVisibility());
      mobile.destroy();

      connect(ConnectivityManager.TYPE_WIFI);
      AppHost.RecordingActivity activity = AppHost.launch().get();
      ServiceController<DownloadService> service =
          Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
      View button = activity.findViewById(R.id.start_game);
      // On Wi-Fi the button appears at the five-second mark: it is still hidden at 4.9 s and shown
      // after another 0.1 s.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
      assertEquals(View.GONE, button.getVisibility());
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      assertEquals(View.VISIBLE, button.getVisibility());

      button.performClick();
      // The click sends the pause action to DownloadService. The test hands it to the same service
      // instance, so the running worker sees the shared flag.
      Intent pause = shadowOf(app).getNextStartedService();
      assertEquals(DownloadService.ACTION_PAUSE, pause.getAction());
      service.withIntent(pause).startCommand(0, 2);
      // Lets the server write the rest; the worker leaves its loop on the pause flag instead of
      // reading it.
      clicked.countDown();
      assertTrue(served.await(10, TimeUnit.SECONDS));
      // Gives the worker time to leave its loop and close the file before the checks run.
      Thread.sleep(200);
      assertEquals("打开游戏", AppHost.title(activity));

      // A completion event posted by hand after the game has opened should start no installer and
      // add no installing title.
      EventBus.getDefault().post(new DownloadBaseInfo(app.getFilesDir().getPath() + "/download/", "xwalk.apk", ""));
      shadowOf(Looper.getMainLooper()).idle();
      assertNull(shadowOf(activity).getNextStartedActivity());
      assertFalse(activity.titles.contains("开始安装游戏"));
      // The file holds only what arrived before the pause, which is less than the declared length.
      assertTrue(new File(app.getFilesDir(), "download/xwalk.apk").length() < chunk.length * 16);
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void marketStartLogGoesThroughItsThreeSteps() {
    // The start log's state lives in these shared preferences, so each launch sees what the
    // earlier ones stored.
    SharedPreferences prefs = app.getSharedPreferences("market_app_sdk", Context.MODE_PRIVATE);
    // Pausing and resuming within one launch still logs START_APP only once.
    AppHost.launch().pause().resume();
    assertEquals(Arrays.asList("START_APP"), startLogs());
    assertFalse(prefs.getString("last_start_time", "").isEmpty());

    // getTime counts seconds, so 3 * 86400 moves the stored start time three days back.
    String threeDaysAgo = String.valueOf(Long.parseLong(MainActivity.getTime()) - 3 * 86400);
    prefs.edit().putString("last_start_time", threeDaysAgo).commit();
    ShadowLog.clear();
    AppHost.launch();
    // After a gap of days, the launch logs START_APP with parameters and sets is_send_param_log;
    // the following launch logs plain START_APP again.
    assertEquals(Arrays.asList("START_APP {\"length_of_stay\":1,\"claim_type\":4}"), startLogs());
    assertTrue(prefs.getBoolean("is_send_param_log", false));

    ShadowLog.clear();
    AppHost.launch();
    assertEquals(Arrays.asList("START_APP"), startLogs());
  }

  @Test
  public void isSameDateComparesCalendarDaysOfSecondCounts() {
    // Seconds since the epoch at noon on one day. One hour later is the same date, a day later is
    // not, the same calendar day a year on is not, and text that is not a number gives false.
    long noon = new java.util.GregorianCalendar(2026, 5, 1, 12, 0).getTimeInMillis() / 1000;
    assertTrue(MainActivity.isSameDate(String.valueOf(noon), String.valueOf(noon + 3600)));
    assertFalse(MainActivity.isSameDate(String.valueOf(noon), String.valueOf(noon + 86400)));
    assertFalse(MainActivity.isSameDate(String.valueOf(noon), String.valueOf(noon + 365L * 86400)));
    assertFalse(MainActivity.isSameDate("noon", String.valueOf(noon)));
  }

  /**
   * Makes the given network type the active, connected one, which decides whether the start button
   * appears.
   */
  private void connect(int networkType) {
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        networkType, 0, true, NetworkInfo.State.CONNECTED));
  }

  private static String message(MainActivity activity) {
    return ((android.widget.TextView) activity.findViewById(R.id.info_text_message)).getText().toString();
  }

  private static List<String> startLogs() {
    List<String> logs = new java.util.ArrayList<String>();
    // Keeps only the START_APP messages logged under the GDTAction tag, in log order.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GDTAction")) {
      if (item.msg.startsWith("START_APP")) {
        logs.add(item.msg);
      }
    }
    return logs;
  }
}
