/*
 * Checks MetinTanima's oku on JPEGs drawn here, whether upright or stored turned with an Exif tag:
 * two text lines come back in order, each with a box given in fractions. It also checks that other
 * URIs and files that are not pictures are rejected, that a rejected file is deleted only from the
 * cache, and that the fener constant follows the flash feature.
 */
package app.scan

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

import androidx.exifinterface.media.ExifInterface

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import pro.wellatra.app.StartedApp

import java.io.File

@RunWith(RobolectricTestRunner::class)
class TextScanModuleTest {
  private val app = StartedApp()

  /** Two lines of printed text; turned a quarter left when [turned], as a camera lying on its side stores it. */
  private fun picture(file: File, turned: Boolean = false): File {
    val bitmap = Bitmap.createBitmap(if (turned) 400 else 900, if (turned) 900 else 400, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    if (turned) {
      // Rotating by -90 after translating maps a point (x, y) to (y, 900 - x), so the first line's
      // start (60, 130) lands at (130, 840) and the text runs upward.
      canvas.rotate(-90f)
      canvas.translate(-900f, 0f)
    }
    val paint = Paint().apply { color = Color.BLACK; textSize = 64f; isAntiAlias = true }
    canvas.drawText("HELLO WORLD", 60f, 130f, paint)
    canvas.drawText("PRINTED TEXT", 60f, 310f, paint)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    // Bitmap.compress writes no orientation tag, so ROTATE_90 is added to the saved file
    // afterwards, telling readers to turn the picture a quarter right.
    if (turned) {
      ExifInterface(file.path).apply {
        setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
        saveAttributes()
      }
    }
    return file
  }

  @Suppress("UNCHECKED_CAST")
  private fun lines(file: File) = app.value("MetinTanima", "oku", file.path, false) as List<Map<String, Any>>

  private fun assertTwoLines(lines: List<Map<String, Any>>) {
    assertEquals(listOf("HELLO WORLD", "PRINTED TEXT"), lines.map { it["text"] })
    for (line in lines) {
      for (key in listOf("x", "y", "w", "h")) assertTrue(line[key] as Double in 0.0..1.0)
      // Lines lie across the upright picture.
      assertTrue(line["w"] as Double * 900 > line["h"] as Double * 400)
    }
    // y counts up from the bottom, so the first line, drawn higher at baseline 130 against 310,
    // must have the larger y.
    assertTrue(lines[0]["y"] as Double > lines[1]["y"] as Double)
  }

  @Test
  fun okuReadsLinesWithBoxesMeasuredFromTheBottom() {
    assertTwoLines(lines(picture(File(app.activity.filesDir, "fis.jpg"))))
  }

  @Test
  fun okuTurnsThePictureByItsExifOrientation() {
    assertTwoLines(lines(picture(File(app.activity.filesDir, "yan.jpg"), turned = true)))
  }

  @Test
  fun okuRejectsOtherUrisAndNonPicturesAndCleansOnlyTheCache() {
    assertEquals("ERR_URI", app.call("MetinTanima", "oku", "content://media/1", true).error?.code)

    // Both files have the same content and name; the cached one is passed as a file URI and the
    // kept one as a bare path.
    val cached = File(app.activity.cacheDir, "bozuk.jpg").apply { writeText("no picture") }
    val kept = File(app.activity.filesDir, "bozuk.jpg").apply { writeText("no picture") }
    assertEquals("ERR_GORUNTU", app.call("MetinTanima", "oku", "file://" + cached.path, true).error?.code)
    assertEquals("ERR_GORUNTU", app.call("MetinTanima", "oku", kept.path, true).error?.code)
    assertFalse(cached.exists())
    assertTrue(kept.exists())
  }

  @Test
  fun fenerFollowsTheCameraFlash() {
    // Reading the constants again after the feature is set shows that fener is worked out on each
    // read, not fixed at start.
    assertEquals(false, app.js.constants("MetinTanima")["fener"])
    shadowOf(app.activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
    assertEquals(true, app.js.constants("MetinTanima")["fener"])
  }
}
