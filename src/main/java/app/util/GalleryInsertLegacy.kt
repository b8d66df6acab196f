package app.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

class GalleryInsertLegacy(private val context: Context, private val filePath: String) {
    fun insert(): String? {
        val externalDirectory = File(Environment.getExternalStorageDirectory(), "Pictures")
        if (!externalDirectory.exists()) {
            externalDirectory.mkdirs()
        }

        val fileName = File(filePath).name

        var savedFile: File? = null

        try {
            savedFile = File(externalDirectory, fileName)
            val fileOutputStream: OutputStream = FileOutputStream(savedFile)
            BitmapFactory.decodeFile(filePath)
                .compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
            fileOutputStream.flush()
            fileOutputStream.close()
        } catch (e: Exception) {
            DebugLog.logErrorWithThrowable("Exception when trying to store a picture", e)
            savedFile = null
        }

        return if (savedFile != null) {
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            intent.data = Uri.fromFile(File(filePath))
            context.sendBroadcast(intent)
            filePath
        } else {
            null
        }
    }
}
