/*
 * Controls only record values, and builders ignore their settings.
 */
package androidx.camera.core

import android.media.Image

import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import java.util.concurrent.Executor

/*
 * Stand-in for CameraX's core classes, as far as the app calls them. The camera behind them is
 * the stand-in device in ProcessCameraProvider; it has a flash unit and zooms up to 4x, and it
 * records the torch state and zoom ratio it is given.
 */

class Camera internal constructor() {
  val cameraInfo = CameraInfo()
  val cameraControl = CameraControl()
}

class CameraInfo internal constructor() {
  val zoomState: LiveData<ZoomState> = MutableLiveData(ZoomState(4f))

  fun hasFlashUnit() = true
}

class CameraControl internal constructor() {
  @Volatile var torch = false
    private set

  @Volatile var zoomRatio = 1f
    private set

  fun enableTorch(torch: Boolean) {
    this.torch = torch
  }

  /**
   * Any ratio is stored here, whereas CameraX's setZoomRatio returns a future that fails for
   * ratios outside the camera's range.
   */
  fun setZoomRatio(ratio: Float) {
    zoomRatio = ratio
  }
}

class ZoomState(val maxZoomRatio: Float)

class CameraSelector private constructor() {
  companion object {
    @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
  }
}

abstract class UseCase

/** The stand-in device has one size, the frame picture's, so no resolution is chosen. */
class Preview private constructor() : UseCase() {
  /** No renderer runs here, so the preview shows nothing. */
  interface SurfaceProvider

  /**
   * Ignores the provider, which CameraX would ask for a surface to draw the preview into.
   */
  fun setSurfaceProvider(provider: SurfaceProvider?) {}

  class Builder {
    fun setResolutionSelector(selector: ResolutionSelector) = this

    fun build() = Preview()
  }
}

class ImageAnalysis private constructor() : UseCase() {
  private var executor: Executor? = null
  private var analyzer: Analyzer? = null

  fun interface Analyzer {
    fun analyze(image: ImageProxy)
  }

  fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
    this.executor = executor
    this.analyzer = analyzer
  }

  /** Hands a frame to the analyser on its executor; without one the frame is closed. */
  internal fun analyze(frame: ImageProxy) {
    val analyzer = analyzer ?: return frame.close()
    executor!!.execute { analyzer.analyze(frame) }
  }

  class Builder {
    fun setResolutionSelector(selector: ResolutionSelector) = this

    fun setBackpressureStrategy(strategy: Int) = this

    fun build() = ImageAnalysis()
  }

  companion object {
    const val STRATEGY_KEEP_ONLY_LATEST = 0
  }
}

class ImageInfo(val rotationDegrees: Int)

class ImageProxy(
  val image: Image?,
  val width: Int,
  val height: Int,
  val imageInfo: ImageInfo,
  private val onClose: () -> Unit,
) {
  fun close() = onClose()
}
