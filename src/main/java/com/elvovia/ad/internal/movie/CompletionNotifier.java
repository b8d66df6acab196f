/*
 * Runnable that, when run, tells the owner's listener, cast to MovieListener, that the movie has
 * completed; it keeps only a reference to its owner.
 */
package com.elvovia.ad.internal.movie;

import androidx.annotation.NonNull;

import com.elvovia.ad.MovieListener;

public final class CompletionNotifier implements Runnable {
    @NonNull
    public final PartialCacheMoviePlayer owner;

    public CompletionNotifier(@NonNull final PartialCacheMoviePlayer owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        ((MovieListener) owner.listener).onMovieComplete();
    }
}
