/*
 * Touch input control: enabling, sensitivity, gestures, pen and lock modes, exclusion areas,
 * source and upgrade-type selection, and dispatch of SDK motion events.
 */
package app.device;

import android.graphics.Rect;

import com.renvivex.sdk.model.SDKCapTouchUpgradeType;
import com.renvivex.sdk.model.SDKMotionEvent;
import com.renvivex.sdk.model.SDKUSBSource;

public interface TouchController {
    /**
     * Implicitly public static final, so callers compile the value -2 into their own code and need
     * rebuilding if it changes.
     */
    int INVALID_VALUE = -2;

    void setTouchEnabled(boolean enabled);

    boolean isCalibrating();

    void setSensitivity(int value);

    void setGestureEnabled(boolean enabled);

    boolean isPalmRejection();

    void setTouchSource(SDKUSBSource source);

    void setUpgradeType(SDKCapTouchUpgradeType type);

    void resetTouch();

    SDKUSBSource getTouchSource();

    int getTouchCount();

    boolean isTouchActive();

    boolean dispatchMotionEvent(SDKMotionEvent motionEvent);

    SDKCapTouchUpgradeType getUpgradeType();

    void setPenMode(boolean enabled);

    int getMaxTouchPoints();

    void setEdgeWidth(int width);

    void setExcludeArea(int index, Rect rect);

    /**
     * Adds an enable flag to the index and Rect that setExcludeArea takes.
     */
    void setExcludeAreaWithFlag(int index, Rect rect, boolean enable);

    boolean isGestureActive();

    void setDebugMode(boolean enabled);

    void flushEvents();

    void setTouchLock(boolean locked);
}
