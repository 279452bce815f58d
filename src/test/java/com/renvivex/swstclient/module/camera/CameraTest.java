/*
 * Opens CameraActivity after connecting, as the menu does, and checks the stream and commands that
 * ConnectHelper's receiver gets from its start, pause, clarity, flashlight, grab and close
 * controls, and from the receiver's own exit, deny and key-frame commands. launch grants the
 * camera permission, adds a back camera, unlocks the session and builds the screen with focus.
 * open then calls the preview's surface listener by hand, and startStream also presses start and
 * waits for three frames. Frame counts come from StreamStats, which the receiver updates apart
 * from the main looper, so framesArriving measures with real sleeps. EncoderShadow.broken is
 * static and shared, so tearDown resets it.
 */
package com.renvivex.swstclient.module.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.TextureView;
import android.widget.TextView;

import com.renvivex.easiair.protocol.connect.FullScreenMessage;
import com.renvivex.easiair.protocol.screen.ScreenShareWindowDirection;
import com.renvivex.libscreencamera.base.VideoEncoder;
import com.renvivex.receiver.StandInReceiver;
import com.renvivex.swstclient.ConnectHelper;
import com.renvivex.swstclient.module.camera.activity.CameraActivity;
import com.renvivex.swstclient.module.screen.ScreenMirrorTest;

import app.AppContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The camera screen against the stand-in receiver, opened with the menu's intent after
 * connecting. The host's part: a back camera in the camera service, the preview's surface
 * appearing as the system draws the window, and the video encoder of ScreenMirrorTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenMirrorTest.EncoderShadow.class)
public class CameraTest {

    private ConnectHelper helper;
    private ActivityController<CameraActivity> controller;
    private CameraActivity camera;

    @After
    public void tearDown() {
        // Some tests destroy the screen themselves; this keeps it from being destroyed twice.
        if (camera != null && !camera.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // the screen lets its camera logic go half a second after it is destroyed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        helper.tearDown();
        // The flag is static, so leaving it on would break the encoder in every later test.
        ScreenMirrorTest.EncoderShadow.broken = false;
    }

    /** Opens the screen (the menu's intent) and gives its window focus. */
    private void launch(String... receiverArgs) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // Registered as id "0" with a back-facing lens, the only camera the screen can find.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", back);
        // the app keeps the receiver's lock mode across connections: an earlier test's may be on
        AppContext.getServerSession().setLocked(false);
        helper = ConnectHelper.connected(receiverArgs);
        controller = Robolectric.buildActivity(CameraActivity.class,
                new Intent(helper.main.get(), CameraActivity.class)).setup();
        camera = controller.get();
        // setup() is followed by a focus change, as when the window gains focus on a device.
        controller.windowFocusChanged(true);
    }

    private void open(String... receiverArgs) throws Exception {
        launch(receiverArgs);
        TextureView preview = camera.findViewById(R.id.id_camera_preview);
        // launch alone leaves the preview without a surface; the encoder test relies on that,
        // since it stops before any surface exists.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 1920, 1080);
    }

    private void click(int id) {
        camera.findViewById(id).performClick();
        ConnectHelper.await(() -> true);
    }

    /** Opens the screen and presses start; the stand-in takes the stream. */
    private StandInReceiver.StreamStats startStream(String... receiverArgs) throws Exception {
        open(receiverArgs);
        click(R.id.camera_control_imageView);
        StandInReceiver.StreamStats stream = helper.receiver.getStreamStats();
        // Three frames show the stream is flowing, not just opened.
        ConnectHelper.await(() -> stream.frames >= 3);
        return stream;
    }

    private boolean receivedCommand(int type, int id) {
        return helper.receiver.getReceived().stream().anyMatch(m -> m.getCommandType() == type && m.getCommandId() == id);
    }

    private Object recorder() {
        return ReflectionHelpers.getField(camera, "recorder");
    }

    /** The frames the stand-in gets over a third of a second. */
    private int framesArriving(StandInReceiver.StreamStats stream) throws InterruptedException {
        ConnectHelper.await(() -> true);
        // The first sleep lets frames already on their way land, so the 300 ms count reflects the
        // current state.
        Thread.sleep(200);
        int before = stream.frames;
        Thread.sleep(300);
        return stream.frames - before;
    }

    @Test
    public void startStreamsThePausePausesAndCloseStops() throws Exception {
        StandInReceiver.StreamStats stream = startStream();
        // The receiver must have taken the stream in mode 3 with at least one configuration.
        assertEquals(3, stream.mode);
        assertTrue(stream.configs >= 1);
        assertEquals(1, helper.awaitReceived(ScreenShareWindowDirection.class).getDirection());
        helper.receiver.command("camerakey"); // asks for a key frame: the stream goes on
        assertTrue(framesArriving(stream) > 0);

        click(R.id.camera_control_imageView);
        // After the pause click no frames arrive; the next click brings them back.
        assertEquals(0, framesArriving(stream));
        click(R.id.camera_control_imageView);
        assertTrue(framesArriving(stream) > 0);

        click(R.id.camera_cancel_textView);
        assertTrue(camera.isFinishing());
        controller.pause().stop().destroy();
        // Closing from the phone must send command type 7, id 3 and close the stream; the
        // receiver-exit test checks that this command is not sent.
        ConnectHelper.await(() -> receivedCommand(7, 3) && !stream.open);
    }

    @Test
    public void clarityRestartsTheEncoderAndTheFlashlightFollowsItsButton() throws Exception {
        StandInReceiver.StreamStats stream = startStream();
        TextView clarity = camera.findViewById(R.id.camera_clarity_textView);
        assertEquals(camera.getString(R.string.camera_smooth), clarity.getText().toString());
        int configs = stream.configs;

        click(R.id.camera_clarity_textView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(camera.getString(R.string.camera_hd), clarity.getText().toString());
        VideoEncoder encoder = ReflectionHelpers.getField(recorder(), "encoder");
        // Switching to HD must set the encoder's bitrate factor to 0.75 and send a new
        // configuration.
        ConnectHelper.await(() -> encoder.getBitrateFactor() == 0.75f && stream.configs > configs);
        ConnectHelper.await(() -> stream.frames > 0 && framesArrivingQuietly(stream));

        click(R.id.camera_flashlight_imageView);
        // The torch field is read straight from the recorder and follows each press of the button.
        assertTrue(ReflectionHelpers.<Boolean>getField(recorder(), "torch"));
        click(R.id.camera_flashlight_imageView);
        assertFalse(ReflectionHelpers.<Boolean>getField(recorder(), "torch"));
    }

    private boolean framesArrivingQuietly(StandInReceiver.StreamStats stream) {
        try {
            return framesArriving(stream) > 0;
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void grabAsksAndTakesTheFullScreen() throws Exception {
        startStream();
        helper.receiver.command("windows 2");
        // The grab button stays disabled until the receiver's "windows 2" command arrives.
        ConnectHelper.await(() -> camera.findViewById(R.id.grab_screen_button).isEnabled());

        click(R.id.grab_screen_button);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(helper.awaitReceived(FullScreenMessage.class).getFullScreen());
    }

    @Test
    public void receiverExitClosesWithoutAnExitCommand() throws Exception {
        startStream();
        helper.receiver.command("stopcamera 1");
        ConnectHelper.await(() -> camera.isFinishing());
        controller.pause().stop().destroy();
        ConnectHelper.await(() -> !helper.receiver.getStreamStats().open);
        assertFalse(receivedCommand(7, 3));
    }

    @Test
    public void anEncoderThatCannotBeMadeIsToldAndTheScreenCloses() throws Exception {
        ScreenMirrorTest.EncoderShadow.broken = true;
        launch();
        // The screen reports the encoder failure with a toast and finishes while still launching.
        assertEquals(camera.getString(R.string.camera_encoder_error), ShadowToast.getTextOfLatestToast());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void receiverDenyIsShownAndItsCloseEndsTheScreen() throws Exception {
        open("--camera", "deny");
        click(R.id.camera_control_imageView);
        ConnectHelper.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .equals(camera.getString(R.string.mirror_server_deny)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ConnectHelper.await(() -> camera.isFinishing());
        // A denied start leaves the stream's mode at -1.
        assertEquals(-1, helper.receiver.getStreamStats().mode);
    }
}
