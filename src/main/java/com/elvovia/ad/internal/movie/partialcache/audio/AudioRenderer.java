/*
 * Owns the audio decoder of the partial-cache player and creates it on the given looper's thread
 * through VideoRenderer's shared decoder factory.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.movie.partialcache.video.VideoRenderer;

/**
 * Decodes the audio track. Its decoder is created on the looper's thread.
 */
public final class AudioRenderer {
    @NonNull
    public final AudioPlayer player;
    @Nullable
    public volatile MediaCodec decoder;

    public AudioRenderer(
            @NonNull final MediaFormat format,
            @NonNull final Looper looper,
            @NonNull final AudioPlayer player) {
        this.player = player;
        // Until the posted task runs, and for good if createDecoder fails, decoder stays null;
        // volatile makes the write visible to other threads.
        new Handler(looper).post(() -> decoder = VideoRenderer.createDecoder(format));
    }
}
