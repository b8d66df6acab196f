/*
 * Saves an image into the public Pictures directory on older Android versions. It decodes the
 * image, re-encodes it at full quality and asks the media scanner to index the result. Returns the
 * saved path, or null when writing fails.
 */
package app.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment

import java.io.File
import java.io.FileOutputStream

class GalleryInsertLegacy(private val context: Context, private val filePath: String) {
    fun insert(): String? {
        val externalDirectory = File(Environment.getExternalStorageDirectory(), "Pictures")
        if (!externalDirectory.exists()) {
            externalDirectory.mkdirs()
        }

        val fileName = File(filePath).name

        var savedFile: File? = null

        try {
            // The copy keeps the source file name, so a file of that name already in Pictures is
            // overwritten.
            savedFile = File(externalDirectory, fileName)
            val compressFormat = when {
                File(filePath).extension.endsWith("png", ignoreCase = true) -> Bitmap.CompressFormat.PNG
                else -> Bitmap.CompressFormat.JPEG
            }
            FileOutputStream(savedFile).use {
                BitmapFactory.decodeFile(filePath).compress(compressFormat, 100, it)
                it.flush()
            }
        } catch (e: Exception) {
            DebugLog.logErrorWithThrowable("Exception when trying to store a picture", e)
            // A source that cannot be decoded makes decodeFile return null and compress throw, so
            // this removes the empty or partial file and the method returns null.
            savedFile?.delete()
            savedFile = null
        }

        return if (savedFile != null) {
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            intent.data = Uri.fromFile(savedFile)
            context.sendBroadcast(intent)
            savedFile.path
        } else {
            null
        }
    }
}
