/*
 * Drives the loading screen. startMicroClient parses the config, then either opens the game at
 * once or starts DownloadService on the preference xwalkUrl. The host later feeds results back as
 * Task objects through startTask. Each step is announced to the single registered listener as an
 * int state. openGame is guarded by mGameOpened, so the game view is created at most once per
 * manager, whatever order the download, the install and the host's tasks arrive in.
 */
package com.prinetro.fire233;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.prinetro.fire233.download.DownloadService;
import com.prinetro.fire233.sdk.GameBaseActivity;

import java.io.File;

/**
 * Runs the loading screen's flow: reads the config, fetches the interpreter package when the
 * config names one (preference xwalkUrl), and opens the game once. Each step is reported as a
 * state: 1 initialising, 7 requesting the game, 8 game loading, 4 installing, 5 opening the game.
 */
public class MicroClientManager {

  public interface MicroClientStatusChangeListener {
    void onMicroClientStatusChange(int newState);
  }

  public static class Task {
    public final int type;
    public final String filePath;
    public final String fileType;

    public Task(int type) {
      this(type, null, null);
    }

    public Task(int type, String filePath, String fileType) {
      this.type = type;
      this.filePath = filePath;
      this.fileType = fileType;
    }
  }

  private final GameBaseActivity mActivity;
  private MicroClientStatusChangeListener mListener;
  /**
   * Set on the first openGame call and never cleared, so a later task 6 or a finished install does
   * not open a second game view.
   */
  private boolean mGameOpened = false;

  public MicroClientManager(GameBaseActivity activity) {
    mActivity = activity;
  }

  public void setMicroClientStatusChangeListener(MicroClientStatusChangeListener listener) {
    mListener = listener;
  }

  public void startMicroClient() {
    changeStatus(1);
    // Parsing has to finish first, because the preference and the index URL read below come from
    // the config it fills.
    new MCConfigXmlParser().parse(mActivity);
    changeStatus(7);
    String xwalkUrl = MCConfig.getInstance().getPref("xwalkUrl");
    // Null (the preference was never set, or was set to null) and the empty string both skip the
    // download.
    if (TextUtils.isEmpty(xwalkUrl)) {
      openGame();
    } else {
      Intent intent = new Intent(mActivity, DownloadService.class);
      intent.putExtra(DownloadService.EXTRA_URL, xwalkUrl);
      mActivity.startService(intent);
      changeStatus(8);
    }
  }

  public void startTask(Task task) {
    // Types other than 16, 6 and 5 are ignored, and type 5 acts only when fileType is "xwalk".
    switch (task.type) {
      case 16:
        Intent pause = new Intent(mActivity, DownloadService.class);
        pause.setAction(DownloadService.ACTION_PAUSE);
        mActivity.startService(pause);
        break;
      case 6:
        openGame();
        break;
      case 5:
        if ("xwalk".equals(task.fileType)) {
          changeStatus(4);
          Intent install = new Intent(Intent.ACTION_VIEW);
          install.setDataAndType(Uri.fromFile(new File(task.filePath)), "application/vnd.android.package-archive");
          install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          mActivity.startActivity(install);
          // The game opens right after the installer is launched, without waiting for the install
          // to finish, so state 4 is followed at once by state 5.
          openGame();
        }
        break;
    }
  }

  private void openGame() {
    if (mGameOpened) {
      return;
    }
    mGameOpened = true;
    changeStatus(5);
    mActivity.openGame(MCConfig.getInstance().getMcIndexUrl());
  }

  /**
   * Without a listener the state change is dropped; states are not queued for a listener that is
   * set later.
   */
  private void changeStatus(int state) {
    if (mListener != null) {
      mListener.onMicroClientStatusChange(state);
    }
  }
}
