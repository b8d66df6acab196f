/*
 * Converts between dp and pixels using the screen density. Zero, negative or null-context input
 * gives 0, and dp to px rounds half up, so 10 dp at density 2.75 is 28 px.
 */
package app.util

import android.content.Context

fun Int.dpToPx(context: Context?): Int {
    if (context == null) return 0

    val density = context.resources.displayMetrics.density
    return ((this.toFloat().takeIf { it > 0 }?.times(density) ?: 0f) + 0.5f).toInt()
}

fun Int.pxToDp(context: Context): Float {
    val density = context.resources.displayMetrics.density
    return this.toFloat().takeIf { it > 0 }?.div(density) ?: 0f
}
