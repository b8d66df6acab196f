package com.elvovia.ad.internal.ad;

import com.google.android.exoplayer2.DefaultLoadControl;

/**
 * The ad's buffer settings for its movie player, in milliseconds; ExoPlayer's own defaults unless set.
 */
public final class AdConfig {
    /**
     * Keep min at or below max: loading stops at max and resumes only below min.
     */
    public int minBufferMs = DefaultLoadControl.DEFAULT_MIN_BUFFER_MS;
    public int maxBufferMs = DefaultLoadControl.DEFAULT_MAX_BUFFER_MS;
    public int bufferForPlaybackMs = DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS;
    public int bufferForPlaybackAfterRebufferMs =
            DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS;
}
