package com.renvivex.swstclient.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.renvivex.log.loglib.XLog;

/**
 * Runs while the app is in the background so that the system keeps its process, and with it the
 * connection to the receiver, alive: meanwhile MusicService plays its silent loop.
 */
public class KeepAliveService extends Service {

    private static final String TAG = "KeepAliveService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        XLog.info(TAG, "keep alive service started");
        // MusicService runs exactly as long as this service: it starts here and stops in
        // onDestroy.
        startService(new Intent(this, MusicService.class));
        // START_STICKY has the system recreate the service after killing it. The intent is then
        // null, which is fine because it is never read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        XLog.info(TAG, "keep alive service stopped");
        stopService(new Intent(this, MusicService.class));
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
