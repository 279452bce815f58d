/*
 * Region and display-mode calls. Every member is marked @Deprecated, so compilers warn any caller
 * that uses them.
 */
package app.device;

import android.graphics.Rect;

@Deprecated
public interface ScreenRegionHandler {
    @Deprecated
    void setDisplayMode(int v);

    @Deprecated
    void updateRegion(int region, Rect rect);

    @Deprecated
    void setRegion(int region, Rect rect);

    @Deprecated
    void release();
}
