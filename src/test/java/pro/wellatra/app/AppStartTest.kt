/*
 * Starting the app registers exactly MetinTanima, FisYazici and UygulamaCikis, and a call reaches
 * FisYazici, whose durum gives izin before any grant.
 */
package pro.wellatra.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startRegistersModulesAndCallsReachThem() {
    val app = StartedApp()
    assertEquals(setOf("MetinTanima", "FisYazici", "UygulamaCikis"), app.js.modules.keys)
    assertEquals("izin", app.value("FisYazici", "durum"))
  }
}
