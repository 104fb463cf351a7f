package com.lorroto.ane.ANEAclas;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
