package i

import android.content.Context
import android.content.Intent

class j_2 : a_2<h.h_2, h.a_2>() {
    override fun a(context: Context, input: h.h_2): Intent {
        return d(context, input)
    }

    fun d(context: Context, input: h.h_2): Intent {
        // The request travels as an extra under this action; both constants must match what the
        // receiving side reads.
        return Intent(ACTION_INTENT_SENDER_REQUEST)
            .putExtra(EXTRA_INTENT_SENDER_REQUEST, input)
    }

    /**
     * Wraps the result code and intent unchanged, null intent included.
     */
    final override fun c(resultCode: Int, intent: Intent?): h.a_2 {
        return h.a_2(resultCode, intent)
    }

    companion object {
        const val ACTION_INTENT_SENDER_REQUEST = "androidx.activity.result.contract.action.INTENT_SENDER_REQUEST"
        const val EXTRA_INTENT_SENDER_REQUEST = "androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST"
    }
}
