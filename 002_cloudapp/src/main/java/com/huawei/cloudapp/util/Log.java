package com.huawei.cloudapp.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log tool class
 */
public class Log {

    private static final String TAG = Log.class.getSimpleName();

    /**
     * File saved
     */
    private static File saveFile;

    /**
     * Write stream
     */
    private static PrintWriter writer;

    /**
     * The handler installed before ours, which then ends the process as usual
     */
    private static Thread.UncaughtExceptionHandler defaultHandler;

    private static Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Log.e("Log", "uncaughtException: ", ex);
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, ex);
            }
        }
    };

    /**
     * Initialize log file
     *
     * @param context context
     */
    public static void initLog(Context context) {
        // Runs only once. If an earlier call failed to open the file, writer is still null and the
        // call tries again.
        if (Log.writer != null) {
            return;
        }

        // Without mounted external storage no file is opened, and d, i, e and v go only to logcat.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                File externalFilesDir = context.getExternalFilesDir(null);
                saveFile = new File(externalFilesDir, "Log/" + "log.txt");
                if (!saveFile.exists()) {
                    File dir = new File(externalFilesDir, "Log");
                    // mkdirs returns false when the folder already exists. In that case
                    // FileOutputStream below still creates the file.
                    if (dir.mkdirs()) {
                        saveFile.createNewFile();
                    }
                }
                // Opened without append, so each start truncates the previous log.
                writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(saveFile)));
                // Installed only after the file is open, so uncaught exceptions are written to it
                // with their stack trace, before the previous handler gets them.
                defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
            } catch (FileNotFoundException e) {
                // writer is still null here, so this goes only to logcat.
                Log.e(TAG, "exception", e);
            } catch (IOException e) {
                Log.e(TAG, "exception", e);
            }
        }
    }

    /**
     * d Print log and fill log file
     *
     * @param tag  Tag
     * @param msgs Msgs
     */
    public static void d(String tag, String msgs) {
        android.util.Log.d(tag, msgs);
        if (writer == null) {
            return;
        }

        // Starts every entry on a new line, so the file begins with an empty line.
        writer.println();
        String result = getPreInfo();
        result += " D " + tag + " | " + msgs;
        writer.write(result);
        // Flushed after each entry so lines already written survive a crash.
        writer.flush();
    }

    private static String getPreInfo() {
        String time = getTime();
        String thread = getThread();
        return time + " " + thread;
    }

    private static String getThread() {
        return Thread.currentThread().getName();
    }

    /**
     * Get log time
     *
     * @return String
     */
    private static String getTime() {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe and these
        // methods run on any thread.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        return df.format(new Date());
    }

    /**
     * i Print log and fill log file
     *
     * @param tag  Tag
     * @param msgs Msgs
     */
    public static void i(String tag, String msgs) {
        android.util.Log.i(tag, msgs);
        if (writer == null) {
            return;
        }

        writer.println();
        String result = getPreInfo();
        result += " I " + tag + " | " + msgs;
        writer.write(result);
        writer.flush();
    }

    /**
     * e Print log and fill log file
     *
     * @param tag Tag
     * @param msg msg
     * @param tr  throwable
     */
    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
        if (writer == null) {
            return;
        }
        writer.println();
        String result = getPreInfo();
        result += " E " + tag + " | " + msg + " | " + tr.getMessage();
        writer.write(result);
        tr.printStackTrace(writer);
        writer.flush();
    }

    public static void v(String tag, String msgs) {
        android.util.Log.v(tag, msgs);
        if (writer == null) {
            return;
        }

        writer.println();
        String result = getPreInfo();
        result += " V " + tag + " | " + msgs;
        writer.write(result);
        writer.flush();
    }
}
