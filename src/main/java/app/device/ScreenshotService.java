/*
 * Screen capture that returns a Bitmap, and saving to a file path with results reported through
 * ScreenshotCallback. setCompressFormat and setCropEnabled return the service itself, so
 * configuration calls can be chained before a save.
 */
package app.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.renvivex.sdk.model.SDKShotType;

public interface ScreenshotService {
    Bitmap captureScreen(Context ctx, boolean fitContent);

    Bitmap captureWindow(Context ctx, boolean fitContent, boolean v);

    Bitmap captureDefault(Context ctx);

    ScreenshotService setCompressFormat(Bitmap.CompressFormat format);

    void saveToFile(Bitmap.CompressFormat format, boolean v, String path, ScreenshotCallback cb);

    void saveAsync(String path, boolean v, ScreenshotCallback cb);

    Bitmap captureByType(Context ctx, boolean fitContent, boolean v, SDKShotType type);

    void saveCropped(String path, Rect rect, ScreenshotCallback cb);

    ScreenshotService setCropEnabled(boolean enabled);

    void saveWithCallback(String path, ScreenshotCallback cb);

    void cancelCapture();

    int writeToBuffer(byte[] buffer);

    void reset();

    /**
     * Receives a success flag and a message string from the save methods that take this callback.
     */
    interface ScreenshotCallback {
        void onResult(boolean success, String message);
    }
}
