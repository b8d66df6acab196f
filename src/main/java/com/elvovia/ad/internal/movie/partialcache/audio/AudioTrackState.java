package com.elvovia.ad.internal.movie.partialcache.audio;

/**
 * Whether the movie has an audio track.
 */
public final class AudioTrackState {
    /**
     * Follows whether an audio format is present, even when no renderer is made.
     */
    public boolean hasAudio;
}
