/*
 * Registers SimpleSvgView with React Native under the name "SimpleSvgView", creating one view per
 * component instance and forwarding each JS prop to the matching view property.
 */
package com.fenvidex.reactnativesimplesvg

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * ViewManager for SimpleSvgView.
 */
class SimpleSvgViewManager : SimpleViewManager<SimpleSvgView>() {

  companion object {
    private const val REACT_CLASS = "SimpleSvgView"
  }

  override fun getName(): String = REACT_CLASS

  override fun createViewInstance(reactContext: ThemedReactContext): SimpleSvgView {
    return SimpleSvgView(reactContext)
  }

  @ReactProp(name = "viewBox")
  fun setViewBox(view: SimpleSvgView, viewBox: String?) {
    view.viewBox = viewBox
  }

  @ReactProp(name = "fill")
  fun setFill(view: SimpleSvgView, fill: String?) {
    // A null fill from JS is reset to the view's own default, so the property never holds null.
    view.fill = fill ?: "#000000"
  }

  @ReactProp(name = "width")
  fun setWidth(view: SimpleSvgView, width: Float) {
    // Only stored on the view, where a change triggers a layout request.
    view.svgWidth = width
  }

  @ReactProp(name = "height")
  fun setHeight(view: SimpleSvgView, height: Float) {
    view.svgHeight = height
  }

  // Prop for multiple paths
  @ReactProp(name = "paths")
  fun setPaths(view: SimpleSvgView, paths: ReadableArray?) {
    // Only the array reference is stored here; parsing waits for the view's next draw.
    view.paths = paths
  }

  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
    // An empty map, so the view declares no direct events.
    return MapBuilder.builder<String, Any>().build()
  }
}
