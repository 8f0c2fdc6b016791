package expo.modules.kotlin.events

/** Stand-in for Expo's lifecycle events that a module can listen to. */
enum class EventName {
  /**
   * Expo defines more events.
   */
  MODULE_CREATE,
  MODULE_DESTROY,
  ON_USER_LEAVES_ACTIVITY,
}

class BasicEventListener(val eventName: EventName, private val body: () -> Unit) {
  fun call() = body()
}
