/*
 * Tells a draw task where and how to draw one output: surface, size, rotation, readiness and
 * callback. The setters fill these in, and three volatile flags combine in isReady. The recorder
 * set here is handed back as the surface callback.
 */
package render;

import android.view.Surface;

import com.renvivex.libscreencamera.base.BaseRecorder;
import com.renvivex.libscreencamera.base.DrawTarget;
import com.renvivex.libscreencamera.base.SurfaceDrawTask2;

/**
 * One output of a recorder's draw task: an encoder input surface (or, without one, an offscreen
 * surface) that gets each frame while it is enabled, accepting and not deferred.
 */
public class FrameSession implements DrawTarget {

    private Surface inputSurface;
    private int rotation;
    private int width;
    private int height;
    /**
     * volatile makes a change from another thread visible at the next isReady call.
     */
    private volatile boolean accepting = true;
    /**
     * Starts false, so a new session draws nothing until setEnabled(true), even though accepting
     * starts true.
     */
    private volatile boolean enabled;
    private volatile boolean deferred;
    private BaseRecorder recorder;

    public void setInputSurface(Surface inputSurface) {
        this.inputSurface = inputSurface;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setAccepting(boolean accepting) {
        this.accepting = accepting;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDeferred(boolean deferred) {
        this.deferred = deferred;
    }

    public void setRecorder(BaseRecorder recorder) {
        this.recorder = recorder;
    }

    public String getDescription() {
        // Gathers every field for logging.
        return "FrameSession{" + width + "x" + height + ", rotation " + rotation + ", surface " + inputSurface
                + ", enabled " + enabled + ", accepting " + accepting + ", deferred " + deferred + "}";
    }

    @Override
    public Surface getSurface() {
        return inputSurface;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getRotation() {
        return rotation;
    }

    @Override
    public boolean isOriginalSize() {
        return false;
    }

    @Override
    public boolean isFlipped() {
        return false;
    }

    @Override
    public boolean isReady() {
        // All three flags must hold. For example, enabled and accepting but deferred gives false,
        // so the frame skips this output.
        return enabled && accepting && !deferred;
    }

    @Override
    public SurfaceDrawTask2.SurfaceCallback getCallback() {
        // Null until setRecorder is called.
        return recorder;
    }
}
