package com.prinetro.fire233;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.prinetro.fire233.ylyh";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "x5urlCommon";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.6";
  // Fields from product flavor: x5urlCommon
  public static final String FLAVOR_type = "x5url";
  public static final String FLAVOR_game = "common";
}
