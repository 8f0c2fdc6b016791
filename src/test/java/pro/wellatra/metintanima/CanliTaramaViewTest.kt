/*
 * Feeds a drawn frame to MetinTanima's camera view and checks one onOkuma reading: the QR text in
 * barkodlar, and the printed line with a fractional box in kutular. Props then act on the camera:
 * fener sets the torch, yakin sets the zoom, and etkin false stops readings. Unmounting shuts down
 * the view's analyser.
 */
package pro.wellatra.metintanima

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

import androidx.camera.lifecycle.ProcessCameraProvider

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import pro.wellatra.app.StartedApp

import java.io.File
import java.util.concurrent.ExecutorService

@RunWith(RobolectricTestRunner::class)
class CanliTaramaViewTest {
  private val app = StartedApp()
  /**
   * getInstance always gives the same provider, so this is the camera that the view binds.
   */
  private val camera = ProcessCameraProvider.getInstance(app.activity).get().camera

  /** A frame picture: a QR code above a line of printed text. */
  private fun framePicture() {
    val bitmap = Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    val qr = QRCodeWriter().encode("FIS-42", BarcodeFormat.QR_CODE, 300, 300)
    val black = Paint().apply { color = Color.BLACK; textSize = 56f; isAntiAlias = true }
    // Each set bit of the 300x300 matrix becomes a black point, offset by (150, 100).
    for (x in 0 until qr.width) for (y in 0 until qr.height) if (qr[x, y]) canvas.drawPoint(150f + x, 100f + y, black)
    canvas.drawText("PRINTED TEXT", 110f, 700f, black)
    val file = File(app.activity.filesDir, "kare.png")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // Set before the view mounts, since the provider reads the property when the analysis is
    // bound.
    System.setProperty(ProcessCameraProvider.FRAME_PICTURE, file.path)
  }

  private fun runFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    app.runUntil { System.currentTimeMillis() > end }
  }

  private fun readings() = synchronized(app.events) { app.events.count { it.first == "onOkuma" } }

  @Test
  fun framesGiveBarcodesAndTextThenPropsActOnTheCamera() {
    framePicture()
    val view = app.js.mountView("MetinTanima")
    app.runUntil { readings() > 0 }
    val reading = synchronized(app.events) { app.events.first { it.first == "onOkuma" }.second!! }
    assertEquals(listOf("FIS-42"), reading["barkodlar"])
    val line = (reading["kutular"] as List<*>).single() as Map<*, *>
    assertEquals("PRINTED TEXT", line["text"])
    for (key in listOf("x", "y", "w", "h")) assertTrue(line[key] as Double in 0.0..1.0)
    // The y is below 0.3 only when measured from the bottom: the line sits about 200 to 260 pixels
    // up in a picture 900 tall.
    assertTrue((line["y"] as Double) < 0.3)

    app.js.setProp(view, "fener", true)
    app.js.setProp(view, "yakin", true)
    assertTrue(camera.cameraControl.torch)
    assertEquals(2f, camera.cameraControl.zoomRatio)
    app.js.setProp(view, "yakin", false)
    assertEquals(1f, camera.cameraControl.zoomRatio)

    app.js.setProp(view, "etkin", false)
    // Frames already under analysis may still report, so readings get 1.5 s to settle before the
    // count is taken and then checked over another 1.5 s.
    runFor(1500)
    val seen = readings()
    runFor(1500)
    assertEquals(seen, readings())

    app.js.unmountView(view)
    val analyser = view.javaClass.getDeclaredField("analizci").apply { isAccessible = true }.get(view) as ExecutorService
    assertTrue(analyser.isShutdown)
  }
}
