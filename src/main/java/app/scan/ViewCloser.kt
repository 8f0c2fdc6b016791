/*
 * Destruction hook that casts the view to CanliTaramaView and calls its kapat().
 */
package app.scan

import android.view.View

import pro.wellatra.metintanima.CanliTaramaView

/** Görünüm yok edilirken kapat() çağırır. */
internal class ViewCloser : (View) -> Unit {
    override fun invoke(
        view: View,
    ) {
        (view as CanliTaramaView).kapat()
    }
}
