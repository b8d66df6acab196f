package com.elvovia.ad.internal.movie;

/**
 * The calls that an ad makes on its movie player.
 */
public interface MoviePlayer {
    void prepare();

    void start();

    void pause();

    /**
     * Restarts from the beginning but leaves the movie paused until start().
     */
    void replay();

    int getPositionMillis();

    void setSoundEnabled(boolean enabled);

    void onStopped();
}
