/*
 * Tells whether the device's active network is a connected Wi-Fi link; a missing connectivity
 * service or no active network gives false.
 */
package com.prinetro.fire233.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

  /** The active network is Wi-Fi and connected. */
  public static boolean isConnectedWithWifi(Context context) {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
    return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
  }
}
