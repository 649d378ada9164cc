package com.github.dorribex.reactNativePdfRenderer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.github.dorribex.reactNativePdfRenderer";
  public static final String BUILD_TYPE = "release";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final int REACT_NATIVE_MINOR_VERSION = 79;
}
