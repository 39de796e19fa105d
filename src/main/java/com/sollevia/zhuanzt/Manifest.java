/*
 * Holds the app's custom JPush message permission name as a constant.
 */
package com.sollevia.zhuanzt;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.sollevia.zhuanzt.permission.JPUSH_MESSAGE";
  }
}
