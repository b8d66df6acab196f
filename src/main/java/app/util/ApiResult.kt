/*
 * Holds either a success value or a failure with message, code and optional cause; building a
 * Failure logs it.
 */
package app.util

sealed class ApiResult<out T> {
    class Success<out T>(val value: T) : ApiResult<T>()
    class Failure(val message: String, val code: Int, val cause: Throwable?) : ApiResult<Nothing>() {
        init {
            DebugLog.logDebug("Failure( code = $code, message = $message )")
        }
    }
}
