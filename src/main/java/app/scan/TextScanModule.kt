/*
 * Native module that reads text from a local image file and registers the live scan view with its
 * props. oku checks the URI, decodes a downsampled, upright bitmap and hands it to an ML Kit
 * recognizer. TextBlockMapper resolves the promise on success and ErrorReporter rejects it on
 * failure. CloseListener then frees the recognizer and bitmap and runs the optional cache cleanup.
 */
package app.scan

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri

import androidx.exifinterface.media.ExifInterface

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.ModuleDefinitionData

import java.io.File

import pro.wellatra.metintanima.CanliTaramaView

/**
 * "MetinTanima" native modülü: cihazdaki bir görüntü dosyasındaki metni ML Kit
 * ile okur ve canlı tarama görünümünü sunar.
 */
class TextScanModule : Module() {
    /** Örnekleme için uzun kenar sınırı (piksel). */
    private val MAX_KENAR = 2000

    /**
     * ML Kit yalnızca düz bitmap görür; Exif Orientation'daki döndürme
     * piksellere uygulanır.
     */
    private fun decodeRotated(dosya: File): Bitmap? {
        // This first pass reads only the dimensions and allocates no pixels. A file that cannot be
        // decoded leaves them non-positive, which gives null.
        val sinir = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(dosya.path, sinir)
        if (sinir.outWidth <= 0 || sinir.outHeight <= 0) return null

        var ornek = 1
        // The sample size doubles while halving would still leave the long side at or above
        // MAX_KENAR. For a 9000-pixel side, 9000/2 and 9000/4 pass but 9000/8 = 1125 fails, so
        // ornek is 4 and the decoded side is about 2250.
        while (Math.max(sinir.outWidth, sinir.outHeight) / (ornek * 2) >= MAX_KENAR) ornek *= 2
        val bmp = BitmapFactory.decodeFile(
            dosya.path,
            BitmapFactory.Options().apply { inSampleSize = ornek },
        ) ?: return null

        // Mirrored or transposed orientation values fall to 0 and are left unrotated.
        val exif = ExifInterface(dosya.path)
        val aci = when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        if (aci == 0f) return bmp

        val m = Matrix().apply { postRotate(aci) }
        // createBitmap may return the source itself, so the original is recycled only when a new
        // bitmap was made. The rotated size then feeds the box fractions.
        return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
            .also { if (it != bmp) bmp.recycle() }
    }

    override fun definition(): ModuleDefinitionData {
        return ModuleDefinition {
            Name("MetinTanima")

            // Yetenekler: fener yalnızca cihazda flaş varsa.
            Constants {
                // fener is true only when a context exists and it reports a camera flash; with no
                // context it is false.
                mapOf(
                    "canliTarama" to true,
                    "fener" to (
                        appContext.reactContext?.packageManager?.hasSystemFeature(
                            PackageManager.FEATURE_CAMERA_FLASH,
                        ) == true
                    ),
                    "yakinlastirma" to true,
                )
            }

            View(CanliTaramaView::class) {
                Events("onOkuma")
                Prop("etkin", EnabledSetter)
                Prop("fener", FlashSetter)
                Prop("yakin", NearSetter)
                OnViewDestroys(ViewCloser())
            }

            AsyncFunction("oku") { uri: String, temizle: Boolean, promise: Promise ->
                val adres = Uri.parse(uri)
                // Yalnızca şemasız ya da file:// adresler kabul edilir.
                if (adres.scheme != null && adres.scheme != "file") {
                    promise.reject("ERR_URI", "Yalnız cihazdaki dosya okunur", null)
                    return@AsyncFunction
                }
                // When the parsed URI has no path, the raw string is used as the path.
                val dosya = File(adres.path ?: uri)
                // temizle açıksa dosya yalnızca uygulama önbelleğindeyse silinir.
                val temizleme = CacheCleaner(temizle, this@TextScanModule, dosya)
                // Any exception while decoding or reading Exif is handled the same way as an
                // undecodable image.
                val bmp = try {
                    decodeRotated(dosya)
                } catch (e: Exception) {
                    null
                }
                if (bmp == null) {
                    // No task listener will run on this path, so cleanup happens here before the
                    // rejection.
                    temizleme()
                    promise.reject("ERR_GORUNTU", "Görüntü açılamadı", null)
                } else {
                    val genislik = bmp.width.toDouble()
                    val yukseklik = bmp.height.toDouble()
                    // Each call gets a new recognizer, and CloseListener closes it when the task
                    // completes.
                    val istemci = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                    // The rotation is 0 because decodeRotated has already applied the Exif
                    // rotation to the pixels.
                    InputImage.fromBitmap(bmp, 0)
                        .let { img ->
                            istemci.process(img)
                                .addOnSuccessListener(ResultCallback(TextBlockMapper(promise, genislik, yukseklik)))
                                .addOnFailureListener(ErrorReporter(promise))
                                .addOnCompleteListener(CloseListener(istemci, bmp, temizleme))
                        }
                }
            }
        }
    }
}
