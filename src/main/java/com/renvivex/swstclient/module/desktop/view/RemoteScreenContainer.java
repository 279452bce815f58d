/*
 * Shows a remote desktop stream and turns the user's touches and button presses into remote
 * actions. A TextureView's surface goes to a background decoder, and incoming frames are queued
 * into that decoder. Surface callbacks first hop to a dedicated handler thread to set up the
 * decoder. They then return to the UI thread to store the surface size and fit the remote screen
 * into it, giving a render area that limits which touches reach the touch handler. The tool bar,
 * quit button and connecting overlay post actions on the event bus, and a debug overlay and
 * metrics thread exist only when the stored debug setting is on. release() must be called to stop
 * the decoder and both handler threads.
 */
package com.renvivex.swstclient.module.desktop.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Size;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.renvivex.libmediacodec.model.AbsPayload;
import com.renvivex.libmediacodec.model.VideoFrame;
import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.base.component.action.Action;
import com.renvivex.swstclient.module.base.component.action.RemoteDesktopAction;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.util.EventTracker;
import com.renvivex.swstclient.module.base.util.SettingsStore;
import com.renvivex.swstclient.module.desktop.R;
import com.renvivex.swstclient.module.desktop.debug.DesktopDebugManager;
import com.renvivex.swstclient.module.desktop.decoder.BackgroundMediaCodecDecoder;
import com.renvivex.swstclient.module.desktop.decoder.DesktopDecoderObserver;
import com.renvivex.swstclient.module.desktop.touch.RemoteTouchHandler;

/**
 * Acts as its own touch listener for the TextureView so that touches can be filtered against the
 * render area before forwarding.
 */
public class RemoteScreenContainer extends RelativeLayout implements View.OnTouchListener {

    private static final String TAG = "RemoteScreenContainer";

    private TextureView textureView;
    private RemoteScreenBtnGroupView toolsView;
    private Button quitButton;
    private BackgroundMediaCodecDecoder decoder;
    private RemoteTouchHandler touchHandler;
    private RemoteDesktopConnectingView connectingView;
    private View keyBackView;
    private DebugInfoOverlayView debugInfoOverlayView; // 调试信息悬浮窗

    /**
     * Set on the first frame and never cleared here, so each container posts the success action
     * exactly once.
     */
    private boolean successReported;
    private DesktopDebugManager debugManager;

    /**
     * Stays empty until updateRenderArea runs, so until then every touch on the TextureView is
     * consumed and dropped.
     */
    private Rect renderArea = new Rect();
    private Size remoteScreenSize;
    /**
     * Held as (long side, short side) regardless of device orientation, so the fit is always
     * computed for a landscape surface.
     */
    private Point surfaceSize;
    private boolean renderAreaCalculated = false; // 添加标志位避免重复计算

    private HandlerThread metricsThread; // 性能监控线程
    private Handler metricsHandler;      // 性能监控处理器
    private HandlerThread surfaceThread; // Surface处理线程
    private Handler surfaceHandler;      // Surface处理处理器
    private boolean debugOverlayAdded = false; // 调试悬浮窗是否已添加

    /**
     * Volatile so that a change made by refreshDebugModeState is seen by whichever thread later
     * calls onVideoFrame.
     */
    private volatile boolean debugMode = false; // 调试模式开关（默认关闭）

    public RemoteScreenContainer(Context context) {
        this(context, null);
    }

    public RemoteScreenContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The surface thread is started before initViews because the TextureView listener installed
     * there posts all decoder setup to surfaceHandler.
     */
    public RemoteScreenContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // 初始化调试模式（默认关闭）
        debugMode = SettingsStore.getBoolean("desktop_debug_mode", false);
        XLog.debug(TAG, "isDebugMode: " + debugMode);

        // 初始化调试相关功能 - 只有在调试模式开启时才创建
        if (debugMode) {
            // 创建性能监控线程和Handler
            metricsThread = new HandlerThread("RemoteScreenMetricsThread");
            // The metrics thread is created only if debug was on at construction; turning debug on
            // later through refreshDebugModeState does not create it, so reportDataReceived keeps
            // returning early.
            metricsThread.start();
            metricsHandler = new Handler(metricsThread.getLooper());
        }

        // 创建Surface处理线程和Handler
        surfaceThread = new HandlerThread("SurfaceSetupThread");
        surfaceThread.start();
        surfaceHandler = new Handler(surfaceThread.getLooper());

        initDecoder(context);
        initViews(context);

        touchHandler = new RemoteTouchHandler(context);
        // Must follow initDecoder, since the touch handler is given the decoder's output info.
        touchHandler.setOutputInfo(decoder.getOutputInfo());
    }

    public BackgroundMediaCodecDecoder getBackgroundViEMediaCodecDecoder() {
        return decoder;
    }

    public RemoteScreenBtnGroupView getToolsView() {
        return toolsView;
    }

    /**
     * 重置调试相关状态，释放Manager的强引用
     */
    private void resetDebugState() {
        // 释放Manager的强引用
        debugManager = null;
        // 重置悬浮窗添加标志
        debugOverlayAdded = false;
    }

    /**
     * 懒加载创建并添加调试信息悬浮窗
     */
    private void addDebugOverlay() {
        // Guards against adding a second overlay when debug visibility is refreshed repeatedly.
        if (!debugOverlayAdded) {
            // 创建调试信息悬浮窗
            debugInfoOverlayView = new DebugInfoOverlayView(getContext());
            // 使用RelativeLayout的LayoutParams
            LayoutParams layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
            // 添加到布局中
            addView(debugInfoOverlayView, layoutParams);
            debugOverlayAdded = true;
            XLog.debug(TAG, "调试信息View已创建并添加到布局");
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        // 释放解码器
        if (decoder != null) {
            // The decoder is released first, before the threads that feed it metrics and surface
            // work are stopped.
            decoder.release();
        }

        // 清理性能监控线程和资源
        if (metricsThread != null) {
            // quitSafely lets messages already due run before the looper stops; nulling the
            // handler afterwards makes reportDataReceived return early.
            metricsThread.quitSafely();
            metricsThread = null;
            metricsHandler = null;
        }

        // 清理Surface处理线程和资源
        if (surfaceThread != null) {
            surfaceThread.quitSafely();
            surfaceThread = null;
            surfaceHandler = null;
        }

        // 重置调试相关状态
        resetDebugState();
    }

    /**
     * 初始化解码器
     */
    private void initDecoder(Context context) {
        decoder = new BackgroundMediaCodecDecoder();
        // Placeholder capture and output sizes; the real capture size is set from the surface
        // dimensions in the TextureView callbacks.
        decoder.createCaptureTask(1, 1);
        decoder.configure(1080, 1920);
        decoder.setClearColor(context.getResources().getColor(R.color.black_33));
    }

    private void initViews(Context context) {
        View.inflate(context, R.layout.remote_screen_container_layout, this);
        toolsView = findViewById(R.id.remote_screen_tools_views);
        quitButton = findViewById(R.id.controlled_quit_button);
        // Runs after inflation, so a lazily added debug overlay is placed on top of the inflated
        // children.
        updateDebugVisibility();
        // 添加退出按钮的点击事件
        quitButton.setOnClickListener(v -> EventBus.getInstance()
                .post(new RemoteDesktopAction<>("RemoteDesktopLogic.quit")));
        // Both calls are posted to toolsView's queue and run in order, so the tool bar ends up
        // invisible until the first video frame shows it.
        showToolsView();
        hideToolsView();

        textureView = findViewById(R.id.textureView);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
                // Decoder surface setup runs on the surface thread to keep it off the UI thread;
                // the results are then posted back to the UI thread, where onTouch and
                // updateRenderArea read surfaceSize.
                surfaceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            decoder.setDisplaySurface(surface);
                            decoder.setCaptureSize(width, height);
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    // Normalises to (long, short): a 1080x1920 portrait surface is
                                    // stored as (1920, 1080).
                                    surfaceSize = new Point(Math.max(width, height), Math.min(width, height));
                                    // Only the first available surface triggers a computation
                                    // here; setRemoteScreenSize covers the case where the remote
                                    // size arrives later.
                                    if (!renderAreaCalculated) {
                                        updateRenderArea();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            XLog.errorWithThrowable(TAG, "Error setting display surface", e);
                        }
                    }
                });
            }

            @Override
            public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
                surfaceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        decoder.setCaptureSize(width, height);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                surfaceSize = new Point(Math.max(width, height), Math.min(width, height));
                                // Called without checking renderAreaCalculated, so a resize always
                                // refits the area.
                                updateRenderArea();
                            }
                        });
                    }
                });
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning false tells TextureView not to release the SurfaceTexture itself;
                // responsibility for it stays with this code.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        textureView.setOnTouchListener(this);
        keyBackView = findViewById(R.id.remote_screen_key_back);
        // Each tool button carries its action name as its view tag, and that name is posted as is.
        toolsView.initOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getInstance().post(
                        new RemoteDesktopAction<>((String) v.getTag()));
            }
        });
        toolsView.initOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Key code comes from the view's remote_key_code tag set on each tool key.
                int keyCode = (int) v.getTag(R.id.remote_key_code);
                Action remoteAction;
                int value = 0;
                // A press sends two key_action events carrying the same key code: 0 on ACTION_DOWN
                // and 1 on ACTION_UP. Any other action, such as MOVE or CANCEL, sends nothing and
                // is not consumed.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        value = 0;
                        break;
                    case MotionEvent.ACTION_UP:
                        value = 1;
                        break;
                    default:
                        return false;
                }
                remoteAction = new RemoteDesktopAction<Integer>("RemoteDesktopLogic.key_action",
                        keyCode);
                remoteAction.setObj(value);
                EventBus.getInstance().post(remoteAction);
                return true;
            }
        });
        connectingView = findViewById(R.id.remote_screen_connecting_view);
        connectingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getInstance().post(new RemoteDesktopAction<>(
                        "RemoteDesktopLogic.quit"));
                // Only cancelling from the connecting overlay is tracked; the quit button posts
                // the same quit action without tracking.
                EventTracker.track("client_desktop_mirror_cancel");
            }
        });
    }

    /**
     * 连接中
     */
    public void showConnecting() {
        connectingView.setVisibility(View.VISIBLE);
        // Tool items stay disabled while connecting and are re-enabled in onConnected.
        toolsView.setItemsEnable(false);
    }

    /**
     * 连接成功
     */
    public void onConnected() {
        connectingView.setVisibility(View.GONE);
        toolsView.setItemsEnable(true);
    }

    /**
     * 隐藏工具栏
     */
    private void hideToolsView() {
        // Posted so the change runs after anything already queued on toolsView, keeping the
        // show-then-hide order from initViews.
        toolsView.post(new Runnable() {
            @Override
            public void run() {
                toolsView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * 显示工具栏
     */
    private void showToolsView() {
        toolsView.post(new Runnable() {
            @Override
            public void run() {
                toolsView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void onVideoFrame(AbsPayload payload) {
        // The first frame marks the connection as successful and reveals the tool bar.
        if (!successReported) {
            EventBus.getInstance().post(new RemoteDesktopAction<>("RemoteDesktopLogic.success"));
            successReported = true;
            showToolsView();
        }
        if (decoder != null) {
            // The payload must be a VideoFrame; any other AbsPayload subtype throws
            // ClassCastException here.
            decoder.queueFrame((VideoFrame) payload);
        }

        // 调试模式下才处理调试相关逻辑
        if (debugMode) {
            // 记录数据接收信息到ConnectionInfoProvider（通过反射）
            reportDataReceived(payload);

            // 更新调试信息
            updateDecoderInfo();
        }

    }

    /**
     * 联动ConnectionInfoProvider上报，若尚未集成则静默忽略。
     * 仅在调试模式开启后才执行实际上报。
     */
    private void reportDataReceived(final AbsPayload payload) {
        // metricsHandler is null unless debug was on at construction, or after release.
        if (!debugMode || metricsHandler == null)
            return;

        // 在调试线程中执行
        metricsHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // 通过反射调用，若无该类则不报错
                    Class<?> providerClass = Class.forName("com.renvivex.swstclient.module.network.ConnectionInfoProvider");
                    providerClass.getMethod("recordDataReceived", int.class, long.class)
                        .invoke(null, payload.getData().length, System.currentTimeMillis());
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * 刷新调试模式状态
     */
    public void refreshDebugModeState() {
        // Re-reads the same setting key as the constructor, then reapplies overlay visibility and
        // manager state.
        debugMode = SettingsStore.getBoolean("desktop_debug_mode", false);
        updateDebugVisibility();
    }

    /**
     * 根据调试模式开关显示或隐藏调试悬浮窗
     */
    private void updateDebugVisibility() {
        // Turning debug on creates the overlay on first use; turning it off only hides it, so a
        // later enable reuses the same view.
        if (debugMode) {
            // 调试模式开启：创建并显示悬浮窗
            debugManager = DesktopDebugManager.Companion.getInstance();
            addDebugOverlay();
            if (debugInfoOverlayView != null) {
                debugInfoOverlayView.updateVisibility(true);
            }
        } else {
            // 调试模式关闭：隐藏悬浮窗（但不销毁）
            if (debugInfoOverlayView != null) {
                debugInfoOverlayView.updateVisibility(false);
            }
        }

        // Has no effect until debug has been on at least once, because debugManager is assigned
        // only in the enabled branch.
        setDebugMode(debugMode);
    }

    /**
     * 设置调试模式
     */
    private void setDebugMode(boolean enable) {
        if (debugManager != null) {
            if (enable) {
                debugManager.enableDebugMode();
            } else {
                debugManager.disableDebugMode();
            }
        }
    }

    /**
     * 更新解码器信息
     */
    private void updateDecoderInfo() {
        // 调试模式关闭：不更新任何调试指标和UI
        if (!debugMode) {
            return;
        }

        // Copies every decoder statistic into a new DecoderInfo on each call, and logs a failure
        // rather than letting it interrupt frame handling.
        if (debugManager != null && decoder != null) {
            try {
                // 从MediaCodecDecoder获取性能统计信息
                DesktopDecoderObserver.DecoderPerformanceInfo perfInfo = decoder.getPerformanceInfo();

                // 调试模式开启：完整更新所有指标和UI
                DesktopDebugManager.DebugInfo.DecoderInfo decoderInfo = new DesktopDebugManager.DebugInfo.DecoderInfo(
                        perfInfo.getDecodeFrameRate(),
                        perfInfo.getRenderFrameRate(),
                        perfInfo.getCacheDelay(),
                        perfInfo.getDecoderName(),
                        perfInfo.getDecoderStatus(),
                        perfInfo.getTotalFramesDecoded(),
                        perfInfo.getTotalFramesRendered(),
                        perfInfo.getCurrentWidth(),
                        perfInfo.getCurrentHeight(),
                        perfInfo.getCurrentBitrate(),
                        perfInfo.getReceiveFrequency());

                debugManager.updateDecoderInfo(decoderInfo);
            } catch (Exception e) {
                XLog.errorWithThrowable(TAG, "更新解码器信息失败", e);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches outside the letterboxed area are ignored, but true is still returned, so they
        // are consumed either way. Inside touches are forwarded with keyBackView as the view
        // argument.
        if (renderArea.contains((int) event.getX(), (int) event.getY())) {
            touchHandler.onTouch(keyBackView, event);
        }
        return true;
    }

    public void setRemoteScreenSize(Size size) {
        remoteScreenSize = size;
        // Computes the area only if the surface is already known and no area exists yet; otherwise
        // the surface callback does it.
        if (surfaceSize != null && !renderAreaCalculated) {
            updateRenderArea();
        }
    }

    /**
     * Fits the remote screen inside the surface while keeping its aspect ratio, centred on the
     * other axis, and hands the result to the touch handler. Both surfaceSize and remoteScreenSize
     * must be set, otherwise nothing changes. If the surface is wider than the remote screen, the
     * area takes the full height and is centred horizontally. For example, a 1920x1080 surface
     * showing a 1280x1024 screen gives width = (int)(1.25*1080) = 1350 and left = 960-675 = 285,
     * so the area is (285,0,1635,1080).
     */
    private void updateRenderArea() {
        if (surfaceSize != null && remoteScreenSize != null) {
            double surfaceAspectRatio = surfaceSize.x / (double) surfaceSize.y;
            double screenAspectRatio = remoteScreenSize.getWidth() / (double) remoteScreenSize.getHeight();
            // Equal aspect ratios fall to the else branch, which fills the whole surface. For
            // example, a 1920x1080 surface showing a 2560x1080 screen gives height =
            // (int)(1080/2560.0*1920) = 810 and top = 540-405 = 135, so the area is
            // (0,135,1920,945).
            if (surfaceAspectRatio > screenAspectRatio) {
                int height = surfaceSize.y;
                int width = (int) (screenAspectRatio * height);
                int left = surfaceSize.x / 2 - width / 2;
                renderArea.set(left, 0, left + width, height);
            } else {
                int width = surfaceSize.x;
                int height = (int) (remoteScreenSize.getHeight() / (double) remoteScreenSize.getWidth() * width);
                int top = surfaceSize.y / 2 - height / 2;
                renderArea.set(0, top, width, top + height);
            }
            XLog.debug(TAG, "calculate real render area: " + renderArea.toString());
            // The touch handler uses this area to map touch points onto the remote screen.
            touchHandler.setRenderArea(renderArea);
            renderAreaCalculated = true; // 标记计算完成
        }
    }

    /**
     * 捕获远程屏幕截图
     * 
     * @return 包含远程屏幕内容的Bitmap，如果捕获失败则返回null
     */
    public Bitmap captureScreenshot() {
        try {
            // 由于使用TextureView渲染，可以直接从TextureView获取Bitmap
            if (textureView != null && textureView.getWidth() > 0 && textureView.getHeight() > 0) {
                // getBitmap creates a new bitmap at the view's current size from the last rendered
                // frame; the caller receives it and owns it.
                Bitmap bitmap = textureView.getBitmap();
                if (bitmap != null) {
                    XLog.debug(TAG, "Captured screenshot from TextureView: " + bitmap.getWidth() + "x"
                            + bitmap.getHeight());
                    return bitmap;
                } else {
                    XLog.warn(TAG, "TextureView.getBitmap() returned null");
                }
            } else {
                XLog.warn(TAG, "TextureView not available or has invalid dimensions");
            }
        } catch (Exception e) {
            XLog.errorWithThrowable(TAG, "Error capturing TextureView", e);
        }

        return null;
    }
}
