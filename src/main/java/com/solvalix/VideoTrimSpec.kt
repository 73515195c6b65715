/*
 * Abstract base that extends NativeVideoTrimSpec and adds no members of its own.
 */
package com.solvalix

import com.facebook.react.bridge.ReactApplicationContext

abstract class VideoTrimSpec(context: ReactApplicationContext) :
  NativeVideoTrimSpec(context) {
}
