package com.google.mlkit.vision.text.latin

/** Stand-in for ML Kit's Latin text options. */
class TextRecognizerOptions private constructor() {
  companion object {
    @JvmField val DEFAULT_OPTIONS = TextRecognizerOptions()
  }
}
