package com.ralnotra.happymealgames;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
