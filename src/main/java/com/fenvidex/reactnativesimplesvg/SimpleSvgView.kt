/*
 * Draws a list of SVG path strings onto a canvas, each filled with its own color, scaled uniformly
 * and centered to fit the view according to a viewBox. Property setters only record the new value
 * and post a single redraw or layout to the view's message queue. Parsing is deferred to onDraw,
 * which rebuilds the path and color arrays from the stored array, recomputes the fit matrix when
 * the viewBox or measured size changed, then fills every non-null path. Parsed paths and colors
 * live in companion-level LRU caches shared by every instance of the view.
 */
package com.fenvidex.reactnativesimplesvg

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import androidx.collection.LruCache
import androidx.core.graphics.PathParser

import com.facebook.react.bridge.ReadableArray

/**
 * Lightweight SVG view using Android Canvas.
 * Supports multiple paths with individual colors.
 */
class SimpleSvgView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

  companion object {
    private const val MAX_PATH_CACHE_SIZE = 100
    private const val MAX_COLOR_CACHE_SIZE = 100
    
    // Pre-computed ARGB value of #171A1D
    private const val DEFAULT_COLOR_INT = 0xFF171A1D.toInt()
    
    // LRU caches for parsed data
    private val pathCache = object : LruCache<String, Path>(MAX_PATH_CACHE_SIZE) {
      // Each entry counts as one, so the cache holds at most 100 paths however complex they are.
      override fun sizeOf(key: String, value: Path): Int = 1
    }
    private val colorCache = object : LruCache<String, Int>(MAX_COLOR_CACHE_SIZE) {
      override fun sizeOf(key: String, value: Int): Int = 1
    }
    
    /**
     * Blank data, an empty result and a parse exception all yield null, and nothing is cached for
     * them. A null or unknown fillRule behaves as nonzero, so only evenodd gets its own key: "M0
     * 0L1 1" with "evenodd" is stored under "M0 0L1 1:evenodd", while the same data with null or
     * "nonzero" shares the plain key.
     */
    @JvmStatic
    private fun getCachedPath(d: String, fillRule: String?): Path? {
      if (d.isBlank()) return null
      
      val rule = fillRule ?: "nonzero"
      val key = if (rule == "evenodd") "$d:evenodd" else d
      
      pathCache.get(key)?.let { return it }
      
      return try {
        val path = PathParser.createPathFromPathData(d)
        if (!path.isEmpty) {
          path.fillType = if (rule == "evenodd") Path.FillType.EVEN_ODD else Path.FillType.WINDING
          pathCache.put(key, path)
          path
        } else null
      } catch (e: Exception) {
        null
      }
    }
    
    /**
     * Falls back to the view's fill when the entry's fill is null, empty or the literal text
     * "null". A string that Color.parseColor rejects yields black and is not cached, so it is
     * parsed again on every rebuild.
     */
    @JvmStatic
    private fun getCachedColor(hex: String?, fallback: String): Int {
      val color = hex?.takeIf { it.isNotEmpty() && it != "null" } ?: fallback
      
      // Fast path for common color
      if (color == "#171A1D") return DEFAULT_COLOR_INT
      
      colorCache.get(color)?.let { return it }
      
      return try {
        val c = Color.parseColor(color)
        colorCache.put(color, c)
        c
      } catch (e: Exception) {
        Color.BLACK
      }
    }
  }

  // Set paths - will be prepared lazily on draw
  var paths: ReadableArray? = null
    set(value) {
      field = value
      // Set even when the same array is assigned again, so the next onDraw always reparses.
      needsPrepare = true
      scheduleRedraw()
    }
  
  private var needsPrepare = false
  
  // Parsed paths and colors - array-based for multiple paths with different colors
  private var parsedPaths: Array<Path?> = arrayOfNulls(1)
  /**
   * Parallel to parsedPaths: index i holds the fill for path i, and both arrays always have the
   * same length.
   */
  private var parsedColors: IntArray = IntArray(1)

  var viewBox: String? = null
    set(value) {
      if (field != value) {
        field = value
        // Clearing lastViewBox makes updateTransformIfNeeded recompute even when the measured size
        // is unchanged.
        lastViewBox = null
        scheduleRedraw()
      }
    }

  var svgWidth: Float = 0f
    set(value) { 
      if (field != value) { 
        field = value
        // Drawing does not read this value; changing it only requests a new layout pass.
        scheduleLayout() 
      } 
    }
    
  var svgHeight: Float = 0f
    set(value) { 
      if (field != value) { 
        field = value
        scheduleLayout() 
      } 
    }
    
  var fill: String = "#000000"
    set(value) {
      if (field != value) {
        field = value
        // Entries without a fill of their own take this one, so the colors are rebuilt on draw.
        needsPrepare = true
        scheduleRedraw()
      }
    }

  // Cached state
  private var lastViewBox: String? = null
  private var lastMeasuredWidth = 0
  private var lastMeasuredHeight = 0
  
  private val paint = Paint().apply {
    isAntiAlias = false
    style = Paint.Style.FILL
  }
  
  /**
   * Reused across draws and rebuilt only when the viewBox or measured size changes.
   */
  private val drawMatrix = Matrix()
  
  private var computedScale = 1f
  private var computedDx = 0f
  private var computedDy = 0f

  // Scheduled operations
  private var isRedrawScheduled = false
  private var isLayoutScheduled = false

  private fun scheduleRedraw() {
    // Coalesces several setter calls in one frame into a single invalidate. The flag is cleared
    // inside the runnable, so a later change posts again.
    if (!isRedrawScheduled) {
      isRedrawScheduled = true
      post {
        isRedrawScheduled = false
        invalidate()
      }
    }
  }
  
  private fun scheduleLayout() {
    if (!isLayoutScheduled) {
      isLayoutScheduled = true
      post {
        isLayoutScheduled = false
        requestLayout()
      }
    }
  }

  /**
   * Build/load paths from React Native data.
   * Called lazily on draw.
   */
  private fun buildPathsIfNeeded() {
    if (!needsPrepare) return
    
    // Cleared before any early return, so a null or malformed array is not reparsed on every
    // frame.
    needsPrepare = false
    
    // Reset
    parsedPaths = arrayOfNulls(1)
    // Resetting to one empty slot means a failed or empty build leaves parsedPaths[0] null, which
    // onDraw treats as nothing to draw.
    parsedColors = IntArray(1)
    
    val pathsArray = paths ?: return
    val count = pathsArray.size()
    
    // Single path case
    if (count == 1) {
      val pathMap = pathsArray.getMap(0) ?: return
      val d = pathMap.getString("d") ?: return
      val fillRule = pathMap.getString("fillRule")
      
      getCachedPath(d, fillRule)?.let { path ->
        if (!path.isEmpty) {
          parsedPaths[0] = path
          parsedColors[0] = getCachedColor(pathMap.getString("fill"), fill)
        }
      }
      return
    }
    
    // Multiple paths - pre-allocate array for performance
    parsedPaths = arrayOfNulls(count)
    // Every entry keeps its own index, so an unparsable entry leaves a null gap and the colors
    // stay aligned with their paths.
    parsedColors = IntArray(count)
    
    for (idx in 0 until count) {
      val pathMap = pathsArray.getMap(idx) ?: continue
      val d = pathMap.getString("d") ?: continue
      val fillRule = pathMap.getString("fillRule")
      
      getCachedPath(d, fillRule)?.let { path ->
        if (!path.isEmpty) {
          parsedPaths[idx] = path
          parsedColors[idx] = getCachedColor(pathMap.getString("fill"), fill)
        }
      }
    }
  }

  /**
   * Calculate transform matrix based on viewBox and current dimensions.
   */
  private fun updateTransformIfNeeded() {
    val vb = viewBox ?: return
    val w = measuredWidth
    val h = measuredHeight
    
    // Skip if nothing changed
    if (vb == lastViewBox && w == lastMeasuredWidth && h == lastMeasuredHeight) {
      return
    }
    
    // Fast path for a 256x256 viewBox
    if (vb == "0 0 256 256") {
      // For a 512x256 view: scale = min(2, 1) = 1, dx = (512 - 256) / 2 = 128, dy = 0.
      val fw = w.toFloat()
      val fh = h.toFloat()
      computedScale = minOf(fw / 256f, fh / 256f)
      computedDx = (fw - 256f * computedScale) / 2f
      computedDy = (fh - 256f * computedScale) / 2f
    } else {
      val parts = vb.trim().split(Regex("\\s+"))
      // Returning here leaves the previous matrix in place and lastViewBox unset, so the parse is
      // retried on every draw.
      if (parts.size < 4) return
      
      val vbWidth = parts[2].toFloatOrNull() ?: return
      val vbHeight = parts[3].toFloatOrNull() ?: return
      
      val fw = w.toFloat()
      val fh = h.toFloat()
      
      // Scale and centering use only the third and fourth numbers. For a 100x50 viewBox in a
      // 300x300 view: scale = min(3, 6) = 3, dx = 0, dy = (300 - 150) / 2 = 75.
      computedScale = minOf(fw / vbWidth, fh / vbHeight)
      computedDx = (fw - vbWidth * computedScale) / 2f
      computedDy = (fh - vbHeight * computedScale) / 2f
    }
    
    // Update cached matrix
    drawMatrix.reset()
    drawMatrix.setScale(computedScale, computedScale)
    // The scale is applied first and the translation after it, so dx and dy are in view pixels,
    // not viewBox units.
    drawMatrix.postTranslate(computedDx, computedDy)
    
    lastViewBox = vb
    lastMeasuredWidth = w
    lastMeasuredHeight = h
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    
    // Build paths lazily
    buildPathsIfNeeded()
    
    // Update transform if needed
    updateTransformIfNeeded()
    
    // Early exit if nothing to draw
    if (width <= 0 || height <= 0 || lastViewBox == null || parsedPaths.all { it == null }) {
      // Reached when the view has no size, the viewBox has never parsed, or no slot holds a path.
      return
    }

    // save and restore keep the fit matrix from affecting anything drawn after this view.
    canvas.save()
    canvas.concat(drawMatrix)
    
    // Draw all paths with their individual colors
    var i = 0
    val len = parsedPaths.size
    while (i < len) {
      val path = parsedPaths[i]
      if (path != null) {
        paint.color = parsedColors[i]
        canvas.drawPath(path, paint)
      }
      i++
    }
    
    canvas.restore()
  }

  /**
   * The path cache is shared, so this clears cached paths for every instance; the color cache is
   * kept.
   */
  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Free memory when leaving screen
    pathCache.evictAll()
  }
}
