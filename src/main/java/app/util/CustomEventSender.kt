package app.util

import app.web.JavascriptRunner

import org.json.JSONObject

/**
 * Fires a DOM CustomEvent on window; listeners read eventDetail as a string from event.detail.
 */
class CustomEventSender(
    private val webView: JavascriptRunner,
    private val eventName: String,
    private val eventDetail: String,
) {
    fun send() {
        // Both values are written as quoted JavaScript string literals so they cannot break out of the script.
        val js = "window.dispatchEvent(new CustomEvent(${JSONObject.quote(eventName)}, { detail: ${JSONObject.quote(eventDetail)} }));"
        webView.runJavascript(js)
    }
}
