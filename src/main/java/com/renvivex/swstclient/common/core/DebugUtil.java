package com.renvivex.swstclient.common.core;

/**
 * Whether this is a debug build; the flag is always set.
 */
public class DebugUtil {

    /**
     * A compile-time constant, so every check of isDebug sees true.
     */
    private static final boolean DEBUG = true;

    public static boolean isDebug() {
        return DEBUG;
    }
}
