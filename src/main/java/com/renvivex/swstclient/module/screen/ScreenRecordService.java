/*
 * Foreground service for API Q and above that turns a screen-capture consent result, passed as the
 * code and data extras, into a MediaProjection and hands it to ScreenHelper. It must promote
 * itself to a foreground service of the media projection type before asking for the projection; if
 * that fails, it stops itself. The projection is kept across start commands. onDestroy stops it
 * along with the VolumeController created in onCreate.
 */
package com.renvivex.swstclient.module.screen;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.RequiresApi;
import androidx.core.app.ServiceCompat;

import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.screen.helper.ScreenHelper;
import app.AppContext;

@RequiresApi(api = Build.VERSION_CODES.Q)
public class ScreenRecordService extends Service {

    private static final String TAG = "ScreenRecordService";

    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_DATA = "data";

    private MediaProjection mediaProjection;
    private MediaProjectionManager mediaProjectionManager;
    private VolumeController volumeController;

    @Override
    public IBinder onBind(Intent intent) {
        // throw null raises a NullPointerException, so any attempt to bind fails.
        throw null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        XLog.debug(TAG, "onCreate:");
        mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        volumeController = new VolumeController(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        XLog.debug(TAG, "onDestroy:");
        stopForeground(true);
        volumeController.destroy();
        // Stops and clears the projection, so a later instance obtains a fresh one.
        if (mediaProjection != null) {
            mediaProjection.stop();
            XLog.debug(TAG, "mMediaProjection stop:" + mediaProjection);
            mediaProjection = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
         // With no intent there is no consent result to use, so the service stops at once.
         if (intent == null) {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
        
        // 立即启动前台服务
        try {
            // 添加 FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION 类型
            ServiceCompat.startForeground(this, 3, 
                AppContext.getInstance().createForegroundNotification(getString(R.string.module_screen_notification_capturing), 2), 
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            XLog.debug(TAG, "ScreenRecordService: foreground service started");
        } catch (SecurityException e) {
            // Raised when the foreground-service permissions are missing; the service stops and
            // returns START_NOT_STICKY so the system does not recreate it.
            XLog.errorWithThrowable(TAG, "Failed to start foreground service: missing permissions", e);
            // 服务启动失败，立即停止
            stopSelf();
            return START_NOT_STICKY;
        } catch (Exception e) {
            XLog.errorWithThrowable(TAG, "Failed to start foreground service", e);
            // 服务启动失败，立即停止
            stopSelf();
            return START_NOT_STICKY;
        }
        
        // Falls back to -1 when the caller sent no code.
        int code = intent.getIntExtra(EXTRA_CODE, -1);
        Intent data = intent.getParcelableExtra(EXTRA_DATA);
        // A new projection is requested when none is held, or on API above Q when ScreenHelper
        // reports none. Example: on SDK 30 with a held projection but an empty helper, a new one
        // is created; on Q exactly, the held one is reused.
        if (mediaProjection == null || (!ScreenHelper.getInstance().hasMediaProjection() && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)) {
            mediaProjection = mediaProjectionManager.getMediaProjection(code, data);
            XLog.debug(TAG, "mMediaProjection start:" + mediaProjection);
        }
        // Publishes the current projection, whether reused or new, on every start command.
        ScreenHelper.getInstance().setMediaProjection(mediaProjection);
        XLog.debug(TAG, "onStartCommand:");
        return START_NOT_STICKY;
    }
}
