/*
 * Finds the ActivityInfo orientation constant for how the device is held now, using the display
 * rotation and the current width and height. Comparing width and height shows whether the device's
 * natural orientation is portrait or landscape, and that decides how each rotation maps.
 */
package app.util

import android.content.pm.ActivityInfo
import android.util.DisplayMetrics
import android.view.Surface

import androidx.appcompat.app.AppCompatActivity

object ScreenOrientation {
    @JvmStatic
    fun getScreenOrientation(activity: AppCompatActivity): Int {
        val rotation = activity.windowManager.defaultDisplay.rotation
        val dm = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(dm)
        val width = dm.widthPixels
        val height = dm.heightPixels
        val orientation: Int
        // True when the natural orientation is portrait: a tall screen at rotation 0 or 180, or a
        // wide one at 90 or 270. A square screen, with width equal to height, never matches and
        // takes the landscape branch.
        if ((
                rotation == Surface.ROTATION_0
                    || rotation == Surface.ROTATION_180
                ) && height > width ||
            (
                rotation == Surface.ROTATION_90
                    || rotation == Surface.ROTATION_270
                ) && width > height
        ) {
            when (rotation) {
                Surface.ROTATION_0 -> orientation =
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                Surface.ROTATION_90 -> orientation =
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                Surface.ROTATION_180 -> orientation =
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                Surface.ROTATION_270 -> orientation =
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                else -> {
                    DebugLog.logError("Unknown screen orientation. Defaulting to portrait.")
                    orientation =
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }
        } else {
            // This branch covers a natural landscape orientation. Rotation 0 at 1280 by 800 pixels
            // fails both tests above and gives LANDSCAPE, and rotation 90 on such a device gives
            // PORTRAIT.
            when (rotation) {
                Surface.ROTATION_0 -> orientation =
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                Surface.ROTATION_90 -> orientation =
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                Surface.ROTATION_180 -> orientation =
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                Surface.ROTATION_270 -> orientation =
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                else -> {
                    DebugLog.logError("Unknown screen orientation. Defaulting to landscape.")
                    orientation =
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
            }
        }
        return orientation
    }
}
