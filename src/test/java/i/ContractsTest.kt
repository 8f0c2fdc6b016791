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
    val clip = ClipData.newRawUri("", b).apply {
      addItem(ClipData.Item(a))
      addItem(ClipData.Item("no uri"))
    }
    assertEquals(listOf(a, b), c_2.a(Intent().setData(a).also { it.clipData = clip }))
    assertEquals(listOf(b, a), c_2.a(Intent().also { it.clipData = clip }))
    assertEquals(emptyList<Uri>(), c_2.a(Intent()))
  }

  @Test
  fun startForResultHandsTheIntentOnAndWrapsTheResult() {
    val input = Intent("pick")
    assertSame(input, i_2().createIntent(context, input))
    val result = i_2().parseResult(Activity.RESULT_OK, input)
    assertEquals(Activity.RESULT_OK, result.resultCode)
    assertSame(input, result.data)
    assertNull(i_2().parseResult(Activity.RESULT_CANCELED, null).data)
  }

  @Test
  fun intentSenderRequestTravelsAsAnExtra() {
    val sender = PendingIntent.getActivity(context, 0, Intent("x"), PendingIntent.FLAG_IMMUTABLE).intentSender
    val request = IntentSenderRequest.Builder(sender).build()
    val intent = j_2().createIntent(context, request)
    assertEquals(j_2.ACTION_INTENT_SENDER_REQUEST, intent.action)
    assertEquals(sender, intent.getParcelableExtra(j_2.EXTRA_INTENT_SENDER_REQUEST, IntentSenderRequest::class.java)!!.intentSender)
    val result = j_2().parseResult(Activity.RESULT_CANCELED, null)
    assertEquals(Activity.RESULT_CANCELED, result.resultCode)
    assertNull(result.data)
  }
}
