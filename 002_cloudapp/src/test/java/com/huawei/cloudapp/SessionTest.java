/*
 * Runs sessions given a GPU address and token through HostActivity and checks the player's
 * statistics string. The tests cover when the player starts and how touch, hover, captured mouse
 * and key input arrive. They also cover how lifecycle steps and the IntentCVR controls change the
 * player's state, plus the time limit, the app-closed callback and the version name. Each test
 * opens the page with open and makes the surface exist with createSurface. endSession then clears
 * the static callbacks and closes the page, which may be null if a test failed before opening it.
 */
package com.huawei.cloudapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.input.InputManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.example.host.HostActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sessions with GPU info given, through CvrSDK and CaPlayer as HostActivity joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<HostActivity> controller;
    /**
     * Set by open and used by createSurface, so open must run first.
     */
    private SurfaceView surfaceView;

    @After
    public void endSession() {
        IntentCVR.setAppClosedCallback(null);
        IntentCVR.setErrCallback(null);
        if (controller != null) {
            controller.close();
        }
    }

    /** Opens the page through initiateLoad with GPU info, as a host does. */
    private void open(int timeLimit) {
        IntentCVR.CVRParameter parameter = new IntentCVR.CVRParameter("127.0.0.1", "gpu-token");
        parameter.setAppId("app-1");
        parameter.setTimeLimit(timeLimit);
        controller = HostPages.open(parameter);
        surfaceView = HostPages.surfaceView(controller.get());
    }

    private void createSurface() {
        SurfaceHolder holder = surfaceView.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Idling runs the work the callbacks post, so statistics read right after already show the
        // started state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String statistics() {
        return CvrSDK.getInstance().getStatistics();
    }

    @Test
    public void directSessionStartsWithItsConfigWhenTheSurfaceIsCreated() {
        open(60);
        assertFalse(statistics(), statistics().startsWith("state=started"));
        assertTrue(statistics(), statistics().contains(" surface=0 "));

        createSurface();
        assertTrue(statistics(), statistics().matches("state=started addr=127\\.0\\.0\\.1:10200 token=gpu-token"
                + " device=[0-9a-f-]{36} mousemode=0 decode=0 debug=0 surface=1 .*"));
        assertTrue(surfaceView.getKeepScreenOn());
    }

    @Test
    public void onOldPlatformsASessionStartsBesideNonVideoDecoders() {
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("audio.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(audio).build()).build());
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1280, 720))
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar})
                        .build()).build());
        int sdkInt = Build.VERSION.SDK_INT;
        // SDK_INT reads 19 only while the page opens and is restored in finally; with an audio
        // decoder listed before the AVC decoder, the session must still start.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            open(60);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
        }
        createSurface();
        assertTrue(statistics(), statistics().startsWith("state=started addr=127.0.0.1:10200 "));
    }

    @Test
    public void touchHoverMouseAndKeysReachThePlayer() {
        open(60);
        createSurface();
        HostActivity activity = controller.get();

        surfaceView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        // The down at (10, 20) counts one touch and shows x 10.0, y 20.0 and pressure 1.00 in
        // lasttouch.
        assertTrue(statistics(), statistics().contains("touches=1 lasttouch=0/0/1/10.0/20.0/1.00/1280x720/2 "));
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(),
                new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 11;
        coords[1].x = 50;
        coords[1].y = 60;
        coords[1].pressure = 0.5f;
        // A two-pointer move reports each pointer, so touches goes from 1 to 3, and lasttouch
        // holds pointer id 1 at (50, 60) with pressure 0.50.
        surfaceView.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 2, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
        assertTrue(statistics(), statistics().contains("touches=3 lasttouch=0/1/2/50.0/60.0/0.50/1280x720/2 "));

        MotionEvent hover = MotionEvent.obtain(0, 2, MotionEvent.ACTION_HOVER_MOVE, 30, 40, 0);
        hover.setSource(InputDevice.SOURCE_MOUSE);
        surfaceView.dispatchGenericMotionEvent(hover);
        // A mouse hover counts as one more touch, with pressure 0.00.
        assertTrue(statistics(), statistics().contains("touches=4 lasttouch=0/0/2/30.0/40.0/0.00/1280x720/2 "));

        // The system grants the pointer capture that the player asked for: relative moves and clicks.
        ReflectionHelpers.setField(surfaceView.getViewRootImpl(), "mPointerCapture", true);
        surfaceView.dispatchCapturedPointerEvent(MotionEvent.obtain(0, 3, MotionEvent.ACTION_MOVE, 5, -3, 0));
        // A captured move is relative, giving mice=1 with deltas 5.0 and -3.0, while a captured
        // down is still a touch at (7, 8), ending in 0 instead of 2.
        assertTrue(statistics(), statistics().contains("mice=1 lastmouse=1/5.0/-3.0 "));
        surfaceView.dispatchCapturedPointerEvent(MotionEvent.obtain(0, 4, MotionEvent.ACTION_DOWN, 7, 8, 0));
        assertTrue(statistics(), statistics().contains("touches=5 lasttouch=0/0/1/7.0/8.0/0.00/1280x720/0 "));

        // The mouse's back side-button is a click, not Back.
        InputManager inputManager = app.getSystemService(InputManager.class);
        shadowOf(inputManager).addInputDevice(new InputDevice.Builder().setId(7)
                .setSources(InputDevice.SOURCE_MOUSE).setExternal(true).build());
        // Device 7 is registered as an external mouse, so KEYCODE_BACK from it is consumed and
        // counted as mice=2.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 5, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, 0, 7, 0)));
        assertTrue(statistics(), statistics().contains("mice=2 lastmouse=2/0.0/0.0 "));

        // Keys: the built-in table and the asset files, joined by name.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE)));
        // Escape down maps to 27/0, A up to 65/1, and Page Down sent through handleKeyCodeDown to
        // 34/0.
        assertTrue(statistics(), statistics().endsWith("keys=1 lastkey=27/0"));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        assertTrue(statistics(), statistics().endsWith("keys=2 lastkey=65/1"));
        assertTrue(CvrSDK.getInstance().handleKeyCodeDown(KeyEvent.KEYCODE_PAGE_DOWN));
        assertTrue(statistics(), statistics().endsWith("keys=3 lastkey=34/0"));

        // An unmapped key is left to the system: Back leaves the page.
        assertFalse(CvrSDK.getInstance().handleKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back from the built-in keyboard is not mapped, so the key count stays at 3 and normal
        // dispatch finishes the activity.
        assertTrue(statistics(), statistics().endsWith("keys=3 lastkey=34/0"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseResumeRestartAndEndReachThePlayerAndTheScreenStaysOnOnlyWhilePlaying() {
        open(60);
        // The screen is kept on only once the surface starts the player, and it is released after
        // destroy, when the statistics become empty.
        assertFalse(surfaceView.getKeepScreenOn());
        createSurface();
        assertTrue(surfaceView.getKeepScreenOn());

        controller.pause();
        assertTrue(statistics(), statistics().startsWith("state=paused"));
        controller.resume();
        assertTrue(statistics(), statistics().startsWith("state=resumed"));
        // restartCVR, pauseCVR and resumeCVR move the player state just as the activity's pause
        // and resume do.
        IntentCVR.restartCVR();
        assertTrue(statistics(), statistics().startsWith("state=restarted"));
        IntentCVR.pauseCVR();
        assertTrue(statistics(), statistics().startsWith("state=paused"));
        IntentCVR.resumeCVR();
        assertTrue(statistics(), statistics().startsWith("state=resumed"));
        assertTrue(surfaceView.getKeepScreenOn());

        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", statistics());
        assertFalse(surfaceView.getKeepScreenOn());
    }

    @Test
    public void aSessionPastItsTimeLimitEndsOnResume() {
        AtomicInteger outdated = new AtomicInteger();
        IntentCVR.setErrCallback(new IntentCVR.CvrErrCallback() {
            @Override
            public void onErrMessage(String errCode, String msg) {
            }

            @Override
            public void onTokenOutdated() {
                outdated.incrementAndGet();
            }
        });
        open(60);
        createSurface();
        controller.pause().resume();
        assertFalse("within the limit", controller.get().isFinishing());

        // The limit checked on resume is read from the stored parameter, so 0 ends the session on
        // the next resume and calls onTokenOutdated once.
        IntentCVR.getCvrParameters().setTimeLimit(0);
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop();
        assertEquals(1, outdated.get());
    }

    @Test
    public void theHostIsToldWhenTheRemoteAppCloses() {
        AtomicInteger closed = new AtomicInteger();
        // The callback fires on destroy, not when the surface is created.
        IntentCVR.setAppClosedCallback(closed::incrementAndGet);
        open(60);
        createSurface();
        assertEquals(0, closed.get());
        controller.pause().stop().destroy();
        assertEquals(1, closed.get());
    }

    @Test
    public void versionNameTellsTheAppAndThePackageVersion() {
        open(60);
        // With no app name the version name starts with CloudApp; after setAppName it starts with
        // that name, followed in both cases by v and the version.
        assertEquals("CloudApp v1.0.0", CvrSDK.getInstance().getVersionName());
        IntentCVR.getCvrParameters().setAppName("Remote Desk");
        assertEquals("Remote Desk v1.0.0", CvrSDK.getInstance().getVersionName());
    }
}
