package com.elvovia.ad.internal;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.PlaybackException;

/**
 * An error of the movie player: the SDK's code and, where the player gave one, its exception.
 */
public final class PlaybackError {
    @NonNull
    public final ErrorCode errorCode;
    @Nullable
    public final PlaybackException cause;

    public PlaybackError(@NonNull final ErrorCode errorCode) {
        this(errorCode, null);
    }

    public PlaybackError(@NonNull final ErrorCode errorCode, @Nullable final PlaybackException cause) {
        this.errorCode = errorCode;
        this.cause = cause;
    }

    /**
     * Logs under the tag PlaybackError with the code's name as the message, so logs can be
     * filtered by code; cause may be null.
     */
    public void report() {
        Log.e("PlaybackError", errorCode.name(), cause);
    }
}
