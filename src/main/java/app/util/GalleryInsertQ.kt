/*
 * Saves an image into the shared Pictures collection through MediaStore on API 29 and later. It
 * inserts a pending row, writes the decoded bitmap into it and then clears the pending flag.
 * Success returns the updated row count, a failed insert returns null and an exception returns
 * Unit, so each outcome has a different type.
 */
package app.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import androidx.annotation.RequiresApi

import java.io.File

class GalleryInsertQ(private val context: Context, private val filePath: String) {
    @RequiresApi(Build.VERSION_CODES.Q)
    fun insert(): Any? {
        val contentValues = ContentValues()

        var uri: Uri? = null

        try {
            // Only an extension ending in png is saved as PNG; any other extension, including
            // none, is saved as JPEG.
            val (mimeType, compressFormat) = when {
                File(filePath).extension.endsWith("png", ignoreCase = true) -> {
                    "image/png" to Bitmap.CompressFormat.PNG
                }
                else -> {
                    "image/jpeg" to Bitmap.CompressFormat.JPEG
                }
            }

            contentValues.apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, File(filePath).name)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/")
                // While IS_PENDING is 1 the item stays hidden from other apps, until it is cleared
                // below.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }

            val imageUri: Uri =
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

            uri = context.contentResolver.insert(imageUri, contentValues) ?: return null

            context.contentResolver.openOutputStream(uri).use {
                BitmapFactory.decodeFile(filePath).compress(compressFormat, 100, it!!)
            }

            // The values are cleared so the update changes only the pending flag and does not
            // write the name, type and path again.
            contentValues.clear()

            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)

            return context.contentResolver.update(uri, contentValues, null, null)
        } catch (e: Exception) {
            DebugLog.logErrorWithThrowable(
                "Exception when trying to store a picture (Q and Above)",
                e,
            )
            // The entry inserted before the failure is removed rather than left pending and empty.
            uri?.let { context.contentResolver.delete(it, null, null) }
            return Unit
        }
    }
}
