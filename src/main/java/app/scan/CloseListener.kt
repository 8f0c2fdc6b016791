/*
 * Frees the text recognizer and the decoded bitmap once a recognition task finishes, then runs the
 * given file cleanup.
 */
package app.scan

import android.graphics.Bitmap

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognizer

/** Tamamlanınca istemci ve bitmap serbest bırakılır, ardından dosya temizlenir. */
internal class CloseListener(
    private val client: TextRecognizer,
    private val bitmap: Bitmap,
    private val cleaner: () -> Unit,
) : OnCompleteListener<Text> {
    /**
     * Completion fires after success or failure, so these resources are released on both paths.
     */
    override fun onComplete(task: Task<Text>) {
        client.close()
        bitmap.recycle()
        cleaner()
    }
}
