/*
 * Tests the metadata handler and the notifiers of the partial-cache player against a real
 * PartialCacheMoviePlayer whose surface provider counts requests and whose listener records
 * events. Decoders are created by tasks posted to the video and audio worker loopers, so tests run
 * those loopers before checking them.
 */
package com.elvovia.ad.internal.movie

import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import com.elvovia.ad.Logger
import com.elvovia.ad.MovieListener
import com.elvovia.ad.internal.PlaybackError
import com.elvovia.ad.internal.movie.partialcache.PartialCacheSink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PartialCacheMoviePlayerTest {
    private val events = mutableListOf<String>()
    private val listener = object : MovieListener {
        override fun onMovieReady() { events += "ready" }
        override fun onMoviePause(player: Any) { events += "pause" }
        // Records whether the stall event passes the owning player itself.
        override fun onMovieStall(player: Any) { events += "stall:" + (player === owner) }
        override fun onMovieStallEnd(player: Any) { events += "stallEnd" }
        override fun onMovieComplete() { events += "complete" }
        override fun onMovieError(error: PlaybackError) { events += "error" }
    }
    private var surfaceRequests = 0
    private val owner: PartialCacheMoviePlayer = PartialCacheMoviePlayer(listener, { surfaceRequests++ }, Logger())
    private val videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 32, 32)
    private val audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)

    private fun sink(playing: Boolean) = PartialCacheSink().apply {
        isPlaying = playing
        startPosition = 2000
    }

    private fun runWorkers() {
        shadowOf(owner.videoPlayer.worker.looper).idle()
        shadowOf(owner.audioPlayer.worker.looper).idle()
    }

    @Test
    fun metadataSetsUpDecodersOnceAndRequestsTheSurface() {
        // The position is expected to be the sink's start position plus this offset: 2000 + 500
        // gives 2500.
        owner.timeOffset = 500
        val handler = MetadataReadyHandler(owner, videoFormat, audioFormat)
        val sink = sink(true)
        // Metadata for a playing sink creates both renderers, asks for the surface once, marks
        // audio present and sets the audio state to 3, playing.
        handler.onMetadataReady(sink)
        runWorkers()
        assertEquals(PartialCacheMoviePlayer.State.REQUESTING_SURFACE_FOR_FIRST_FRAME, owner.state)
        assertNotNull(sink.videoRenderer!!.decoder)
        assertNotNull(sink.audioRenderer!!.decoder)
        assertEquals(1, surfaceRequests)
        assertTrue(owner.audioTrackState.hasAudio)
        assertEquals(3, owner.audioPlayer.state)
        assertEquals(2500, owner.positionMillis)

        val renderers = sink.videoRenderer to sink.audioRenderer
        // A second metadata call keeps the same renderers and asks for no new surface.
        handler.onMetadataReady(sink)
        assertEquals(renderers, sink.videoRenderer to sink.audioRenderer)
        assertEquals(1, surfaceRequests)
    }

    @Test
    fun audioFollowsTheFormatTheSinkAndTheAudioPlayerState() {
        val noAudio = sink(true)
        // Without an audio format no audio renderer is made and the audio state stays at its
        // initial 1.
        MetadataReadyHandler(owner, videoFormat, null).onMetadataReady(noAudio)
        assertFalse(owner.audioTrackState.hasAudio)
        assertNull(noAudio.audioRenderer)
        assertEquals(1, owner.audioPlayer.state)

        val paused = PartialCacheMoviePlayer(listener, {}, Logger())
        val notPlaying = sink(false)
        // A sink that is not playing still gets an audio renderer, with the audio state 7, not
        // playing.
        MetadataReadyHandler(paused, videoFormat, audioFormat).onMetadataReady(notPlaying)
        assertEquals(7, paused.audioPlayer.state)
        assertNotNull(notPlaying.audioRenderer)

        val busy = PartialCacheMoviePlayer(listener, {}, Logger())
        // When the audio player is already at 3, a sink that is not playing gets no audio renderer
        // and the state is left alone, though audio is still marked present.
        busy.audioPlayer.state = 3
        val late = sink(false)
        MetadataReadyHandler(busy, videoFormat, audioFormat).onMetadataReady(late)
        assertEquals(3, busy.audioPlayer.state)
        assertNull(late.audioRenderer)
        assertTrue(busy.audioTrackState.hasAudio)
    }

    @Test
    fun notifiersDeliverTheirEventsToTheOwnersListener() {
        val handler = Handler(Looper.getMainLooper())
        // The notifiers are runnables; posted to the main looper they run in order and report
        // ready, a stall from the owner, and completion.
        handler.post(FirstFrameNotifier(owner))
        handler.post(StallNotifier(owner))
        handler.post(CompletionNotifier(owner))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("ready", "stall:true", "complete"), events)
    }
}
