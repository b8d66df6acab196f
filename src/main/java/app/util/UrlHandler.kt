package app.util

/**
 * Receives the URL of a link that UrlLinkMovementMethod saw clicked; the caller implements it.
 */
interface UrlHandler {
    /**
     * Called on the touch that ends a click, with the link span's URL.
     */
    fun handleUrlClickAction(url: String)
}
