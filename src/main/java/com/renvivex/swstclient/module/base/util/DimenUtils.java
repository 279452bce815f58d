package com.renvivex.swstclient.module.base.util;

import android.util.TypedValue;

import app.AppContext;

/**
 * Dimension utility class
 */
public final class DimenUtils {
    /**
     * Private constructor.
     */
    private DimenUtils() {

    }

    /**
     * Dp to px float.
     * @param dpValue dp value
     * @return the float
     */
    public static float dpToPx(float dpValue) {
        // Depends on the current display density. Example: 10dp at density 2.0 gives 20px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,
                AppContext.getInstance().getContext().getResources().getDisplayMetrics());
    }

    /**
     * Dp to px.
     * @param dpValue - dp value
     * @return px value
     */
    public static int dpToPxInt(int dpValue) {
        // The cast truncates. Example: 3dp at density 1.5 gives 4.5, returned as 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,
                AppContext.getInstance().getContext().getResources().getDisplayMetrics());
    }
}
