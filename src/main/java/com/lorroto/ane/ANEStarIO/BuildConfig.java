package com.lorroto.ane.ANEStarIO;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
