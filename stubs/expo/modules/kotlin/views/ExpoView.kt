package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout

import expo.modules.kotlin.AppContext

/** Stand-in for Expo's native view base. */
open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context) {
  open val shouldUseAndroidLayout = false
}
