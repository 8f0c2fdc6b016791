package app.exit

import Jb.c_2
import Jb.d_2
import Jb.e_2

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle

class ExitEventModule : c_2() {
  private var callbacks: Application.ActivityLifecycleCallbacks? = null

  private fun sendExitEvent(reason: String) {
    sendEvent("cikti", mapOf("neden" to reason))
  }

  override fun definition(): e_2 {
    val sectionName = "${javaClass}.ModuleDefinition"
    // Opened here and closed in the finally block, so each begin is matched by an end even when
    // building the definition throws.
    g4.a_2.c("[ExpoModulesCore] $sectionName")
    try {
      // Modül tanımı: ad, olay ve yaşam döngüsü dinleyicileri
      val builder = d_2(this)
      builder.p("UygulamaCikis")

      // Must match the event name passed to sendEvent; events under any other name are not
      // declared.
      builder.d("cikti")

      val leaveEvent = Eb.e_2.ON_USER_LEAVES_ACTIVITY
      // Leaving via the user can also stop the activity, so one exit may emit both "ayrildi" and
      // "durdu".
      builder.t().put(leaveEvent, Eb.a_2(leaveEvent) {
        sendExitEvent("ayrildi")
      })

      val createEvent = Eb.e_2.MODULE_CREATE
      builder.t().put(createEvent, Eb.a_2(createEvent) {
        val ctx = appContext.C()?.applicationContext as? Application
        // Registers only on Android 11 and above with an Application context; otherwise "durdu" is
        // never sent.
        if (ctx != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          val lifecycleCbs = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStopped(activity: Activity) {
              // A rotation stops and recreates the activity, which is not an exit.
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

          // Kept so destroy unregisters this exact instance.
          callbacks = lifecycleCbs
          ctx.registerActivityLifecycleCallbacks(lifecycleCbs)
        }
      })

      val destroyEvent = Eb.e_2.MODULE_DESTROY
      builder.t().put(destroyEvent, Eb.a_2(destroyEvent) {
        val application = (appContext.C()?.applicationContext as? Application)
        val lifecycleCbs = callbacks
        if (lifecycleCbs != null && application != null) {
          application.unregisterActivityLifecycleCallbacks(lifecycleCbs)
        }
        // Cleared in every case so a later create starts from nothing.
        callbacks = null
      })

      return builder.r()
    } finally {
      g4.a_2.f()
    }
  }
}
