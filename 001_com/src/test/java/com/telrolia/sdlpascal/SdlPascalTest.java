/*
 * Starts the app's launcher activity under Robolectric and passes only if a thread named SDLThread
 * logs "SDL thread terminated" under the SDL tag.
 */
package com.telrolia.sdlpascal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SdlPascalTest {
    @Test
    public void startingTheAppRunsTheSdlThreadToItsEnd() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SdlPascal.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(SdlPascal.class, launch).setup();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("SDLThread".equals(thread.getName())) {
                // Each join waits at most 10000 ms, so a thread still running after that fails the
                // log check below instead of hanging the test.
                thread.join(10000);
            }
        }
        assertTrue(ShadowLog.getLogsForTag("SDL").stream()
                .anyMatch(item -> "SDL thread terminated".equals(item.msg)));
    }
}
