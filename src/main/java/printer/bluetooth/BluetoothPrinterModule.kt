/*
 * Exposes an Expo module that reports Bluetooth readiness, asks for permissions, lists printers
 * and sends base64-decoded print data over either an RFCOMM socket or BLE GATT. Scanning and
 * printing first pass through requireAdapter, whose first failing check decides the error code. On
 * the GATT path, GattCallback offers short string events into a blocking queue, and awaitResponse
 * consumes them so that connection, MTU, service discovery and acknowledged writes happen strictly
 * in that order. Scan results go into one LinkedHashMap that is locked by both the scan callback
 * and the final read.
 */
package printer.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64

import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Permissions are checked at runtime through hasPermissions, so individual Bluetooth calls carry
 * no separate lint check.
 */
@SuppressLint("MissingPermission")
class BluetoothPrinterModule : Module() {

  /**
   * Returns null when the system service is not a BluetoothManager or the manager has no adapter.
   */
  private fun fetchAdapter(): BluetoothAdapter? =
    (requireContext().getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
      ?.adapter

  /** Uygulama bağlamı; yoksa hata verir. */
  private fun requireContext(): Context =
    appContext.reactContext ?: throw CodedException("ERR_BAGLAM", "Uygulama bağlamı yok", null)

  /** Bluetooth çalışır durumda mı? Değilse nedenini söyler. */
  private fun requireAdapter(): BluetoothAdapter {
    // The checks run in a fixed order: presence, then permission, then enabled. A phone without
    // Bluetooth therefore reports ERR_YOK even when permissions are missing.
    val adapter = fetchAdapter()
      ?: throw CodedException("ERR_YOK", "Bu telefonda Bluetooth yok", null)
    if (!hasPermissions()) {
      throw CodedException("ERR_IZIN", "Bluetooth izni verilmedi", null)
    }
    if (!adapter.isEnabled) {
      throw CodedException("ERR_KAPALI", "Bluetooth kapalı", null)
    }
    return adapter
  }

  /**
   * Returns true only when every permission for this API level is granted.
   */
  private fun hasPermissions(): Boolean =
    requiredPermissions().all {
      requireContext().checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
    }

  /**
   * Android 12+ için Yakındakileri Ara/Bağlan izinleri; eski sürümlerde
   * Konum izni.
   */
  private fun requiredPermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
      arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

  /** Klasik (seri port) yazıcıya baskı verisini yollar. */
  private fun printClassic(
    adapter: BluetoothAdapter,
    device: BluetoothDevice,
    data: ByteArray,
  ) {
    // Discovery is cancelled before connecting, because an ongoing discovery slows RFCOMM
    // connections.
    adapter.cancelDiscovery()
    val socket = device.createRfcommSocketToServiceRecord(SERIAL_UUID)
    try {
      try {
        socket.connect()
      } catch (e: Exception) {
        throw CodedException(
          "ERR_BAGLANTI", "Yazıcıya bağlanılamadı. Açık ve yakında mı?", e)
      }
      val out = socket.outputStream
      var offset = 0
      // En çok 512 baytlık parçalarla, aralarında kısa beklemeyle yaz.
      while (offset < data.size) {
        // For example, 1300 bytes go out as 512, 512 and 276, each followed by a flush and a 20 ms
        // pause.
        val toWrite = minOf(512, data.size - offset)
        out.write(data, offset, toWrite)
        out.flush()
        offset += toWrite
        Thread.sleep(20)
      }
      // Bağlantıyı kapatmadan önce bekle.
      Thread.sleep(600)
    } finally {
      // Errors from close are swallowed so they cannot replace an exception already being thrown.
      runCatching { socket.close() }
    }
  }

  /** BLE yazıcıya baskı verisini yollar. */
  @Suppress("DEPRECATION")
  private fun printViaGatt(device: BluetoothDevice, data: ByteArray) {
    // The queue is unbounded, so offer from the callback never drops an event. It is also read
    // directly by the write loop's disconnect check.
    val events = LinkedBlockingQueue<String>()
    val callback = GattCallback(events)
    var gatt: BluetoothGatt? = null
    try {
      gatt = device.connectGatt(requireContext(), false, callback, BluetoothDevice.TRANSPORT_LE)

      // Sıra: bağlantı → mtu → servis.
      awaitResponse(events, expected = "bagli", timeoutSec = 15)
      // MTU 185'e yükseltilmeye çalışılır; olmazsa parça boyu 20 baytta kalır.
      var chunkSize = 20
      // requestMtu returns false when the request cannot be queued; in that case no reply is
      // awaited and the chunk size stays 20.
      if (gatt.requestMtu(185)) {
        try {
          val reply = awaitResponse(events, "mtu", 3)
          // The reply looks like "mtu:185", which gives 185 - 3 = 182, coerced to 180; "mtu:23"
          // gives 20. Any failure, including a timeout or a bad number, keeps the chunk size at
          // 20.
          chunkSize = (reply.substringAfter(':').toInt() - 3).coerceIn(20, 180)
        } catch (_: Throwable) {
          // MTU tepkisi gelmedi: varsayılan parça boyuyla devam.
        }
      }
      // The return value is not checked; without a "servis" event, the wait below fails with
      // ERR_ZAMAN after 10 seconds.
      gatt.discoverServices()
      awaitResponse(events, expected = "servis", timeoutSec = 10)

      val target = findWritableCharacteristic(gatt)
        ?: throw CodedException(
          "ERR_SERVIS", "Bu cihaz fiş yazıcısı gibi görünmüyor", null)

      // Infix and binds tighter than !=, so this tests the masked bits. A write without response
      // is preferred whenever the characteristic allows it.
      val noResponse = target.properties and
        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0
      val writeType = if (noResponse) {
        BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
      } else {
        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
      }

      var offset = 0
      while (offset < data.size) {
        val count = minOf(chunkSize, data.size - offset)
        val chunk = data.copyOfRange(offset, offset + count)
        // From API 33, the write call returns a status code. Earlier versions set the value and
        // type on the characteristic itself and return a boolean.
        val accepted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          gatt.writeCharacteristic(target, chunk, writeType) ==
            BluetoothGatt.GATT_SUCCESS
        } else {
          target.writeType = writeType
          target.value = chunk
          gatt.writeCharacteristic(target)
        }
        // A rejected chunk is retried at the same offset every 30 ms until it is accepted or a
        // "koptu" event is sitting in the queue; the in check does not remove that event.
        if (!accepted) {
          // Bağlantı koptuysa yazma bir daha kabul edilmez: hata ver, bağlantı finally'de kapanır.
          if ("koptu" in events) {
            throw CodedException("ERR_BAGLANTI", "Yazıcıyla bağlantı koptu", null)
          }
          // Yazma kabul edilmedi: biraz bekleyip aynı parçayı yeniden dene.
          Thread.sleep(30)
          continue
        }
        // With an acknowledged write, a "hata" event makes awaitResponse throw, which ends the
        // print.
        if (noResponse) {
          // Yanıtsız yazmada kısa bir bekleme yeterli.
          Thread.sleep(12)
        } else {
          // Yanıtlı yazmada bir sonraki parça, teslim olayından sonra gider.
          awaitResponse(events, "yazdi", timeoutSec = 10)
        }
        // The offset only advances after a chunk has been accepted.
        offset += chunk.size
      }

      // Bağlantıyı kapatmadan önce bekle.
      Thread.sleep(600)
      runCatching {
        gatt.disconnect()
        gatt.close()
      }
      // Nulling the reference stops finally from disconnecting a second time. On any exception,
      // the reference stays set and finally does the cleanup.
      gatt = null
    } finally {
      gatt?.let {
        runCatching {
          it.disconnect()
          it.close()
        }
      }
    }
  }

  /**
   * Kuyruktan beklenen olayı içeren ilk girdiyi döndürür; süre dolarsa ya da
   * bağlantı koparsa hata verir.
   */
  private fun awaitResponse(
    events: LinkedBlockingQueue<String>,
    expected: String,
    timeoutSec: Long,
  ): String {
    while (true) {
      // Each poll waits the full timeout again, so unrelated events can stretch the total wait
      // beyond timeoutSec.
      val got = events.poll(timeoutSec, TimeUnit.SECONDS)
        ?: throw CodedException("ERR_ZAMAN", "Yazıcı yanıt vermedi", null)
      // Failure events abort whatever stage is waiting, even though they do not match expected.
      if (got == "koptu" || got == "hata") {
        throw CodedException("ERR_BAGLANTI", "Yazıcıyla bağlantı koptu", null)
      }
      // The match is a substring test, so "mtu:185" satisfies expected "mtu". Unmatched events are
      // discarded.
      if (got.contains(expected)) return got
      // Beklenmeyen bir olay: uygun olana kadar bekle.
    }
  }

  private fun findWritableCharacteristic(
    gatt: BluetoothGatt,
  ): BluetoothGattCharacteristic? {
    // Known services are tried in list order, and the first writable characteristic of the first
    // present service wins.
    for (serviceId in SERVICE_UUIDS) {
      val service = gatt.getService(serviceId) ?: continue
      val ch = service.characteristics?.firstOrNull(::hasWriteProperty)
      if (ch != null) return ch
    }
    // Bilinmeyen ürün: standart servisleri (0x1800/0x1801) atlayıp geri kalanları gez.
    val others = gatt.services
      .filter {
        // The two standard services are skipped by a substring match on the UUID text. The
        // remaining characteristics are searched in service order.
        !it.uuid.toString().contains("00001800") &&
          !it.uuid.toString().contains("00001801")
      }
      .flatMap { it.characteristics }
    return others.firstOrNull(::hasWriteProperty)
  }

  /**
   * True when the characteristic supports either acknowledged or unacknowledged writes.
   */
  private fun hasWriteProperty(ch: BluetoothGattCharacteristic): Boolean =
    ch.properties and
      (BluetoothGattCharacteristic.PROPERTY_WRITE or
        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0

  /** Basit BLE GATT yaşam döngüsü: sıralı yazma için olaylar sıraya alınır. */
  private class GattCallback(
    private val events: LinkedBlockingQueue<String>,
  ) : BluetoothGattCallback() {
    /**
     * Any change other than a successful connect becomes "koptu", including a drop in the middle
     * of printing.
     */
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
      events.offer(
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS)
          "bagli"
        else "koptu"
      )
    }

    /**
     * The status is ignored; the MTU value travels after the colon.
     */
    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
      events.offer("mtu:$mtu")
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
      events.offer(if (status == BluetoothGatt.GATT_SUCCESS) "servis" else "koptu")
    }

    override fun onCharacteristicWrite(
      gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int,
    ) {
      events.offer(if (status == BluetoothGatt.GATT_SUCCESS) "yazdi" else "hata")
    }
  }

  /**
   * Taramada bulunan adı olan her BLE cihazını, adresi henüz yoksa haritaya
   * ekler.
   */
  private class LeScanCallback(
    private val map: LinkedHashMap<String, Map<String, Any>>,
  ) : ScanCallback() {
    /**
     * The name comes from the scan record first and the device second; unnamed results are
     * skipped.
     */
    override fun onScanResult(callbackType: Int, result: ScanResult) {
      val name = result.scanRecord?.deviceName ?: result.device.name
      if (name.isNullOrBlank()) return
      synchronized(map) {
        // putIfAbsent keeps the first entry, so a bonded classic entry with the same address is
        // never replaced by a BLE result.
        map.putIfAbsent(result.device.address, mapOf(
          "id" to result.device.address,
          "ad" to name,
          "tur" to "ble",
          "eslesmis" to false,
        ))
      }
    }
  }

  /**
   * The order of SERVICE_UUIDS is the search priority used by findWritableCharacteristic.
   */
  companion object {
    /** Seri Port Profili kimliği. */
    private val SERIAL_UUID: UUID =
      UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /** Bilinen BLE yazıcı servisleri; yazılabilir özellik önce bunlarda aranır. */
    private val SERVICE_UUIDS = listOf(
        "000018f0-0000-1000-8000-00805f9b34fb",
        "e7810a71-73ae-499d-8c15-faa9aef0c3f2",
        "49535343-fe7d-4ae5-8fa9-9fafd205e455",
        "0000ff00-0000-1000-8000-00805f9b34fb",
        "0000ffe0-0000-1000-8000-00805f9b34fb",
    ).map { UUID.fromString(it) }
  }

  override fun definition() = ModuleDefinition {

    Name("FisYazici")

    // Runs synchronously and returns a status string instead of throwing, using the same check
    // order as requireAdapter.
    Function("durum") {
        val a = fetchAdapter()
        when {
            a == null -> "yok"
            !hasPermissions() -> "izin"
            !a.isEnabled -> "kapali"
            else -> "acik"
        }
    }

    // The Expo permissions manager resolves the promise with the user's answer.
    AsyncFunction("izinIste") { promise: Promise ->
      Permissions.askForPermissionsWithPermissionsManager(
        appContext.permissions, promise, *requiredPermissions())
    }

    AsyncFunction("tara") { sureMs: Int ->
      val adapter = requireAdapter()
      // Insertion order means bonded devices come first, followed by scanned devices in the order
      // they are found.
      val deviceMap = LinkedHashMap<String, Map<String, Any>>()

      // Yalnız BLE olan ya da adı olmayan eşleşmiş cihazları listeye alma.
      (adapter.bondedDevices ?: emptySet())
        .filter { d ->
          d.type != BluetoothDevice.DEVICE_TYPE_LE && !d.name.isNullOrBlank()
        }
        .forEach { d ->
          deviceMap[d.address] =
            mapOf("id" to d.address, "ad" to d.name, "tur" to "klasik", "eslesmis" to true)
        }

      val scanner = adapter.bluetoothLeScanner
      if (scanner != null) {
        val callback = LeScanCallback(deviceMap)
        scanner.startScan(callback)
        // The duration is clamped, so 500 becomes 1000 ms and 30000 becomes 15000 ms. The calling
        // thread blocks for that time.
        Thread.sleep(sureMs.coerceIn(1000, 15000).toLong())
        scanner.stopScan(callback)
      }

      // The list is copied under the lock in case a late scan callback is still writing.
      synchronized(deviceMap) { deviceMap.values.toList() }
    }

    AsyncFunction("yaz") { adres: String, tur: String, veriBase64: String ->
      val adapter = requireAdapter()
      // Invalid base64 makes decode throw IllegalArgumentException.
      val veri = Base64.decode(veriBase64, Base64.DEFAULT)
      val device = adapter.getRemoteDevice(adres)
      // Any tur other than "klasik" takes the GATT path.
      if (tur == "klasik") printClassic(adapter, device, veri) else printViaGatt(device, veri)
      // Resolves true only after all data has been sent and the connection closed.
      true
    }
  }
}
