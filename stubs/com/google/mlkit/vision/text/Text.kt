package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

/*
 * Stand-in for ML Kit's text recognition, whose recogniser is a native library: the picture is
 * read by Debian's tesseract (`tesseract in.png stdout tsv`).
 */

class Text(val textBlocks: List<TextBlock>) {
  class TextBlock(val lines: List<Line>)

  /**
   * ML Kit's Line also carries its elements and corner points, which this stub leaves out.
   */
  class Line(val text: String, val boundingBox: Rect?)
}

interface TextRecognizer : Closeable {
  fun process(image: InputImage): Task<Text>
}

object TextRecognition {
  @JvmStatic fun getClient(options: TextRecognizerOptions): TextRecognizer = TesseractRecognizer()
}

private class TesseractRecognizer : TextRecognizer {
  private val executor = Executors.newSingleThreadExecutor()

  override fun process(image: InputImage): Task<Text> = Tasks.call(executor) { read(image.bitmap) }

  override fun close() = executor.shutdown()

  private fun read(bitmap: Bitmap): Text {
    val png = File.createTempFile("ocr", ".png")
    try {
      png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
      val process = ProcessBuilder("tesseract", png.path, "stdout", "tsv")
        .redirectError(ProcessBuilder.Redirect.DISCARD).start()
      // Columns: level page block paragraph line word left top width height conf text.
      val rows = process.inputStream.bufferedReader().readLines().drop(1).map { it.split('\t') }
      if (process.waitFor() != 0) throw IOException("tesseract failed")
      val lineRows = rows.filter { it[0] == "4" }
      val words = rows.filter { it[0] == "5" && it.size > 11 && it[11].isNotBlank() }
        .groupBy({ it.subList(1, 5) }, { it[11] })
      val lines = lineRows.mapNotNull { r ->
        val (left, top, width, height) = r.subList(6, 10).map(String::toInt)
        words[r.subList(1, 5)]?.let { r[2] to Text.Line(it.joinToString(" "), Rect(left, top, left + width, top + height)) }
      }
      return Text(lines.groupBy({ it.first }, { it.second }).values.map { Text.TextBlock(it) })
    } finally {
      png.delete()
    }
  }
}
