/*
 * Gathers every URI that an activity result intent carries, for contracts whose result is a list:
 * the data URI first, then the clip item URIs in clip order, each one once.
 */
package i

import android.content.Intent
import android.net.Uri

import androidx.activity.result.contract.ActivityResultContract

abstract class MultipleUrisContract : ActivityResultContract<Intent, List<Uri>>() {
    companion object {
        fun urisOf(intent: Intent): List<Uri> {
            // A set drops a URI present in both data and clip items; insertion order keeps data
            // first.
            val uris = mutableSetOf<Uri>()
            intent.data?.let { uris.add(it) }
            val clipData = intent.clipData
            // With no data URI and no clip, the result is an empty list at once.
            if (clipData == null && uris.isEmpty()) return emptyList()
            clipData?.let {
                for (i in 0 until it.itemCount) {
                    // Clip items without a URI are skipped.
                    it.getItemAt(i).uri?.let { uri -> uris.add(uri) }
                }
            }
            return ArrayList(uris)
        }
    }
}
