/*
 * Tests the ExoPlayer-based movie player under Robolectric by recording, in one ordered list, what
 * it tells its ad view and its listener. Two tests run a real or missing file through ExoPlayer's
 * own threads and wait for calls; the rest stop the real player and call its state, first-frame
 * and error callbacks directly. That way each step of its state machine, the stall timeout and the
 * buffer settings are checked on the main looper's fake clock.
 */
package com.elvovia.ad.internal.movie

import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import android.view.TextureView
import com.elvovia.ad.Logger
import com.elvovia.ad.MovieListener
import com.elvovia.ad.internal.ErrorCode
import com.elvovia.ad.internal.PlaybackError
import com.elvovia.ad.internal.ad.AdConfig
import com.elvovia.ad.internal.ad.AdInfo
import com.elvovia.ad.internal.view.AdView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ExoMoviePlayerTest {
    /** Records what the player tells its view and its listener, in order. */
    private class Recorder : AdView, MovieListener {
        /**
         * View and listener calls share one list, so tests see how the two interleave.
         */
        val calls = mutableListOf<String>()
        val errors = mutableListOf<ErrorCode>()
        override fun showReady() { calls += "showReady" }
        override fun showPlaying() { calls += "showPlaying" }
        override fun showPaused() { calls += "showPaused" }
        override fun showPausedAfterBuffering() { calls += "showPausedAfterBuffering" }
        override fun showBuffering() { calls += "showBuffering" }
        override fun showCompleted() { calls += "showCompleted" }
        override fun onMovieReady() { calls += "ready" }
        override fun onMoviePause(player: Any) { calls += "pause" }
        override fun onMovieStall(player: Any) { calls += "stall" }
        override fun onMovieStallEnd(player: Any) { calls += "stallEnd" }
        override fun onMovieComplete() { calls += "complete" }
        override fun onMovieError(error: PlaybackError) { calls += "error"; errors += error.errorCode }
    }

    private val context = RuntimeEnvironment.getApplication()
    private val recorder = Recorder()
    private val players = mutableListOf<ExoMoviePlayer>()

    @After
    fun tearDown() {
        // Releasing each player frees it, and clearing the decoder cache keeps a decoder added in
        // one test from being remembered in the next.
        players.forEach { it.player.release() }
        MediaCodecUtil.clearDecoderInfoCache()
    }

    /**
     * The player gets a texture view that already has a surface texture, the recorder as both view
     * and listener, and the data source factory for file and http URLs.
     */
    private fun build(url: String, adInfo: AdInfo?): DefaultMoviePlayer {
        val textureView = TextureView(context)
        textureView.setSurfaceTexture(SurfaceTexture(0))
        return DefaultMoviePlayer(
            context, MovieDataSource.Factory(context), textureView, recorder, recorder, url, adInfo, Logger(),
        ).also { players += it }
    }

    /** A player in PREPARING whose real ExoPlayer is stopped, so that only the test calls its listener. */
    private fun preparing(adInfo: AdInfo? = null): ExoMoviePlayer =
        build("file:///missing.mp4", adInfo).apply { prepare(); player.stop(); recorder.calls.clear() }

    /**
     * Advances the main looper's clock, running any timers due in that span, such as the stall
     * timeout.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Lets ExoPlayer's own threads run until the call arrives. */
    private fun awaitCall(call: String) {
        // At most 3000 rounds of 10 ms on the fake clock and 2 ms of real sleep, so about six
        // seconds of real time pass before the test fails.
        for (step in 0 until 3000) {
            if (call in recorder.calls) return
            idle(10)
            Thread.sleep(2)
        }
        throw AssertionError("no $call in ${recorder.calls}")
    }

    /**
     * Registers an AVC decoder in the codec list, where ExoPlayer looks for one that matches the
     * movie, and as a shadow codec that copies each input buffer to its output.
     */
    private fun addVideoDecoder() {
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 32, 32)
        val level = CodecProfileLevel().apply {
            profile = CodecProfileLevel.AVCProfileHigh
            level = CodecProfileLevel.AVCLevel4
        }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                    .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
                    .setProfileLevels(arrayOf(level)).build(),
            ).build(),
        )
        ShadowMediaCodec.addDecoder(
            "test.avc.decoder",
            ShadowMediaCodec.CodecConfig(100000, 100000) { input, output -> output.put(input) },
        )
    }

    @Test
    fun playsAMovieToItsEndAndReplaysIt() {
        addVideoDecoder()
        val movie = File(javaClass.getResource("/tiny.mp4")!!.toURI())
        val player = build(movie.toURI().toString(), AdInfo(null, null))
        player.prepare()
        awaitCall("ready")
        // Preparing alone reaches ready without playing.
        assertEquals(listOf("showReady", "ready"), recorder.calls)
        player.start()
        awaitCall("complete")
        assertEquals(listOf("showReady", "ready", "showPlaying", "showCompleted", "complete"), recorder.calls)
        recorder.calls.clear()
        player.replay()
        awaitCall("ready")
        // Replay goes back through buffering to ready and is expected to leave playWhenReady off
        // until start.
        assertEquals(listOf("showBuffering", "showReady", "ready"), recorder.calls)
        assertFalse(player.player.playWhenReady)
    }

    @Test
    fun aMissingFileGivesOneError() {
        // DefaultMoviePlayer's policy retries a missing file; ExoPlayer's default policy gives up.
        val textureView = TextureView(context)
        // ExoMoviePlayer gets ExoPlayer's default media source factory here; two more seconds of
        // idling check that no second error follows.
        val player = ExoMoviePlayer(
            context, DefaultMediaSourceFactory(MovieDataSource.Factory(context)), textureView, recorder, recorder,
            "file:///no/such/movie.mp4", null, Logger(),
        ).also { players += it }
        player.prepare()
        awaitCall("error")
        idle(2000)
        assertEquals(listOf(ErrorCode.EXOPLAYER_ERROR_2005), recorder.errors)
    }

    @Test
    fun eachStateActsOnlyOnTheCallsItChecks() {
        // 2, 3 and 4 are ExoPlayer's buffering, ready and ended states. The first start and a
        // pause before any start are ignored, and the ready pair appears once despite two first
        // frames. A pause during a stall reports pause, and the next ready state shows
        // showPausedAfterBuffering and ends the stall; a start during a paused stall shows nothing
        // until ready gives showPlaying. After completion, start, pause and another ended state
        // are ignored, and only the first of two replays reacts.
        val player = preparing()
        player.start()
        player.onPlaybackStateChanged(3)
        player.onRenderedFirstFrame()
        player.onRenderedFirstFrame()
        player.pause()
        player.start()
        player.pause()
        player.start()
        player.onPlaybackStateChanged(2)
        player.onPlaybackStateChanged(3)
        player.onPlaybackStateChanged(2)
        player.pause()
        player.onPlaybackStateChanged(3)
        player.start()
        player.onPlaybackStateChanged(2)
        player.pause()
        player.start()
        player.onPlaybackStateChanged(3)
        player.onPlaybackStateChanged(4)
        player.start()
        player.pause()
        player.onPlaybackStateChanged(4)
        player.replay()
        player.replay()
        player.onRenderedFirstFrame()
        player.onPlaybackStateChanged(3)
        assertEquals(
            listOf(
                "showReady", "ready", "showPlaying", "showPaused", "pause", "showPlaying",
                "showBuffering", "stall", "showPlaying", "stallEnd", "showBuffering", "stall", "pause",
                "showPausedAfterBuffering", "stallEnd", "showPlaying", "showBuffering", "stall", "pause",
                "showPlaying", "stallEnd", "showCompleted", "complete", "showBuffering", "showReady", "ready",
            ),
            recorder.calls,
        )
    }

    /**
     * A player past its first frame, started and then buffering, so a stall is in progress with
     * the given timeout.
     */
    private fun stalled(timeoutMillis: Long?) = preparing(AdInfo(null, timeoutMillis)).apply {
        onRenderedFirstFrame()
        start()
        onPlaybackStateChanged(2)
    }

    @Test
    fun aStallPastTheTimeoutGivesOneErrorUnlessItEndsOrPauses() {
        // Traces a 3000 ms timeout: ready after 2000 ms ends the stall, and a pause 2000 ms into
        // the next stall cancels its timer. After start the full 3000 ms counts again, so nothing
        // fires at 2900 ms, one error fires within the next 1000 ms and 5000 ms more add none.
        // With no timeout a minute of stalling gives no error.
        val player = stalled(3000)
        idle(2000)
        player.onPlaybackStateChanged(3)
        idle(5000)
        player.onPlaybackStateChanged(2)
        idle(2000)
        player.pause()
        idle(5000)
        assertTrue(recorder.errors.isEmpty())
        player.start()
        idle(2900)
        assertTrue(recorder.errors.isEmpty())
        idle(1000)
        idle(5000)
        assertEquals(listOf(ErrorCode.MOVIE_PLAYER_TIMEOUT), recorder.errors)
        recorder.errors.clear()
        stalled(null)
        idle(60000)
        assertTrue(recorder.errors.isEmpty())
    }

    @Test
    fun playerErrorsMapToTheirCodesAndReachTheListenerOnce() {
        // The first error reaches the listener with its mapped code; the second is still logged,
        // its unlisted code as EXOPLAYER_ERROR_OTHER, but not passed on, and replay after an error
        // adds no calls.
        val player = preparing()
        player.onPlayerError(PlaybackException("decoder", null, 4003))
        player.onPlayerError(PlaybackException("unlisted", null, 9999))
        player.replay()
        assertEquals(listOf("error"), recorder.calls)
        assertEquals(listOf(ErrorCode.EXOPLAYER_ERROR_4003), recorder.errors)
        assertEquals(
            listOf("EXOPLAYER_ERROR_4003", "EXOPLAYER_ERROR_OTHER"),
            ShadowLog.getLogsForTag("PlaybackError").map { it.msg },
        )
    }

    @Test
    fun createPlayerConfigPassesTheBufferSettingsInOrder() {
        val period = MediaSource.MediaPeriodId(Any())
        // shouldStartPlayback takes microseconds, hence the factor of 1000; the fourth argument is
        // the playback speed and the fifth says whether the player is rebuffering.
        fun starts(control: DefaultLoadControl, bufferedMs: Long, rebuffering: Boolean) =
            control.shouldStartPlayback(Timeline.EMPTY, period, bufferedMs * 1000, 1f, rebuffering, C.TIME_UNSET)
        // With no AdInfo or no AdConfig, ExoPlayer's defaults apply: playback starts from 2500 ms
        // buffered, or from 5000 ms after a rebuffer.
        for (defaults in listOf(ExoMoviePlayer.createPlayerConfig(null), ExoMoviePlayer.createPlayerConfig(AdInfo(null, 5)))) {
            assertFalse(starts(defaults, 2499, false))
            assertTrue(starts(defaults, 2500, false))
            assertFalse(starts(defaults, 4999, true))
            assertTrue(starts(defaults, 5000, true))
        }
        val config = AdConfig().apply {
            minBufferMs = 1000
            maxBufferMs = 2000
            bufferForPlaybackMs = 300
            bufferForPlaybackAfterRebufferMs = 600
        }
        val control = ExoMoviePlayer.createPlayerConfig(AdInfo(config, null))
        // The custom settings move those thresholds to exactly 300 and 600 ms.
        assertFalse(starts(control, 299, false))
        assertTrue(starts(control, 300, false))
        assertFalse(starts(control, 599, true))
        assertTrue(starts(control, 600, true))
        // Loading stops at the maximum and, between the two bounds, stays as it was; it resumes below the minimum.
        assertFalse(control.shouldContinueLoading(0, 2_000_000, 1f))
        assertFalse(control.shouldContinueLoading(0, 1_500_000, 1f))
        assertTrue(control.shouldContinueLoading(0, 999_000, 1f))
    }
}
