package com.elvovia.ad.internal.handler;

import androidx.annotation.NonNull;

/**
 * Takes a message that a movie player's worker hands on once a stream's metadata is known.
 */
public interface MessageHandler {
    /**
     * The message's type depends on the handler; MetadataReadyHandler takes a PartialCacheSink.
     */
    void onMetadataReady(@NonNull Object message);
}
