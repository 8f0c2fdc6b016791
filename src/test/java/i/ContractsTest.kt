/*
 * Checks the three result contracts directly, without launching anything: the order and
 * deduplication in urisOf, that StartActivityForResult passes the intent through and wraps
 * results, and that the intent from StartIntentSenderForResult carries the request under its
 * action and extra.
 */
package i

import android.app.Activity
import android.app.PendingIntent
import android.content.ClipData
import android.content.Intent
import android.net.Uri

import androidx.activity.result.IntentSenderRequest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContractsTest {
  private val context = RuntimeEnvironment.getApplication()
  private val a = Uri.parse("file:///a")
  private val b = Uri.parse("file:///b")

  @Test
  fun urisOfAResultListDataFirstAndEachOnce() {
    // The clip holds b, then a, then a text item with no URI.
    val clip = ClipData.newRawUri("", b).apply {
      addItem(ClipData.Item(a))
      addItem(ClipData.Item("no uri"))
    }
    // Data a with that clip gives [a, b]: a comes from the data, b from the clip, the clip's a is
    // dropped as a repeat and the text item is skipped.
    assertEquals(listOf(a, b), MultipleUrisContract.urisOf(Intent().setData(a).also { it.clipData = clip }))
    // Without data, the clip's own order, [b, a], is kept.
    assertEquals(listOf(b, a), MultipleUrisContract.urisOf(Intent().also { it.clipData = clip }))
    assertEquals(emptyList<Uri>(), MultipleUrisContract.urisOf(Intent()))
  }

  @Test
  fun startForResultHandsTheIntentOnAndWrapsTheResult() {
    val input = Intent("pick")
    assertSame(input, StartActivityForResult().createIntent(context, input))
    val result = StartActivityForResult().parseResult(Activity.RESULT_OK, input)
    assertEquals(Activity.RESULT_OK, result.resultCode)
    assertSame(input, result.data)
    assertNull(StartActivityForResult().parseResult(Activity.RESULT_CANCELED, null).data)
  }

  @Test
  fun intentSenderRequestTravelsAsAnExtra() {
    // FLAG_IMMUTABLE is given because newer Android versions require a mutability flag on every
    // PendingIntent.
    val sender = PendingIntent.getActivity(context, 0, Intent("x"), PendingIntent.FLAG_IMMUTABLE).intentSender
    val request = IntentSenderRequest.Builder(sender).build()
    val intent = StartIntentSenderForResult().createIntent(context, request)
    assertEquals(StartIntentSenderForResult.ACTION_INTENT_SENDER_REQUEST, intent.action)
    assertEquals(sender, intent.getParcelableExtra(StartIntentSenderForResult.EXTRA_INTENT_SENDER_REQUEST, IntentSenderRequest::class.java)!!.intentSender)
    val result = StartIntentSenderForResult().parseResult(Activity.RESULT_CANCELED, null)
    assertEquals(Activity.RESULT_CANCELED, result.resultCode)
    assertNull(result.data)
  }
}
