/*
 * Loads the ca_cloudapp and demo native libraries the first time the class is used, printing the
 * stack trace of any Exception instead of rethrowing it. The control-state setter accepts a
 * callback but does nothing with it.
 */
package com.huawei.cloudapp;

import android.util.Log;

public class CaModule {
  public interface ControlStateChangedCallback {
  }

  static {
    loadNativeLibraries();
  }

  private static void loadNativeLibraries() {
    loadLibrary("ca_cloudapp");

    loadDemoLibrary();
  }

  private static void loadLibrary(String libraryName) {
    try {
      System.loadLibrary(libraryName);
      Log.e("debug", "Library loaded");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void loadDemoLibrary() {
    try {
      System.loadLibrary("demo");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void setControlStateChangedCallback(final ControlStateChangedCallback controlStateChangedCallback) {
    // no-op
  }

  public static native void release();
}
