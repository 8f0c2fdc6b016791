/*
 * Launches the caller's intent as it is and hands back the result code and data intent as an
 * ActivityResult.
 */
package i

import android.content.Context
import android.content.Intent

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContract

class StartActivityForResult : ActivityResultContract<Intent, ActivityResult>() {
    override fun createIntent(context: Context, input: Intent): Intent {
        // The input intent is launched as given, with no change.
        return intentFor(context, input)
    }

    /**
     * Returns the very instance passed in, not a copy, which ContractsTest checks by identity.
     */
    fun intentFor(context: Context, input: Intent): Intent {
        return input
    }

    /**
     * Result code and returned intent are wrapped as they are; the intent may be null.
     */
    final override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult {
        return ActivityResult(resultCode, intent)
    }
}
