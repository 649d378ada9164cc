/*
 * Checks SimpleSvgView end to end through ReactHost, which builds it from JSON prop maps as React
 * Native would, lays it out in an Activity and renders it to a bitmap whose pixels are compared.
 * Most tests create a view and render it once. Some then send a prop diff and render again,
 * because a redraw or layout only happens once render idles the main looper. The path cache is a
 * static field, so every view shares it.
 */
package com.fenvidex.reactnativesimplesvg

import android.graphics.Bitmap
import android.graphics.Color
import androidx.collection.LruCache
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SimpleSvgViewTest {
  /**
   * JUnit makes a new instance for each test, so each test gets its own host, built on first use.
   */
  private val host by lazy { ReactHost() }

  private fun create(json: String) = host.create(JSONObject(json))

  private fun draw(json: String): Bitmap = host.render(create(json))

  /** A green-filled view of 100 x 100 on a 10 x 10 viewBox: one viewBox unit is ten pixels. */
  private fun drawSquare(paths: String) =
    draw("""{"viewBox":"0 0 10 10","fill":"#00ff00","width":100,"height":100,"paths":$paths}""")

  @Test
  fun packageRegistersOneViewManagerWithNoModulesOrEvents() {
    val managers = SimpleSvgPackage().createViewManagers(host.reactContext)
    assertEquals(listOf("SimpleSvgView"), managers.map { it.name })
    // The !! requires the manager to return a map, not null, before it is checked for being empty.
    assertTrue(managers[0].exportedCustomDirectEventTypeConstants!!.isEmpty())
    assertTrue(SimpleSvgPackage().createNativeModules(host.reactContext).isEmpty())
  }

  @Test
  fun jsPropsReachTheViewAndANewSizeAsksForALayout() {
    val view = create("""{"viewBox":"0 0 10 10","fill":"#00ff00","width":100,"height":100,
        "paths":[{"d":"M0 0H5V5H0Z"}]}""")
    host.render(view)
    assertEquals("0 0 10 10", view.viewBox)
    assertEquals("M0 0H5V5H0Z", view.paths!!.getMap(0)!!.getString("d"))
    assertEquals("#00ff00", view.fill)

    // Counts global layouts, so the assertions show that each size prop change leads to exactly
    // one new layout.
    var layouts = 0
    view.viewTreeObserver.addOnGlobalLayoutListener { layouts++ }
    // This calls the manager directly rather than host.update, so no new layout params are set and
    // any layout counted must be requested by the view itself. A null fill resets to black.
    host.manager.updateProperties(view, host.diff(JSONObject("""{"fill":null,"width":120}""")))
    assertEquals("#000000", view.fill)
    assertEquals(120f, view.svgWidth)
    host.render(view)
    assertEquals(1, layouts)
    host.manager.updateProperties(view, host.diff(JSONObject("""{"height":60}""")))
    assertEquals(60f, view.svgHeight)
    host.render(view)
    assertEquals(2, layouts)
  }

  @Test
  fun drawsEachPathInItsOwnColourFittedToTheViewBox() {
    val bitmap = drawSquare(
        """[{"d":"M0 0H5V5H0Z","fill":"#ff0000"},{"d":"M5 5H10V10H5Z","fill":"#0000ff"}]""")
    // At ten pixels a unit, the red square covers pixels 0 to 49 and the blue one 50 to 99. Pixel
    // (75, 25) lies in the top-right quadrant, which neither square covers.
    assertEquals(Color.RED, bitmap.getPixel(2, 2))
    assertEquals(Color.RED, bitmap.getPixel(49, 49))
    assertEquals(Color.BLUE, bitmap.getPixel(50, 50))
    assertEquals(Color.BLUE, bitmap.getPixel(97, 97))
    assertEquals(Color.TRANSPARENT, bitmap.getPixel(75, 25))
  }

  @Test
  fun leavingTheScreenEmptiesTheSharedPathCache() {
    // get(null) reads a static field.
    val cache = SimpleSvgView::class.java.getDeclaredField("pathCache")
      .apply { isAccessible = true }.get(null) as LruCache<*, *>
    val view = create(
        """{"viewBox":"0 0 10 10","width":100,"height":100,"paths":[{"d":"M0 0H5V5H0Z"}]}""")
    host.render(view)
    assertTrue(cache.size() > 0)
    host.detach(view)
    assertEquals(0, cache.size())
  }

  @Test
  fun anEntryWithoutAFillTakesTheViewsAndABadColourDrawsBlack() {
    val bitmap = drawSquare("""[{"d":"M0 0H5V5H0Z"},{"d":"M5 0H10V5H5Z","fill":""},
        {"d":"M0 5H5V10H0Z","fill":"null"},{"d":"M5 5H10V10H5Z","fill":"not a colour"}]""")
    // The quadrants in order: no fill, an empty fill and the string "null" all take the view's
    // green, and an unparsable colour draws black.
    assertEquals(Color.GREEN, bitmap.getPixel(25, 25))
    assertEquals(Color.GREEN, bitmap.getPixel(75, 25))
    assertEquals(Color.GREEN, bitmap.getPixel(25, 75))
    assertEquals(Color.BLACK, bitmap.getPixel(75, 75))
  }

  @Test
  fun evenOddLeavesTheInnerSquareEmptyWhereNonzeroFillsIt() {
    // The two squares are traced in the same direction, so nonzero winding fills the inner one.
    // Pixel (10, 10) is one unit in, between the squares, and (50, 50) is inside the inner square.
    val nested = "M0 0H10V10H0Z M2 2H8V8H2Z"
    // The quotes are part of the JSON, so the bare null sends a JSON null, which draws like
    // nonzero.
    val insideByRule = listOf(
        "\"evenodd\"" to Color.TRANSPARENT, "\"nonzero\"" to Color.GREEN, "null" to Color.GREEN)
    for ((rule, inside) in insideByRule) {
      val bitmap = drawSquare("""[{"d":"$nested","fillRule":$rule}]""")
      assertEquals(rule, Color.GREEN, bitmap.getPixel(10, 10))
      assertEquals(rule, inside, bitmap.getPixel(50, 50))
    }
  }

  @Test
  fun changingOnlyTheFillRedrawsInTheNewColour() {
    val view = create("""{"viewBox":"0 0 10 10","fill":"#00ff00","width":100,"height":100,
        "paths":[{"d":"M0 0H10V10H0Z M2 2H8V8H2Z","fillRule":"evenodd"}]}""")
    assertEquals(Color.GREEN, host.render(view).getPixel(10, 10))
    host.update(view, JSONObject("""{"fill":"#0000ff"}"""))
    val bitmap = host.render(view)
    assertEquals(Color.BLUE, bitmap.getPixel(10, 10))
    // The even-odd hole must survive a redraw that changes only the colour.
    assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50))
  }

  @Test
  fun blankOrBadPathDataLeavesAGapEvenInTheFirstSlot() {
    // The entries that draw nothing must not shift the later paths or their colours.
    val bitmap = drawSquare("""[{"d":""},{"d":"M0 0H5V5H0Z","fill":"#ff0000"},{"d":"not a path"},
        {"d":"M5 5H10V10H5Z","fill":"#0000ff"}]""")
    assertEquals(Color.RED, bitmap.getPixel(25, 25))
    assertEquals(Color.BLUE, bitmap.getPixel(75, 75))
  }

  @Test
  fun viewBoxesAreCentredAndScaledToFit() {
    // The scale is min(512/256, 256/256) = 1, and the square is centred with (512 - 256) / 2 = 128
    // pixels on each side, so it covers x 128 to 383.
    val square = draw(
        """{"viewBox":"0 0 256 256","width":512,"height":256,"paths":[{"d":"M0 0H256V256H0Z"}]}""")
    assertEquals(Color.TRANSPARENT, square.getPixel(127, 128))
    assertEquals(Color.BLACK, square.getPixel(128, 128))
    assertEquals(Color.BLACK, square.getPixel(383, 128))
    assertEquals(Color.TRANSPARENT, square.getPixel(384, 128))

    val wide = draw(
        """{"viewBox":"0 0 100 50","width":300,"height":300,"paths":[{"d":"M0 0H100V50H0Z"}]}""")
    assertEquals(Color.TRANSPARENT, wide.getPixel(150, 74))
    assertEquals(Color.BLACK, wide.getPixel(0, 75))
    assertEquals(Color.BLACK, wide.getPixel(299, 224))
    assertEquals(Color.TRANSPARENT, wide.getPixel(150, 225))
  }

  @Test
  fun aViewBoxWithoutFourNumbersDrawsNothing() {
    // These have either three values or a non-number in one of the four places.
    for (viewBox in listOf("0 0 10", "0 0 x 10", "0 0 10 x")) {
      val bitmap =
        draw("""{"viewBox":"$viewBox","width":100,"height":100,"paths":[{"d":"M0 0H10V10H0Z"}]}""")
      assertEquals(viewBox, Color.TRANSPARENT, bitmap.getPixel(50, 50))
    }
  }

  @Test
  fun aNewViewBoxOrSizeRefits() {
    val view = create(
        """{"viewBox":"0 0 10 10","width":100,"height":100,"paths":[{"d":"M0 0H10V10H0Z"}]}""")
    assertEquals(Color.BLACK, host.render(view).getPixel(95, 95))
    // A 20-unit viewBox on 100 pixels gives five pixels a unit, so the 10-unit square ends at
    // pixel 49.
    host.update(view, JSONObject("""{"viewBox":"0 0 20 20"}"""))
    var bitmap = host.render(view)
    assertEquals(Color.BLACK, bitmap.getPixel(45, 45))
    assertEquals(Color.TRANSPARENT, bitmap.getPixel(55, 55))
    // At 200 pixels the scale is ten again, so the square ends at pixel 99.
    host.update(view, JSONObject("""{"width":200,"height":200}"""))
    bitmap = host.render(view)
    assertEquals(Color.BLACK, bitmap.getPixel(95, 95))
    assertEquals(Color.TRANSPARENT, bitmap.getPixel(105, 105))
  }
}
