/*
 * Drives MainActivity's lifecycle through a StartedApp's Robolectric controller and reads back the
 * events sent to JavaScript, reduced to name and neden. Leaving by home gives cikti ayrildi, then
 * cikti durdu. A rotation gives no event, and neither does a stop after the host is destroyed. A
 * back press finishes the activity at SDK 35 but only moves its task back at SDK 30.
 */
package app.exit

import android.content.res.Configuration
import android.os.Build

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

import pro.wellatra.app.StartedApp

@RunWith(RobolectricTestRunner::class)
class ExitEventModuleTest {
  private val app = StartedApp()

  /**
   * A body without neden, or no body at all, shows as name:null.
   */
  private fun reasons() = app.events.map { (name, body) -> "$name:${body?.get("neden")}" }

  @Test
  fun homeGivesAyrildiThenDurdu() {
    app.controller.userLeaving().pause().stop()
    assertEquals(listOf("cikti:ayrildi", "cikti:durdu"), reasons())
  }

  @Test
  fun rotationGivesNoDurdu() {
    val turned = Configuration(app.activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
    app.controller.configurationChange(turned)
    assertEquals(emptyList<String>(), reasons())
  }

  @Test
  fun afterTheHostIsDestroyedAStopGivesNothing() {
    app.host.destroy("test", null)
    app.controller.pause().stop()
    assertEquals(emptyList<String>(), reasons())
  }

  @Test
  fun backFinishesAtSdk35AndMovesTheTaskBackAtSdk30() {
    app.activity.onBackPressed()
    assertTrue(app.activity.isFinishing)

    val older = StartedApp()
    // Restored in finally, so a failing press cannot leave SDK 30 in place for later tests.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    try {
      older.activity.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
    assertFalse(older.activity.isFinishing)
    assertTrue(shadowOf(older.activity).isTaskMovedToBack)
  }
}
