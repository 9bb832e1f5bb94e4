/*
 * Declares an activity that inherits all behaviour from SDLActivity unchanged.
 */
package com.telrolia.sdlpascal;

import org.libsdl.app.SDLActivity;

public class SdlPascal extends SDLActivity {
}
