package com.lorroto.ane.ANEPOSLink;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
