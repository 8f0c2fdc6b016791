package expo.modules.kotlin.exception

/** Stand-in for Expo's CodedException: thrown in a function body, it rejects with its code. */
open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
