// Stand-in for saki4510t libcommon's EGLBase (not served by the registries here): the EGL surfaces
// a task draws on. A plain renderer stand-in: surfaces wrap their window and draw nothing.
package com.serenegiant.egl;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public class EGLBase {

    /**
     * A (shared) EGL context.
     */
    public interface IContext<T> {
    }

    public interface IEglSurface {
        void makeCurrent();

        void swap();

        boolean isValid();

        void release();
    }

    private IEglSurface current;

    private class EglSurface implements IEglSurface {
        private final Object window;
        private boolean released;

        EglSurface(Object window) {
            this.window = window;
        }

        /**
         * A surface whose window is gone cannot be made current; it stays as it was.
         */
        @Override
        public void makeCurrent() {
            if (isValid()) {
                current = this;
            }
        }

        /**
         * Draws nothing: unlike libcommon, whose swap posts the frame by swapping the EGL buffers,
         * this swap is empty.
         */
        @Override
        public void swap() {
        }

        @Override
        public boolean isValid() {
            return !released && (!(window instanceof Surface) || ((Surface) window).isValid());
        }

        @Override
        public void release() {
            released = true;
            if (current == this) {
                current = null;
            }
        }
    }

    public IEglSurface createFromSurface(Object nativeWindow) {
        if (!(nativeWindow instanceof Surface || nativeWindow instanceof SurfaceTexture)) {
            throw new IllegalArgumentException("unsupported window type: " + nativeWindow);
        }
        return new EglSurface(nativeWindow);
    }

    public IEglSurface createOffscreen(int width, int height) {
        return new EglSurface(null);
    }

    /**
     * Makes the context's own surface current again.
     */
    public void makeDefault() {
        current = null;
    }
}
