package com.renvivex.easiair.protocol;

import com.google.gson.Gson;

/**
 * The one Gson that writes and reads message payloads.
 */
public final class GsonProvider {

    /**
     * Gson is thread-safe, so every caller shares this one instance.
     */
    public static final GsonProvider INSTANCE = new GsonProvider();

    private final Gson mGson = new Gson();

    private GsonProvider() {
    }

    public Gson provide() {
        return mGson;
    }
}
