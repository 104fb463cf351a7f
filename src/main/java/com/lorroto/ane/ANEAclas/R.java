package com.lorroto.ane.ANEAclas;

public final class R {
  public static final class attr {
  }
  public static final class drawable {
    public static final int printable_logo=0x7f020000;
  }
}
