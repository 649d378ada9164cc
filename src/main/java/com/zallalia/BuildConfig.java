package com.zallalia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zallalia";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 5246004;
  public static final String VERSION_NAME = "12.51.6";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final boolean IS_HERMES_ENABLED = false;
}
