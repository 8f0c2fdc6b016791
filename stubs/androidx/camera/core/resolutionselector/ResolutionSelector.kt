/*
 * Builders ignore the strategies given, which CameraX uses to choose a resolution.
 */
package androidx.camera.core.resolutionselector

import android.util.Size

/* Stand-in for CameraX's resolution choice; the stand-in camera has one size, so it chooses none. */

class AspectRatioStrategy private constructor() {
  companion object {
    @JvmField val RATIO_4_3_FALLBACK_AUTO_STRATEGY = AspectRatioStrategy()
  }
}

class ResolutionStrategy(val boundSize: Size, val fallbackRule: Int) {
  companion object {
    const val FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER = 1
  }
}

class ResolutionSelector private constructor() {
  class Builder {
    fun setAspectRatioStrategy(strategy: AspectRatioStrategy) = this

    fun setResolutionStrategy(strategy: ResolutionStrategy) = this

    fun build() = ResolutionSelector()
  }
}
