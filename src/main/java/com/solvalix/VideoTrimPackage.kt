/*
 * Exposes the VideoTrim native module to React Native. getModule builds it when asked for that
 * name, and the info provider lists it under the same name.
 */
package com.solvalix

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class VideoTrimPackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    // Any other name gives null, so this package supplies only VideoTrim.
    return if (name == "VideoTrim") {
      VideoTrimModule(reactContext)
    } else {
      null
    }
  }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
    return ReactModuleInfoProvider {
      val moduleInfos: MutableMap<String, ReactModuleInfo> = HashMap()
      // The final true marks it as a TurboModule, and the false flags turn off override, eager
      // init and C++ module.
      moduleInfos["VideoTrim"] = ReactModuleInfo(
        "VideoTrim",
        "VideoTrim",
        false,
        false,
        false,
        true,
      )
      moduleInfos
    }
  }
}
