/*
 * Downloads one URL per start command on a new worker thread into files/download, naming the file
 * after the URL's last path segment. Progress and completion are posted on EventBus from that
 * worker thread. A pause start command sets the shared volatile flag, which the copy loop checks
 * before each read. A paused download therefore leaves a partial file and posts no
 * DownloadBaseInfo.
 */
package com.prinetro.fire233.download;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the URL in EXTRA_URL into the app's files on a worker thread. It posts a
 * DownloadProgressInfo on EventBus as it goes and the DownloadBaseInfo once the file is whole.
 * An intent with ACTION_PAUSE stops the fetch.
 */
public class DownloadService extends Service {

  public static final String TAG = "DownloadService";
  public static final String EXTRA_URL = "url";
  public static final String ACTION_PAUSE = "com.prinetro.fire233.download.PAUSE";

  /**
   * Written by onStartCommand on the main thread and read by the worker's copy loop, hence
   * volatile; one flag is shared by every download this instance runs.
   */
  private volatile boolean mPaused = false;

  public static class DownloadProgressInfo {
    public int progressPercent;
    public long currentSize;

    public DownloadProgressInfo(int progressPercent, long currentSize) {
      this.progressPercent = progressPercent;
      this.currentSize = currentSize;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent, or one with neither the pause action nor a URL extra, does nothing.
    if (intent != null && ACTION_PAUSE.equals(intent.getAction())) {
      mPaused = true;
      stopSelf();
    } else if (intent != null && intent.getStringExtra(EXTRA_URL) != null) {
      final String url = intent.getStringExtra(EXTRA_URL);
      // Clears an earlier pause, so that a new start command can download again.
      mPaused = false;
      new Thread(new Runnable() {
        @Override
        public void run() {
          fetch(url);
        }
      }).start();
    }
    // Not sticky: if the process is killed, the system does not restart the service to resume the
    // download.
    return START_NOT_STICKY;
  }

  private void fetch(String url) {
    File dir = new File(getFilesDir(), "download");
    dir.mkdirs();
    String name = Uri.parse(url).getLastPathSegment();
    File file = new File(dir, name);
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      // This is -1 when the server sends no length, and then every progress post carries 0
      // percent.
      long total = connection.getContentLengthLong();
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
        byte[] buffer = new byte[8192];
        long size = 0;
        int lastPercent = -1;
        int read;
        // The pause flag is checked before each read, so a pause takes effect once the current
        // read returns.
        while (!mPaused && (read = in.read(buffer)) != -1) {
          out.write(buffer, 0, read);
          size += read;
          // This is the whole percent of bytes so far. For a 2,500,000-byte body, the first 8,192
          // bytes give 819,200 / 2,500,000 = 0, and the whole body gives 100.
          int percent = total > 0 ? (int) (size * 100 / total) : 0;
          // Posts only when the whole percent changes, so there is one post per new percent value
          // rather than one per buffer.
          if (percent != lastPercent) {
            lastPercent = percent;
            EventBus.getDefault().post(new DownloadProgressInfo(percent, size));
          }
        }
      }
      // Only a complete, unpaused download is reported. The output stream is already closed here,
      // so subscribers see the whole file.
      if (!mPaused) {
        EventBus.getDefault().post(new DownloadBaseInfo(dir.getPath() + File.separator, name, url));
      }
    } catch (IOException e) {
      // Failures are only logged and no event is posted, so subscribers waiting for
      // DownloadBaseInfo receive nothing.
      Log.e(TAG, "download failed: " + url, e);
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
