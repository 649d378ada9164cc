/*
 * The example: feeds JS prop maps to the view as React Native would and writes what it draws.
 * Run it with: mvn -q test -Dtest=SimpleSvgExample -Dprops=<file.json> [-Dout=<prefix>]
 * The file holds an array of prop maps; the first creates the view, each later one is a diff. After
 * each map the view is drawn into <prefix>-<n>.png (default prefix target/simple-svg).
 */
package com.fenvidex.reactnativesimplesvg

import android.graphics.Bitmap
import java.io.File
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SimpleSvgExample {
  @Test
  fun run() {
    val maps = JSONArray(File(System.getProperty("props")).readText())
    val prefix = System.getProperty("out") ?: "target/simple-svg"
    val host = ReactHost()
    val view = host.create(maps.getJSONObject(0))
    for (n in 0 until maps.length()) {
      if (n > 0) host.update(view, maps.getJSONObject(n))
      val file = File("$prefix-${n + 1}.png").absoluteFile
      file.parentFile.mkdirs()
      file.outputStream().use { host.render(view).compress(Bitmap.CompressFormat.PNG, 100, it) }
      println(file.path)
    }
  }
}
