/*
 * Runs one runtime permission request at a time through static state. requestPermission stores the
 * activity, listener and permissions, then asks the system. Whoever handles the activity's result
 * can check it with isGranted and then call permissionsGranted, permissionsDenied or
 * showMissingPermissionDialog, and all of these read the stored fields. A new request overwrites
 * the state of the previous one.
 */
package com.prinetro.fire233.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

/**
 * Asks for runtime permissions with request code 64 and reports the answer to the listener.
 */
public class PermissionsUtil {

  public static final int REQUEST_CODE = 64;
  public static boolean showTip = true;

  /**
   * Held statically between the request and its result; each requestPermission call replaces all
   * three.
   */
  private static Activity sActivity;
  private static PermissionListener sListener;
  private static String[] sPermissions;

  public static boolean hasPermission(Context context, String... permissions) {
    // With no permissions given, the loop never runs and the answer is true.
    for (String permission : permissions) {
      // checkSelfPermission on Context needs API level 23 or later.
      if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  public static void requestPermission(Activity activity, PermissionListener listener, String... permissions) {
    sActivity = activity;
    sListener = listener;
    sPermissions = permissions;
    activity.requestPermissions(permissions, REQUEST_CODE);
  }

  /** Every result is granted; an empty answer (a cancelled request) is not a grant. */
  public static boolean isGranted(int[] grantResults) {
    if (grantResults.length == 0) {
      return false;
    }
    for (int result : grantResults) {
      if (result != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  /**
   * Does nothing if requestPermission has never run; otherwise it passes on the last requested
   * permissions.
   */
  public static void permissionsGranted() {
    if (sListener != null) {
      sListener.permissionGranted(sPermissions);
    }
  }

  public static void permissionsDenied() {
    if (sListener != null) {
      sListener.permissionDenied(sPermissions);
    }
  }

  /** Tells the user that the phone permission is missing: open the settings, or give up. */
  public static void showMissingPermissionDialog() {
    // Uses the activity from the last requestPermission call, so a request has to come first.
    final Activity activity = sActivity;
    new AlertDialog.Builder(activity)
            .setTitle("缺少权限")
            .setMessage("当前应用缺少读取手机状态权限，请点击\"设置\"-\"权限\"打开所需权限。")
            .setCancelable(false)
            .setPositiveButton("设置", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Opens this app's details page in the system settings; the listener is not called
                // on this path.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
              }
            })
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                permissionsDenied();
              }
            })
            .show();
  }
}
