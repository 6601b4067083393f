/*
 * Reads the string meta-data entry sdk_channel from the app's manifest once, when the process
 * starts, and keeps it in a static field that getSdkChannel returns. The value is never null: a
 * missing bundle, a missing entry or a failed lookup all leave an empty string.
 */
package com.prinetro.fire233;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The application: reads the sdk_channel meta-data from the manifest at start.
 */
public class MCApplication extends Application {

  private static String sSdkChannel = "";

  @Override
  public void onCreate() {
    super.onCreate();
    try {
      ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
      String channel = appInfo.metaData == null ? null : appInfo.metaData.getString("sdk_channel");
      sSdkChannel = channel == null ? "" : channel;
    } catch (PackageManager.NameNotFoundException e) {
      sSdkChannel = "";
    }
  }

  public static String getSdkChannel() {
    return sSdkChannel;
  }
}
