/*
 * Stand-in for SDL's Java glue (org.libsdl.app.SDLActivity), which can't be had here. It holds
 * only what this project calls: the activity starts SDLMain on its own thread, and nativeInit
 * stands in for the native main, which is not part of this project.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;

public class SDLActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Thread(new SDLMain(), "SDLThread").start();
    }

    /**
     * The native main has nothing to run here, so it returns at once with the exit status 0, as
     * it does when the program ends.
     */
    public static int nativeInit() {
        return 0;
    }
}
