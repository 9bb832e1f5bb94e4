package org.libsdl.app;

import android.util.Log;

/**
 * Simple wrapper class for SDL_main().
 *
 */
class SDLMain implements Runnable {
    @Override
    public void run() {
        SDLActivity.nativeInit();
        // Runs only after nativeInit returns, just before this thread ends.
        Log.v("SDL", "SDL thread terminated");
    }
}
