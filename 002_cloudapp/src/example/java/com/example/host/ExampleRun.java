/*
 * Drives the host example end to end as a runnable demo. It registers console callbacks, then
 * plays two sessions: first with a GPU address and token, then with an account signed in against a
 * PlatformStub. Each play resets the static player and opens HostActivity through initiateLoad. It
 * then announces a surface to the view, waits until the player reports started, sends a tap and a
 * key, and prints the statistics. Nothing is asserted, so failures show only in the printed
 * output.
 */
package com.example.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import cloudstub.PlatformStub;

import com.huawei.cloudapp.CvrSDK;
import com.huawei.cloudapp.IntentCVR;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import javax.net.ssl.HttpsURLConnection;

/**
 * Runs the example under Robolectric: opens HostActivity through IntentCVR.initiateLoad, once with
 * GPU info and once with an account against the platform's stand-in, touches the view, presses a
 * key and prints the player's statistics. mvn -pl 002_cloudapp test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        IntentCVR.setMsgCallback((step, msg) -> System.out.println("step: " + step + " " + msg));
        IntentCVR.setErrCallback(new IntentCVR.CvrErrCallback() {
            @Override
            public void onErrMessage(String errCode, String msg) {
                System.out.println("error: " + errCode + " " + msg);
            }

            @Override
            public void onTokenOutdated() {
                System.out.println("token outdated");
            }
        });

        IntentCVR.CVRParameter gpuInfo = new IntentCVR.CVRParameter("127.0.0.1", "gpu-token");
        gpuInfo.setAppId("app-1");
        play(gpuInfo);

        // The account below must carry the same user, domain, password and region given here, or
        // sign-in is refused as in PlatformTest's wrong-password case.
        try (PlatformStub platform = new PlatformStub("alice", "acme", "s3cret", "region-1", "app-1:10300")) {
            // The device trusts the stand-in's certificate.
            HttpsURLConnection.setDefaultSSLSocketFactory(platform.trustingSocketFactory());
            IntentCVR.CVRParameter account = new IntentCVR.CVRParameter("alice", "acme", "s3cret", "region-1");
            // localhost points both the sign-in and the service requests at the PlatformStub
            // running on this machine.
            account.setIamDomain("localhost");
            account.setServiceDomain("localhost");
            account.setAppId("app-1");
            play(account);
        }
    }

    private static void play(IntentCVR.CVRParameter parameter) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the static player first makes the wait below see only the player this session
        // creates, not one left from the previous call.
        IntentCVR.setCaPlayer(null);
        System.out.println("initiateLoad: " + new IntentCVR(app).initiateLoad(parameter, HostActivity.class));
        ActivityController<HostActivity> page =
                Robolectric.buildActivity(HostActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        SurfaceView view = (SurfaceView) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
        // Robolectric makes no surface: tell the callbacks that the host's view has one.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        // Polls up to 300 times, 50 ms apart, about 15 seconds in all, idling the main looper each
        // time so posted work runs; it carries on even if the player never started.
        for (int i = 0; i < 300 && (IntentCVR.getCaPlayer() == null
                || !CvrSDK.getInstance().getStatistics().startsWith("state=started")); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // A down and then an up at (100, 200), 80 ms apart, make one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 80, MotionEvent.ACTION_UP, 100, 200, 0));
        page.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        System.out.println("statistics: " + CvrSDK.getInstance().getStatistics());
        page.close();
    }
}
