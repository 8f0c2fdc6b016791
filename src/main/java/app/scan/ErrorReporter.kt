/*
 * Turns a failed recognition task into a promise rejection with code ERR_TANIMA, using a fixed
 * message when the exception has none.
 */
package app.scan

import com.google.android.gms.tasks.OnFailureListener

import expo.modules.kotlin.Promise

/** Tek argümanlı hata callback'i. */
internal class ErrorReporter(
    private val promise: Promise,
) : OnFailureListener {
    override fun onFailure(
        e: Exception,
    ) = promise.reject("ERR_TANIMA", e.localizedMessage ?: "Metin okunamadı", e)
}
