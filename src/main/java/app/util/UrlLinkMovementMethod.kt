/*
 * Handles touches on link text in a TextView so that tapping a URLSpan passes its URL to the
 * UrlHandler, and the span's own click handling is bypassed. Each press and release is matched to
 * the character under the finger. A press on a clickable span selects its text, and a release on a
 * URLSpan passes its URL on. A touch away from every span clears the selection and goes on to
 * LinkMovementMethod.
 */
package app.util

import android.text.Layout
import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

class UrlLinkMovementMethod(val urlHandler: UrlHandler) : LinkMovementMethod() {
    /**
     * Wrapper class to override onTouchEvent because that is only called on TextView instances but the
     * click action for links depends on this implementation. However, if URLs are clicked we forward this
     * to `handleUrlClickAction`.
     */
    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val action = event.action

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            var x = event.x.toInt()
            var y = event.y.toInt()

            // Padding is removed and scroll added to turn the touch point into a position in the
            // laid-out text; x 120 with 16 px left padding and no scroll gives 104.
            x -= widget.totalPaddingLeft
            y -= widget.totalPaddingTop

            x += widget.scrollX
            y += widget.scrollY

            val layout: Layout = widget.layout
            val line = layout.getLineForVertical(y)
            val off = layout.getOffsetForHorizontal(line, x.toFloat())

            val activeLinks = buffer.getSpans(off, off, ClickableSpan::class.java)

            if (activeLinks.isNotEmpty()) {
                when (action) {
                    MotionEvent.ACTION_UP -> {
                        // Only the first span at the offset is used. A release over a clickable
                        // span that is not a URLSpan is still consumed, and nothing happens.
                        val activeLink = activeLinks[0]
                        if (activeLink is URLSpan) {
                            val link = activeLink.url
                            urlHandler.handleUrlClickAction(link) // handle click
                        }
                    }
                    MotionEvent.ACTION_DOWN -> {
                        val activeLink = activeLinks[0]

                        Selection.setSelection(
                                buffer, buffer.getSpanStart(activeLink),
                                buffer.getSpanEnd(activeLink)
                        )

                    }
                }

                return true
            } else {
                Selection.removeSelection(buffer)
            }
        }

        return super.onTouchEvent(widget, buffer, event)
    }
}
