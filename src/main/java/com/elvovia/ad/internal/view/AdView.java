package com.elvovia.ad.internal.view;

/**
 * The ad's view, told what the movie player is doing; the caller's ad view implements it.
 */
public interface AdView {
    void showReady();

    void showPlaying();

    void showPaused();

    /**
     * Shown when the movie is paused during a stall, in place of showPaused.
     */
    void showPausedAfterBuffering();

    void showBuffering();

    void showCompleted();
}
