/*
 * Logs to a small in-memory buffer and to the Android log, tagging each Android log line with the
 * class that called the public logging method. Every message is buffered, but debug messages reach
 * the Android log only while trace or debug logging is on; warnings and errors always reach it.
 */
package app.util

import android.util.Log

import kotlinx.coroutines.Dispatchers

object DebugLog {
    private var debugEnabled = false
    private var traceEnabled = false
    private var printToStdout = false
    private const val MAX_LOG_LENGTH = 800
    /**
     * Keeps only the newest text: trimming runs before each append and keeps the last 800
     * characters, so a buffer of 1000 loses its first 200 and then grows by the new line.
     */
    private val logBuffer = StringBuffer()
    private var dispatcher = Dispatchers.IO

    @Synchronized private fun appendLine(message: String) {
        trimBuffer()
        logBuffer.append("$message\n")
    }

    @Synchronized private fun appendWithThrowable(message: String, throwable: Throwable) {
        trimBuffer()
        logBuffer.append("$message $throwable\n")
    }

    private fun trimBuffer() {
        if (logBuffer.length > MAX_LOG_LENGTH) {
            logBuffer.delete(0, logBuffer.length - MAX_LOG_LENGTH)
        }
    }

    @JvmStatic
    fun logDebug(message: String?) {
        if (message != null) {
            appendLine(message)
            if (isLoggingEnabled()) {
                logWithCaller(message, 1)
            }
        }
    }

    @JvmStatic
    fun logError(message: String?) {
        if (message != null) {
            appendLine(message)
            logWithCaller(message, 4)
        }
    }

    @JvmStatic
    fun logErrorWithThrowable(message: String, throwable: Throwable) {
        appendWithThrowable(message, throwable)
        logWithCaller("$message\n${Log.getStackTraceString(throwable)}", 4)
    }

    private fun logWithCaller(message: String, level: Int) {
        val stackTrace = Thread.currentThread().stackTrace
        // Index 4 is taken as the caller of the public log method, which holds only while each
        // public method calls this one directly with no frame in between.
        val currentFrame = stackTrace[4]
        val className = currentFrame.className
        // For app.web.Foo$Inner the tag is web.Foo, because everything up to the first dot and
        // from the first dollar sign on is dropped.
        val startIndex = className.indexOf(".") + 1
        val endIndex = className.indexOf("$").takeIf { it != -1 } ?: className.length
        val tag = className.substring(startIndex, endIndex)
        printLog(tag, "$message ---- @ $currentFrame", level)
    }

    // Levels: 0 verbose, 1 debug, 2 info, 3 warn, 4 error
    private fun printLog(tag: String, message: String, level: Int) {
        if (printToStdout) println("$tag - $message\n")
        when (level) {
            0 -> Log.v(tag, message)
            1 -> Log.d(tag, message)
            2 -> Log.i(tag, message)
            3 -> Log.w(tag, message)
            4 -> Log.e(tag, message)
        }
    }

    @JvmStatic
    fun logWarning(message: String?) {
        if (message != null) {
            appendLine(message)
            logWithCaller(message, 3)
        }
    }

    fun isLoggingEnabled() = traceEnabled || debugEnabled
}
