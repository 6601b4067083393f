/*
 * Full-screen launch screen that waits for READ_PHONE_STATE, then drives a MicroClientManager and
 * shows its progress. Once the permission is granted, init creates the manager, registers this
 * activity as its status listener and on the EventBus, and reports the app start.
 * onMicroClientStatusChange maps numeric states to titles, a looping progress bar and a delayed
 * start-game button. EventBus download events update the percent text or queue an install task,
 * unless the start-game button has set escXwalkDownload. App-start reporting runs from init and on
 * every onResume, but logs through GDTAction at most once per activity instance and only for the
 * marketappsdk channel.
 */
package com.prinetro.fire233;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.gdt.action.GDTAction;
import com.prinetro.fire233.download.DownloadBaseInfo;
import com.prinetro.fire233.download.DownloadService;
import com.prinetro.fire233.sdk.GameBaseActivity;
import com.prinetro.fire233.utils.NetworkUtils;
import com.prinetro.fire233.utils.PermissionListener;
import com.prinetro.fire233.utils.PermissionsUtil;
import com.prinetro.fire233.view.RoundCornerProgressBar;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class MainActivity extends GameBaseActivity implements MicroClientManager.MicroClientStatusChangeListener {

  /**
   * Set when the start-game button is tapped; from then on a finished download no longer queues an
   * install task.
   */
  private boolean escXwalkDownload = false;
  private ImageView mImageScreenView;
  private RelativeLayout mProgressInfoView;
  private TextView mProgressInfoTitle;
  private TextView mProgressInfoMessage;
  private RoundCornerProgressBar mProgressInfoProgress;
  private TextView mStartGameButton;
  private MicroClientManager mMicroClientManager;
  /**
   * Kept so stopProgressLoop can cancel the timer started by startProgressLoop.
   */
  private Subscription mSubscription;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView, which is why this precedes layout
    // inflation.
    getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.main);
    initMainScreenViews();
    // The manager and EventBus registration wait for init, which runs only once READ_PHONE_STATE
    // is held.
    checkPermission(this);
  }


  private String mGameUrl;

  /**
   * A denial calls checkPermission again, which requests the permission again, so the user is
   * asked repeatedly until it is granted; init runs only on the granted paths.
   */
  private void checkPermission(MainActivity activity) {
    //1、检测权限
    if (PermissionsUtil.hasPermission(getApplicationContext(),Manifest.permission.READ_PHONE_STATE)) {
      Log.i("MainActivity", "permission:hasPermission");
      //进行下一步操作
      init(activity);
    } else {
      //1.1、申请权限
      PermissionsUtil.requestPermission(this, new PermissionListener() {
        @Override
        public void permissionGranted(String[] permission) {
          Log.i("MainActivity", "permission:permissionGranted");
          //进行下一步操作
          init(activity);

        }

        @Override
        public void permissionDenied(String[] permission) {
          Log.i("MainActivity", "permission:permissionDenied");
          //权限拒绝,检测权限
          checkPermission(activity);
        }
      }, Manifest.permission.READ_PHONE_STATE);
    }
  }

  /**
   * Results for request code 1024 from checkAndRequestPermission also land here, and they take the
   * success branch only if that code equals PermissionsUtil.REQUEST_CODE.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {


    //2、请求成功
    if (requestCode == PermissionsUtil.REQUEST_CODE && PermissionsUtil.isGranted(grantResults) && PermissionsUtil.hasPermission(this,permissions)) {

      PermissionsUtil.permissionsGranted();
    } else if (PermissionsUtil.showTip) {
      //3、请求失败
      PermissionsUtil.showMissingPermissionDialog();
    } else {
      //4、被舍弃
      PermissionsUtil.permissionsDenied();
    }
  }

  private void init(MainActivity activity) {
    mMicroClientManager = new MicroClientManager(activity);
    mMicroClientManager.setMicroClientStatusChangeListener(activity);
    mMicroClientManager.startMicroClient();
    EventBus.getDefault().register(activity);


    reportAppStart();
  }



  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Also cancels the progress timer and drops any pending SHOW_START_GAME message, so the button
    // is not shown after destruction.
    EventBus.getDefault().unregister(this);
    stopProgressLoop();
    mHandle.removeMessages(SHOW_START_GAME);
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs on every resume as well as from init; logAppStart logs once per launch.
    reportAppStart();
  }

  /**
   * Below Android M, permissions are granted at install time, so logging can happen directly.
   */
  private void reportAppStart() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      checkAndRequestPermission();
    } else {
      logAppStart();
    }
  }

  @TargetApi(Build.VERSION_CODES.M)
  private void checkAndRequestPermission() {
    List<String> lackedPermission = new ArrayList<String>();
    if (!(checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
      lackedPermission.add(Manifest.permission.READ_PHONE_STATE);
    }
    // 权限都已经有了，那么直接调用SDK
    if (lackedPermission.size() == 0) {
      logAppStart();
    } else {
      // 请求所缺少的权限
      String[] requestPermissions = new String[lackedPermission.size()];
      lackedPermission.toArray(requestPermissions);
      requestPermissions(requestPermissions, 1024);
    }
  }

  /**
   * Per instance, so a recreated activity may log again.
   */
  private boolean mAppStartLogged = false;

  private void logAppStart() {
    if (!mAppStartLogged && MCApplication.getSdkChannel().equals("marketappsdk")) {
      mAppStartLogged = true;
      logMarketAppSdkStart();
    }
  }


  /**
   * The first ever start stores the time and logs a plain START_APP. A later start on a different
   * calendar day logs START_APP once with length_of_stay 1 and claim_type 4, then sets
   * is_send_param_log and updates the time. A same-day start logs plainly without updating the
   * time, and once the flag is set every start is plain. Example: stored on day D, a relaunch on D
   * is plain, on D+1 it is the claim.
   */
  private void logMarketAppSdkStart() {
    SharedPreferences sharedPreferences = getSharedPreferences("market_app_sdk", MODE_PRIVATE);
    String last_start_time = sharedPreferences.getString("last_start_time", "");
    boolean is_send_param_log = sharedPreferences.getBoolean("is_send_param_log", false);
    Log.d("GDTAction", "last_start_time" + last_start_time);
    if (is_send_param_log == false) {
      String nowTime = getTime();
      if (last_start_time.equals("")) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("last_start_time", nowTime);
        // commit() writes synchronously, so the stored time is on disk before the action is
        // logged.
        edit.commit();
        GDTAction.logAction("START_APP");
        Log.d("GDTAction", "start app 11");
      } else {
        if (!isSameDate(getTime(), last_start_time)) {
          try {
            JSONObject actionParam = new JSONObject();
            actionParam.put("length_of_stay", 1);
            actionParam.put("claim_type", 4);
            GDTAction.logAction("START_APP", actionParam);
            Log.d("GDTAction", "start app claim");
          } catch (Exception e) {
            e.printStackTrace();
          }
          SharedPreferences.Editor edit = sharedPreferences.edit();
          edit.putBoolean("is_send_param_log", true);
          edit.putString("last_start_time", nowTime);
          edit.commit();
        } else {
          Log.d("GDTAction", "start app 22");

          GDTAction.logAction("START_APP");

        }
      }
    } else {
      Log.d("GDTAction", "start app 33");
      // 打点
      GDTAction.logAction("START_APP");
    }
  }

  /**
   * Whole seconds since the epoch as a string; 1234567 ms gives "1234".
   */
  public static String getTime() {
    long date = System.currentTimeMillis();
    return String.valueOf(date / 1000);
  }

  /**
   * Both strings are read as seconds, round-tripped through the formatter at second precision in
   * the default time zone, then compared by calendar day. A non-numeric string makes this print
   * the exception and return false, so a corrupt stored time counts as a different day and takes
   * the claim branch above.
   */
  public static boolean isSameDate(String timer1, String timer2) {
    boolean isSameDate = false;
    try {
      Calendar now_cal = Calendar.getInstance();
      Calendar data_cal = Calendar.getInstance();
      SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss"); //需要转换成的目标日期格式
      SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss"); //需要转换成的目标日期格式
      Long nowSeconds = new Long(timer1);
      Long dataSeconds = new Long(timer2);
      // the stored times are in seconds, the formatter expects milliseconds
      String data1 = df1.format(nowSeconds * 1000L);
      String data2 = df2.format(dataSeconds * 1000L);
      Date nowDate = df1.parse(data1);
      Date dataDate = df2.parse(data2);
      now_cal.setTime(nowDate);
      data_cal.setTime(dataDate);
      isSameDate = isSameDay(now_cal, data_cal);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return isSameDate;
  }

  /**
   * ERA is compared too because YEAR alone repeats across eras; a null calendar gives false.
   */
  public static boolean isSameDay(Calendar cal1, Calendar cal2) {
    if (cal1 != null && cal2 != null) {
      return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    } else {
      return false;
    }
  }

  private void initMainScreenViews() {
    mImageScreenView = findViewById(R.id.welcome_screen_image);

    mProgressInfoView = findViewById(R.id.progress_info_view);
    mProgressInfoTitle = findViewById(R.id.info_text_title);
    mProgressInfoMessage = findViewById(R.id.info_text_message);
    mProgressInfoProgress = findViewById(R.id.info_text_progress_bar);

    mStartGameButton = findViewById(R.id.start_game);

    // The panel and button start hidden and only appear through status changes.
    mProgressInfoView.setVisibility(View.GONE);
    mProgressInfoTitle.setText("");
    mProgressInfoMessage.setText("");
    mProgressInfoProgress.setProgress(0.0F);

    mStartGameButton.setVisibility(View.GONE);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      // View.setBackground exists only from Jelly Bean on, so older devices keep the layout's own
      // background.
      mImageScreenView.setBackground(getResources().getDrawable(R.drawable.load_page));
    }
  }

  private void startProgressLoop() {
    mProgressInfoProgress.setVisibility(View.VISIBLE);
    // Emits tick 0 at once, then one tick every 500 ms; times 10 modulo 100 cycles 0, 10, …, 90,
    // 0, so tick 12 gives 20. take(100) ends the loop after 100 ticks, about 50 seconds.
    final Observable<Integer> timerObservable = Observable.timer(0, 500, TimeUnit.MILLISECONDS)
            .map(new Func1<Long, Integer>() {
              @Override
              public Integer call(Long aLong) {
                int ret = (int) (aLong * 10);
                if (ret >= 100) {
                  ret %= 100;
                }
                return ret;
              }
            })
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .take(100);

    mSubscription = timerObservable.subscribe(new Action1<Integer>() {
      @Override
      public void call(Integer integer) {
        mProgressInfoProgress.setProgress(integer.intValue());
      }
    });
  }

  private void stopProgressLoop() {
    // The null check covers a call before the loop ever started, such as onDestroy or state 5
    // arriving first.
    if (mSubscription != null && !mSubscription.isUnsubscribed()) {
      mSubscription.unsubscribe();
    }

    mProgressInfoProgress.setVisibility(View.INVISIBLE);
  }

  private void onStartDownloadProgress(float progress, float max, String message) {
    mProgressInfoView.setVisibility(View.VISIBLE);
    mProgressInfoProgress.setVisibility(View.VISIBLE);
    mProgressInfoMessage.setVisibility(View.VISIBLE);
    mProgressInfoProgress.setProgress(progress);
    mProgressInfoProgress.setMax(max);
    // For example, message "" and progress 0 give "0  %  ".
    String s = message + String.valueOf((int) progress) + "  %  ";
    mProgressInfoMessage.setText(s);
  }

  private void onUpdateDownloadProgressTitle(float progress, long currentSize) {
    mProgressInfoMessage.setVisibility(View.VISIBLE);
    // The cast applies to currentSize before dividing, giving truncated decimal megabytes: 42.7
    // percent and 25,500,000 bytes show "42 %  (25M)".
    String message = String.valueOf((int) progress) + " %  (" + String.valueOf((int) currentSize / 1000000) + "M)";
    mProgressInfoMessage.setText(message);
  }

  /**
   * Hides the bar and message but shows the panel, so state 3 must call onStartDownloadProgress
   * after this to make them visible again.
   */
  private void onChangeTitle(String title) {
    mProgressInfoView.setVisibility(View.VISIBLE);
    mProgressInfoProgress.setVisibility(View.INVISIBLE);
    mProgressInfoMessage.setVisibility(View.INVISIBLE);
    mProgressInfoTitle.setText(title);
  }

  private void showStartGameButton() {
    mStartGameButton.setVisibility(View.VISIBLE);
    mStartGameButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Set before the tasks start, so a download that completes afterwards skips installation.
        escXwalkDownload = true;

        // pause the interpreter download
        MicroClientManager.Task pauseTask = new MicroClientManager.Task(16);
        mMicroClientManager.startTask(pauseTask);

        MicroClientManager.Task task = new MicroClientManager.Task(6);
        mMicroClientManager.startTask(task);
      }
    });
  }

  /**
   * Created during field initialization on the main thread, so delayed messages are handled on the
   * UI thread.
   */
  protected Handler mHandle = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      if (msg.what == SHOW_START_GAME) {
        showStartGameButton();
      }
    }
  };

  private void showStartGameButtonWithDelay(long delay) {
    mHandle.sendEmptyMessageDelayed(SHOW_START_GAME, delay);
  }

  private void dismissStartGameButton() {
    // Removing the pending message means state 5 arriving within the delay keeps the button from
    // ever appearing.
    mHandle.removeMessages(SHOW_START_GAME);
    mStartGameButton.setVisibility(View.GONE);
    mStartGameButton.setOnClickListener(null);
  }

  private static int SHOW_START_GAME = 1;


  @Override
  public void onMicroClientStatusChange(int newState) {
    // States not listed here, such as 6, change nothing on screen.
    switch (newState) {
      case 1:
        onChangeTitle("正在初始化");
        break;
      case 2:
        onChangeTitle("请求版本更新");
        break;
      case 3:
        onChangeTitle("下载最新版本");
        onStartDownloadProgress(0, 100, "");
        break;
      case 4:
        onChangeTitle("开始安装游戏");
        break;
      case 7:
        onChangeTitle("请求游戏");
        break;
      case 8:
        onChangeTitle("游戏加载中");
        startProgressLoop();
        // The shortcut button appears after 5 seconds only on Wi-Fi; otherwise the user waits for
        // state 5.
        if (NetworkUtils.isConnectedWithWifi(this)) {
          showStartGameButtonWithDelay(5000);
        }
        break;
      case 5:
        stopProgressLoop();
        onChangeTitle("打开游戏");
        dismissStartGameButton();
        break;
    }
  }

  /**
   * EventBus delivers onEventMainThread methods on the main thread, so the views can be touched
   * directly.
   */
  public void onEventMainThread(DownloadService.DownloadProgressInfo progressInfo) {
    if (progressInfo != null) {
      onUpdateDownloadProgressTitle(progressInfo.progressPercent, progressInfo.currentSize);
    }
  }

  public void onEventMainThread(DownloadBaseInfo baseInfo) {
    if (baseInfo != null && !escXwalkDownload) {
      // Path and name are joined without a separator, so baseFilePath must already end with one:
      // "/data/dl/" plus "x.apk".
      String filePath = baseInfo.baseFilePath + baseInfo.baseFileName;
      MicroClientManager.Task installTask = new MicroClientManager.Task(5, filePath, "xwalk");
      mMicroClientManager.startTask(installTask);
    }
  }
}
