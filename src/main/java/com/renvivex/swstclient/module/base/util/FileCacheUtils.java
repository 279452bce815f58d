/*
 * Trims a directory of cache files to a maximum count, keeping the most recently modified ones.
 * checkAndDeleteCacheFile sorts the listing newest first with compareByModifiedTime and deletes
 * everything past the limit, sparing the file the caller passes as current. The single instance is
 * created lazily by InstanceHolder.
 */
package com.renvivex.swstclient.module.base.util;

import com.renvivex.log.loglib.XLog;

import java.io.File;
import java.util.Arrays;

/**
 * file cache utils
 */
public class FileCacheUtils {
    private static final String TAG = "FileCacheUtils";

    public static int MAX_COUNT = 15;

    public static int MIN_COUNT = 3;
    public static int DEFAULT_COUNT = 6;

    public static FileCacheUtils getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Puts newer files first: a positive difference returns -1. Using the sign of the long
     * difference avoids the wrapping an int cast would cause.
     */
    private static int compareByModifiedTime(File file1, File file2) {
        int result = 0;
        long diffTime = file1.lastModified() - file2.lastModified();
        if (diffTime > 0L) {
            result = -1;
        } else if (diffTime == 0L) {
            result = 0;
        } else {
            result = 1;
        }
        return result;
    }

    private FileCacheUtils() {
    }

    private static class InstanceHolder {
        private static final FileCacheUtils INSTANCE = new FileCacheUtils();

        static FileCacheUtils getInstance() {
            return INSTANCE;
        }
    }

    /**
     * check and delete cache file
     *
     * @param parentFile       parent file
     * @param maxCountAllow    max count allow
     * @param currentCacheFile current cache file
     */
    public void checkAndDeleteCacheFile(File parentFile, int maxCountAllow, File currentCacheFile) {
        XLog.debug(TAG, "checkAndDeleteCacheFile===maxCountAllow: " + maxCountAllow);
        if (!parentFile.exists() || !parentFile.isDirectory()) {
            XLog.debug(TAG, "parent file not exist");
            return;
        }
        File[] children = parentFile.listFiles();
        // When the count equals the limit, the sort still runs but the loop below deletes nothing.
        if (children.length < maxCountAllow) {
            XLog.debug(TAG, "current length: " + children.length + " maxCountAllow: " + maxCountAllow + " no need to clean");
            return;
        }
        Arrays.sort(children, (file1, file2) -> compareByModifiedTime(file1, file2));

        // Deletes from the oldest file down to index maxCountAllow; with 8 files and a limit of 6,
        // indices 7 and 6 go. A skipped current file stays, leaving one file over the limit.
        for (int i = children.length - 1; i >= maxCountAllow; i--) {
            if (children[i].equals(currentCacheFile)) {
                XLog.debug(TAG, "current file is except file, skip clean");
                continue;
            }
            XLog.debug(TAG, "clean one file");
            children[i].delete();
        }
    }
}
