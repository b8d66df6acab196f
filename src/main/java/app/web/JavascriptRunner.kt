package app.web

/**
 * Runs a script in the app's web view; the web view implements it and hands it to CustomEventSender.
 */
interface JavascriptRunner {
    /**
     * Takes a complete statement; CustomEventSender has already quoted the strings inside it.
     */
    fun runJavascript(js: String)
}
