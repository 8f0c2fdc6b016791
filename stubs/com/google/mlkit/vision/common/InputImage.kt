package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.Image

/** Stand-in for ML Kit's InputImage: the picture upright, its rotation already applied. */
class InputImage private constructor(val bitmap: Bitmap) {
  companion object {
    @JvmStatic
    fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage =
      if (rotationDegrees == 0) {
        InputImage(bitmap)
      } else {
        val matrix = Matrix().apply { postRotate(rotationDegrees.toFloat()) }
        InputImage(Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true))
      }

    /** Takes a JPEG image: its one plane holds the compressed picture. */
    @JvmStatic
    fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
      val buffer = image.planes[0].buffer.duplicate()
      val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
      return fromBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size), rotationDegrees)
    }
  }
}
