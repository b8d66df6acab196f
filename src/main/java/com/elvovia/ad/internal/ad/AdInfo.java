package com.elvovia.ad.internal.ad;

import androidx.annotation.Nullable;

/**
 * What the movie player takes from an ad: its buffer settings and its stall timeout, either absent.
 */
public final class AdInfo {
    @Nullable
    public final AdConfig adConfig;
    /**
     * A null timeout means a stall never turns into an error, however long it lasts.
     */
    @Nullable
    public final Long timeoutMillis;

    public AdInfo(@Nullable final AdConfig adConfig, @Nullable final Long timeoutMillis) {
        this.adConfig = adConfig;
        this.timeoutMillis = timeoutMillis;
    }
}
