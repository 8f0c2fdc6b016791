/*
 * Frames are single-plane JPEG images, whereas CameraX's ImageAnalysis delivers YUV_420_888 by
 * default; getInstance completes at once.
 */
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.media.Image
import android.os.SystemClock

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.LifecycleOwner

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.RejectedExecutionException

import kotlin.concurrent.thread

/**
 * Stand-in for CameraX's camera provider, with a stand-in back camera: while an ImageAnalysis is
 * bound, the camera delivers frames made from the picture file named by the system property
 * [FRAME_PICTURE], as JPEG images turned by the file's Exif orientation. Each frame waits for the
 * previous one's close().
 */
class ProcessCameraProvider private constructor() {
  val camera = Camera()
  private var frames: Thread? = null

  /**
   * Unlike CameraX, the owner's lifecycle is never observed, so frames continue until unbind
   * rather than stopping with the owner.
   */
  fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
    useCases.filterIsInstance<ImageAnalysis>().firstOrNull()?.let { startFrames(it) }
    return camera
  }

  fun unbind(vararg useCases: UseCase) {
    if (useCases.any { it is ImageAnalysis }) {
      frames?.interrupt()
      frames = null
    }
  }

  private fun startFrames(analysis: ImageAnalysis) {
    val path = System.getProperty(FRAME_PICTURE) ?: return
    val picture = BitmapFactory.decodeFile(path) ?: return
    val rotation = ExifInterface(path).rotationDegrees
    val jpeg = ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
    frames?.interrupt()
    frames = thread(isDaemon = true) {
      try {
        while (true) {
          val closed = CountDownLatch(1)
          analysis.analyze(ImageProxy(JpegImage(jpeg, picture.width, picture.height), picture.width, picture.height, ImageInfo(rotation)) { closed.countDown() })
          closed.await()
          Thread.sleep(FRAME_MS)
        }
      } catch (e: InterruptedException) {
      } catch (e: RejectedExecutionException) {
      }
    }
  }

  private class JpegImage(private val jpeg: ByteArray, private val w: Int, private val h: Int) : Image() {
    private val time = SystemClock.elapsedRealtimeNanos()

    override fun getFormat() = ImageFormat.JPEG

    override fun getWidth() = w

    override fun getHeight() = h

    override fun getTimestamp() = time

    override fun getTransform() = 0

    override fun getScalingMode() = 0

    override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
      override fun getRowStride() = 0

      override fun getPixelStride() = 0

      override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(jpeg)
    })

    override fun close() {}
  }

  companion object {
    /** The system property naming the camera's frame picture. */
    const val FRAME_PICTURE = "kamera.kare"
    private const val FRAME_MS = 50L
    private val instance by lazy { ProcessCameraProvider() }

    @JvmStatic
    fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
  }
}
