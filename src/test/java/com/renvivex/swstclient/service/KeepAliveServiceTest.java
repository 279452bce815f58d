/*
 * A Robolectric test of the keep-alive chain. Starting KeepAliveService must start MusicService,
 * whose player loops a raw resource. Destroying KeepAliveService must stop MusicService, and
 * destroying MusicService must leave its player in the END state.
 */
package com.renvivex.swstclient.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;

import com.renvivex.swstclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void musicLoopsWhileTheKeepAliveServiceRuns() {
        // The host's part: the player learns the length of the raw placeholder.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.renvivex),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        ServiceController<KeepAliveService> keepAlive = Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 1);
        // Robolectric only records the start request, so the music service is built by hand from
        // that intent on the next lines.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MusicService.class.getName(), started.getComponent().getClassName());

        ServiceController<MusicService> music = Robolectric.buildService(MusicService.class, started).create();
        // Reads the service's player field directly to check its state.
        MediaPlayer player = music.get().player;
        assertTrue(player.isPlaying() && player.isLooping());

        keepAlive.destroy();
        // Destroying the keep-alive service must issue a stop for the music service, which the
        // shadow records as the next stopped service.
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        music.destroy();
        // Stopped and released: the player holds nothing once the service is gone.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
