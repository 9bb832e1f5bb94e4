/*
 * Helpers shared by the session tests. open starts a load as a host app does and builds the
 * activity from the intent it launched, surfaceView finds the page's single view, and await polls
 * a condition while running main-looper work.
 */
package com.huawei.cloudapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.example.host.HostActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Opens the example host's page as a host app does, and waits for the platform's threads. */
final class HostPages {
    private HostPages() {
    }

    static ActivityController<HostActivity> open(IntentCVR.CVRParameter parameter) {
        Application app = RuntimeEnvironment.getApplication();
        // Only a successful load queues an intent, so a refused parameter fails on this assertion
        // rather than later with a null intent.
        assertEquals("Succeed", new IntentCVR(app).initiateLoad(parameter, HostActivity.class));
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(HostActivity.class, intent).setup();
    }

    static SurfaceView surfaceView(HostActivity activity) {
        return (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of 50 ms, about 15 seconds; the final check runs once more, so a
        // condition that becomes true on the last idle still passes.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
