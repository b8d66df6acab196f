/*
 * Turns a URL string into an Intent and starts whatever activity resolves it, returning whether
 * one was found. The Intent is limited to browsable targets before launch, and a malformed URL
 * throws URISyntaxException to the caller instead of being caught.
 */
package app.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent

import com.safedk.android.utils.Logger

import java.net.URISyntaxException

/**
 * Helper class to launch Activities from a given URL.
 */
object ActivityLauncher {

    @JvmStatic
    @Throws(URISyntaxException::class)
    fun tryStartActivity(context: Context, url: String): Boolean {
        // Both intent: and android-app: URIs are parsed, and NEW_TASK is added because the Context
        // need not be an Activity.
        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME or Intent.URI_ANDROID_APP_SCHEME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A link may only open what a browser could: no named component, no selector.
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null

        try {
            DebugLog.logDebug("Starting Activity for intent $intent")
            context.startActivitySafely(intent)
            return true
        } catch (e: ActivityNotFoundException) {
            DebugLog.logDebug("Unable to start activity for intent $intent")
            return false
        }
    }

    @JvmStatic
    fun Context.startActivitySafely(intent: Intent?) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
        // A null Intent returns without starting anything.
        intent ?: return

        startActivity(intent)
    }
}
