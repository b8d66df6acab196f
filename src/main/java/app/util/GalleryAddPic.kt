/*
 * Copies an image file into the shared Pictures collection and skips a missing or empty file. API
 * 29 and later use the MediaStore insert, while older versions write the file directly. Both paths
 * run on the IO dispatcher, and their results are ignored.
 */
package app.util

import android.content.Context
import android.os.Build

import kotlinx.coroutines.Dispatchers

import java.io.File

import kotlinx.coroutines.withContext

class GalleryAddPic(private val context: Context, private val filePath: String) {
    suspend fun addToGallery() {
        val file = File(filePath)
        if (!file.exists() || file.length() == 0L) {
            DebugLog.logDebug("No file found to save.")
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            withContext(Dispatchers.IO) {
                GalleryInsertQ(context, filePath).insert()
            }
        } else {
            withContext(Dispatchers.IO) {
                GalleryInsertLegacy(context, filePath).insert()
            }
        }
    }
}
