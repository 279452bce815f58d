// Stand-in for the maker's MaxLoadsEvaluator (an outside library, not available): how many other clients this phone can relay the remote desktop's video to, judged from its processor cores and memory.
package com.bytello.common.utils;

import android.app.ActivityManager;
import android.content.Context;

public class MaxLoadsEvaluator {

    private static final int MAX_LOADS = 4;

    private final Context context;

    public MaxLoadsEvaluator(Context context) {
        this.context = context;
    }

    /**
     * One client for each two cores, at most MAX_LOADS; none on a low-memory device.
     */
    public int evaluateMaxLoads() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null && manager.isLowRamDevice()) {
            return 0;
        }
        return Math.max(1, Math.min(MAX_LOADS, Runtime.getRuntime().availableProcessors() / 2));
    }
}
