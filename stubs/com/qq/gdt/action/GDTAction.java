package com.qq.gdt.action;

import android.util.Log;

import org.json.JSONObject;

/**
 * Stand-in for the ad conversion-tracking SDK, which is not served: each call writes the action
 * and its parameters to the log (tag GDTAction) and sends nothing.
 */
public final class GDTAction {

  private GDTAction() {
  }

  public static void logAction(String action) {
    Log.i("GDTAction", action);
  }

  public static void logAction(String action, JSONObject params) {
    Log.i("GDTAction", action + " " + params);
  }
}
