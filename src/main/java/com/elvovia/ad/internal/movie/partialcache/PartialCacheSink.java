package com.elvovia.ad.internal.movie.partialcache;

import androidx.annotation.Nullable;

import com.elvovia.ad.internal.movie.partialcache.audio.AudioRenderer;
import com.elvovia.ad.internal.movie.partialcache.video.VideoRenderer;

/**
 * Where the partly cached movie is written: its renderers, whether it plays, and where it starts.
 */
public final class PartialCacheSink {
    @Nullable
    public VideoRenderer videoRenderer;
    @Nullable
    public AudioRenderer audioRenderer;
    public boolean isPlaying;
    /**
     * In milliseconds; the player's timeOffset is added to it to give the recorded position.
     */
    public long startPosition;
}
