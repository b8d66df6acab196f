/*
 * Holds the state that the partial-cache player's parts share: the listener, surface provider and
 * logger it was given, a progress state that begins at WAITING_METADATA, video and audio sides
 * whose worker threads start as soon as the player is built, whether audio exists, a time offset
 * and the last recorded position. The fields are public and other code sets them directly.
 */
package com.elvovia.ad.internal.movie;

import androidx.annotation.NonNull;

import com.elvovia.ad.Logger;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioPlayer;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioTrackState;
import com.elvovia.ad.internal.movie.partialcache.video.VideoPlayer;

/**
 * Plays a movie from a partly cached file, decoding video and audio on workers of their own.
 */
public final class PartialCacheMoviePlayer {
    public enum State {
        WAITING_METADATA,
        REQUESTING_SURFACE_FOR_FIRST_FRAME
    }

    @NonNull
    public final PlayerListener listener;
    @NonNull
    public final SurfaceProvider surfaceProvider;
    @NonNull
    public final Logger logger;
    @NonNull
    public State state = State.WAITING_METADATA;
    @NonNull
    public final VideoPlayer videoPlayer = new VideoPlayer();
    @NonNull
    public final AudioPlayer audioPlayer = new AudioPlayer();
    @NonNull
    public final AudioTrackState audioTrackState = new AudioTrackState();
    public long timeOffset = 0;
    // The playback position last recorded, in milliseconds.
    public volatile long positionMillis;

    public PartialCacheMoviePlayer(
            @NonNull final PlayerListener listener,
            @NonNull final SurfaceProvider surfaceProvider,
            @NonNull final Logger logger) {
        this.listener = listener;
        this.surfaceProvider = surfaceProvider;
        this.logger = logger;
    }

    /**
     * The field is volatile, so a position written here from one thread is seen by readers on
     * other threads.
     */
    public final void updatePosition(final long positionMillis) {
        this.positionMillis = positionMillis;
    }
}
