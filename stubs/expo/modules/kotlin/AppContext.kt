package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup

import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.events.EventName
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.modules.ViewDefinition

import java.util.concurrent.Executors

/**
 * Stand-in for Expo's AppContext: what the modules see of the app. It also plays the JavaScript
 * side: it calls the modules' functions by name, reads their constants, mounts, updates and
 * unmounts their views, and hands their events to [listener].
 */
class AppContext(val reactContext: Context?, modules: List<Module>) {
  var currentActivity: Activity? = null

  /**
   * Expo takes this from its permissions module; here it checks each permission with
   * checkSelfPermission, and it is null only when reactContext is null.
   */
  val permissions: Permissions? = reactContext?.let { context ->
    object : Permissions {
      override fun hasGrantedPermissions(vararg permissions: String) =
        permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }
  }

  /** The JavaScript side's listener: each event's name and body. */
  var listener: (String, Map<String, Any?>?) -> Unit = { _, _ -> }

  private val background = Executors.newCachedThreadPool()

  /** The registered modules' definitions, by module name. */
  val modules: Map<String, ModuleDefinitionData> =
    modules.onEach { it.appContext = this }.map { it.definition() }.associateBy { it.name }

  fun post(event: EventName) = modules.values.forEach { it.eventListeners[event]?.call() }

  fun sendEvent(module: Module, name: String, body: Map<String, Any?>?) {
    if (modules.values.any { it.module === module && name in it.events }) listener(name, body)
  }

  fun constants(module: String) = modules.getValue(module).constants()

  /** Calls a module's function with JavaScript's values; async bodies run off the main thread. */
  fun call(module: String, function: String, vararg args: Any?): JsPromise {
    val function = modules.getValue(module).functions.getValue(function)
    val promise = JsPromise()
    if (function.async) background.execute { function.call(args.asList(), promise) } else function.call(args.asList(), promise)
    return promise
  }

  /** Creates the module's view and mounts it in the current activity. */
  fun mountView(module: String): View {
    val view = modules.getValue(module).view!!.type.java
      .getConstructor(Context::class.java, AppContext::class.java)
      .newInstance(currentActivity, this)
    currentActivity!!.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    return view
  }

  fun setProp(view: View, name: String, value: Any?) = definitionOf(view).props.getValue(name)(view, value)

  fun unmountView(view: View) {
    (view.parent as ViewGroup).removeView(view)
    definitionOf(view).onViewDestroys(view)
  }

  fun sendViewEvent(view: View, name: String, body: Map<String, Any?>) {
    if (name in definitionOf(view).events) listener(name, body)
  }

  @Suppress("UNCHECKED_CAST")
  private fun definitionOf(view: View) =
    modules.values.firstNotNullOf { d -> d.view?.takeIf { it.type.java.isInstance(view) } } as ViewDefinition<View>
}
