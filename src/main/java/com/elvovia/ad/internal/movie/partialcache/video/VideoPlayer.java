package com.elvovia.ad.internal.movie.partialcache.video;

import android.os.HandlerThread;

import androidx.annotation.NonNull;

/**
 * The partial-cache player's video side; video decoding runs on its worker.
 */
public final class VideoPlayer {
    @NonNull
    public final HandlerThread worker = new HandlerThread("VideoPlayer");

    public VideoPlayer() {
        // Started here, so its looper exists before any renderer posts to it.
        worker.start();
    }
}
