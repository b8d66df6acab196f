package com.elvovia.ad.internal.movie;

/**
 * Asked for the video surface; the view that owns that surface implements it.
 */
public interface SurfaceProvider {
    /**
     * Asked once per player after metadata; repeated metadata does not ask again.
     */
    void requestSurface();
}
