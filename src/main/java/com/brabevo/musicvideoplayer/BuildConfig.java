package com.brabevo.musicvideoplayer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
