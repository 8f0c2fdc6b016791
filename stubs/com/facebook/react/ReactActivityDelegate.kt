package com.facebook.react

import android.os.Bundle

/**
 * Stand-in for React Native's ReactActivityDelegate: on create it starts the application's React
 * host for [mainComponentName]; it tells the host when the user leaves.
 */
open class ReactActivityDelegate(
  private val activity: ReactActivity,
  val mainComponentName: String?,
) {
  private val reactHost: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  /**
   * Unlike React Native's, this makes and shows no root view.
   */
  open fun onCreate(savedInstanceState: Bundle?) = reactHost.start(activity)

  open fun onUserLeaveHint() = reactHost.onHostLeaveHint(activity)
}
