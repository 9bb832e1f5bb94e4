package com.huawei.cloudapp;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Robolectric's fake holder gives no frame and no surface and forgets keep-screen-on; this one
 * does what a device's holder does, so the player's input and screen handling can run.
 */
@Implements(SurfaceView.class)
public class ShadowHostSurfaceView extends ShadowSurfaceView {
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        private final Surface surface = new Surface();

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, 1280, 720);
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
            new Handler(Looper.getMainLooper()).post(() -> realView.setKeepScreenOn(screenOn));
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }
}
