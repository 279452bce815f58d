package com.renvivex.easiair.protocol.codec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers, per peer "ip:port", whether it speaks the old protocol (true) or the protobuf one
 * (false). No record means not yet known.
 */
public final class ProtocolClientKeeper {

    public static final ProtocolClientKeeper INSTANCE = new ProtocolClientKeeper();

    /**
     * A ConcurrentHashMap lets threads read and change records without locking; it rejects null
     * keys.
     */
    private final Map<String, Boolean> mRecords = new ConcurrentHashMap<>();

    private ProtocolClientKeeper() {
    }

    /**
     * Null means no record; unboxing it without a check throws.
     */
    public Boolean getRecord(String key) {
        return mRecords.get(key);
    }

    public void putRecord(String key, boolean isOldVersion) {
        mRecords.put(key, isOldVersion);
    }

    public void removeRecord(String key) {
        mRecords.remove(key);
    }
}
