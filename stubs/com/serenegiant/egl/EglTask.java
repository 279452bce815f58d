// Stand-in for saki4510t libcommon's EglTask (not served by the registries here): a MessageTask
// that owns an EGL context on its thread. The stand-in context draws nothing.
package com.serenegiant.egl;

import com.serenegiant.utils.MessageTask;

public abstract class EglTask extends MessageTask {

    private final int maxClientVersion;
    private final EGLBase egl = new EGLBase();

    public EglTask(EGLBase.IContext<?> sharedContext, int flags) {
        this(3, sharedContext, flags);
    }

    public EglTask(int maxClientVersion, EGLBase.IContext<?> sharedContext, int flags) {
        // sharedContext and flags are ignored here, unlike libcommon.
        this.maxClientVersion = maxClientVersion;
    }

    public EGLBase getEgl() {
        return egl;
    }

    public boolean isGLES3() {
        return maxClientVersion >= 3;
    }

    public void makeCurrent() {
        egl.makeDefault();
    }
}
