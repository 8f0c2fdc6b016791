/*
 * Shows the back camera's live preview and, on a single background thread, runs barcode and Latin
 * text recognition on at most one frame every 200 ms. The camera is bound when the view is
 * attached and enabled, and released on detach or disable. Torch and zoom flags are applied to
 * whichever camera is currently bound. Both recognition results are merged into one onOkuma event,
 * posted to the UI thread, carrying raw barcode values and text line boxes normalized to the view
 * size. That view size is written by onSizeChanged on the UI thread and read by the analysis
 * thread.
 */
package pro.wellatra.metintanima

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.os.SystemClock
import android.util.Size
import android.widget.LinearLayout

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

import java.util.concurrent.Executors

import kotlin.math.max

/**
 * Canlı kamera önizlemesi + analiz.
 *
 * Her kareden (en sık ~200ms'de bir) BARKOD (ML Kit Barcode) ve METİN (ML Kit Text
 * Recognition — Latin) okur; iki görev de bitince sonuçlar tek olayda gönderilir.
 *
 * Metin kutuları PİKSEL koordinatları değil, önizleme görünümü üzerinde NORMALİZE
 * (0–1) dikdörtgenlerle döner. ML Kit koordinatı işlenmiş (döndürülmüş) kare
 * üzerindedir; CameraX önizlemesi de görünüme FILL_CENTER basar — oran dönüşümü
 * bunu taklit eder.
 */
class CanliTaramaView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {

  override val shouldUseAndroidLayout = true

  private val onOkuma by EventDispatcher()

  // Latin metin tanıyıcı.
  private val metin = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

  // Code 128, Code 39, QR ve Data Matrix okuyan barkod tarayıcı.
  private val barkod = BarcodeScanning.getClient(BarcodeScannerOptions.Builder()
    .setBarcodeFormats(Barcode.FORMAT_CODE_128, Barcode.FORMAT_CODE_39, Barcode.FORMAT_QR_CODE, Barcode.FORMAT_DATA_MATRIX)
    .build())

  /**
   * A non-null provider means the camera is bound; guncelle uses it to avoid binding twice, and
   * birak clears it.
   */
  private var saglayici: ProcessCameraProvider? = null
  private var kullanimlar: Array<UseCase> = emptyArray()
  private var kamera: Camera? = null
  // Son analiz zamanı; ~200ms'de bir analiz.
  private var sonAnaliz = 0L

  // Kutu koordinatlarını normalize etmek ve FILL_CENTER kırpmasını hesaba katmak
  // için son önizleme boyutları (onSizeChanged günceller).
  @Volatile private var genislik = 0
  @Volatile private var yukseklik = 0

  // Fener ve yakınlaştırma: setter'da ayar kameraya uygulanır.
  var fener = false
    set(v) { field = v; ayarla() }
  var yakin = false
    set(v) { field = v; ayarla() }

  // Etkin değilse kamera bırakılır; etkinse kamera kurulur.
  var etkin = true
    set(v) { field = v; guncelle() }

  /**
   * FILL_CENTER scales the frame to cover the view and crops the overflow; gorunume repeats this
   * max-scale-and-center math, so changing the scale type would misplace the boxes.
   */
  private val onizleme = PreviewView(context).apply {
    implementationMode = PreviewView.ImplementationMode.COMPATIBLE
    scaleType = PreviewView.ScaleType.FILL_CENTER
  }
  /**
   * cozumle always runs on this one thread, so sonAnaliz is never read or written concurrently.
   */
  private val analizci = Executors.newSingleThreadExecutor()

  init {
    addView(onizleme, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.MATCH_PARENT,
    ))
  }

  private fun ayarla() {
    // Before binding this does nothing; guncelle calls it again after binding, so flags set
    // earlier still take effect.
    val k = kamera ?: return
    if (k.cameraInfo.hasFlashUnit()) k.cameraControl.enableTorch(fener)
    // With a maximum zoom of 1.5 the ratio is 1.5, with 8 it is 2; an unknown zoom state gives 1.
    val yakinlastirma = k.cameraInfo.zoomState.value?.maxZoomRatio ?: 1f
    k.cameraControl.setZoomRatio(if (yakin) minOf(2f, yakinlastirma) else 1f)
  }

  private fun birak() {
    saglayici?.unbind(*kullanimlar)
    saglayici = null
    kullanimlar = emptyArray()
    kamera = null
  }

  @SuppressLint("UnsafeOptInUsageError")
  private fun cozumle(kare: ImageProxy) {
    val simdi = SystemClock.elapsedRealtime()
    val medya = kare.image
    // Every frame must be closed, otherwise KEEP_ONLY_LATEST delivers no newer frames; a frame
    // arriving 150 ms after the last analysis is closed and skipped.
    if (medya == null || simdi - sonAnaliz < 200) { kare.close(); return }
    sonAnaliz = simdi

    // Döndürülmüş karenin boyutları: kutular bu uzaydan görünüme taşınır.
    val donme = kare.imageInfo.rotationDegrees
    val girdi = InputImage.fromMediaImage(medya, donme)
    // At 90 or 270 degrees the sides swap: a 1280x960 frame becomes 960 wide and 1280 high.
    val yatay = donme % 180 == 0
    val kareW = if (yatay) kare.width else kare.height
    val kareH = if (yatay) kare.height else kare.width

    // Kare, iki görev de bitince kapatılır.
    val barkodGorevi = barkod.process(girdi)
    val metinGorevi = metin.process(girdi)
    // whenAllComplete finishes even if a task fails, and the listener runs directly on the
    // completing thread.
    Tasks.whenAllComplete(barkodGorevi, metinGorevi)
      .addOnCompleteListener({ it.run() }) {
        // Closing only here keeps the media image valid while both detectors read it.
        kare.close()
        val barkodlar = if (barkodGorevi.isSuccessful)
          barkodGorevi.result.mapNotNull { it.rawValue } else emptyList()
        val kutular = if (metinGorevi.isSuccessful)
          metinGorevi.result.textBlocks.flatMap { it.lines }.mapNotNull { satir ->
            satir.boundingBox?.let { gorunume(it, kareW, kareH)?.plus("text" to satir.text) }
          } else emptyList()
        if (barkodlar.isEmpty() && kutular.isEmpty()) return@addOnCompleteListener
        // Results are built off the UI thread, so the event is posted to it.
        post {
          onOkuma(mapOf(
            "barkodlar" to barkodlar,
            "kutular" to kutular,
          ))
        }
      }
  }

  // ML Kit kutusunu (işlenmiş kare uzayı) önizleme görünümüne normalize ederek ve
  // FILL_CENTER kırpmasını hesaba katarak döner; y alttan ölçülür.
  private fun gorunume(k: Rect, kareW: Int, kareH: Int): Map<String, Any>? {
    val gw = genislik.toDouble()
    val gh = yukseklik.toDouble()
    // Before layout or with an empty frame this returns null, and mapNotNull drops that line.
    if (gw <= 0 || gh <= 0 || kareW <= 0 || kareH <= 0) return null
    // For a 1080x1920 view and a 960x1280 frame the scales are 1.125 and 1.5, so 1.5 wins: the
    // frame covers 1440x1920 and 180 px are cropped on each side, so a box at left 100 gets
    // x=(150-180)/1080, below 0.
    val olcek = max(gw / kareW, gh / kareH)
    val yw = k.width() * olcek / gw
    val yh = k.height() * olcek / gh
    // ust is measured from the top, so y = 1 - ust - yh gives the box's bottom edge measured from
    // the bottom of the view.
    val ust = (k.top * olcek + (gh - kareH * olcek) / 2) / gh
    return mapOf(
      "x" to (k.left * olcek + (gw - kareW * olcek) / 2) / gw,
      "y" to 1.0 - ust - yh,
      "w" to yw,
      "h" to yh,
    )
  }

  private fun guncelle() {
    if (!etkin || !isAttachedToWindow) { birak(); return }
    if (saglayici != null) return
    // Without a LifecycleOwner activity nothing is bound, and no retry occurs until guncelle is
    // called again.
    val sahip = (appContext.currentActivity as? LifecycleOwner) ?: return
    val gelecek = ProcessCameraProvider.getInstance(context)
    gelecek.addListener({
      // State may change while the provider future resolves, so all guards are checked again on
      // the main executor.
      if (!etkin || !isAttachedToWindow || saglayici != null) return@addListener
      val saglayici = try { gelecek.get() } catch (e: Exception) { return@addListener }
      val onizlemeKurgusu = Preview.Builder()
        .setResolutionSelector(
          ResolutionSelector.Builder()
            .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
            .build(),
        )
        .build()
        .apply { setSurfaceProvider(onizleme.surfaceProvider) }
      // The analysis uses the same 4:3 aspect strategy as the preview, aiming at 1280x960, so both
      // crop the same scene.
      val analiz = ImageAnalysis.Builder()
        .setResolutionSelector(
          ResolutionSelector.Builder()
            .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
            .setResolutionStrategy(ResolutionStrategy(Size(1280, 960), ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
            .build(),
        )
        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        .build()
        .apply { setAnalyzer(analizci) { kare -> cozumle(kare) } }
      // If binding throws, saglayici stays null, so a later guncelle can try again.
      try {
        val k = saglayici.bindToLifecycle(sahip, CameraSelector.DEFAULT_BACK_CAMERA, onizlemeKurgusu, analiz)
        kamera = k
        kullanimlar = arrayOf(onizlemeKurgusu, analiz)
        this.saglayici = saglayici
        ayarla()
      } catch (e: Exception) {}
    }, ContextCompat.getMainExecutor(context))
  }

  /**
   * Unlike detaching, this also stops the analysis thread and closes both detectors.
   */
  fun kapat() {
    birak()
    analizci.shutdown()
    metin.close()
    barkod.close()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    guncelle()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    birak()
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    // Volatile so the analysis thread sees the latest size in gorunume.
    genislik = w
    yukseklik = h
  }
}
