/*
 * On each start command it enters the foreground with a blank Notification under the id
 * id_keep_alive, then requests its own stop; onDestroy removes the foreground state and its
 * notification. Binding returns null, so the service can only be started, not bound.
 */
package com.renvivex.swstclient.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.renvivex.screensharepro.client2.R;

/**
 * 空的前台服务
 * 启动后进入前台，随即停止自身。
 */
public class FakeService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.id_keep_alive, new Notification());
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

}
