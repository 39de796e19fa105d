package com.sollevia.zhuanzt;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
