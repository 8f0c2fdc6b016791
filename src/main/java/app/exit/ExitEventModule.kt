package app.exit

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle

import androidx.tracing.Trace

import expo.modules.kotlin.events.BasicEventListener
import expo.modules.kotlin.events.EventName
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import expo.modules.kotlin.modules.ModuleDefinitionData

/**
 * Expo module that sends a "cikti" event carrying a reason string whenever the user leaves the
 * activity or an app activity stops.
 */
class ExitEventModule : Module() {
  /**
   * Keeps the exact callbacks instance that was registered, so destroy can unregister it. Stays
   * null when no Application was found or the API level is below R.
   */
  private var callbacks: Application.ActivityLifecycleCallbacks? = null

  private fun sendExitEvent(reason: String) {
    sendEvent("cikti", mapOf("neden" to reason))
  }

  override fun definition(): ModuleDefinitionData {
    // The trace section is named after the runtime class and is closed in the finally block, even
    // if building throws.
    val sectionName = "${javaClass}.ModuleDefinition"
    Trace.beginSection("[ExpoModulesCore] $sectionName")
    try {
      // Modül tanımı: ad, olay ve yaşam döngüsü dinleyicileri
      val builder = ModuleDefinitionBuilder(this)
      builder.Name("UygulamaCikis")

      builder.Events("cikti")

      val leaveEvent = EventName.ON_USER_LEAVES_ACTIVITY
      builder.eventListeners.put(leaveEvent, BasicEventListener(leaveEvent) {
        // Sent by the user-leave hook, independent of the lifecycle callbacks below.
        sendExitEvent("ayrildi")
      })

      val createEvent = EventName.MODULE_CREATE
      builder.eventListeners.put(createEvent, BasicEventListener(createEvent) {
        val ctx = appContext.reactContext?.applicationContext as? Application
        // Callbacks are registered only on API 30 and above with an Application context. Otherwise
        // only the "ayrildi" reason can be sent.
        if (ctx != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          val lifecycleCbs = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStopped(activity: Activity) {
              // Stops caused by configuration changes, such as rotation recreating the activity,
              // are ignored so they don't report an exit.
              if (!activity.isChangingConfigurations) {
                sendExitEvent("durdu")
              }
            }

            // Interface gereksinimleri (Boş bırakılabilir)
            override fun onActivityCreated(a: Activity, s: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
          }

          // Stored before registering so the destroy listener unregisters this same instance.
          callbacks = lifecycleCbs
          ctx.registerActivityLifecycleCallbacks(lifecycleCbs)
        }
      })

      val destroyEvent = EventName.MODULE_DESTROY
      builder.eventListeners.put(destroyEvent, BasicEventListener(destroyEvent) {
        val application = (appContext.reactContext?.applicationContext as? Application)
        val lifecycleCbs = callbacks
        if (lifecycleCbs != null && application != null) {
          application.unregisterActivityLifecycleCallbacks(lifecycleCbs)
        }
        // Cleared even when nothing was unregistered, so the field never points at stale
        // callbacks.
        callbacks = null
      })

      return builder.buildModule()
    } finally {
      Trace.endSection()
    }
  }
}
