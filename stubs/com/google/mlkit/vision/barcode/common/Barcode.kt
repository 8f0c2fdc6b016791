package com.google.mlkit.vision.barcode.common

/** Stand-in for ML Kit's Barcode: the decoded text, and the format constants. */
class Barcode(val rawValue: String?) {
  companion object {
    const val FORMAT_CODE_128 = 1
    const val FORMAT_CODE_39 = 2
    const val FORMAT_DATA_MATRIX = 16
    const val FORMAT_QR_CODE = 256
  }
}
