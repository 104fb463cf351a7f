package com.lorroto.ane.ANEJaltevex;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
