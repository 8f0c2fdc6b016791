/*
 * Prop setter that copies the incoming Boolean onto the view's etkin property.
 */
package app.scan

import pro.wellatra.metintanima.CanliTaramaView

/** v.etkin = etkin */
internal object EnabledSetter : (CanliTaramaView, Boolean) -> Unit {
    override fun invoke(
        v: CanliTaramaView,
        etkin: Boolean,
    ) { v.etkin = etkin }
}
