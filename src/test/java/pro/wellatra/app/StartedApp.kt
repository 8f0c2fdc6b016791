/*
 * Each instance sets up a fresh MainActivity, takes its Expo host and app context, and records the
 * events sent to JavaScript in the order they arrive. call drives the looper until the promise
 * settles, and value unwraps the result.
 */
package pro.wellatra.app

import android.os.Looper

import com.facebook.react.ReactApplication

import expo.modules.ExpoReactHost
import expo.modules.kotlin.JsPromise

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

import java.time.Duration

/** Starts the app as a phone does, then plays the JavaScript side through the Expo host. */
class StartedApp {
  val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  val activity: MainActivity = controller.get()
  val host = (activity.application as ReactApplication).reactHost as ExpoReactHost
  val js = host.appContext!!
  val events = mutableListOf<Pair<String, Map<String, Any?>?>>()

  init {
    // Appended under the list's own lock, the same lock that Start and CanliTaramaViewTest take
    // when they read it.
    js.listener = { name, body -> synchronized(events) { events += name to body } }
  }

  /** Runs the main looper and its clock until [done], as the phone's main thread would. */
  fun runUntil(timeoutMs: Long = 20000, done: () -> Boolean) {
    // Each step advances the looper clock 10 ms and sleeps 10 ms, letting main-thread work and
    // background threads progress; past the timeout it fails.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      Thread.sleep(10)
    }
  }

  fun call(module: String, function: String, vararg args: Any?): JsPromise =
    js.call(module, function, *args).also { p -> runUntil { p.isSettled } }

  /** The value the call resolves with; a rejection is thrown as its CodedException. */
  fun value(module: String, function: String, vararg args: Any?): Any? =
    call(module, function, *args).let { p -> p.error?.let { throw it } ?: p.value }
}
