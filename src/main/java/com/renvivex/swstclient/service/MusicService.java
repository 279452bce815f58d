/*
 * Plays the raw resource renvivex in a loop from creation until destruction. Playback starts in
 * onCreate, so repeated startService calls do not restart it. onBind returns null, so the service
 * can only be started.
 */
package com.renvivex.swstclient.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.renvivex.log.loglib.XLog;

import com.renvivex.screensharepro.client2.R;

public class MusicService extends Service {
    private static final String TAG ="MusicService";
    MediaPlayer player;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    private void startPlayback(){
        XLog.info( TAG,"play");
        player.start();
    }

    @Override
    public void onCreate() {
        XLog.info( TAG,"onCreate");
        super.onCreate();
        player = MediaPlayer.create(this, R.raw.renvivex);
        player.setLooping(true); // Set looping
        startPlayback();
    }



    @Override
    public void onDestroy() {
        XLog.info( TAG,"destoryed");
        super.onDestroy();
        // The player is stopped and then released; after release it must not be used again.
        player.stop();
        player.release();
    }
}
