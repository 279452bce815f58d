// Stand-in for saki4510t libcommon's GLDrawer2D (not served by the registries here): draws a
// texture with a model-view-projection matrix. A plain renderer stand-in: it keeps its matrix and
// textures and draws nothing.
package com.serenegiant.gl;

import android.opengl.Matrix;

public class GLDrawer2D {

    private static int lastTexId;

    public final boolean isGLES3;
    private final boolean isOES;
    private final float[] mvpMatrix = new float[16];
    private int mirror;

    private GLDrawer2D(boolean isGLES3, boolean isOES) {
        this.isGLES3 = isGLES3;
        this.isOES = isOES;
        Matrix.setIdentityM(mvpMatrix, 0);
    }

    public static GLDrawer2D create(boolean isGLES3, boolean isOES) {
        return new GLDrawer2D(isGLES3, isOES);
    }

    /**
     * A new texture name for the given unit and filter.
     */
    public int initTex(int texUnit, int filterParam) {
        synchronized (GLDrawer2D.class) {
            return ++lastTexId;
        }
    }

    public void setMirror(int mirror) {
        this.mirror = mirror;
    }

    public float[] getMvpMatrix() {
        return mvpMatrix;
    }

    public GLDrawer2D setMvpMatrix(float[] matrix, int offset) {
        System.arraycopy(matrix, offset, mvpMatrix, 0, 16);
        return this;
    }

    /**
     * Draws nothing, unlike libcommon, which renders the texture with the matrices.
     */
    public void draw(int texUnit, int texId, float[] texMatrix, int offset) {
    }

    public void release() {
    }
}
