/*
 * Tests FisYazici through StartedApp against Robolectric's Bluetooth shadows. It covers what durum
 * reports for each missing piece, the permission gate on tara and izinIste, and how tara merges
 * bonded and scanned devices. It also covers yaz over a classic socket or BLE GATT: chunk sizes, a
 * disconnect mid-print, and rejections before and after connecting.
 */
package printer.bluetooth

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanResult
import android.util.Base64

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter

import pro.wellatra.app.StartedApp

import java.io.ByteArrayOutputStream
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BluetoothPrinterModuleTest {
  private val app = StartedApp()
  private val adapter by lazy { app.activity.getSystemService(BluetoothManager::class.java)!!.adapter }
  /**
   * toByte wraps, so the bytes run 0 to 127, then -128 to -1, repeating every 256; a dropped,
   * repeated or reordered chunk changes the comparison.
   */
  private val payload = ByteArray(1300) { it.toByte() }

  private fun grant() = shadowOf(app.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

  private fun ready() {
    grant()
    shadowOf(adapter).setEnabled(true)
  }

  private fun device(address: String, name: String?, type: Int) =
    adapter.getRemoteDevice(address).also { shadowOf(it).apply { setName(name); setType(type) } }

  /** A writable characteristic that hands each written chunk to [onWrite]. */
  private fun writable(onWrite: (ByteArray) -> Unit) =
    object : BluetoothGattCharacteristic(UUID.randomUUID(), PROPERTY_WRITE, PERMISSION_WRITE) {
      // Only setValue(ByteArray) is intercepted, so only writes that pass through it reach
      // onWrite; the value is still stored.
      override fun setValue(value: ByteArray): Boolean {
        onWrite(value)
        return super.setValue(value)
      }
    }

  /** Lets [device] connect over GATT and offer [characteristic] in a service of [serviceId]. */
  private fun serve(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic,
      serviceId: UUID = UUID.fromString("000018f0-0000-1000-8000-00805f9b34fb")) {
    val service = BluetoothGattService(serviceId, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    service.addCharacteristic(characteristic)
    // The interceptor runs when the module connects; the service is added before notifyConnection
    // so that it is already discoverable when the connection is reported.
    shadowOf(device).setGattConnectionInterceptor { gatt ->
      shadowOf(gatt).addDiscoverableService(service)
      shadowOf(gatt).notifyConnection(device.address)
    }
  }

  private fun yaz(device: BluetoothDevice, tur: String, data: String = Base64.encodeToString(payload, Base64.NO_WRAP)) =
    app.call("FisYazici", "yaz", device.address, tur, data)

  @Test
  fun durumTellsWhatStandsInTheWay() {
    // Each answer names the first thing missing: izin before the grant, kapali while the adapter
    // is off, and acik once both are met.
    assertEquals("izin", app.value("FisYazici", "durum"))
    grant()
    assertEquals("kapali", app.value("FisYazici", "durum"))
    shadowOf(adapter).setEnabled(true)
    assertEquals("acik", app.value("FisYazici", "durum"))
  }

  @Test
  fun durumWithoutBluetooth() {
    ShadowBluetoothAdapter.setIsBluetoothSupported(false)
    assertEquals("yok", app.value("FisYazici", "durum"))
  }

  @Test
  fun izinIsteAnswersTheGrantAndTaraNeedsIt() {
    // Without the grant, izinIste still resolves, with granted false, while tara rejects with
    // ERR_IZIN.
    assertEquals(false, (app.value("FisYazici", "izinIste") as Map<*, *>)["granted"])
    assertEquals("ERR_IZIN", app.call("FisYazici", "tara", 1000.0).error?.code)
    grant()
    assertEquals(true, (app.value("FisYazici", "izinIste") as Map<*, *>)["granted"])
  }

  @Test
  fun taraListsNamedClassicPrintersThenNamedBleDevicesOnce() {
    ready()
    val printer = device("00:11:22:33:44:55", "Yazici", BluetoothDevice.DEVICE_TYPE_CLASSIC)
    // Bonded devices are a named classic one, a named LE one and an unnamed classic one; only the
    // first is expected back.
    shadowOf(adapter).setBondedDevices(setOf(
      printer,
      device("00:11:22:33:44:56", "Saat", BluetoothDevice.DEVICE_TYPE_LE),
      device("00:11:22:33:44:57", null, BluetoothDevice.DEVICE_TYPE_CLASSIC),
    ))
    val scanner = shadowOf(adapter.bluetoothLeScanner)
    // The scan finds a named LE device and the bonded printer again; the printer still appears
    // only once, as klasik with eslesmis true, ahead of the BLE entry.
    scanner.addScanResult(ScanResult(device("AA:BB:CC:DD:EE:FF", "BLE Yazici", BluetoothDevice.DEVICE_TYPE_LE), null, -50, 0))
    scanner.addScanResult(ScanResult(printer, null, -40, 0))
    assertEquals(
      listOf(
        mapOf("id" to printer.address, "ad" to "Yazici", "tur" to "klasik", "eslesmis" to true),
        mapOf("id" to "AA:BB:CC:DD:EE:FF", "ad" to "BLE Yazici", "tur" to "ble", "eslesmis" to false),
      ),
      app.value("FisYazici", "tara", 1000.0),
    )
  }

  @Test
  fun yazKlasikSendsTheWholePayloadInOrder() {
    ready()
    val printer = device("00:11:22:33:44:55", "Yazici", BluetoothDevice.DEVICE_TYPE_CLASSIC)
    // The sink read below belongs to this socket, so the module must be getting this same socket
    // from the shadow device.
    val socket = printer.createRfcommSocketToServiceRecord(UUID.randomUUID())
    // app.js.call does not run the looper, so the sink is read while the promise is pending;
    // readNBytes waits for all 1300 bytes or the end of the stream.
    val promise = app.js.call("FisYazici", "yaz", printer.address, "klasik", Base64.encodeToString(payload, Base64.NO_WRAP))
    assertArrayEquals(payload, shadowOf(socket).outputStreamSink.readNBytes(payload.size))
    app.runUntil { promise.isSettled }
    assertEquals(true, promise.value)
  }

  @Test
  fun yazBleSendsChunksOfTheNegotiatedSize() {
    ready()
    val printer = device("AA:BB:CC:DD:EE:01", "BLE Yazici", BluetoothDevice.DEVICE_TYPE_LE)
    val written = ByteArrayOutputStream()
    val chunks = mutableListOf<Int>()
    serve(printer, writable { value ->
      chunks += value.size
      written.write(value)
    })
    assertEquals(true, yaz(printer, "ble").value)
    assertArrayEquals(payload, written.toByteArray())
    // The 1300 bytes split into seven chunks of 180, 1260 in all, then the 40 left over.
    assertEquals(List(7) { 180 } + 40, chunks)
  }

  @Test
  fun yazBleStopsWhenThePrinterDisconnectsMidPrint() {
    ready()
    val printer = device("AA:BB:CC:DD:EE:04", "BLE Yazici", BluetoothDevice.DEVICE_TYPE_LE)
    // Lazy because the GATT exists only once the module connects; single() also asserts that it
    // connected just once.
    val gatt by lazy { shadowOf(shadowOf(printer).bluetoothGatts.single()) }
    serve(printer, writable {
      // The printer powers off: this and every later write is rejected.
      gatt.notifyDisconnection(printer.address)
      gatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_NOT_ALLOWED)
    })
    assertEquals("ERR_BAGLANTI", yaz(printer, "ble").error?.code)
    assertTrue(gatt.isClosed)
  }

  @Test
  fun yazBleRejectsDevicesWithoutAWritableCharacteristicAndBadBase64() {
    ready()
    val watch = device("AA:BB:CC:DD:EE:02", "Saat", BluetoothDevice.DEVICE_TYPE_LE)
    // A read-only characteristic under a random service ID, so neither the default service nor a
    // writable characteristic is offered.
    serve(watch, BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_READ, 0), UUID.randomUUID())
    assertEquals("ERR_SERVIS", yaz(watch, "ble").error?.code)

    val printer = device("AA:BB:CC:DD:EE:03", "BLE Yazici", BluetoothDevice.DEVICE_TYPE_LE)
    // A single A is not valid Base64; the empty GATT list then shows that the data is checked
    // before any connection.
    assertTrue(yaz(printer, "ble", "A").error != null)
    assertTrue(shadowOf(printer).bluetoothGatts.isEmpty())
  }
}
