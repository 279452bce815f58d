package com.renvivex.swstclient.module.base.helper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The bitrate follows the share of frames dropped, judged once a second: ten congested seconds
 * in a row cut it to two thirds (never below a quarter of the maximum), ten clear seconds raise
 * it by an eighth, and nothing changes while paused.
 */
@RunWith(RobolectricTestRunner.class)
public class BitrateControllerTest {

    private final List<Integer> changes = new ArrayList<>();
    private final BitrateController controller = new BitrateController(changes::add);

    @After
    public void tearDown() {
        controller.stop();
    }

    /** Ten seconds, each with ten frames of which this many were dropped. */
    private void seconds(int dropped) {
        // The controller runs on its own looper thread, whose clock the test advances.
        Looper worker = ShadowLooper.getAllLoopers().stream()
                .filter(looper -> looper.getThread().getName().equals("BitrateController")).findFirst().get();
        for (int second = 0; second < 10; second++) {
            for (int frame = 0; frame < 10; frame++) {
                if (frame < dropped) {
                    controller.recordDrop();
                } else {
                    controller.recordSample();
                }
            }
            // Each second of looper time runs one judgement of that second's frames.
            shadowOf(worker).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void congestionLowersTheBitrateToAFloorAndClearRaisesIt() {
        controller.setMaxBitrate(8000);
        controller.start();

        seconds(6);
        seconds(4);
        // Six drops in ten for ten seconds cut 8000 * 2 / 3 to 5333. The ten seconds with four
        // drops change nothing.
        assertEquals(Arrays.asList(5333), changes);
        for (int i = 0; i < 4; i++) {
            seconds(6);
        }
        // 5333 becomes 3555, then 2370. The next cut, 1580, is below the floor of 8000 / 4 = 2000,
        // so 2000 is used. At the floor, the fourth round adds no change.
        assertEquals(Arrays.asList(5333, 3555, 2370, 2000), changes);

        seconds(0);
        // Ten clear seconds raise it: 2000 + 2000 / 8 = 2250.
        assertEquals(2250, (int) changes.get(changes.size() - 1));

        controller.pause();
        seconds(10);
        // Ten fully dropped seconds while paused add no change.
        assertEquals(5, changes.size());
    }
}
