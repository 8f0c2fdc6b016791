/*
 * Prop setter that copies the incoming Boolean onto the view's fener property.
 */
package app.scan

import pro.wellatra.metintanima.CanliTaramaView

/** v.fener = fener */
internal object FlashSetter : (CanliTaramaView, Boolean) -> Unit {
    override fun invoke(
        v: CanliTaramaView,
        fener: Boolean,
    ) { v.fener = fener }
}
