/*
 * The library's entry point for React Native: an app's package list creates one of these, and React
 * Native takes SimpleSvgViewManager from it. The library has no native modules.
 */
package com.fenvidex.reactnativesimplesvg

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class SimpleSvgPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    emptyList()

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(SimpleSvgViewManager())
}
