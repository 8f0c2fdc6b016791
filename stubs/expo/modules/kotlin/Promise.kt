package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

import java.util.concurrent.CountDownLatch

/** Stand-in for Expo's Promise: how a function's result reaches JavaScript. */
interface Promise {
  fun resolve(value: Any?)

  /**
   * Expo's Promise has more overloads; only these two exist here.
   */
  fun reject(code: String, message: String?, cause: Throwable?)
}

/** The JavaScript side's end of a call: what the promise settled with. */
class JsPromise : Promise {
  private val settled = CountDownLatch(1)
  var value: Any? = null
    private set
  var error: CodedException? = null
    private set

  val isSettled: Boolean
    get() = settled.count == 0L

  override fun resolve(value: Any?) {
    this.value = value
    settled.countDown()
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    error = CodedException(code, message, cause)
    settled.countDown()
  }
}
