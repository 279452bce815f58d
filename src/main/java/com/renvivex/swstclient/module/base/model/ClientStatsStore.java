package com.renvivex.swstclient.module.base.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Values a usage statistic needs across events, such as the time a session started.
 */
public class ClientStatsStore {

    private static final ClientStatsStore INSTANCE = new ClientStatsStore();

    /**
     * The map is guarded by the synchronized methods. Values go in as boxed Long, so get returns a
     * Long or null.
     */
    private final Map<String, Object> values = new HashMap<>();

    public static ClientStatsStore getInstance() {
        return INSTANCE;
    }

    public synchronized Object get(String key) {
        return values.get(key);
    }

    public synchronized void put(String key, long value) {
        values.put(key, value);
    }

    public synchronized void remove(String key) {
        values.remove(key);
    }
}
