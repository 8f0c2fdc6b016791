package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader

import java.io.Closeable
import java.util.concurrent.Executors

/* Stand-in for ML Kit's barcode scanning, whose scanner is a native library: ZXing decodes. */

class BarcodeScannerOptions private constructor(val formats: Int) {
  class Builder {
    private var formats = 0

    fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = apply {
      formats = moreFormats.fold(format) { all, f -> all or f }
    }

    fun build() = BarcodeScannerOptions(formats)
  }
}

interface BarcodeScanner : Closeable {
  fun process(image: InputImage): Task<List<Barcode>>
}

object BarcodeScanning {
  @JvmStatic fun getClient(options: BarcodeScannerOptions): BarcodeScanner = ZxingScanner(options)
}

private class ZxingScanner(options: BarcodeScannerOptions) : BarcodeScanner {
  private val executor = Executors.newSingleThreadExecutor()
  /**
   * Only Code 128, Code 39, Data Matrix and QR Code are mapped here; any other ML Kit format bit
   * in the options is dropped, where ML Kit would scan for that format too.
   */
  private val hints = mapOf(
    DecodeHintType.POSSIBLE_FORMATS to mapOf(
      Barcode.FORMAT_CODE_128 to BarcodeFormat.CODE_128,
      Barcode.FORMAT_CODE_39 to BarcodeFormat.CODE_39,
      Barcode.FORMAT_DATA_MATRIX to BarcodeFormat.DATA_MATRIX,
      Barcode.FORMAT_QR_CODE to BarcodeFormat.QR_CODE,
    ).filterKeys { options.formats and it != 0 }.values,
    DecodeHintType.TRY_HARDER to true,
  )

  override fun process(image: InputImage): Task<List<Barcode>> = Tasks.call(executor) {
    val bitmap = image.bitmap
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val picture = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
    try {
      GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(picture, hints).map { Barcode(it.text) }
    } catch (e: NotFoundException) {
      emptyList()
    }
  }

  override fun close() = executor.shutdown()
}
