package com.telrolia.sdlpascal;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
