/*
 * Runs an EGL task that owns a SurfaceTexture bound to an external texture. In a loop that
 * reschedules itself, it sleeps for the frame interval, latches the newest image and draws it onto
 * each registered DrawTarget. Each target maps to an EGL surface, either a window surface made
 * from the target's Surface or an offscreen one of the target's size. Targets are added, removed
 * and cleared only through work run on the GL thread. onStart builds the drawer, the texture and a
 * helper HandlerThread and queues the first draw; onStop releases them. Every target gets its own
 * rotation, aspect scaling and flip, and its SurfaceCallback hears before and after each draw, or
 * onNoFrame when the target is not ready.
 */
package com.renvivex.libscreencamera.base;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.renvivex.libscreencamera.utils.LogDispatcher;
import com.renvivex.log.loglib.XLog;
import com.serenegiant.egl.EGLBase;
import com.serenegiant.egl.EglTask;
import com.serenegiant.gl.GLDrawer2D;
import com.serenegiant.gl.GLUtils;
import com.serenegiant.utils.MessageTask;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import com.renvivex.libscreencamera.base.DrawTarget;

/**
 * Draws the frames of a SurfaceTexture onto the registered draw targets on its own EGL thread.
 */
public class SurfaceDrawTask2 extends EglTask {
    private static final String TAG = "com.renvivex.libscreencamera." + SurfaceDrawTask2.class.getSimpleName();
    private static final int MSG_ALL = -1;
    /**
     * The only request processRequest acts on. Its object is a Runnable, run on the GL thread.
     */
    private static final int MSG_DRAW = 0x123;
    private int width;
    private int height;
    private GLDrawer2D drawer;
    private SurfaceTexture surfaceTexture;
    /**
     * Touched only on the GL thread; a target appears at most once.
     */
    private HashMap<DrawTarget, EGLBase.IEglSurface> surfaceMap;
    private final float[] texMatrix = new float[16];
    /**
     * Per-target copy of texMatrix with rotation applied. This array, not the drawer's own MVP
     * matrix, is the one passed to draw.
     */
    private final float[] mvpMatrix = new float[16];
    private int textureId;
    private DrawTaskListener listener;
    private long drawInterval;    // drawFrame interval in ms
    /**
     * One-shot: the next draw sleeps for the larger of this value and drawInterval, and then it is
     * reset to 0.
     */
    private long dropFrameMs = 0; // 可用于模拟丢帧
    private Handler drawHandler;
    private HandlerThread drawThread;

    public static interface DrawTaskListener {
        void onDrawError(int code, String msg);

        void onStarted();

        void onStopped();
    }

    public static interface SurfaceCallback {
        void onPreDraw(DrawTarget target);   // before drawFrame called

        void onDrawn(DrawTarget target);  // after frame drawn
        void onNoFrame();
    }

    public SurfaceDrawTask2(int width, int height, int desiredFps) {
        super(selectGlesVersion(), null, 0);
        setup(width, height, desiredFps);
    }

    /**
     * Sets the source size and the draw interval derived from the desired fps.
     * @param width
     * @param height
     */
    private void setup(int width, int height, int desiredFps) {
        LogDispatcher.dispatchLog(TAG, "initSurfaceDrawTask:" + width + " height:" + height + " desiredFps:" + desiredFps);
        surfaceMap = new HashMap<>();
        this.width = width;
        this.height = height;
        // At 30 fps, 1000f / 30 = 33.33, cast to 33, minus 3 gives 30 ms of sleep between frames.
        drawInterval = (long) (1000f / desiredFps) - 3;
    }

    /**
     * 是否是直角角度
     * @param rotation
     * @return
     */
    private boolean isRightAngle(int rotation) {
        if (rotation == 0 || 90 == rotation || 180 == rotation || 270 == rotation) {
            return true;
        }

        return false;
    }

    /**
     * Both this and addTargetNow call addSurface on the GL thread, one through a queued event and
     * one through runAndWait.
     */
    private void addTarget(final DrawTarget target) {
        addSurface(target);
    }

    private void addTargetNow(DrawTarget target) {
        addSurface(target);
    }

    private void clearTargets() {
        if (surfaceMap == null || surfaceMap.size() == 0) {
            return;
        }

        // Releases each EGL surface and then the target's own Surface. addSurface skips a target
        // whose Surface is no longer valid, so a cleared target with a Surface is not drawn again.
        HashMap<DrawTarget, EGLBase.IEglSurface> map = surfaceMap;
        for(Map.Entry<DrawTarget, EGLBase.IEglSurface> entry : map.entrySet()) {
            DrawTarget key = entry.getKey();
            EGLBase.IEglSurface s = entry.getValue();
            if (s != null) {
                s.release();
            }
            Surface des = key.getSurface();
            if (des != null) {
                des.release();
            }
        }

        surfaceMap.clear();
    }

    private void removeTarget(DrawTarget target) {
        if (surfaceMap == null || surfaceMap.size() == 0) {
            return;
        }

        // Unknown targets are ignored. A known one loses its EGL surface and its Surface before it
        // leaves the map.
        if (surfaceMap.containsKey(target)) {
            EGLBase.IEglSurface s = surfaceMap.get(target);
            if (s != null) {
                s.release();
            }
            Surface des = target.getSurface();
            if (des != null) {
                des.release();
            }
            surfaceMap.remove(target);
        }
    }

    /**
     * 同步在GL线程执行任务
     * @param task
     */
    private void runAndWait(Runnable task) {
        // done starts true and means the task is still pending; the GL thread sets it to false
        // under the lock, so a task that finished before the caller takes the lock skips the wait.
        // The caller waits at most 1000 ms and then returns even if the task has not run.
        final Object lock = new Object();
        final AtomicBoolean done = new AtomicBoolean(true);
        queueEvent(new Runnable() {
            @Override
            public void run() {

                task.run();

                synchronized (lock) {
                    done.set(false);
                    lock.notifyAll();
                }
            }
        });

        synchronized (lock) {
            try {
                if (done.get()) {
                    lock.wait(1000);
                }
            } catch(InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    private void releaseResources() {
        if (drawer != null) {
            drawer.release();
            drawer = null;
        }

        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null, null);
            surfaceTexture.release();
            surfaceTexture = null;
        }
        drawRunnable = null;
    }

    /**
     * The translation is applied to coordinates before the rotation in drawTarget and keeps them
     * in the 0..1 square. For 180, the point (0,0) moves to (-1,-1), and rotating that by 180
     * gives (1,1). Any other value adds no translation.
     */
    private void applyRotation(int rotation) {
        switch (rotation) {
            case 90 : Matrix.translateM(mvpMatrix, 0, -1f, 0, 0f);
                break;
            case 180 : Matrix.translateM(mvpMatrix, 0, -1f, -1f, 0f);
                break;
            case 270 : Matrix.translateM(mvpMatrix, 0, 0, -1f, 0f);
                break;
        }
    }

    /**
     * 添加渲染目标surface
     * @param target
     */
    private void addSurface(final DrawTarget target) {
        // Duplicate targets are ignored. The do-while(false) lets break skip a target whose
        // Surface has already been released.
        if (surfaceMap == null || surfaceMap.containsKey(target)) return;
        do {
            Surface des = target.getSurface();
            if (des != null && !des.isValid()) {  // 已经释放了surface
                LogDispatcher.dispatchLog(TAG, "doAddSurface surface invalid!");
                break;
            }

            // The task's own context must be current before EGL surfaces are created.
            makeCurrent();

            EGLBase.IEglSurface s = null;
            if (des != null) {
                s = getEgl().createFromSurface(des);
            } else {
                // A target without a Surface gets an offscreen surface of its own width and
                // height.
                s = getEgl().createOffscreen(target.getWidth(), target.getHeight());
            }

            surfaceMap.put(target, s);
            // Queues a draw so the new target is painted on the next cycle.
            scheduleDraw();
        } while (false);
    }

    /**
     * 在GL线程调用的
     */
    private void drawTarget(DrawTarget target) {
        int rotation = target.getRotation();
        // Targets with any other rotation are skipped without clearing or swapping their surface.
        if (!isRightAngle(rotation)) return;

        // make current
        EGLBase.IEglSurface s = surfaceMap.get(target);
        s.makeCurrent();

        if (drawer.isGLES3) {
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        } else {
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }


        // Starts from this frame's texture transform each time, so the rotation of one target does
        // not carry over to the next.
        System.arraycopy(texMatrix, 0, mvpMatrix, 0, texMatrix.length);

        // Saved only when aspect scaling may follow, and restored after the swap; restoring it
        // also undoes any flip applied below.
        float[] oldMatrix = null;
        // 非原始尺寸时按显示宽高比缩放
        if (!target.isOriginalSize()) {
            // 保存原矩阵，绘制后恢复
            oldMatrix = drawer.getMvpMatrix().clone();

            float displayWidth = target.getWidth();
            float displayHeight = target.getHeight();
            // Example: a 1280x720 source at rotation 0 on a 1000x1000 target has rateImageSource
            // 1.78 against rateDisplay 1. The width keeps scale 1 and the height scales to 1 /
            // 1.78 = 0.5625. At 90 or 270 the source sides swap before the ratio is taken.
            if (displayWidth > 0 && displayHeight > 0) { // 设置了显示规格
                float rateDisplay = displayWidth / displayHeight;
                float imageSourceWidth = this.width;
                float imageSourceHeight= this.height;
                if (rotation == 90 || rotation == 270) {
                    imageSourceWidth = this.height;
                    imageSourceHeight = this.width;
                }

                float rateImageSource = imageSourceWidth / imageSourceHeight;
                float scaleWidth = rateImageSource > rateDisplay ? 1 : rateImageSource / rateDisplay;
                float scaleHeight = rateImageSource > rateDisplay ? rateDisplay / rateImageSource : 1;
                Matrix.scaleM(drawer.getMvpMatrix(), 0, scaleWidth, scaleHeight, 1);
            }
        }

        // Rotation goes into the per-target transform copy, while scale and flip go into the
        // drawer's MVP matrix.
        Matrix.rotateM(mvpMatrix, 0, rotation, 0f, 0f, -1.0f);

        if (target.isFlipped()) {
            // 翻转
            Matrix.scaleM(drawer.getMvpMatrix(), 0, 1, -1, 1);
        }

        applyRotation(rotation);
        // draw a oes texture to target
        drawer.draw(GLES20.GL_TEXTURE0, textureId, mvpMatrix, 0);

        s.swap();

        // Without a saved matrix, a second vertical flip puts the drawer's MVP matrix back as it
        // was.
        if (oldMatrix != null) {
            // 恢复
            drawer.setMvpMatrix(oldMatrix, 0);
        } else if (target.isFlipped()) {
            // 再次翻转，恢复
            Matrix.scaleM(drawer.getMvpMatrix(), 0, 1, -1, 1);
        }
    }

    private Runnable drawRunnable = new Runnable() {
        @Override
        public void run() {

            // Paces the loop by sleeping on the GL thread. With dropFrameMs 100 and drawInterval
            // 30, the next frame waits 100 ms once, and then pacing returns to 30 ms.
            long interval = drawInterval;
            if (dropFrameMs > 0) {
                interval = Math.max(dropFrameMs, drawInterval);
                dropFrameMs = 0;
            }

            try {
                // 控制视频录制帧率
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Latches the newest image into textureId; this has to run on the thread whose context
            // owns that texture.
            surfaceTexture.updateTexImage();
            // 更新矩阵
            surfaceTexture.getTransformMatrix(texMatrix);

            // drawFrame to suface
            Set<DrawTarget> drawTargets = surfaceMap.keySet();
            for (DrawTarget target : drawTargets) {
                SurfaceCallback sl = target.getCallback();
                // A target that is not ready is skipped for this frame, and its callback gets
                // onNoFrame instead.
                if (target.isReady()) {
                    if (sl != null) {
                        sl.onPreDraw(target);
                    }
                    drawTarget(target);

                    if (sl != null) {
                        // NOTE: 可以在此处对已经drwaFrame的帧进行处理
                        sl.onDrawn(target);
                    }
                } else {
                    if (sl != null) {
                        // 请求更多的帧
                        sl.onNoFrame();
                    }
                }
            }

            // reset previous surface make it current
            makeCurrent();// clear this surface
            // Clears and flushes the task's own surface once every target has been drawn.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glFlush();

            // Queues this same runnable again, which keeps the loop going until its requests are
            // removed.
            offer(MSG_DRAW, this);
        }
    };


    // 选择GLES版本
    private static int selectGlesVersion() {
        // A negative result is queried once more before falling back to GLES 2.
        int gles = GLUtils.getSupportedGLVersion();
        if (gles < 0) {
            gles = GLUtils.getSupportedGLVersion();
        }
        if (gles < 0) {
            gles = 2;
        }
        return gles;
    }

    public void clearTargetsAsync() {
        queueEvent(() -> clearTargets());
    }

    public void removeTargetAsync(DrawTarget target) {
        queueEvent(() -> removeTarget(target));
    }

    public void scheduleDraw() {
        // Drops any pending draw request before offering a new one.
        removeRequest(MSG_DRAW);
        offer(MSG_DRAW, drawRunnable);
    }

    /**
     * Blocks the caller for up to one second while the new size is applied on the GL thread;
     * drawTarget's aspect math also uses the new size.
     */
    public void resize(int width, int height) {
        runAndWait(new Runnable() {
            @Override
            public void run() {

                SurfaceDrawTask2.this.width = width;
                SurfaceDrawTask2.this.height = height;
                surfaceTexture.setDefaultBufferSize(width, height);
            }
        });
    }

    // 动态调整帧率
    public void setDesireFps(int desiredFps) {
        // Same formula as setup; it takes effect at the next sleep in the draw loop.
        drawInterval = (long) (1000f / desiredFps) - 3;
        XLog.debug(TAG, "setDesireFps:" + desiredFps + " drawInterval:" + drawInterval);
    }

    /***********************************************************************************************/
    // API methods

    public void setListener(DrawTaskListener listener) {
        this.listener = listener;
    }

    public Handler getDrawHandler() {
        return drawHandler;
    }

    @Override
    protected boolean onError(final Throwable e) {
        int code = 8;
        boolean isFatal = true;
        // A failed window surface is reported with code 15 and is not fatal; everything else,
        // a throwable with no message too, reports code 8 and stops the task.
        if (e.getMessage() != null && e.getMessage().contains("createWindowSurface failed")) {
            code = 15;
            isFatal = false;
        }

        if (listener != null) {
            listener.onDrawError(code, "drawer task error: " + e);
        }

        if (isFatal) {
            onStop();
        }

        return isFatal;
    }

    @Override
    protected void onStart() {
        LogDispatcher.dispatchLog(TAG, "draw task on start");

        // The Handler made here is returned by getDrawHandler; onStop removes its draw messages
        // and quits the thread.
        drawThread = new HandlerThread(TAG);
        drawThread.start();
        this.drawHandler = new Handler(drawThread.getLooper());

        LogDispatcher.dispatchLog(TAG, "es version: " + GLUtils.getSupportedGLVersion());

        // Created on the GL thread with the context current. The SurfaceTexture below is bound to
        // this texture and sized to the source.
        drawer = GLDrawer2D.create(isGLES3(), true);
        textureId = drawer.initTex(GLES20.GL_TEXTURE0, GLES20.GL_LINEAR);

        drawer.setMirror(2);

        // init surface
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setDefaultBufferSize(width, height);

        if (listener != null) {
            listener.onStarted();
        }

        // listener.onStarted has run by the time the first draw is queued.
        queueEvent(drawRunnable); // 启动任务
    }

    @Override
    protected void onStop() {
        LogDispatcher.dispatchLog(TAG, "draw task on stop");
        // The task context is made current so the drawer and the texture are deleted in the
        // context that created them.
        makeCurrent(); //make current

        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null);
        }
        releaseResources();

        if (listener != null) {
            listener.onStopped();
            // The listener is dropped, so a second onStop does not report onStopped again.
            listener = null;
        }

        if (drawer != null && drawer.isGLES3) {
            GLES20.glFlush();
        } else {
            GLES20.glFlush();
        }

        drawHandler.removeMessages(MSG_DRAW);

        drawThread.quit();
    }

    @Override
    protected Object processRequest(int request, int arg1, int arg2, Object obj)
        throws MessageTask.TaskBreak {

        // Requests other than MSG_DRAW are ignored, and every request returns null.
        if (request == MSG_DRAW) {
            ((Runnable)obj).run();
        }

        return null;
    }

    /***********************************************************************************************/
    // public method
    /**
     * add draw target
     * @param target
     */
    public void addTargetAsync(DrawTarget target) {
        queueEvent(() -> addTarget(target));
    }

    public void addTargetAndWait(DrawTarget target) {
        if (target == null) return;
        runAndWait(() -> addTargetNow(target));
    }


    @Override
    public void releaseSelf() {
        LogDispatcher.dispatchLog(TAG, "releaseSelf:");
        // Pending requests are dropped, target clearing is queued, and the final release is queued
        // after it, so every target's surfaces are released on the GL thread before onStop runs.
        removeRequest(MSG_ALL);// remove all request
        removeRequest(MSG_DRAW);
        clearTargetsAsync();
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // wake up queueEvent thread
                Thread.currentThread().interrupt();
                // super will call onStop
                SurfaceDrawTask2.super.releaseSelf();
            }
        });
    }

    // 模拟丢帧
    public void setDropFrameMs(int dropFrameMs) {
        LogDispatcher.dispatchLog(TAG, "dropFrameMs:" + dropFrameMs);
        // Consumed and reset by the next pass of the draw loop.
        this.dropFrameMs = dropFrameMs;
    }

    public int getHeight() {
        return height;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public int getWidth() {
        return width;
    }
}
