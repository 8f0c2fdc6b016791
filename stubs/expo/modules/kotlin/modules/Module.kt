package expo.modules.kotlin.modules

import android.view.View

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.BasicEventListener
import expo.modules.kotlin.events.EventName
import expo.modules.kotlin.exception.CodedException

import kotlin.reflect.KClass

/* Stand-ins for Expo's module API: a module describes itself once, the host calls it by name. */

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.sendEvent(this, name, body)
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder(this).apply(block).buildModule()

class ModuleDefinitionData(
  val module: Module?,
  val name: String,
  val constants: () -> Map<String, Any?>,
  val events: List<String>,
  val functions: Map<String, ModuleFunction>,
  val eventListeners: Map<EventName, BasicEventListener>,
  val view: ViewDefinition<*>?,
)

/**
 * A function as JavaScript calls it. A Promise parameter gets the call's promise; otherwise the
 * body's value resolves it. A thrown CodedException rejects with its code.
 */
class ModuleFunction(val async: Boolean, private val types: List<KClass<*>>, private val body: (List<Any?>) -> Any?) {
  fun call(args: List<Any?>, promise: Promise) {
    try {
      // Only numbers bound for Int parameters are converted here; Expo's type converters also turn
      // other JavaScript values into Kotlin types.
      val given = args.iterator()
      // JavaScript numbers arrive as doubles.
      val values = types.map { if (it == Promise::class) promise else given.next().let { v -> if (v is Number && it == Int::class) v.toInt() else v } }
      val result = body(values)
      if (Promise::class !in types) promise.resolve(result)
    } catch (e: CodedException) {
      promise.reject(e.code, e.message, e)
    } catch (e: Exception) {
      promise.reject("ERR_UNEXPECTED", e.toString(), e)
    }
  }
}

class ModuleDefinitionBuilder(private val module: Module? = null) {
  private var name = ""
  private var constants: () -> Map<String, Any?> = { emptyMap() }
  private val events = mutableListOf<String>()
  private val functions = mutableMapOf<String, ModuleFunction>()
  private var view: ViewDefinition<*>? = null
  val eventListeners = mutableMapOf<EventName, BasicEventListener>()

  fun Name(name: String) {
    this.name = name
  }

  fun Constants(body: () -> Map<String, Any?>) {
    constants = body
  }

  fun Events(vararg names: String) {
    events += names
  }

  /**
   * Only a no-argument Function exists here, unlike Expo's, which takes arguments.
   */
  fun Function(name: String, body: () -> Any?) {
    functions[name] = ModuleFunction(false, emptyList()) { body() }
  }

  /**
   * Only the one- and three-argument AsyncFunction forms exist here; Expo also takes other
   * arities.
   */
  inline fun <reified P0, R> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    asyncFunction(name, listOf(P0::class)) { body(it[0] as P0) }

  inline fun <reified P0, reified P1, reified P2, R> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    asyncFunction(name, listOf(P0::class, P1::class, P2::class)) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  @PublishedApi
  internal fun asyncFunction(name: String, types: List<KClass<*>>, body: (List<Any?>) -> Any?) {
    functions[name] = ModuleFunction(true, types, body)
  }

  fun <V : View> View(type: KClass<V>, body: ViewDefinition<V>.() -> Unit) {
    view = ViewDefinition(type).apply(body)
  }

  fun buildModule() = ModuleDefinitionData(module, name, constants, events, functions, eventListeners, view)
}

class ViewDefinition<V : View>(val type: KClass<V>) {
  val events = mutableListOf<String>()
  val props = mutableMapOf<String, (V, Any?) -> Unit>()
  var onViewDestroys: (V) -> Unit = {}

  fun Events(vararg names: String) {
    events += names
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> Prop(name: String, body: (V, T) -> Unit) {
    props[name] = body as (V, Any?) -> Unit
  }

  fun OnViewDestroys(body: (V) -> Unit) {
    onViewDestroys = body
  }
}
