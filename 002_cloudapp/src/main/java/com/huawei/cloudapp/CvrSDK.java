/*
 * Ties a host activity's lifecycle and key input to a CaPlayer. When the intent parameters already
 * carry a GPU address, a token and an app ID, onActivityCreate builds and configures a player at
 * once. In every case it then calls connect, and the PlatformLinker callback builds a player from
 * the host, port and token it delivers. That callback posts CODE_PLAYER_INITED to a Handler, which
 * attaches the surface view and publishes the player through IntentCVR. Pause records a timestamp.
 * Resume compares the elapsed time with the time limit and finishes the activity once the token
 * has expired. Stop then reports the expiry through IntentCVR's error callback.
 */
package com.huawei.cloudapp;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.huawei.cloudapp.models.CaConfig;
import com.huawei.cloudapp.models.DecodeMode;
import com.huawei.cloudapp.models.MouseMode;
import com.huawei.cloudapp.util.Log;
import com.huawei.cloudapp.util.SerialNumberManager;

public class CvrSDK implements CaModule.ControlStateChangedCallback {
  private static final String TAG = CvrSDK.class.getName();
  /**
   * Always false, so every config gets debug mode 0.
   */
  private static final boolean ENABLE_STATISTICS = false;
  // statistics and Player control
  private static CvrSDK instance;
  private static final int CODE_PLAYER_INITED = 0;
  /**
   * Marks that no pause has been recorded since the last resume check.
   */
  private static final long UNDEFINED_TIMESTAMP = -1;

  /**
   * Receives the GPU node's host, port and link token once the platform has assigned one.
   */
  public interface CvrSdkCallback {
    void initTokenMessage(String host, int port, String token);
  }

  /**
   * False until the first onActivityResume, so that first resume does not call player.resume.
   */
  private boolean isInited = false;
  private PlatformLinker platformLinker;
  private CaPlayer player;
  private Context context;
  private SurfaceView surfaceView;
  private long timestampPause = UNDEFINED_TIMESTAMP;
  /**
   * Set on resume when the pause outlasted the time limit; read by onActivityStop.
   */
  private boolean isTokenOutDate = false;

  /**
   * The no-argument Handler binds to the Looper of the thread that constructs CvrSDK, so setView
   * and publishing the player run on that thread.
   */
  private Handler msgHandler = new Handler() {
    @Override public void handleMessage(@NonNull Message msg) {
      switch (msg.what) {
        case CODE_PLAYER_INITED:
          Log.i(TAG, "CODE_PLAYER_INITED");
          player.setView(surfaceView);
          IntentCVR.setCaPlayer(player);
          break;
      }
      super.handleMessage(msg);
    }
  };

  public static CvrSDK getInstance() {
    if (instance == null) {
      instance = new CvrSDK();
    }
    return instance;
  }

  public CvrSDK() {
    // The callback reads the context and surfaceView fields, so onActivityCreate must have set
    // them before the linker calls back. The token's length is logged instead of its value.
    platformLinker = new PlatformLinker((host, port, token) -> {
      Log.i(TAG, "host: " + host);
      Log.i(TAG, "port: " + port);
      Log.i(TAG, "token length: " + token.length());

      player = new CaPlayer(context);
      CaConfig config = new CaConfig(host, port);
      config.setToken(token);
      config.setDeviceID(SerialNumberManager.getSerialNumber(context));
      config.setAuth(MouseMode.AUTO.getValue());
      config.setDecodeMode(DecodeMode.AUTO.getValue());
      config.setEnabledDebugMode(ENABLE_STATISTICS ? 1 : 0);
      player.setConfig(config);

      player.setControlStateChangedCallback(instance);

      // Attaching the view is posted to the handler thread, while start happens directly in this
      // callback through initSurfaceCallback(false).
      Message message = new Message();
      message.what = CODE_PLAYER_INITED;
      msgHandler.sendMessage(message);

      initSurfaceCallback(false);
    });
  }

  private void connect() {
    platformLinker.checkDirectConnection(context);
  }

  /**
   * Registers a callback that sets the holder and starts the player each time the surface is
   * created. With isGpuInfo false, the player is also started immediately; with true, it starts
   * only once the surface exists.
   */
  private void initSurfaceCallback(boolean isGpuInfo) {
    surfaceView.getHolder()
        .addCallback(new SurfaceHolder.Callback() {
          @Override
          public void surfaceCreated(SurfaceHolder surfaceHolder) {
            Log.i(TAG, "player start in callback");
            player.setSurfaceHolder(surfaceView.getHolder());
            player.start();
          }

          @Override
          public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

          }

          @Override
          public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

          }
        });
    if (!isGpuInfo) {
      Log.i(TAG, "player start");
      player.setSurfaceHolder(surfaceView.getHolder());
      player.start();
    }

  }

  public void onControllerStateChanged(int state) {

  }

  public void onActivityCreate(Context context, SurfaceView surfaceView) {
    // Context and view must be stored before anything else, because the linker callback and
    // initSurfaceCallback read them.
    this.context = context;
    this.surfaceView = surfaceView;
    Log.initLog(context);
    String appID = IntentCVR.getCvrParameters().getAppID();
    String gpuIp = IntentCVR.getCvrParameters().getGpuIp();
    String gpuToken = IntentCVR.getCvrParameters().getGpuToken();
    int port = IntentCVR.getCvrParameters().getPort();
    // All three strings must be non-empty; the port is not checked.
    if (!TextUtils.isEmpty(gpuIp) && !TextUtils.isEmpty(
        gpuToken) && !TextUtils.isEmpty(appID)) {
      player = new CaPlayer(context);
      CaConfig config = new CaConfig(gpuIp, port);
      config.setToken(gpuToken);
      config.setDeviceID(SerialNumberManager.getSerialNumber(context));
      config.setAuth(MouseMode.AUTO.getValue());
      config.setDecodeMode(DecodeMode.AUTO.getValue());
      config.setEnabledDebugMode(ENABLE_STATISTICS ? 1 : 0);
      player.setConfig(config);

      player.setControlStateChangedCallback(instance);
      player.setView(surfaceView);
      IntentCVR.setCaPlayer(player);

      initSurfaceCallback(true);
    }
    // Runs on both paths, so the linker is asked even when a player was already built from the
    // parameters.
    connect();
  }

  public void onActivityResume() {
    // Only resumes after the first call, because the first resume follows onActivityCreate, not a
    // pause.
    if (player != null && isInited) {
      player.resume();
    }
    isInited = true;
    Log.i(TAG, "timestampResume");
    String gpuIp = IntentCVR.getCvrParameters().getGpuIp();
    String gpuToken = IntentCVR.getCvrParameters().getGpuToken();
    String iamToken = IntentCVR.getCvrParameters().getIamToken();
    int timeLimit = IntentCVR.getCvrParameters().getTimeLimit();
    if (timestampPause != UNDEFINED_TIMESTAMP && ((!TextUtils.isEmpty(gpuIp)
        && !TextUtils.isEmpty(gpuToken)) || !TextUtils.isEmpty(
        iamToken))) {
      Log.i(TAG, "timestampResume:" + System.currentTimeMillis());
      // Example: timeLimit 60 and a pause at 1,000,000 ms followed by a resume at 1,061,000 ms
      // gives 61,000 ≥ 60,000, so the token is marked outdated and the activity finishes.
      if (System.currentTimeMillis() - timestampPause >= timeLimit * 1000) {
        isTokenOutDate = true;
        ((Activity) context).finish();
      }
      // The timestamp is cleared, so a later resume without a new pause skips this check.
      timestampPause = UNDEFINED_TIMESTAMP;
    }
  }

  public void onActivityStop() {
    // The error is reported only after the finish above has led to a stop, and only when an error
    // callback is registered.
    if (isTokenOutDate && IntentCVR.getErrCallback() != null) {
      Log.i(TAG, "onTokenOutdated");
      IntentCVR.getErrCallback()
          .onTokenOutdated();
    }
  }

  public void onActivityPause() {
    // Recorded even when no player exists yet, so the expiry check on resume still applies.
    timestampPause = System.currentTimeMillis();
    if (player != null) {
      player.pause();
    }
  }

  public void onActivityDestroy() {
    if (player != null) {
      // The player reference is kept, so later calls reach a released player, whose methods return
      // early or use handle 0.
      player.release();
    }
  }

  public boolean handleKeyEvent(KeyEvent event) {
    if (player != null) {
      // Passes the event's own key code as the mapping key.
      if (player.dispatchKeyEvent(context, event.getKeyCode(), event)) {
        return true;
      }
    }
    // Not consumed: left to the host, which can let the system handle it.
    return false;
  }

  public boolean handleKeyCodeDown(int keycode) {
    if (player != null) {
      return player.keyDown(keycode);
    }
    return false;
  }

  public boolean handleKeyCodeUp(int keycode) {
    if (player != null) {
      return player.keyUp(keycode);
    }
    return false;
  }

  public String getStatistics() {
    if (player != null) {
      return player.getStatistics();
    }
    return "";
  }

  public String getVersionName() {
    // The resource name is replaced by the parameter's app name when that is non-empty. The result
    // has the form "<name> v<versionName>", or "<name> Unknown version" when the package lookup
    // fails.
    String appName = context.getString(R.string.app_name);
    IntentCVR.CVRParameter cvrParameters = IntentCVR.getCvrParameters();
    String parametersAppName = cvrParameters.getAppName();
    if (!TextUtils.isEmpty(parametersAppName)) {
      appName = parametersAppName;
    }
    try {
      PackageInfo pInfo = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0);
      String version = pInfo.versionName;
      return appName + " v" + version;
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, "exception", e);
      return appName + " Unknown version";
    }
  }
}
