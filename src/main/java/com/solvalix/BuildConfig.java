package com.solvalix;

public final class BuildConfig {
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  // Field from build type: release
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  // Field from default config.
  public static final String LIBRARY_PACKAGE_NAME = "com.solvalix";
}
