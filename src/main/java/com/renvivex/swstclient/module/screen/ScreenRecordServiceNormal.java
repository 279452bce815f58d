/*
 * Older-API counterpart of the media projection service: a plain started service that promotes
 * itself with startForeground without a service type. It then obtains a MediaProjection from the
 * code and data extras once and shares it through ScreenHelper. onDestroy stops the projection and
 * releases the VolumeController.
 */
package com.renvivex.swstclient.module.screen;

import android.app.Service;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.screen.helper.ScreenHelper;
import app.AppContext;

public class ScreenRecordServiceNormal extends Service {

    private static final String TAG = "ScreenRecordServiceNor";

    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_DATA = "data";
    private MediaProjection mediaProjection;
    private MediaProjectionManager mediaProjectionManager;
    private VolumeController volumeController;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind to this service.
        return null;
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
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // A start without an intent carries no consent result, so the service stops.
            stopSelf();
            return super.onStartCommand(null, flags, startId);
        }
        // Called without a try, so a failure here propagates instead of stopping the service.
        startForeground(3, AppContext.getInstance().createForegroundNotification(
                getString(R.string.module_screen_notification_capturing),
                2));
        int code = intent.getIntExtra(EXTRA_CODE, -1);
        Intent data = intent.getParcelableExtra(EXTRA_DATA);
        // On later starts the first projection is kept, and the new code and data are ignored.
        if (null == mediaProjection) {
            mediaProjection = mediaProjectionManager.getMediaProjection(code, data);
        }
        ScreenHelper.getInstance().setMediaProjection(mediaProjection);
        XLog.debug(TAG, "onStartCommand:");
        // Returns Service's default start mode, unlike the START_NOT_STICKY that
        // ScreenRecordService returns.
        return super.onStartCommand(intent, flags, startId);
    }
}
