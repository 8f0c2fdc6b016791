/*
 * Wraps a plain Kotlin function as a Play services success listener, so a task's result is passed
 * straight to it.
 */
package app.scan

import com.google.android.gms.tasks.OnSuccessListener

/** Tek argümanlı başarı callback'i. */
internal class ResultCallback<T>(
    private val function: (T) -> Unit,
) : OnSuccessListener<T> {
    override fun onSuccess(result: T) = function(result)
}
