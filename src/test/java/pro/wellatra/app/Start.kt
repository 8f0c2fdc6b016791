/*
 * Sends each requested call to a started app and prints its value or rejection, then prints every
 * recorded event.
 */
package pro.wellatra.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start, as README shows: `mvn -q test -Dtest=Start -Dcalls='FisYazici.durum()'`.
 * Each call in `calls` (separated by `;`) goes to its module by name; with none given, the
 * registered modules and their constants are printed.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    val app = StartedApp()
    // Blank pieces are dropped, so a trailing ; adds no call.
    val calls = System.getProperty("calls").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
    if (calls.isEmpty()) {
      app.js.modules.forEach { (name, module) ->
        println("$name: functions ${module.functions.keys}, constants ${module.constants()}")
      }
    }
    for (call in calls) {
      val (module, function, args) = Regex("""(\w+)\.(\w+)\((.*)\)""").matchEntire(call)!!.destructured
      // Quoted text stays a String without its quotes, and commas inside it are allowed. A bare
      // true or false becomes a Boolean, and any other bare word must parse as a Double. For
      // example, x("a,b", true, 2) gives "a,b", true and 2.0.
      val values: List<Any> = Regex(""""([^"]*)"|[^,\s]+""").findAll(args).map { m ->
        m.groups[1]?.value ?: m.value.let { it.toBooleanStrictOrNull() ?: it.toDouble() }
      }.toList()
      val promise = app.call(module, function, *values.toTypedArray())
      println("$call -> " + (promise.error?.let { "rejected ${it.code}: ${it.message}" } ?: promise.value))
    }
    synchronized(app.events) { app.events.forEach { (name, body) -> println("event $name $body") } }
  }
}
