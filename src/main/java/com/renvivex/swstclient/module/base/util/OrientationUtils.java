package com.renvivex.swstclient.module.base.util;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.renvivex.log.loglib.XLog;

/**
 * Tells a screen stream how the phone's screen turned since a baseline.
 */
public class OrientationUtils {

    /**
     * Against a baseline orientation and screen width: the screen's size now.
     */
    public static class OrientationResult {
        public boolean orientationChanged;
        public boolean sizeChanged;
        /**
         * False when the screen size could not be read.
         */
        public boolean valid;
        public int width;
        public int height;
    }

    /**
     * Against a baseline orientation and display rotation (degrees): the rotation now, and the
     * screen's aspect ratio (width / height) now.
     */
    public static class OrientationInfo {
        public boolean sizeChanged;
        public boolean orientationChanged;
        /**
         * The stream must turn: the display rotation changed.
         */
        public boolean needsUpdate;
        public int rotation;
        public float scale;
    }

    private static Display display(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    private static Point screenSize(Context context) {
        Point size = new Point();
        // getRealSize gives the full display in pixels, including the areas under the system bars.
        display(context).getRealSize(size);
        return size;
    }

    /**
     * The display's rotation in degrees (0, 90, 180, 270).
     */
    public static int getRotationDegrees(Context context) {
        // Any value other than the three listed, ROTATION_0 included, maps to 0.
        switch (display(context).getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    public static OrientationResult detect(Context context, int orientation, int width) {
        OrientationResult result = new OrientationResult();
        Point size = screenSize(context);
        result.width = size.x;
        result.height = size.y;
        // A zero or negative side marks the result invalid. Width and height are still filled in.
        result.valid = size.x > 0 && size.y > 0;
        result.orientationChanged = context.getResources().getConfiguration().orientation != orientation;
        // Only the width is compared. A baseline width of 1080 against a 2400x1080 screen gives
        // true.
        result.sizeChanged = size.x != width;
        return result;
    }

    /**
     * Only logs. It changes neither result nor any other state.
     */
    public static void apply(String tag, OrientationResult result, int newOrientation) {
        XLog.info(tag, "orientation " + newOrientation + ", screen " + result.width + "x" + result.height);
    }

    public static OrientationInfo evaluate(Context context, int orientation, int rotation) {
        OrientationInfo info = new OrientationInfo();
        Point size = screenSize(context);
        info.rotation = getRotationDegrees(context);
        info.orientationChanged = context.getResources().getConfiguration().orientation != orientation;
        // Set from the rotation in degrees, not from the size. Going from 90 to 270 counts as a
        // change even though width and height stay the same.
        info.sizeChanged = info.rotation != rotation;
        info.needsUpdate = info.sizeChanged;
        // Width over height, so 2400x1080 gives about 2.22. A zero height gives 1 instead of
        // Infinity or NaN.
        info.scale = size.y > 0 ? (float) size.x / size.y : 1f;
        return info;
    }

    public static void logChange(String tag, OrientationInfo info, int newOrientation) {
        XLog.info(tag, "orientation " + newOrientation + ", rotation " + info.rotation + ", aspect " + info.scale);
    }
}
