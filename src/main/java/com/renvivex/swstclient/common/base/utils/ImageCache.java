package com.renvivex.swstclient.common.base.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The in-memory cache of decoded images, cleared when memory runs low.
 */
public class ImageCache {

    /**
     * The budget is an eighth of the maximum heap in KiB, and sizeOf is in KiB too, so the two
     * match. For example, a 256 MiB heap gives 32768 KiB, and a 1000×1000 ARGB_8888 bitmap weighs
     * 3906.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(
            (int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount() / 1024;
        }
    };

    public static void clear() {
        CACHE.evictAll();
    }
}
