/*
 * Hands React Native a new NativeCrashDiagnosticsModule, built on the given context, in a one-item
 * list on each createNativeModules call; the crash test takes it as item 0.
 */
package com.evvalia.CrashDiagnostics

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers [NativeCrashDiagnosticsModule] with React Native; it has no views.
 */
class NativeCrashDiagnosticsPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(NativeCrashDiagnosticsModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*>> =
      emptyList()
}
