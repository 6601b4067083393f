/*
 * Callbacks that the web engine's clients make on the game view: its activity, URL overrides and
 * page starts.
 */
package com.prinetro.fire233.sdk.browser.base;

import android.app.Activity;
import android.graphics.Bitmap;

public interface GameWebViewDelegate {

    Activity getActivity();

    boolean shouldOverrideUrlLoading(String url);

    void onPageStarted(String url, Bitmap favicon);
}
