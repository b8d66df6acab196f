package com.elvovia.ad.internal.movie.partialcache.audio;

import android.os.HandlerThread;

import androidx.annotation.NonNull;

/**
 * The partial-cache player's audio side; audio decoding runs on its worker. State 1 is the initial
 * one, 3 playing and 7 not playing.
 */
public final class AudioPlayer {
    @NonNull
    public final HandlerThread worker = new HandlerThread("AudioPlayer");
    /**
     * Metadata sets it to 3 or 7 only while it is still 1.
     */
    public int state = 1;

    public AudioPlayer() {
        worker.start();
    }
}
