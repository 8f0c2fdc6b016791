/*
 * Flattens every recognized block into its lines and resolves the promise with one map per line.
 * Each map holds the line's text and its box as fractions of the image size that was given to the
 * recognizer.
 */
package app.scan

import com.google.mlkit.vision.text.Text

import expo.modules.kotlin.Promise

/**
 * Okunan satırları görüntüye göre oranlanmış kutu listesine çevirip promise'i
 * çözer; y ekseni alttan ölçülür.
 */
internal class TextBlockMapper(
    private val promise: Promise,
    private val width: Double,
    private val height: Double,
) : (Text) -> Unit {
    override fun invoke(
        text: Text,
    ) {
        // Lines without a bounding box are dropped, so the list can be shorter than the line
        // count. No text at all still resolves with an empty list.
        text.textBlocks.flatMap { it.lines }.mapNotNull { satir ->
            satir.boundingBox?.let {
                // y is measured up from the bottom edge. In a 1000 by 2000 image, a box with left
                // 100, bottom 500, width 200 and height 40 gives x 0.1, y 0.75, w 0.2 and h 0.02.
                mapOf(
                    "text" to satir.text,
                    "x" to it.left / width,
                    "y" to 1.0 - it.bottom / height,
                    "w" to it.width() / width,
                    "h" to it.height() / height,
                )
            }
        }
            .let { promise.resolve(it) }
    }
}
