// Stand-in for React Native's host (react-android, not served here): the build flags of a debug build.
package com.facebook.react.common.build;

public class ReactBuildConfig {
  public static final boolean DEBUG = true;
  public static final boolean IS_INTERNAL_BUILD = false;
}
