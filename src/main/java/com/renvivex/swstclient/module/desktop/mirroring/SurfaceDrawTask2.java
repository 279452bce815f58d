/*
 * Renders frames from a SurfaceTexture onto up to two EGL window surfaces on its own GL task
 * thread. Frame arrival, pan, zoom and reset queue events that mark the frame dirty and queue
 * FrameDrawer. FrameDrawer latches the texture and draws the main surface fitted, zoomed and
 * clamped to the view. It then draws the auxiliary surface once the callback reports it is ready.
 * Most drawing state changes only inside queued events, but the rotations, clear colour and
 * callback are written on the caller thread. onStart creates the drawer, texture and
 * SurfaceTexture that every draw uses and that onStop releases.
 */
package com.renvivex.swstclient.module.desktop.mirroring;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import com.renvivex.log.loglib.XLog;
import com.serenegiant.egl.EglTask;
import com.serenegiant.egl.EGLBase;
import com.serenegiant.gl.GLDrawer2D;
import com.serenegiant.utils.MessageTask;

import java.util.concurrent.atomic.AtomicBoolean;

public class SurfaceDrawTask2 extends EglTask {
    private static final String TAG = "SurfaceDrawTask";
    private final float[] texMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    private final Matrix transformMatrix = new Matrix();
    private final RectF srcRect = new RectF();
    private final RectF dstRect = new RectF();
    private EGLBase.IEglSurface mainEglSurface;
    private EGLBase.IEglSurface auxEglSurface;
    private int textureId;
    private SurfaceTexture surfaceTexture;
    /**
     * The SurfaceTexture may call this on another thread, so it hops onto the task queue and
     * frameDirty is written only where FrameDrawer reads it.
     */
    private SurfaceTexture.OnFrameAvailableListener frameListener =
            new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            frameDirty = true;
                            requestDraw();
                        }
                    });
                }};
    private GLDrawer2D glDrawer;
    /**
     * Set when a new image is latched and cleared when the auxiliary path consumes it, so the
     * auxiliary surface is drawn at most once per latched image.
     */
    private boolean texUpdated;
    /**
     * Request to latch and redraw the main surface, set by frame arrival and by zoom, pan and
     * reset.
     */
    private boolean frameDirty;
    private FrameDrawer drawTask = new FrameDrawer();
    private float clearRed, clearGreen, clearBlue;
    private int sourceHeight, sourceWidth;   // Original content
    /**
     * Recomputed by fitFrameToView on every main draw, then replaced by the zoomed, clamped
     * rectangle passed to glViewport.
     */
    private int frameHeight, frameWidth; // Adjusted to fit in viewport
    /**
     * Lower-left corner of that viewport rectangle in view pixels, negative when the zoomed frame
     * extends past a view edge.
     */
    private int offsetX, offsetY;
    private int viewWidth, viewHeight;
    private int rotation;
    private int auxRotation;
    private DrawerCallback callback;
    private float scale = 1;
    /**
     * Accumulated pan in view pixels, which clampFrameToView rewrites so the zoomed frame leaves
     * no gap at a view edge.
     */
    private int translateX = 0;
    private int translateY = 0;

    public SurfaceDrawTask2(EGLBase.IContext<?> sharedContext,int flags, int viewWidth, int viewHeight) {
        super(sharedContext, flags);
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    /**
     * Runs on the task thread, and a null surface detaches the main output so that draws skip it.
     */
    private void setMainEglSurface(Surface surface) {
        if (mainEglSurface != null) {
            mainEglSurface.release();
        }
        if (surface == null) {
            mainEglSurface = null;
        } else {
            mainEglSurface = getEgl().createFromSurface(surface);
        }
    }

    /**
     * As with the main surface, a previous auxiliary surface is released before it is replaced.
     */
    private void setAuxEglSurface(Surface surface) {
        if (auxEglSurface != null) {
            auxEglSurface.release();
        }
        auxEglSurface = getEgl().createFromSurface(surface);
    }

    /**
     * The new size takes effect in the immediate redraw because drawFrame refits the frame on
     * every main draw.
     */
    private void resizeView(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        if (mainEglSurface != null) {
            drawFrame(mainEglSurface, rotation, false);
        }
    }

    private void redrawMain() {
        if (mainEglSurface != null) {
            drawFrame(mainEglSurface, rotation, false);
        }
    }

    /**
     * Zoom and pan are dropped because they were relative to the old content, and resetTransform
     * also queues the redraw.
     */
    private void updateFrameTransform(int width, int height) {
        sourceWidth = width;
        sourceHeight = height;
        Log.e("test", "updateFrameTransform: "+offsetX+", "+offsetY+", "+frameWidth+", "+frameHeight);
        resetTransform();
    }

    /**
     * Blocks the caller for up to 1000 ms until r has run on the task thread. The flag stays true
     * until runAndNotify has run r. Both sides read or write it under lock, so a task that
     * finished before the caller got here skips the wait. On timeout or interrupt the method
     * returns without knowing whether r ran.
     */
    private void runAndWait(final Runnable r) {
        final Object lock = new Object();
        final AtomicBoolean finished = new AtomicBoolean(true);
        queueEvent(() -> runAndNotify(r, lock, finished));
        synchronized (lock) {
            try {
                if (finished.get()) {
                    lock.wait(1000);
                }
            } catch (final InterruptedException e) {
                XLog.errorWithThrowable(TAG, "catch InterruptedException: ", e);
            }
        }
    }

    /**
     * Called from onStop after makeCurrent so GL objects are released with the context current,
     * and the listener is detached first so no late frame callback queues work.
     */
    private void releaseResources() {
        if(glDrawer != null) {
            glDrawer.release();
            glDrawer = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null, null);
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if(auxEglSurface != null) {
            auxEglSurface.release();
            auxEglSurface = null;
        }
        if(mainEglSurface != null) {
            mainEglSurface.release();
            mainEglSurface = null;
        }
        frameListener = null;
        drawTask = null;
    }
    
    /**
     * The fields are written on the caller thread and only the redraw is queued.
     */
    public void resetTransform() {
        scale = 1;
        translateX = 0;
        translateY = 0;
        frameDirty = true;
        requestDraw();
    }

    /**
     * Alpha is dropped because drawFrame clears with alpha 1; for 0xFF336699 red is 0x33 = 51,
     * which gives 0.2.
     */
    public void setClearColor(final int color) {
        clearRed = Color.red(color) / 255.0f;
        clearGreen = Color.green(color) / 255.0f;
        clearBlue = Color.blue(color) / 255.0f;
    }

    /**
     * The distances accumulate into int fields, so fractional parts of each step are truncated.
     * The step is applied on the task thread, where clampFrameToView also corrects the pan.
     */
    public void pan(float distanceX, float distanceY) {
        queueEvent(() -> {
            translateX += distanceX;
            translateY += distanceY;
            frameDirty = true;
            requestDraw();
        });
    }

    /**
     * Rotation is stored at once on the caller thread, while the EGL surface is created on the
     * task thread; only 270 changes the drawing.
     */
    public void attachMainSurface(Surface surface, int rotation, float scale) {
        this.rotation = rotation;
        queueEvent(() -> setMainEglSurface(surface));
    }

    /**
     * The auxiliary surface is drawn with auxRotation and without refitting, keeping the viewport
     * from the last glViewport call.
     */
    public void attachAuxSurface(Surface surface, int rotation) {
        this.auxRotation = rotation;
        queueEvent(() -> setAuxEglSurface(surface));
    }

    /**
     * The factor is applied around the view centre on top of the fit, and the next draw clamps the
     * result.
     */
    public void setScale(float scale) {
        queueEvent(() -> {
            this.scale = scale;
            frameDirty = true;
            requestDraw();
        });
    }

    /**
     * Example: with view 1000x500 and fitted rectangle (100,0,900,500), scale 2 gives
     * (-300,-250,1300,750). With translateX 400 the left edge lands at 100, so 100 is taken back
     * from translateX (now 300) and offsetX becomes 0.
     */
    private void clampFrameToView() {
        transformMatrix.reset();
        transformMatrix.postScale(scale, scale, viewWidth / 2f, viewHeight / 2f);
        // translateY is applied negated, so the vertical corrections below add to translateY where
        // the horizontal ones subtract.
        transformMatrix.postTranslate(translateX, -translateY);
        srcRect.set(offsetX, offsetY, offsetX + frameWidth, offsetY + frameHeight);
        transformMatrix.mapRect(dstRect, srcRect);
        offsetX = (int) dstRect.left;
        offsetY = (int) dstRect.top;
        frameWidth = (int) dstRect.width();
        frameHeight = (int) dstRect.height();
        // A frame narrower than the view is centred and its horizontal pan is discarded.
        if (viewWidth > frameWidth) {
            offsetX = (viewWidth - frameWidth) / 2;
            translateX = 0;
        } else {
            if (offsetX > 0) {
                translateX -= offsetX;
                offsetX = 0;
            } else if (offsetX + frameWidth < viewWidth) {
                translateX -= offsetX + frameWidth - viewWidth;
                offsetX = viewWidth - frameWidth;
            }
        }

        if (viewHeight > frameHeight) {
            offsetY = (viewHeight - frameHeight) / 2;
            translateY = 0;
        } else {
            // Example: a frame 1000 high in a view 500 high puts offsetY at -250 - translateY.
            // translateY -300 gives 50, so 50 is added back (translateY -250) and offsetY becomes
            // 0.
            if (offsetY > 0) {
                translateY += offsetY;
                offsetY = 0;
            } else if (offsetY + frameHeight < viewHeight) {
                translateY += offsetY + frameHeight - viewHeight;
                offsetY = viewHeight - frameHeight;
            }
        }

    }

    /**
     * Waits until the size change has been drawn on the task thread, then queues a second main
     * redraw.
     */
    public void resizeContent(int width, int height) {
        runAndWait(() -> resizeView(width, height));
        queueEvent(this::redrawMain);
    }

    public void setCallback(DrawerCallback callback) {
        this.callback = callback;
    }
    
    public void updateSourceSize(int width, int height) {
        queueEvent(() -> updateFrameTransform(width, height));
    }


    /**
     * Fits the source frame into the view while preserving its aspect ratio.
     *
     * @param frameWidth  the original video frame width
     * @param frameHeight the original video frame height
     */
    private void fitFrameToView(int frameWidth, int frameHeight) {
        // Example: view 1000x500 with source 1600x1000 gives ratios 0.625 and 0.5. The smaller
        // ratio, 0.5, yields an 800x500 frame with offsets 100 and 0. If the source size is still
        // 0 by 0 and the view size is positive, 0 times an infinite ratio is NaN, which casts to a
        // frame of 0.
        final float widthRatio = (float) viewWidth / frameWidth;
        final float heightRatio = (float) viewHeight / frameHeight;
        final float scale = Math.min(widthRatio, heightRatio);

        // Calculate scaled frame size
        this.frameWidth = (int) (frameWidth * scale);
        this.frameHeight = (int) (frameHeight * scale);

        // Calculate offsets for centering the image
        offsetX = (viewWidth - this.frameWidth) / 2;
        offsetY = (viewHeight - this.frameHeight) / 2;
        clampFrameToView();
    }

    /**
     * Each run first takes and clears frameDirty, so runs queued by rapid frames latch only once;
     * the later runs still let the auxiliary path draw once the callback becomes ready.
     */
    private class FrameDrawer implements Runnable {
        @Override
        public void run() {
            final boolean needDraw = frameDirty;
            frameDirty = false;
            if (needDraw) {
                // Must run on the thread whose GL context owns textureId, and it latches the
                // newest frame into that texture.
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(texMatrix);
                texUpdated = true;
                if (mainEglSurface != null) {
                    drawFrame(mainEglSurface, rotation, false);
                }
            }
            if (callback != null && texUpdated && callback.isReadyToDraw()) {
                texUpdated = false;
                if (callback != null) {
                    callback.onDraw();
                }
                if (auxEglSurface != null) {
                    drawFrame(auxEglSurface, auxRotation, true);
                }
            }
            // Switches back to the task's own EGL surface, then clears and flushes it after the
            // window surfaces have been drawn.
            makeCurrent();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glFlush();
        }
    }

    /**
     * Draws the video frame to a given EGL surface.
     *
     * @param eglSurface the EGL surface to draw to
     * @param rotation   the rotation angle to apply
     * @param needScale  when false, the frame is fitted into the view and the viewport is set to it
     */
    private void drawFrame(EGLBase.IEglSurface eglSurface, int rotation, boolean needScale) {
        eglSurface.makeCurrent();
        GLES20.glClearColor(clearRed, clearGreen, clearBlue, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Starts from the SurfaceTexture transform on every draw so rotation never accumulates.
        System.arraycopy(texMatrix, 0, mvpMatrix, 0, texMatrix.length);

        // Only a rotation of 270° is applied to the texture matrix.
        if (rotation == 270) {
            // Rotating 270 degrees about -z after shifting y by -1 maps texture coordinate (u,v)
            // to (1-v,u), a quarter turn that stays inside 0..1; for example (0,0) becomes (1,0).
            android.opengl.Matrix.rotateM(mvpMatrix, 0, rotation, 0f, 0f, -1f);
            android.opengl.Matrix.translateM(mvpMatrix, 0, 0f, -1f, 0f);
        }

        if (!needScale) {
            // Because the main path refits on every draw, changes to view size, source size, zoom
            // and pan all take effect here.
            fitFrameToView(sourceWidth, sourceHeight);
            GLES20.glViewport(offsetX, offsetY, frameWidth, frameHeight);
        }

        // Draw the texture.
        glDrawer.draw(GLES20.GL_TEXTURE0, textureId, mvpMatrix, 0);
        eglSurface.swap();
    }


    @Override
    protected boolean onError(Throwable throwable) {
        XLog.errorWithThrowable(TAG, "drawer task error: ", throwable);
        // Releases everything through onStop before returning true.
        onStop();
        return true;
    }

    @Override
    protected void onStart() {
        XLog.info(TAG, "draw task on start");

        glDrawer = GLDrawer2D.create(true, true);

        // Generate a texture ID and set its parameters
        textureId = glDrawer.initTex(GLES20.GL_TEXTURE0, GLES20.GL_LINEAR);
        glDrawer.setMirror(2);

        // Initialize the SurfaceTexture
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setDefaultBufferSize(viewWidth, viewHeight);
        surfaceTexture.setOnFrameAvailableListener(frameListener);
        // The callback runs only after the SurfaceTexture exists, so getTexture returns it from
        // inside onStart.
        if (callback != null) {
            callback.onStart();
        }
        // Forces a first draw before any frame arrives.
        frameDirty = true;
        requestDraw();
    }

    @Override
    protected void onStop() {
        XLog.info(TAG, "draw task on stop");
        makeCurrent();
        releaseResources();
        if (callback != null) {
            callback.onStop();
        }
    }

    @Override
    protected Object processRequest(int request, int arg1, int arg2, Object obj) throws MessageTask.TaskBreak {
        return null;
    }

    private static void runAndNotify(Runnable r, Object lock, AtomicBoolean finished) {
        r.run();
        synchronized (lock) {
            finished.set(false);
            lock.notifyAll();
        }
    }

    /**
     * Every call queues the same FrameDrawer, and frameDirty, not the number of queued runs,
     * decides whether a frame is latched.
     */
    public void requestDraw() {
        queueEvent(drawTask);
    }

    public PointF getOffset() {
        return new PointF(translateX, translateY);
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public float getScale() {
        return scale;
    }

    public SurfaceTexture getTexture() {
        return surfaceTexture;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public interface DrawerCallback {
        void onStart();
        void onStop();
        boolean isReadyToDraw();
        void onDraw();
    }

}
