package com.solnotor.qiumishijiebei;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
