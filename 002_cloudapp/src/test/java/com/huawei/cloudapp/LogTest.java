/*
 * Checks that Log writes each line to Log/log.txt under the app's external files directory, giving
 * time, thread name, level, tag and message. It also checks that initLog installs an uncaught
 * exception handler that logs the exception and then passes it on.
 */
package com.huawei.cloudapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.huawei.cloudapp.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    @Test
    public void logLinesAndUncaughtExceptionsGoToTheLogFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<Throwable> passedOn = new CopyOnWriteArrayList<>();
        // Set before initLog, so this is the earlier handler that initLog's handler must pass
        // exceptions to.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn.add(ex));
        Log.initLog(app);
        Log.d("Tag", "one");
        Log.i("Tag", "two");
        Log.e("Tag", "three", new IllegalStateException("broken"));
        Log.v("Tag", "four");
        Thread thread = new Thread(() -> {
            throw new IllegalArgumentException("lost");
        });
        thread.start();
        thread.join();
        // The handler that was there before, which ends the process, still gets it.
        assertEquals("lost", passedOn.get(0).getMessage());

        String log = new String(Files.readAllBytes(
                new File(app.getExternalFilesDir(null), "Log/log.txt").toPath()), "UTF-8");
        // Each entry starts with a newline, a timestamp whose milliseconds follow a colon, and
        // then the thread name.
        String time = "\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3} ";
        String main = Pattern.quote(Thread.currentThread().getName());
        // The error line puts the exception message straight after the text, then the stack trace;
        // the uncaught one is logged with tag Log from a thread named Thread-N.
        assertTrue(log, log.matches("(?s)" + time + main + " D Tag \\| one" + time + main + " I Tag \\| two"
                + time + main + " E Tag \\| three \\| brokenjava.lang.IllegalStateException: broken\n.*"
                + time + main + " V Tag \\| four"
                + time + "Thread-\\d+ E Log \\| uncaughtException:  \\| lostjava.lang.IllegalArgumentException.*"));
    }
}
