package com.elvovia.ad.internal.movie;

import androidx.annotation.NonNull;

/**
 * Names ExoMoviePlayer's state numbers for its log lines.
 */
public final class PlayerStateNames {
    private PlayerStateNames() {
    }

    @NonNull
    public static String nameOf(final int state) {
        switch (state) {
            case 1: return "IDLE";
            case 2: return "PREPARING";
            case 3: return "READY";
            case 5: return "STARTING";
            case 6: return "BUFFERING";
            case 7: return "RESUMING";
            case 8: return "FINISHED";
            case 9: return "REPLAYING";
            case 10: return "ERROR";
            default: return Integer.toString(state);
        }
    }
}
