package com.elvovia.ad.internal.movie;

import android.content.Context;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.Logger2;
import com.elvovia.ad.internal.ad.AdInfo;
import com.elvovia.ad.internal.view.AdView;

/**
 * Differs from ExoMoviePlayer only in how the media source factory is built.
 */
public final class DefaultMoviePlayer extends ExoMoviePlayer {

    /**
     * One policy instance is shared by every player created here.
     */
    public static final p2.x_2 LOAD_ERROR_HANDLING_POLICY = new p2.x_2(1000000);

    public DefaultMoviePlayer(
            @NonNull final Context context,
            @NonNull final MovieDataSource.Factory downloadDataSourceFactory,
            // 動画表示の方法は、TextureViewを使う。
            @NonNull final TextureView textureView,
            @NonNull final AdView playerView,
            @NonNull final PlayerListener listener,
            @NonNull final String movieUrl,
            @Nullable final AdInfo adInfo,
            @NonNull final Logger2 logger) {
        // Wraps the download data source factory in a b2.p_2 carrying LOAD_ERROR_HANDLING_POLICY;
        // all other player setup is done by the superclass.
        super(
                context,
                new b2.p_2(downloadDataSourceFactory)
                        .a(LOAD_ERROR_HANDLING_POLICY),
                textureView,
                playerView,
                listener,
                movieUrl,
                adInfo,
                logger);
    }
}
