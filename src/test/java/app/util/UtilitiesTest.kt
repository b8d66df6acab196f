/*
 * Checks app utilities under Robolectric with native graphics: launching intent URLs, sending a
 * JavaScript custom event, debug logging, dp and px conversion, adding pictures to the gallery
 * through MediaStore or by copying files, reading nullable JSON strings, deriving screen
 * orientation, and handing clicked links to a UrlHandler. Each test calls a utility directly and
 * reads the result from Robolectric's shadows of the context, content resolver, display or log.
 */
package app.util

import android.app.Application
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.text.Selection
import android.text.SpannableString
import android.text.Spanned
import android.text.style.URLSpan
import android.util.Log
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.web.JavascriptRunner
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URISyntaxException

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UtilitiesTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun tryStartActivityStartsTheIntentOfAUrl() {
        // The URL names an explicit component and a selector with its own component; the started
        // intent is expected to keep the VIEW action but lose both, and to gain the BROWSABLE
        // category and the NEW_TASK flag that a start from an application context needs.
        val url = "intent:#Intent;action=android.intent.action.VIEW;component=com.example/.Private;SEL;component=com.example/.Hidden;end"
        assertTrue(ActivityLauncher.tryStartActivity(context, url))
        val started = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertNull(started.component)
        assertNull(started.selector)
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // With activity checking on, Robolectric refuses intents that no installed activity
        // resolves, and tryStartActivity is expected to answer false then rather than throw.
        shadowOf(context).checkActivities(true)
        assertFalse(ActivityLauncher.tryStartActivity(context, url))
        // A string that fails to parse as an intent is expected to throw URISyntaxException to the
        // caller, not to give false.
        assertThrows(URISyntaxException::class.java) { ActivityLauncher.tryStartActivity(context, "intent:#Intent;S.x;end") }
    }

    @Test
    fun customEventSenderQuotesTheNameAndDetail() {
        val scripts = mutableListOf<String>()
        val runner = object : JavascriptRunner {
            override fun runJavascript(js: String) { scripts += js }
        }
        // The name and the detail are expected as double-quoted JavaScript strings, with the
        // quotes inside the detail escaped by backslashes; the Kotlin literal below adds its own
        // escaping on top.
        CustomEventSender(runner, "ad-closed", "say \"hi\"").send()
        assertEquals(
            listOf("window.dispatchEvent(new CustomEvent(\"ad-closed\", { detail: \"say \\\"hi\\\"\" }));"),
            scripts,
        )
    }

    @Test
    fun debugLogWritesErrorsAndWarningsButNoDebugWhileOff() {
        DebugLog.logError("broken")
        DebugLog.logWarning("odd")
        DebugLog.logErrorWithThrowable("failed", IllegalStateException("cause"))
        DebugLog.logDebug("quiet")
        // The marker picks DebugLog's lines out of all log output; the debug line is expected to
        // be absent, so three entries remain.
        val logs = ShadowLog.getLogs().filter { it.msg.contains(" ---- @ ") }
        assertEquals(listOf(Log.ERROR, Log.WARN, Log.ERROR), logs.map { it.type })
        assertTrue(logs[0].msg.startsWith("broken ---- @ "))
        assertTrue(logs[1].msg.startsWith("odd ---- @ "))
        // With a throwable the message is followed by a newline and the exception's text, so the
        // marker comes later in the line than right after the message.
        assertTrue(logs[2].msg.startsWith("failed\njava.lang.IllegalStateException: cause"))
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun densityConvertsOnTheScreensDensity() {
        // At xhdpi the density is 2, so 15 dp gives 30 px and 30 px gives 15 dp; a null context,
        // zero and negative values all give 0.
        assertEquals(30, 15.dpToPx(context))
        assertEquals(15f, 30.pxToDp(context))
        assertEquals(0, 15.dpToPx(null))
        assertEquals(0, 0.dpToPx(context))
        assertEquals(0, (-4).dpToPx(context))
        assertEquals(0f, (-4).pxToDp(context))
    }

    private fun picture(name: String): File {
        val file = File(context.cacheDir, name)
        file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    @Test
    fun addToGalleryInsertsThePictureIntoMediaStore() {
        val resolver = shadowOf(context.contentResolver)
        val images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val written = ByteArrayOutputStream()
        // Sends bytes written to row 1, the id the first insert is expected to get, into written,
        // so the size check below can see the picture's bytes.
        resolver.registerOutputStream(ContentUris.withAppendedId(images, 1), written)
        val png = picture("photo.png")
        runBlocking { GalleryAddPic(context, png.path).addToGallery() }

        val inserted = resolver.insertStatements.single()
        assertEquals(images, inserted.uri)
        // The row is expected to be inserted as pending under Pictures/ and then updated to
        // IS_PENDING 0; MediaStore hides pending rows from other apps.
        val expected = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, png.name)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        assertEquals(expected, inserted.contentValues)
        assertTrue(written.size() > 0)
        val updated = resolver.updateStatements.single()
        assertEquals(ContentUris.withAppendedId(images, 1), updated.uri)
        assertEquals(0, updated.contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))

        // A missing file and an empty file are both expected to be skipped without an insert, so
        // the count stays at the one from the PNG.
        File(context.cacheDir, "empty.jpg").createNewFile()
        runBlocking {
            GalleryAddPic(context, File(context.cacheDir, "missing.jpg").path).addToGallery()
            GalleryAddPic(context, File(context.cacheDir, "empty.jpg").path).addToGallery()
        }
        assertEquals(1, resolver.insertStatements.size)
    }

    @Test
    fun legacyInsertCopiesThePictureUnderPicturesAndAsksForAScan() {
        val png = picture("legacy.png")
        // The legacy path is expected to copy the file, under its own name, into the external
        // Pictures directory, return the copy's path and broadcast one media-scan request for it.
        val copy = File(Environment.getExternalStorageDirectory(), "Pictures/legacy.png")
        assertEquals(copy.path, GalleryInsertLegacy(context, png.path).insert())
        // Decoding only the bounds reads the image type without loading pixels; the copy must
        // still be a PNG.
        assertEquals("image/png", BitmapFactory.Options().apply {
            inJustDecodeBounds = true
            BitmapFactory.decodeFile(copy.path, this)
        }.outMimeType)
        val scan = shadowOf(context).broadcastIntents.single()
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.action)
        assertEquals(Uri.fromFile(copy), scan.data)
    }

    @Test
    fun getStringOrNullGivesNullForJsonNullAndMissingKeys() {
        // A JSON null and a missing key are both expected to give null, whereas
        // JSONObject.getString throws for a missing key.
        val json = JSONObject("""{"name": "ad", "none": null}""")
        assertEquals("ad", json.getStringOrNull("name"))
        assertNull(json.getStringOrNull("none"))
        assertNull(json.getStringOrNull("missing"))
    }

    @Test
    fun screenOrientationFollowsRotationOnPortraitAndLandscapeScreens() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).get()
        val display = shadowOf(activity.windowManager.defaultDisplay)
        val rotations = listOf(Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270)
        // Simulates a display of the given natural size: at 90 and 270 degrees width and height
        // swap, as on a turned device, before the orientation is read.
        fun orientations(naturalWidth: Int, naturalHeight: Int) = rotations.map { rotation ->
            val turned = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270
            display.setWidth(if (turned) naturalHeight else naturalWidth)
            display.setHeight(if (turned) naturalWidth else naturalHeight)
            display.setRotation(rotation)
            ScreenOrientation.getScreenOrientation(activity)
        }
        // A naturally portrait screen maps rotations 0, 90, 180 and 270 to portrait, landscape,
        // reverse portrait and reverse landscape.
        assertEquals(
            listOf(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
            ),
            orientations(320, 480),
        )
        // A naturally landscape screen maps the same rotations to landscape, portrait, reverse
        // landscape and reverse portrait.
        assertEquals(
            listOf(
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
            ),
            orientations(480, 320),
        )
    }

    @Test
    fun urlLinkMovementMethodSelectsAndHandsOnClickedLinks() {
        val clicked = mutableListOf<String>()
        val method = UrlLinkMovementMethod(object : UrlHandler {
            override fun handleUrlClickAction(url: String) { clicked += url }
        })
        val text = SpannableString("see https://example.test/ad for more")
        // The span covers characters 4 to 26, and a touch down on it is expected to select exactly
        // those bounds.
        text.setSpan(URLSpan("https://example.test/ad"), 4, 26, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val view = TextView(context)
        view.layoutParams = ViewGroup.LayoutParams(2000, 200)
        view.setText(text, TextView.BufferType.SPANNABLE)
        // Measuring and laying out at a fixed 2000 by 200 pixels gives the view the text layout
        // that the touch coordinates below are computed from.
        view.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 2000, 200)
        val buffer = view.text as SpannableString
        // One pixel below the top padding hits the first line, and the horizontal offset of
        // character 10 lies inside the span.
        val y = view.totalPaddingTop + 1f
        val onLink = view.totalPaddingLeft + view.layout.getPrimaryHorizontal(10)
        fun touch(action: Int, x: Float) = method.onTouchEvent(view, buffer, MotionEvent.obtain(0, 0, action, x, y, 0))

        // Down on the link selects its span and returns true; up on it hands the URL to the
        // handler once.
        assertTrue(touch(MotionEvent.ACTION_DOWN, onLink))
        assertEquals(4, Selection.getSelectionStart(buffer))
        assertEquals(26, Selection.getSelectionEnd(buffer))
        assertTrue(touch(MotionEvent.ACTION_UP, onLink))
        assertEquals(listOf("https://example.test/ad"), clicked)
        // A down at the left edge, on character 0 outside the span, is expected to clear the
        // selection, which Selection reports as -1.
        touch(MotionEvent.ACTION_DOWN, view.totalPaddingLeft.toFloat())
        assertEquals(-1, Selection.getSelectionStart(buffer))
    }
}
