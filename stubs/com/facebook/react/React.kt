/*
 * ReactHost and ReactPackage declare fewer members here than in React Native.
 */
package com.facebook.react

import android.app.Activity
import android.content.Context

/* Stand-ins for React Native's application-side types; no JavaScript engine runs here. */

interface ReactApplication {
  val reactHost: ReactHost
}

/** The React host: started by the first activity, told when the user leaves, destroyed last. */
interface ReactHost {
  fun start(activity: Activity)

  fun onHostLeaveHint(activity: Activity)

  fun destroy(reason: String, ex: Exception?)
}

/** A package of native modules, as [PackageList] lists them. */
interface ReactPackage

object ReactNativeApplicationEntryPoint {
  /** React Native's native libraries would load here; the stand-in has none to load. */
  @JvmStatic fun loadReactNative(context: Context) {}
}
