/*
 * Shows one full-screen SurfaceView and hands it, every lifecycle step and each key event to the
 * CvrSDK singleton.
 */
package com.example.host;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceView;

import com.huawei.cloudapp.CvrSDK;

/**
 * A host app's cloud app page: it hands its SurfaceView, its lifecycle and its keys to CvrSDK.
 */
public class HostActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
        CvrSDK.getInstance().onActivityCreate(this, surfaceView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CvrSDK.getInstance().onActivityResume();
    }

    @Override
    protected void onPause() {
        // On the way down the SDK is told before the superclass runs, while in onCreate and
        // onResume the superclass runs first.
        CvrSDK.getInstance().onActivityPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        CvrSDK.getInstance().onActivityStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        CvrSDK.getInstance().onActivityDestroy();
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A key the SDK consumes stops here; otherwise normal dispatch runs, which is how an
        // unmapped Back still leaves the page.
        return CvrSDK.getInstance().handleKeyEvent(event) || super.dispatchKeyEvent(event);
    }
}
