package com.renvivex.swstclient.module.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.CameraAction;
import com.renvivex.swstclient.module.base.util.TimeUtils;
import com.renvivex.swstclient.module.camera.helper.CameraLivingStatusHelper;
import com.renvivex.swstclient.module.camera.helper.OrientationSensor;
import com.renvivex.swstclient.module.screen.ScreenMirrorTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import camera.CameraRecorder;
import io.reactivex.disposables.Disposable;

/**
 * The rules the camera stream rests on: the living-status helper's state machine over its
 * recorder, the orientation sensor's index for each way the phone is held, and the durations
 * written for its timer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenMirrorTest.EncoderShadow.class)
public class CameraRulesTest {

    /** A recorder that notes what its helper asks of it. */
    static class NotingRecorder extends CameraRecorder {
        /**
         * Calls are kept in the order the helper makes them, so each assert checks order as well
         * as content.
         */
        final List<String> calls = new ArrayList<>();

        /**
         * The overrides below turn every recorder step the helper drives into a string in calls,
         * so the asserts see only the helper's requests.
         */
        NotingRecorder() throws Exception {
            super(RuntimeEnvironment.getApplication(), CLARITY_HD, 1280, 720);
        }

        @Override public void pause() { calls.add("pause"); }
        @Override public void resume() { calls.add("resume"); }
        @Override public void setBitrate(int clarity) { calls.add("clarity " + clarity); }
        @Override public void setResolution(int width, int height) { calls.add(width + "x" + height); }
        @Override public void restartEncoder() { calls.add("restart"); }
        @Override public void updateParams(HashMap<String, Integer> params) { calls.add("params " + params); }

        /**
         * Copies, then clears, so each assert sees only the calls made since the previous take.
         */
        List<String> take() {
            List<String> taken = new ArrayList<>(calls);
            calls.clear();
            return taken;
        }
    }

    @Test
    public void livingStatusDrivesTheRecorderAsConnectionLivingAndVisibilityChange() throws Exception {
        List<String> posted = new ArrayList<>();
        // Each posted action is noted as "action arg1", which is the form the asserts below
        // compare against.
        Disposable bus = EventBus.observe(CameraAction.class).subscribe(a -> posted.add(a.getAction() + " " + a.getArg1()));
        NotingRecorder recorder = new NotingRecorder();
        CameraLivingStatusHelper helper = new CameraLivingStatusHelper(recorder);

        // before the connection: a clarity and the receiver's size wait, start asks to connect
        helper.setBitrate(CameraRecorder.CLARITY_SMOOTH);
        helper.start();
        helper.setResolution(1920, 1080);
        helper.setDirection(4);
        // Before onConnected nothing reaches the recorder. The clarity, size and direction are
        // held, and only the start request is posted.
        assertEquals(List.of(), recorder.take());
        assertEquals(List.of("CameraLogic.action_start 0"), posted);
        helper.onConnected();
        // On connecting, the held size comes first, then the restart, then the held clarity. The
        // strings rest on CLARITY_SMOOTH being 290 and CLARITY_HD being 289.
        assertEquals(List.of("1920x1080", "restart", "clarity 290"), recorder.take());
        // The direction goes out on the bus, not to the recorder, and only after the connection
        // (the second post).
        assertEquals("CameraLogic.action_change_direction 4", posted.get(1));

        // hidden: paused, a clarity waits; shown again: resumed with it
        helper.onBackground();
        helper.setBitrate(CameraRecorder.CLARITY_HD);
        helper.onPauseRequested();
        helper.onForeground();
        // Both onBackground and onPauseRequested pause, so two pauses are expected. Showing the
        // screen again gives one resume, then the clarity set while it was hidden.
        assertEquals(List.of("pause", "pause", "resume", "clarity 289"), recorder.take());

        // the user pauses and starts again: only resumed
        helper.pause();
        helper.start();
        // Once the stream has started, a start after a user pause only resumes, with no size or
        // restart.
        assertEquals(List.of("pause", "resume"), recorder.take());

        // the encoder's session ended: the next start applies the size and restarts
        helper.onFrameSessionFinished();
        helper.start();
        // The size is applied again after the session ends, but the clarity is not sent again.
        assertEquals(List.of("1920x1080", "restart"), recorder.take());

        // the bitrate controller's new bitrate restarts the encoder with it
        helper.onBitrateChanged(2_000_000);
        // The map prints as HashMap's toString, so the bitrate key and value appear literally.
        assertEquals(List.of("params {bitrate=2000000}", "restart"), recorder.take());

        // a snapshot brings back the state: a restored helper resumes a paused stream on start
        helper.pause();
        CameraLivingStatusHelper restored = new CameraLivingStatusHelper(recorder);
        restored.restoreSnapshot(helper.createSnapshot());
        // Drops the calls made by the pause and by restoring, so the next assert sees only what
        // start does.
        recorder.take();
        restored.start();
        assertEquals(List.of("resume"), recorder.take());
        // The bus subscription and both controllers are ended here so nothing keeps posting into
        // this test's lists after it ends.
        helper.stopController();
        restored.stopController();
        recorder.release();
        bus.dispose();
    }

    @Test
    public void orientationIndexFollowsHowThePhoneIsHeldIncludingTheFullTurn() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        OrientationSensor sensor = new OrientationSensor(RuntimeEnvironment.getApplication(), 1);
        List<Integer> reported = new ArrayList<>();
        sensor.addListener(reported::add);
        sensor.resume();

        // gravity (x, y): upright, turned left, upside down, and the 315-degree tilt that makes
        // a full turn with the 45-degree shift
        float[][] holds = {{0, 1}, {-1, 0}, {0, -1}, {1, -1}};
        for (float[] hold : holds) {
            // Each hold is sent three times, 250 ms apart on the main looper. The expected list
            // has one entry per hold, so a held orientation is reported once, not once per event.
            for (int i = 0; i < 3; i++) {
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                        .setValues(new float[]{hold[0], hold[1], 0}).setTimestamp(i).build());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            }
        }
        // Upright gives 4, turned left 2, upside down 3, and the 315-degree tilt 1.
        assertEquals(List.of(4, 2, 3, 1), reported);
        sensor.release();
    }

    @Test
    public void durationsPadTheirMinutesAndSecondsInBothForms() {
        // 3,725,000 ms is 3725 s, which is 1 h 2 min 5 s. The long form pads the hour to two
        // digits and the short form does not.
        assertEquals("01:02:05", TimeUtils.formatDuration(3_725_000, TimeUtils.TIME_LONG_TYPE));
        assertEquals("1:02:05", TimeUtils.formatDuration(3_725_000, TimeUtils.TIME_SHORT_TYPE));
    }
}
