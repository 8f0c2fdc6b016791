package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView

import kotlin.reflect.KProperty

/** Stand-in for Expo's view event: calling it hands the event, named by the property, to JavaScript. */
class EventDispatcher {
  operator fun getValue(view: ExpoView, property: KProperty<*>): (Map<String, Any?>) -> Unit =
    { view.appContext.sendViewEvent(view, property.name, it) }
}
