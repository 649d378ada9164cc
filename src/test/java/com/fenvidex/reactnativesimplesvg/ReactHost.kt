/*
 * The host's part of React Native for the tests and the example, done with React Native's own
 * classes under Robolectric: the view manager comes from SimpleSvgPackage as an app joins it, the
 * view is created and later prop diffs applied as the UI manager does, and the view sits in an
 * Activity's window at the props' width x height (Yoga's part).
 */
package com.fenvidex.reactnativesimplesvg

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.FrameLayout
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class ReactHost {
  val reactContext = BridgeReactContext(RuntimeEnvironment.getApplication())
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val root = FrameLayout(activity).also { activity.setContentView(it) }

  @Suppress("UNCHECKED_CAST")
  val manager = SimpleSvgPackage().createViewManagers(reactContext)
    .single { it.name == "SimpleSvgView" } as ViewManager<SimpleSvgView, *>

  fun create(props: JSONObject): SimpleSvgView {
    val context = ThemedReactContext(reactContext, activity)
    val view = manager.createView(1, context, diff(props), null, null)
    root.addView(view, FrameLayout.LayoutParams(props.getInt("width"), props.getInt("height")))
    return view
  }

  /** Applies a diff, as React Native sends one; a new width or height is laid out anew. */
  fun update(view: SimpleSvgView, props: JSONObject) {
    manager.updateProperties(view, diff(props))
    if (props.has("width") || props.has("height")) {
      view.layoutParams = FrameLayout.LayoutParams(
          props.optInt("width", view.width), props.optInt("height", view.height))
    }
  }

  fun detach(view: SimpleSvgView) = root.removeView(view)

  /** Runs the main looper, where the view's posted redraws and layouts wait, then draws it. */
  fun render(view: SimpleSvgView): Bitmap {
    shadowOf(Looper.getMainLooper()).idle()
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        .also { view.draw(Canvas(it)) }
  }

  /** JS props as React Native hands them to a view manager. */
  fun diff(props: JSONObject) = ReactStylesDiffMap(toReact(props) as JavaOnlyMap)

  private fun toReact(value: Any?): Any? = when (value) {
    is JSONObject -> {
      val keysAndValues = value.keys().asSequence().flatMap { listOf(it, toReact(value[it])) }
      JavaOnlyMap.of(*keysAndValues.toList().toTypedArray())
    }
    is JSONArray -> JavaOnlyArray.from((0 until value.length()).map { toReact(value.get(it)) })
    JSONObject.NULL -> null
    else -> value
  }
}
