package pro.wellatra.app

import android.Manifest
import android.bluetooth.BluetoothManager

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startRegistersModulesAndCallsReachThem() {
    val app = StartedApp()
    assertEquals(setOf("MetinTanima", "FisYazici", "UygulamaCikis"), app.js.modules.keys)
    assertEquals("izin", app.value("FisYazici", "durum"))

    shadowOf(app.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    val adapter = app.activity.getSystemService(BluetoothManager::class.java)!!.adapter
    shadowOf(adapter).setEnabled(true)
    assertEquals("acik", app.value("FisYazici", "durum"))
  }
}
