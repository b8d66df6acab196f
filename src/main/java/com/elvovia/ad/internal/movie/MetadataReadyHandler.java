/*
 * Handles the metadata-ready message for the partial-cache player. While the owner waits for
 * metadata, it creates the video decoder on the video player's worker looper, asks for a surface
 * for the first frame, and creates an audio decoder when there is an audio track. The message must
 * be the PartialCacheSink that receives these renderers; it also supplies the start position
 * published to the owner.
 */
package com.elvovia.ad.internal.movie;

import android.media.MediaFormat;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.handler.MessageHandler;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheSink;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioRenderer;
import com.elvovia.ad.internal.movie.partialcache.video.VideoRenderer;

public final class MetadataReadyHandler implements MessageHandler {
    @NonNull
    public final PartialCacheMoviePlayer owner;
    @NonNull
    public final MediaFormat videoFormat;
    @Nullable
    public final MediaFormat audioFormat;

    public MetadataReadyHandler(
            @NonNull final PartialCacheMoviePlayer owner,
            @NonNull final MediaFormat videoFormat,
            @Nullable final MediaFormat audioFormat) {
        this.owner = owner;
        this.videoFormat = videoFormat;
        this.audioFormat = audioFormat;
    }

    @Override
    public final void onMetadataReady(@NonNull final Object message) {
        // Any object other than a PartialCacheSink fails here with ClassCastException.
        final PartialCacheSink writer = (PartialCacheSink)message;
        // state management
        if (owner.state != PartialCacheMoviePlayer.State.WAITING_METADATA) {
            owner.logger.getClass();
            return;
        }
        owner.state = PartialCacheMoviePlayer.State.REQUESTING_SURFACE_FOR_FIRST_FRAME;

        // 動画のデコーダを video player のスレッドで作成します.
        writer.videoRenderer =
                new VideoRenderer(
                        videoFormat,
                        new Handler(owner.videoPlayer.worker.getLooper()),
                        owner.videoPlayer);

        owner.surfaceProvider.requestSurface();

        // Recorded even when no audio decoder is created below.
        owner.audioTrackState.hasAudio = audioFormat != null;

        // 音声トラックがあり, audio player が初期状態 (1) の場合だけ音声デコーダを作成します.
        if (audioFormat != null) {
            if (owner.audioPlayer.state == 1) {
                // Uses 3 when the sink is already playing and 7 otherwise. An audio player already
                // past state 1 keeps its state and gets no new renderer.
                owner.audioPlayer.state = writer.isPlaying ? 3 : 7;
                writer.audioRenderer = new AudioRenderer(audioFormat, owner.audioPlayer.worker.getLooper(), owner.audioPlayer);
            }
        }

        // The published position is the sink's start plus the owner's offset; for example, 2000 +
        // 500 gives 2500.
        owner.updatePosition(writer.startPosition + owner.timeOffset);
    }
}
