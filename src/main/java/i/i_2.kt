package i

import android.content.Context
import android.content.Intent

class i_2 : a_2<Intent, h.a_2>() {
    override fun a(context: Context, input: Intent): Intent {
        // The input intent is launched as given, with no change.
        return d(context, input)
    }

    fun d(context: Context, input: Intent): Intent {
        return input
    }

    /**
     * Result code and returned intent are wrapped as they are; the intent may be null.
     */
    final override fun c(resultCode: Int, intent: Intent?): h.a_2 {
        return h.a_2(resultCode, intent)
    }

    companion object
}
