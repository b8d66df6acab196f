package com.elvovia.ad.internal.movie;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;

/**
 * Where the movie players load a movie from.
 */
public final class MovieDataSource {
    private MovieDataSource() {
    }

    /**
     * Makes data sources that load the movie from its URL (file or http(s)) through ExoPlayer's
     * DefaultDataSource.
     */
    public static final class Factory implements DataSource.Factory {
        @NonNull
        private final Context context;

        public Factory(@NonNull final Context context) {
            // Keeps the application context, so a factory held by a player never holds on to an
            // activity.
            this.context = context.getApplicationContext();
        }

        @NonNull
        @Override
        public DataSource createDataSource() {
            // false forbids cross-protocol redirects, such as from http to https.
            return new DefaultDataSource(context, false);
        }
    }
}
