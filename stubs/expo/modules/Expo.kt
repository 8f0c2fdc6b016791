package expo.modules

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.events.EventName
import expo.modules.kotlin.modules.Module

/* Stand-ins for Expo's glue between React Native and Expo modules. */

/** The Expo package: the app's Expo modules, made when the React host starts. */
class ExpoModulesPackage(val modules: List<() -> Module>) : ReactPackage

/** Hands the activity's start and the user leaving on to the wrapped delegate. */
class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  /**
   * Expo's wrapper also runs its packages' activity lifecycle listeners and forwards every
   * delegate call; here only these two calls pass through and isNewArchitectureEnabled is unused.
   */
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onUserLeaveHint() = delegate.onUserLeaveHint()
}

object ExpoReactHostFactory {
  @JvmStatic
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ExpoReactHost(context, packageList)
}

/**
 * The React host with Expo's module registry: its first start makes the [AppContext] with the
 * packages' Expo modules and sends them MODULE_CREATE; destroying it sends MODULE_DESTROY.
 */
class ExpoReactHost(private val context: Context, private val packages: List<ReactPackage>) : ReactHost {
  var appContext: AppContext? = null
    private set

  override fun start(activity: Activity) {
    appContext?.let { it.currentActivity = activity; return }
    val modules = packages.filterIsInstance<ExpoModulesPackage>().flatMap { p -> p.modules.map { it() } }
    appContext = AppContext(context, modules).also {
      it.currentActivity = activity
      it.post(EventName.MODULE_CREATE)
    }
  }

  override fun onHostLeaveHint(activity: Activity) {
    appContext?.post(EventName.ON_USER_LEAVES_ACTIVITY)
  }

  override fun destroy(reason: String, ex: Exception?) {
    appContext?.post(EventName.MODULE_DESTROY)
    appContext = null
  }
}

/** Tells Expo's application lifecycle listeners; no package here brings one. */
object ApplicationLifecycleDispatcher {
  @JvmStatic fun onApplicationCreate(application: Application) {}

  @JvmStatic fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
