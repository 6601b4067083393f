/*
 * Helpers that let Robolectric tests drive MainActivity end to end. launch grants the phone
 * permission and builds a recording activity, and destroyAll tears down everything launched. The
 * network helpers start a real local HTTP server for DownloadService to fetch from. idleUntil
 * pumps the main looper while background threads run, and findWebView and request let tests
 * inspect the game view and build resource requests.
 */
package com.prinetro.fire233;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper: does the host's part (the user's grant, the looper, a server on this machine). */
public final class AppHost {

  /** MainActivity that also records each title the loading screen shows. */
  public static class RecordingActivity extends MainActivity {
    public final List<String> titles = new ArrayList<String>();

    @Override
    public void onMicroClientStatusChange(int newState) {
      super.onMicroClientStatusChange(newState);
      // Called after super, so it records the title MainActivity set for this state; the list
      // keeps each state's title in order.
      titles.add(title(this));
    }
  }

  /**
   * Static, so that destroyAll can reach the controllers from every launch in the running test.
   */
  private static final List<ActivityController<RecordingActivity>> launched = new ArrayList<>();

  public static ActivityController<RecordingActivity> launch() {
    // Granted before setup so that the permission gate passes without a prompt and the start flow
    // runs during setup.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    ActivityController<RecordingActivity> controller = Robolectric.buildActivity(RecordingActivity.class).setup();
    launched.add(controller);
    return controller;
  }

  /** Destroys what the test launched, so that no EventBus subscriber outlives its test. */
  public static void destroyAll() {
    for (ActivityController<RecordingActivity> controller : launched) {
      // Skips controllers that a test has already destroyed itself.
      if (!controller.get().isDestroyed()) {
        controller.destroy();
      }
    }
    launched.clear();
  }

  public static String title(MainActivity activity) {
    return ((TextView) activity.findViewById(R.id.info_text_title)).getText().toString();
  }

  public static WebView findWebView(View view) {
    if (view instanceof WebView) {
      return (WebView) view;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        // Searches depth first in child order, and the first WebView found wins.
        WebView found = findWebView(group.getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  public static HttpServer serve(String path, HttpHandler handler) throws Exception {
    // Port 0 lets the system pick a free port on the loopback address; url reads back the port
    // that was actually bound.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext(path, handler);
    server.start();
    return server;
  }

  public static String url(HttpServer server, String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /** Runs the main looper until the condition holds, for ten seconds at most. */
  public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
    // 500 rounds with a 20 ms sleep come to about ten seconds plus idle time. If the condition
    // never holds, the method just returns, so callers assert afterwards.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      // Idling runs whatever the worker threads have posted to the main looper in the meantime.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }

  public static WebResourceRequest request(final String url) {
    // A plain GET for a subresource with no headers, gesture or redirect, which is enough for
    // path-based checks.
    return new WebResourceRequest() {
      public Uri getUrl() {
        return Uri.parse(url);
      }

      public boolean isForMainFrame() {
        return false;
      }

      public boolean isRedirect() {
        return false;
      }

      public boolean hasGesture() {
        return false;
      }

      public String getMethod() {
        return "GET";
      }

      public Map<String, String> getRequestHeaders() {
        return Collections.emptyMap();
      }
    };
  }

  private AppHost() {
  }
}
