package com.elvovia.ad;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.PlaybackError;
import com.elvovia.ad.internal.movie.PlayerListener;

/**
 * Hears a movie player's events; the caller implements it. The player parameters are Object because
 * ExoMoviePlayer and PartialCacheMoviePlayer both pass themselves.
 */
public interface MovieListener extends PlayerListener {
    void onMovieReady();

    /**
     * Each call that takes a player gets the sending player itself, so one listener can serve
     * several players and tell them apart.
     */
    void onMoviePause(@NonNull Object player);

    void onMovieStall(@NonNull Object player);

    void onMovieStallEnd(@NonNull Object player);

    void onMovieComplete();

    void onMovieError(@NonNull PlaybackError error);
}
