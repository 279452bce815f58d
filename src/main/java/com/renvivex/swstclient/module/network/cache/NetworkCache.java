package com.renvivex.swstclient.module.network.cache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Responses kept from the network, cleared when memory runs low.
 */
public class NetworkCache {

    /**
     * Static, so one cache is shared by the whole process.
     */
    private static final ConcurrentHashMap<String, Object> CACHE = new ConcurrentHashMap<>();

    public static void clear() {
        CACHE.clear();
    }
}
