package com.elvovia.ad.internal.movie.partialcache.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

/**
 * Decodes the video track. Its decoder is created on the handler's thread.
 */
public final class VideoRenderer {
    @NonNull
    public final VideoPlayer player;
    @Nullable
    public volatile MediaCodec decoder;

    public VideoRenderer(
            @NonNull final MediaFormat format,
            @NonNull final Handler handler,
            @NonNull final VideoPlayer player) {
        this.player = player;
        // decoder stays null until the handler runs this post; it is volatile because it is
        // written on that thread and read elsewhere.
        handler.post(() -> decoder = createDecoder(format));
    }

    /**
     * Creates a decoder for the format's MIME type, or logs why it could not and gives null.
     */
    @Nullable
    public static MediaCodec createDecoder(@NonNull final MediaFormat format) {
        // An unsupported type or any other failure is logged and gives null instead of throwing to
        // the caller.
        try {
            return MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        } catch (IOException | RuntimeException e) {
            Log.e("Renderer", "cannot create a decoder for " + format, e);
            return null;
        }
    }
}
