package expo.modules.splashscreen

import android.app.Activity

/** Stand-in for Expo's splash screen: the app ships no splash art, so nothing is shown. */
object SplashScreenManager {
  @JvmStatic fun registerOnActivity(activity: Activity) {}
}
