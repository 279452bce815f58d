/*
 * Process-wide singleton that handles the screen-capture permission flow and encoder size limits.
 * On creation it records the cached screen size and keeps AVC capabilities from a non-platform
 * hardware encoder; the size getters clamp to those ranges or return 0 when none was found.
 * requestScreenProjection either hands a cached projection to the registered callback or launches
 * the system capture intent through a launcher registered beforehand, flagging the request as in
 * flight. startRecordService passes the permission result to the record service, and
 * setMediaProjection delivers a projection, or null on failure, to the callback once and then
 * clears it.
 */
package com.renvivex.swstclient.module.screen.helper;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;

import app.AppContext;

import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.base.util.DeviceUtils;
import com.renvivex.swstclient.module.screen.ScreenRecordService;
import com.renvivex.swstclient.module.screen.ScreenRecordServiceNormal;

import kotlin.collections.ArraysKt;

import render.VideoSize;

/**
 * 管理录屏相关的逻辑
 */
public class ScreenHelper {
    private static final String TAG = "ScreenHelper";
    /**
     * getInstance is synchronized and release nulls this, so the next getInstance builds a new
     * instance and rescans the codecs.
     */
    private volatile static ScreenHelper instance = null;
    /**
     * Cached projection that requestScreenProjection reuses until clearMediaProjection or
     * setMediaProjection(null) clears it.
     */
    private MediaProjection mediaProjection;

    private VideoSize streamConfig;

    /**
     * One-shot listener: setMediaProjection clears it after delivery, but the cached-projection
     * path of requestScreenProjection leaves it set.
     */
    private ProjectionCallback projectionCallback;

    /**
     * Stays null when no matching hardware AVC encoder exists; every size getter then returns 0.
     */
    private MediaCodecInfo.VideoCapabilities videoCapabilities;

    /** 权限请求启动器 */
    private ActivityResultLauncher<Intent> permissionLauncher;

    /** 标记是否正在请求权限（防止重复请求） */
    private boolean screenPermissionRunning;

    private ScreenHelper() {
        // Taken from the device's cached screen size on the first getInstance call.
        streamConfig = new VideoSize(DeviceUtils.getCachedScreenWidth(), DeviceUtils.getCachedScreenHeight());
        initCodecCapabilities();
    }

    public synchronized static ScreenHelper getInstance() {
        if (instance == null) {
            instance = new ScreenHelper();
        }
        return instance;
    }

    /**
     * Every matching encoder overwrites videoCapabilities, so the last one listed wins.
     */
    private void initCodecCapabilities() {
        MediaCodecList mcl = new MediaCodecList(MediaCodecList.ALL_CODECS);
        for (MediaCodecInfo info : mcl.getCodecInfos()) {
            XLog.debug(TAG, "name: " + info.getName() + " isEncoder" + info.isEncoder() + " getSupportedTypes: " + info.getSupportedTypes());
            if (!info.isEncoder() || !isVendorCodec(info.getName())) {
                continue;
            }
            if (ArraysKt.contains(info.getSupportedTypes(), MediaFormat.MIMETYPE_VIDEO_AVC)) {
                MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                XLog.debug(TAG, "capabilities: " + capabilities.getVideoCapabilities().getSupportedHeights().toString() + "\n" + capabilities.getVideoCapabilities().getSupportedWidths().toString());
                videoCapabilities = capabilities.getVideoCapabilities();
            }
        }
    }

    /**
     * Names starting with "OMX" or "c2" count unless they start with "OMX.google" or "c2.android".
     * For example, "c2.android.avc.encoder" starts with "c2" but is rejected as a platform
     * software encoder.
     */
    private boolean isVendorCodec(String codecName) {
        return (codecName.startsWith("OMX") || codecName.startsWith("c2"))
                && !codecName.startsWith("OMX.google") && !codecName.startsWith("c2.android");
    }

    public interface ProjectionCallback {
        void onProjectionAvailable(MediaProjection mediaProjection);
    }

    /**
     * Only the static reference is dropped; callers still holding the old instance keep its state.
     */
    public void release() {
        synchronized (ScreenHelper.class) {
            instance = null;
        }
    }

    public VideoSize getVideoSize() {
        return streamConfig;
    }

    /**
     * Returns the height if the encoder's inclusive range contains it, otherwise the range's upper
     * bound. With a range of 96..2160, 1080 returns 1080 and 3000 returns 2160.
     */
    public int getSupportedHeight(int height) {
        if (videoCapabilities == null) {
            return 0;
        }

        try {
            return videoCapabilities.getSupportedHeights().contains(height) ?
                    height :
                    videoCapabilities.getSupportedHeights().getUpper();
        } catch(Exception e) {
            return videoCapabilities.getSupportedHeights().getUpper();
        }
    }

    /**
     * Same clamping rule as getSupportedHeight, applied to the width range.
     */
    public int getSupportedWidth(int width) {
        if (videoCapabilities == null) {
            return 0;
        }

        try {
            return videoCapabilities.getSupportedWidths().contains(width) ?
                    width :
                    videoCapabilities.getSupportedWidths().getUpper();
        } catch(Exception e) {
            return videoCapabilities.getSupportedWidths().getUpper();
        }
    }

    /**
     * getSupportedHeightsFor throws for a width the encoder does not support; that case returns 0,
     * just like missing capabilities.
     */
    public int getMaxHeightForWidth(int width) {
        if (videoCapabilities == null) {
            return 0;
        }

        try {
            return videoCapabilities.getSupportedHeightsFor(width).getUpper();
        } catch(Exception e) {
            return 0;
        }
    }

    /**
     * Mirror of getMaxHeightForWidth: 0 when the height is unsupported or no capabilities exist.
     */
    public int getMaxWidthForHeight(int height) {
        if (videoCapabilities == null) {
            return 0;
        }

        try {
            return videoCapabilities.getSupportedWidthsFor(height).getUpper();
        } catch(Exception e) {
            return 0;
        }
    }

    public boolean hasMediaProjection() {
        return mediaProjection != null;
    }

    public boolean isScreenPermissionRunning() {
        return screenPermissionRunning;
    }

    /**
     * Delivers the result to the pending callback exactly once, then clears it. Both a real
     * projection and null end the in-flight request, and null also clears the cache.
     */
    public void setMediaProjection(MediaProjection mediaProjection) {
        if (projectionCallback != null) {
            projectionCallback.onProjectionAvailable(mediaProjection);
            projectionCallback = null;
        }
        screenPermissionRunning = false;
        this.mediaProjection = mediaProjection;
    }

    /**
     * 注册权限请求启动器
     */
    public void setPermissionLauncher(ActivityResultLauncher<android.content.Intent> launcher) {
        this.permissionLauncher = launcher;
    }

    public void clearMediaProjection() {
        mediaProjection = null;
    }

    public void setScreenPermissionRunning(boolean runned) {
        // Logs the caller's stack trace on every change to trace where the flag is set.
        XLog.debug(TAG, "setScreenPermissionRunning isRunning: " + runned + "\n" + android.util.Log.getStackTraceString(new Throwable()));
        screenPermissionRunning = runned;
    }

    public void setProjectionCallback(ProjectionCallback callback) {
        projectionCallback = callback;
    }

    /**
     * The flag is cleared first because the permission dialog has already returned. Q+ needs
     * startForegroundService; older versions use a plain startService. Any start failure becomes
     * setMediaProjection(null), which the waiting callback receives as a deny.
     */
    public void startRecordService(Context context, int resultCode, android.content.Intent data) {
        setScreenPermissionRunning(false);
        if (context == null) {
            XLog.error(TAG, "Context is null, cannot start record service");
            setMediaProjection(null);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            android.content.Intent recordIntent = new android.content.Intent(context, ScreenRecordService.class);
            recordIntent.putExtra(ScreenRecordService.EXTRA_CODE, resultCode);
            recordIntent.putExtra(ScreenRecordService.EXTRA_DATA, data);
            try {
                Context appCtx = context.getApplicationContext();
                androidx.core.content.ContextCompat.startForegroundService(appCtx, recordIntent);
            } catch (Exception e) {
                XLog.errorWithThrowable(TAG, "Failed to start ScreenRecordService: " + e.getMessage(), e);
                setMediaProjection(null);
            }
        } else {
            android.content.Intent recordIntent = new android.content.Intent(context, ScreenRecordServiceNormal.class);
            recordIntent.putExtra(ScreenRecordServiceNormal.EXTRA_CODE, resultCode);
            recordIntent.putExtra(ScreenRecordServiceNormal.EXTRA_DATA, data);
            try {
                context.getApplicationContext().startService(recordIntent);
            } catch (Exception e) {
                XLog.errorWithThrowable(TAG, "Failed to start ScreenRecordServiceNormal: " + e.getMessage(), e);
                setMediaProjection(null);
            }
        }
    }

    /**
     * 请求屏幕录制权限（使用ActivityResultLauncher）
     * 如果权限已获取，直接回调；否则启动权限请求
     */
    public void requestScreenProjection() {
        // 如果已经有 MediaProjection，直接使用（无需重复请求）
        if (mediaProjection != null) {
            // 直接调用回调返回已有的 MediaProjection
            if (projectionCallback != null) {
                // This path neither clears the callback nor resets screenPermissionRunning, unlike
                // setMediaProjection.
                projectionCallback.onProjectionAvailable(mediaProjection);
            }
            return;
        }

        // 检查是否正在请求权限（防止重复请求）
        if (screenPermissionRunning) {
            // While a request is in flight, later callers get no answer; only the first caller's
            // callback will be served.
            XLog.warn(TAG, "Screen permission activity is already running, skipping duplicate launch");
            return;
        }

        // 检查启动器是否已注册
        if (permissionLauncher == null) {
            // Without a launcher the method returns without calling back, so the caller receives
            // neither a projection nor a deny.
            XLog.error(TAG, "Screen permission launcher not registered, cannot request permission");
            return;
        }

        // The flag is set just before launch; if anything here throws, setMediaProjection(null)
        // resets it and reports a deny.
        try {
            Context context = AppContext.getBaseModule().getApplicationContext();
            MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            android.content.Intent intent = manager.createScreenCaptureIntent();
            // 设置权限运行状态
            screenPermissionRunning = true;
            // 使用ActivityResultLauncher启动权限请求
            permissionLauncher.launch(intent);
            XLog.debug(TAG, "Screen permission request launched via ActivityResultLauncher");
        } catch (Exception e) {
            XLog.errorWithThrowable(TAG, "Failed to launch screen permission: " + e.getMessage(), e);
            // The waiting caller hears the failure as a deny.
            setMediaProjection(null);
        }
    }
}
