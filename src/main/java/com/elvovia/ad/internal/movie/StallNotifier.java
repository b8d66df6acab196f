/*
 * Runnable that, when run, tells the owner's listener, cast to MovieListener, that the owner has
 * stalled, passing the owner itself.
 */
package com.elvovia.ad.internal.movie;

import androidx.annotation.NonNull;

import com.elvovia.ad.MovieListener;

public final class StallNotifier implements Runnable {
    @NonNull
    public final PartialCacheMoviePlayer owner;

    public StallNotifier(@NonNull final PartialCacheMoviePlayer owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        ((MovieListener) owner.listener).onMovieStall(owner);
    }
}
