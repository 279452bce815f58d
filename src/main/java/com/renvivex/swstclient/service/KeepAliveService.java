package com.renvivex.swstclient.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.renvivex.log.loglib.XLog;

/**
 * Runs while the app is in the background so that the system keeps its process, and with it the
 * connection to the receiver, alive.
 */
public class KeepAliveService extends Service {

    private static final String TAG = "KeepAliveService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        XLog.info(TAG, "keep alive service started");
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        XLog.info(TAG, "keep alive service stopped");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
