/*
 * Packs an IntentSenderRequest into an intent under a fixed action and extra, and wraps the reply
 * code and data as an ActivityResult.
 */
package i

import android.content.Context
import android.content.Intent

import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContract

class StartIntentSenderForResult : ActivityResultContract<IntentSenderRequest, ActivityResult>() {
    override fun createIntent(context: Context, input: IntentSenderRequest): Intent {
        return intentFor(context, input)
    }

    /**
     * IntentSenderRequest is Parcelable, so putExtra takes it as it is.
     */
    fun intentFor(context: Context, input: IntentSenderRequest): Intent {
        // The request travels as an extra under this action; both constants must match what the
        // receiving side reads.
        return Intent(ACTION_INTENT_SENDER_REQUEST)
            .putExtra(EXTRA_INTENT_SENDER_REQUEST, input)
    }

    /**
     * Wraps the result code and intent unchanged, null intent included.
     */
    final override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult {
        return ActivityResult(resultCode, intent)
    }

    companion object {
        /**
         * These strings equal those of androidx's
         * ActivityResultContracts.StartIntentSenderForResult, which ComponentActivity's result
         * registry looks for so that it starts the sender rather than an activity.
         */
        const val ACTION_INTENT_SENDER_REQUEST = "androidx.activity.result.contract.action.INTENT_SENDER_REQUEST"
        const val EXTRA_INTENT_SENDER_REQUEST = "androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST"
    }
}
