package com.eldara.nw;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
