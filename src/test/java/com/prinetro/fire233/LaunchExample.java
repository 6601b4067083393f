package com.prinetro.fire233;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric: the launcher activity from the manifest, the user's
 * grant of READ_PHONE_STATE at the prompt, then prints what the loading screen and the game view show.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

  @Test
  public void launch() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    activity.onRequestPermissionsResult(64, new String[] {Manifest.permission.READ_PHONE_STATE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    shadowOf(Looper.getMainLooper()).idle();

    System.out.println("title: " + ((TextView) activity.findViewById(R.id.info_text_title)).getText());
    System.out.println("message: " + ((TextView) activity.findViewById(R.id.info_text_message)).getText());
    WebView webView = AppHost.findWebView(activity.getWindow().getDecorView());
    System.out.println("game page: " + (webView == null ? null : shadowOf(webView).getLastLoadedUrl()));
  }
}
