/*
 * Wraps one native player instance, addressed by a long handle, and forwards configuration,
 * lifecycle calls, touch, hover, captured-pointer mouse and keyboard input to it. Construction
 * runs the process-wide native init once and then creates the instance. After release the handle
 * is 0, and the report and query methods then return early. The shown caller uses the order:
 * construct, setConfig, setView, setSurfaceHolder, start, and at the end release. All touch and
 * hover paths share one ReportTouchModel, which is filled field by field before each report.
 */
package com.huawei.cloudapp;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.huawei.cloudapp.models.CaConfig;
import com.huawei.cloudapp.models.ReportTouchModel;
import com.huawei.cloudapp.models.TouchAction;
import com.huawei.cloudapp.util.InputDeviceUtil;
import com.huawei.cloudapp.util.KeyCodeMapper;
import com.huawei.cloudapp.util.Log;

import java.nio.InvalidMarkException;
import java.util.Arrays;

public class CaPlayer implements View.OnTouchListener, View.OnHoverListener {
  private static final String TAG = CaPlayer.class.getName();
  /**
   * Static, so it is shared by every player; while it is null, onAppClosed only logs.
   */
  public static ICaAppClosedCallback appClosedCallback;
  /**
   * Process-wide, so ccNativeInit runs once per process, under the class-wide lock.
   */
  private static volatile boolean nativeInited = false;
  /**
   * Handle returned by ccCreateInstance. It is passed first to every native call except
   * ccNativeInit and ccCreateInstance. A value of 0 means no instance, or one that has been
   * released.
   */
  private long nativePointer;
  private View view;
  private SurfaceHolder surfaceHolder;
  private Context context;
  /**
   * Applied to the holder only inside setAwake, so a holder set after start does not get
   * keep-screen-on until the next start or release.
   */
  private boolean isAwake;

  static {
    // The same library is loaded here as well as in CaModule, so this class's native methods bind
    // even if CaModule was never touched.
    try {
      System.loadLibrary("ca_cloudapp");
      Log.i(TAG, "Library loaded");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public interface ICaAppClosedCallback {
    void onAppClosed();
  }

  /**
   * Public and static, with no instance involved. It reaches only the single shared callback.
   */
  public static void onAppClosed() {
    Log.i(TAG, "onAppClosed has been called");
    if (appClosedCallback == null) {
      return;
    }
    appClosedCallback.onAppClosed();
  }

  /**
   * Throws RuntimeException from initNativeInstance when the native side returns a 0 handle.
   */
  public CaPlayer(Context context) {
    this.context = context;
    initNativeInstance();
  }

  private void initNativeInstance() {
    int sdkVersion = Build.VERSION.SDK_INT;
    // on old platforms, fall back to 0 when AVC decoders only offer YUV420 planar output
    int supportSurface = 1;
    // Any single non-planar format from any AVC decoder keeps the value at 1. A device with no
    // AVC decoders also ends with 0.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
      // Starts false and becomes true as soon as one AVC decoder lists any color format other than
      // YUV420Planar. For example, a decoder listing only YUV420Planar leaves it false, which
      // gives supportSurface 0.
      boolean hasOtherColorFormat = false;
      int count = MediaCodecList.getCodecCount();
      for (int i = 0; i < count; i++) {
        MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);

        // Ignore any Encoders.
        if (mediaCodecInfo.isEncoder()) {
          continue;
        }

        // Skip decoders of other types, such as audio decoders: they have no AVC capabilities.
        if (!Arrays.asList(mediaCodecInfo.getSupportedTypes()).contains("video/avc")) {
          continue;
        }

        // Load the capabilities of this decoder.
        MediaCodecInfo.CodecCapabilities capabilities =
            mediaCodecInfo.getCapabilitiesForType("video/avc");
        for (int format : capabilities.colorFormats) {
          if (format != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
            hasOtherColorFormat = true;
          }
        }
      }
      supportSurface = hasOtherColorFormat ? 1 : 0;
    }
    // The check and the set are both inside the class lock, so two constructors racing on
    // different threads call ccNativeInit once. The flag is set only after the call returns, so if
    // ccNativeInit throws, the next constructor tries again.
    synchronized (CaPlayer.class) {
      if (!nativeInited) {
        ccNativeInit(sdkVersion, supportSurface);
        nativeInited = true;
      }
    }
    // create native instance
    nativePointer = ccCreateInstance();
    // The exception escapes the constructor, so no half-built player reaches the caller.
    if (nativePointer == 0) throw new RuntimeException();
  }

  private native void ccNativeInit(int sdkVersion, int supportSurfaceEncoders);

  private native long ccCreateInstance();

  /**
   * setConfig passes this status straight back without checking for a 0 handle.
   */
  private native int ccSetConfig(long nativePointer, CaConfig config);

  private native void ccSetVideoSurface(long nativePointer, Surface surface);

  private native int ccStart(long nativePointer);

  private native int ccStop(long nativePointer);

  private native void ccRelease(long nativePointer);

  private native int ccOnPause(long nativePointer);

  private native int ccOnResume(long nativePointer);

  private native int ccOnRestart(long nativePointer);

  private native void ccReportTouch(long nativePointer, ReportTouchModel reportTouchParam);

  private native void ccReportMouseEvent(long nativePointer, int type, float offsetX,
                                         float offsetY);

  private native String ccGetStatistics(long nativePointer);

  /**
   * getAppType returns this, and the captured-pointer listener keeps capture only when the value
   * is 1.
   */
  private native int ccGetAppType(long nativePointer);

  private native void ccReportKeyboardEvent(long nativePointer, int keyCode, int operationType);

  private native String ccGetUid(long nativePointer);

  private native int ccInitAppCloseCallback(long nativePointer);

  public void setControlStateChangedCallback(
      final CaModule.ControlStateChangedCallback controlStateChangedCallback) {
    // CaModule's static setter has an empty body, so the callback is never stored.
    CaModule.setControlStateChangedCallback(controlStateChangedCallback);
  }

  public int setConfig(CaConfig config) {
    return ccSetConfig(nativePointer, config);
  }

  public void start() throws IllegalStateException {
    // Awake is set before the handle check, so keep-screen-on is switched on even when the
    // exception below follows. ccStart runs before ccInitAppCloseCallback, and both return codes
    // are ignored.
    setAwake(true);
    if (nativePointer != 0) {
      ccStart(nativePointer);
      ccInitAppCloseCallback(nativePointer);
    } else {
      throw new InvalidMarkException();
    }
  }

  public void pause() {
    // pause, resume and restart do not check for a 0 handle; they only log the native return code.
    int ret = ccOnPause(nativePointer);
    Log.i(TAG, "pause return value :" + ret);
  }

  public void resume() {
    int ret = ccOnResume(nativePointer);
    Log.i(TAG, "resume return value :" + ret);
  }

  public void restart() {
    int ret = ccOnRestart(nativePointer);
    Log.i(TAG, "restart return value :" + ret);
  }

  public void release() {
    // Calling release twice is harmless: the second call finds the handle at 0 and only clears
    // awake.
    setAwake(false);
    if (nativePointer != 0) {
      ccRelease(nativePointer);
      nativePointer = 0;
    }
  }

  private void setAwake(boolean awake) {
    isAwake = awake;
    updateKeepScreenOn();
  }

  private void updateKeepScreenOn() {
    if (surfaceHolder != null) {
      surfaceHolder.setKeepScreenOn(isAwake);
    }
  }

  public void setSurfaceHolder(SurfaceHolder holder) {
    // The stored holder also supplies the surface width and height that every touch and hover
    // report sends.
    this.surfaceHolder = holder;
    ccSetVideoSurface(nativePointer, holder.getSurface());
  }

  public void reportTouch(ReportTouchModel touchModel) {
    // reportTouch, reportMouseEvent and reportKeyboardEvent drop input silently once the player is
    // released.
    if (nativePointer == 0) {
      return;
    }
    ccReportTouch(nativePointer, touchModel);
  }

  public String getStatistics() {
    if (nativePointer == 0) {
      // Returns an empty string, not null, when there is no instance.
      return "";
    }
    return ccGetStatistics(nativePointer);
  }

  public void reportMouseEvent(int type, float offsetX, float offsetY) {
    if (nativePointer == 0) {
      return;
    }
    ccReportMouseEvent(nativePointer, type, offsetX, offsetY);
  }

  public int getAppType() {
    if (nativePointer == 0) {
      // Returns -1 when released, which is never 1, so pointer capture is released in that state.
      return -1;
    }
    return ccGetAppType(nativePointer);
  }

  public void reportKeyboardEvent(int keyCode, int operationType) {
    if (nativePointer == 0) {
      return;
    }
    ccReportKeyboardEvent(nativePointer, keyCode, operationType);
  }

  /**
   * A single model is reused by every report, so each path sets every field again rather than
   * relying on earlier values.
   */
  private ReportTouchModel touchModel = new ReportTouchModel();

  public void setView(final View view) {
    this.view = view;
    // Touch and hover on this view are routed back to onTouch and onHover, which ignore any other
    // view.
    this.view.setOnTouchListener(this);
    this.view.setOnHoverListener(this);
    setupPointerCapture();
  }

  private void setupPointerCapture() {
    // The captured-pointer listener and pointer capture API only exist from API 26, so older
    // devices get only touch and hover.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }
    view.setFocusableInTouchMode(true);
    view.setOnCapturedPointerListener((v, event) -> {
      // pointer capture is only kept for app type 1
      if (getAppType() != 1) {
        if (view.hasPointerCapture()) {
          view.releasePointerCapture();
        }
      }

      final int eventAction = event.getAction();
      switch (eventAction) {
        case MotionEvent.ACTION_MOVE: {
          // Mouse movement is reported as type 1. The event's x and y are passed as offsets,
          // because a captured mouse reports relative motion.
          reportMouseEvent(1, event.getX(), event.getY());
          return true;
        }
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_UP: {
          // Mouse button press and release go through the single-pointer touch path.
          return handleTouch(event);
        }
        default: {
          return false;
        }
      }
    });
    // Sets the same listener setView already registered.
    view.setOnTouchListener(this);
    // Capture is requested 500 ms after setup, on the view's thread; a later release by the
    // listener is not requested again here.
    view.postDelayed(() -> view.requestPointerCapture(), 500);
  }

  /**
   * Reports one touch with pressure 0 and flags 0. getAction() is compared whole, so only exact
   * ACTION_DOWN and ACTION_UP are reported, and ACTION_POINTER_DOWN and ACTION_POINTER_UP return
   * false. The surface size is read first, so a holder must already be set.
   */
  private boolean handleTouch(MotionEvent event) {
    final int width = surfaceHolder.getSurfaceFrame().width();
    final int height = surfaceHolder.getSurfaceFrame().height();
    final int eventAction = event.getAction();
    final int touchDevId = event.getDeviceId();

    TouchAction touchAction = TouchAction.fromMotionEvent(event);
    if (touchAction == null) {
      return false;
    }
    if (eventAction == MotionEvent.ACTION_DOWN || eventAction == MotionEvent.ACTION_UP) {
      final int idx = event.getActionIndex();
      final int pointerId = event.getPointerId(idx);
      touchModel.setTouchDevId(touchDevId);
      touchModel.setPointerFingerId(pointerId);
      touchModel.setAction(touchAction.getValue());
      touchModel.setX(event.getX());
      touchModel.setY(event.getY());
      touchModel.setPressure(0);
      touchModel.setWidth(width);
      touchModel.setHeight(height);
      touchModel.setFlags(0);
      reportTouch(touchModel);
      return true;
    }
    return false;
  }

  /**
   * For ACTION_MOVE it sends one report per pointer, each with that pointer's id, coordinates and
   * pressure; for example, a two-finger move sends two reports. ACTION_DOWN and ACTION_UP send one
   * report for the action pointer. Every report uses flags 2. Any event that maps to a TouchAction
   * is consumed, even if nothing is reported.
   */
  private boolean handleMultiTouch(MotionEvent event) {
    final int width = surfaceHolder.getSurfaceFrame().width();
    final int height = surfaceHolder.getSurfaceFrame().height();
    final int eventAction = event.getAction();
    final int touchDevId = event.getDeviceId();

    TouchAction touchAction = TouchAction.fromMotionEvent(event);
    if (touchAction == null) {
      return false;
    }
    if (eventAction == MotionEvent.ACTION_MOVE) {
      for (int i = 0; i < event.getPointerCount(); i++) {
        int pointerId = event.getPointerId(i);
        float x = event.getX(i);
        float y = event.getY(i);
        float pressure = event.getPressure(i);
        touchModel.setTouchDevId(touchDevId);
        touchModel.setPointerFingerId(pointerId);
        touchModel.setAction(touchAction.getValue());
        touchModel.setX(x);
        touchModel.setY(y);
        touchModel.setPressure(pressure);
        touchModel.setWidth(width);
        touchModel.setHeight(height);
        touchModel.setFlags(2);
        reportTouch(touchModel);
      }
    } else if (eventAction == MotionEvent.ACTION_DOWN || eventAction == MotionEvent.ACTION_UP) {
      final int idx = event.getActionIndex();
      final int pointerId = event.getPointerId(idx);
      float pressure = event.getPressure(idx);
      touchModel.setTouchDevId(touchDevId);
      touchModel.setPointerFingerId(pointerId);
      touchModel.setAction(touchAction.getValue());
      touchModel.setX(event.getX());
      touchModel.setY(event.getY());
      touchModel.setPressure(pressure);
      touchModel.setWidth(width);
      touchModel.setHeight(height);
      touchModel.setFlags(2);
      reportTouch(touchModel);
    }
    return true;
  }

  /**
   * Only ACTION_HOVER_MOVE is reported, as a MOVE with device and pointer id 0. Every other
   * non-null hover event is still consumed without a report.
   */
  private boolean handleHover(MotionEvent event) {
    if (event == null) {
      return false;
    }

    final int width = surfaceHolder.getSurfaceFrame().width();
    final int height = surfaceHolder.getSurfaceFrame().height();
    switch (event.getAction()) {
      case MotionEvent.ACTION_HOVER_MOVE:
        touchModel.setTouchDevId(0);
        touchModel.setPointerFingerId(0);
        touchModel.setAction(TouchAction.MOVE.getValue());
        touchModel.setX(event.getX());
        touchModel.setY(event.getY());
        touchModel.setPressure(0);
        touchModel.setWidth(width);
        touchModel.setHeight(height);
        touchModel.setFlags(2);
        reportTouch(touchModel);
        break;
      default:
        break;
    }
    return true;
  }

  @Override
  public boolean onTouch(View view, MotionEvent motionEvent) {
    if (view == this.view) {
      return handleMultiTouch(motionEvent);
    }
    return false;
  }

  @Override
  public boolean onHover(View view, MotionEvent motionEvent) {
    if (view == this.view) {
      return handleHover(motionEvent);
    }
    return false;
  }

  /**
   * A key is sent only if KeyCodeMapper has a mapping for it and the mapped code is positive. A
   * mapped code of 0 or below is treated as unmapped and returns false.
   */
  private boolean sendKeyEvent(int keyCode, int operationType) {
    if (!KeyCodeMapper.getInstance(context).hasKeyMapping(keyCode)) {
      return false;
    } else {
      int codeWindows = KeyCodeMapper.getInstance(context).mapKeyCode(keyCode);
      if (codeWindows <= 0) {
        return false;
      } else {
        reportKeyboardEvent(codeWindows, operationType);
        return true;
      }
    }
  }

  public boolean dispatchKeyEvent(Context context, int keyCode, KeyEvent event) {
    // The back key coming from a mouse side button is sent as a mouse event: type 2 on press and 3
    // on any other action, with offsets 0, 0. It is always consumed.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && InputDeviceUtil.isMouseEvent(event)) {
      // mouse side-button to send key event: KEYCODE_BACK
      int type = event.getAction() == KeyEvent.ACTION_DOWN ? 2 : 3;
      reportMouseEvent(type, 0, 0);
      return true;
    }

    // Other actions, such as ACTION_MULTIPLE, are left unconsumed.
    if (event.getAction() != KeyEvent.ACTION_DOWN && event.getAction() != KeyEvent.ACTION_UP) {
      return false;
    }

    int actionCode = event.getAction() == KeyEvent.ACTION_DOWN ? 0 : 1;
    // The keyCode parameter is used for the mapping, not event.getKeyCode(). The rest matches
    // sendKeyEvent, with 0 for down and 1 for up.
    if (!KeyCodeMapper.getInstance(context).hasKeyMapping(keyCode)) {
      return false;
    } else {
      int codeWindows = KeyCodeMapper.getInstance(context).mapKeyCode(keyCode);
      if (codeWindows <= 0) {
        return false;
      } else {
        reportKeyboardEvent(codeWindows, actionCode);
        return true;
      }
    }
  }

  public boolean keyDown(int keycode) {
    return sendKeyEvent(keycode, 0);
  }

  public boolean keyUp(int keycode) {
    return sendKeyEvent(keycode, 1);
  }
}
