/*
 * Builds an ExoMoviePlayer whose media source factory wraps the given download data source factory
 * and uses a shared load-error policy. All state handling, view updates and listener callbacks
 * come from the superclass.
 */
package com.elvovia.ad.internal.movie;

import android.content.Context;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.Logger;
import com.elvovia.ad.internal.ad.AdInfo;
import com.elvovia.ad.internal.view.AdView;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;

public final class DefaultMoviePlayer extends ExoMoviePlayer {

    /**
     * DefaultLoadErrorHandlingPolicy's int argument is the minimum retry count for a failed load.
     * For errors this policy retries at all, 1000000 lets a failing load retry that many times
     * before it counts as fatal. Being static, one instance is shared by every player built here.
     */
    public static final DefaultLoadErrorHandlingPolicy LOAD_ERROR_HANDLING_POLICY = new DefaultLoadErrorHandlingPolicy(1000000);

    public DefaultMoviePlayer(
            @NonNull final Context context,
            @NonNull final MovieDataSource.Factory downloadDataSourceFactory,
            // 動画表示の方法は、TextureViewを使う。
            @NonNull final TextureView textureView,
            @NonNull final AdView playerView,
            @NonNull final PlayerListener listener,
            @NonNull final String movieUrl,
            @Nullable final AdInfo adInfo,
            @NonNull final Logger logger) {
        // Wraps the download data source factory in a DefaultMediaSourceFactory carrying LOAD_ERROR_HANDLING_POLICY;
        // all other player setup is done by the superclass.
        super(
                context,
                new DefaultMediaSourceFactory(downloadDataSourceFactory)
                        .setLoadErrorHandlingPolicy(LOAD_ERROR_HANDLING_POLICY),
                textureView,
                playerView,
                listener,
                movieUrl,
                adInfo,
                logger);
    }
}
