/*
 * Prop setter that copies the incoming Boolean onto the view's yakin property.
 */
package app.scan

import pro.wellatra.metintanima.CanliTaramaView

/** v.yakin = yakin */
internal object NearSetter : (CanliTaramaView, Boolean) -> Unit {
    override fun invoke(
        v: CanliTaramaView,
        yakin: Boolean,
    ) { v.yakin = yakin }
}
