package expo.modules.interfaces.permissions

import expo.modules.kotlin.Promise

/** Stand-in for Expo's permissions service: it answers from the permissions the app holds. */
interface Permissions {
  fun hasGrantedPermissions(vararg permissions: String): Boolean

  companion object {
    @JvmStatic
    fun askForPermissionsWithPermissionsManager(
      permissionsManager: Permissions?,
      promise: Promise,
      vararg permissions: String,
    ) {
      if (permissionsManager == null) {
        return promise.reject("E_NO_PERMISSIONS", "Permissions module is null.", null)
      }
      // Unlike Expo, this shows no request dialog to the user.
      val granted = permissionsManager.hasGrantedPermissions(*permissions)
      promise.resolve(mapOf("status" to if (granted) "granted" else "denied", "granted" to granted))
    }
  }
}
