/*
 * The mode and scale type are kept but change nothing.
 */
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout

import androidx.camera.core.Preview

/** Stand-in for CameraX's preview view; no renderer runs here, so it stays blank. */
class PreviewView(context: Context) : FrameLayout(context) {
  enum class ImplementationMode { COMPATIBLE }

  enum class ScaleType { FILL_CENTER }

  var implementationMode: ImplementationMode? = null
  var scaleType: ScaleType? = null
  val surfaceProvider = object : Preview.SurfaceProvider {}
}
