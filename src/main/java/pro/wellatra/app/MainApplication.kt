/*
 * Creates the React host lazily from the autolinked package list via the Expo factory, and
 * forwards application creation and configuration changes to Expo's lifecycle dispatcher. In
 * onCreate the new-architecture release level is set before React Native is loaded, and Expo is
 * notified only after loading.
 */
package pro.wellatra.app

import android.app.Application
import android.content.res.Configuration

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  /**
   * The host is built on first access, not when the application object is constructed.
   */
  override val reactHost: ReactHost by lazy {
    createReactHost(this)
  }

  private fun createReactHost(application: Application): ReactHost {
    val applicationContext = application.applicationContext
    val packageList = PackageList(application).packages
    return ExpoReactHostFactory.getDefaultReactHost(applicationContext, packageList)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }

  override fun onCreate() {
    super.onCreate()
    DefaultNewArchitectureEntryPoint.releaseLevel =
        try {
          // "stable" uppercases to STABLE; a name with no matching constant would throw
          // IllegalArgumentException, which also falls back to STABLE.
          ReleaseLevel.valueOf("stable".uppercase())
        } catch (e: IllegalArgumentException) {
          ReleaseLevel.STABLE
        }
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }
}
