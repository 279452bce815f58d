/*
 * Tests screen mirroring through the panel the main menu shows once connected. A tap asks for
 * consent, answerConsent feeds back a result carrying a binder-based projection token, and
 * runRecordService builds the service the app started. EncoderShadow replaces MediaCodec: its
 * input surface yields buffers on a background thread, and every setParameters bundle is kept in a
 * static list that tests poll for key-frame and bitrate requests. helper.receiver reports what the
 * receiver got and its stream stats, so tests assert on both ends. tearDown clears the static list
 * and releases the ScreenHelper singleton, since both outlive a test.
 */
package com.renvivex.swstclient.module.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.renvivex.easiair.protocol.screen.ScreenShareRequest;
import com.renvivex.receiver.StandInReceiver;
import com.renvivex.swstclient.ConnectHelper;
import com.renvivex.swstclient.R;
import com.renvivex.swstclient.module.screen.fragment.ScreenProjectionFragment;
import com.renvivex.swstclient.module.screen.helper.ScreenHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Screen mirroring against the stand-in receiver, from the mirror panel of the main menu that shows
 * once connected. The host's part: the consent screen's answer carries a projection token, the
 * system runs the record service, and a video encoder whose input surface gets frames
 * (EncoderShadow) stands for the hardware codec.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenMirrorTest.EncoderShadow.class)
public class ScreenMirrorTest {

    /**
     * MediaCodec with an input surface: while the surface is valid and the codec runs, a frame
     * arrives every 30 ms, the codec config first and a key frame every 30th; the parameters set
     * on the codec are recorded.
     */
    @Implements(MediaCodec.class)
    public static class EncoderShadow extends ShadowMediaCodec {
        /** The parameters set on running codecs (bitrate, key-frame requests). */
        static final List<Bundle> PARAMETERS = new CopyOnWriteArrayList<>();
        /** While set, no encoder can be made (its input surface fails). */
        public static volatile boolean broken;

        /**
         * Robolectric injects the MediaCodec this shadow belongs to, and the frame thread feeds
         * buffers into it.
         */
        @RealObject
        private MediaCodec codec;

        @Implementation
        protected void setParameters(Bundle params) {
            // Only records the bundle; a copy-on-write list can be iterated by the test's polls
            // while entries are being added.
            PARAMETERS.add(params);
        }

        @Implementation
        protected Surface createInputSurface() {
            // When broken is set, no surface or thread is created at all.
            if (broken) {
                throw new IllegalStateException("no encoder");
            }
            // A surface over a fresh SurfaceTexture stays valid until released, and that release
            // is what ends the frame loop below.
            Surface surface = new Surface(new SurfaceTexture(false));
            Thread display = new Thread(() -> {
                int count = 0;
                while (surface.isValid()) {
                    try {
                        // A timeout of 0 makes this non-blocking; a negative index means no input
                        // buffer is free, and the loop waits for the next tick.
                        int index = codec.dequeueInputBuffer(0);
                        if (index >= 0) {
                            ByteBuffer buffer = codec.getInputBuffer(index);
                            // Six bytes per buffer: the fifth byte differs for the first buffer,
                            // and the last holds the count.
                            buffer.put(new byte[]{0, 0, 0, 1, (byte) (count == 0 ? 0x67 : 0x65), (byte) count});
                            // Timestamps step by 33_000 µs. Buffer 0 is flagged codec config, and
                            // buffers 1, 31, 61 and so on are key frames, since count % 30 == 1
                            // picks them.
                            codec.queueInputBuffer(index, 0, 6, count * 33_000L,
                                    count == 0 ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG
                                            : count % 30 == 1 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                            count++;
                        }
                    } catch (IllegalStateException notRunning) {
                        // configured but not started yet, or released
                    }
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread.
                        return;
                    }
                }
            });
            // As a daemon, the thread cannot keep the test JVM running if a surface is never
            // released.
            display.setDaemon(true);
            display.start();
            return surface;
        }
    }

    private ConnectHelper helper;
    private ScreenProjectionFragment panel;

    @After
    public void tearDown() {
        if (helper != null) {
            helper.tearDown();
        }
        // ScreenHelper is a singleton and PARAMETERS is static, so both are reset here before the
        // next test.
        ScreenHelper.getInstance().release();
        EncoderShadow.PARAMETERS.clear();
    }

    /** Connects; the main menu then shows its mirror panel. */
    private void openPanel(String... receiverArgs) throws Exception {
        // Audio is granted before connecting, and the share request is later expected to ask for
        // audio capture; the audio-notice test revokes it after the panel opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        helper = ConnectHelper.connected(receiverArgs);
        View mirrorView = helper.root.findViewById(R.id.screen_mirroring_view);
        // The panel appears only after connecting, so the test waits for its view to be shown.
        ConnectHelper.await(mirrorView::isShown);
        // findFragment returns the fragment that owns the view, giving the test the
        // ScreenProjectionFragment.
        panel = FragmentManager.findFragment(mirrorView);
    }

    /** The user answers the consent screen. */
    private void answerConsent(boolean granted) {
        Activity main = helper.main.get();
        // The consent request is the next activity the main screen started for a result; reading
        // it takes it off the queue.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("no consent screen", request);
        Intent data = granted ? grantedConsent() : null;
        shadowOf(main).receiveResult(request.intent, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    /** The consent screen's granted answer: it carries a projection token. */
    public static Intent grantedConsent() {
        // queryLocalInterface returns a proxy, so code that turns this binder into
        // IMediaProjection gets the proxy in-process rather than a remote stub.
        Binder token = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                // canProjectAudio answers true; every other method returns the default value of
                // its return type (null, zero or false).
                return (IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                        new Class<?>[]{IMediaProjection.class}, (proxy, method, args) ->
                                method.getName().equals("canProjectAudio") ? Boolean.TRUE
                                        : ReflectionHelpers.defaultValueForType(method.getReturnType().getName()));
            }
        };
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }

    /** The system starts the service that was asked for. */
    private ServiceController<?> runRecordService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("no record service started", intent);
        // The service is created, then given the intent through startCommand with no flags and
        // start id 1.
        return Robolectric.buildService(ScreenRecordService.class, intent).create().startCommand(0, 1);
    }

    private static boolean parameterSet(String key, int value) {
        // containsKey is checked first because getInt gives 0 for a missing key, which would make
        // the sync-frame check for 0 pass on any bundle.
        return EncoderShadow.PARAMETERS.stream().anyMatch(p -> p.containsKey(key) && p.getInt(key) == value);
    }

    private boolean receivedCommand(int type, int id) {
        return helper.receiver.getReceived().stream()
                .anyMatch(m -> m.getCommandType() == type && m.getCommandId() == id);
    }

    /** Connects, opens the panel, taps it and grants the consent; the system runs the service. */
    private ServiceController<?> startMirroring(String... receiverArgs) throws Exception {
        openPanel(receiverArgs);
        panel.getView().findViewById(R.id.screen_mirroring_view).performClick();
        answerConsent(true);
        return runRecordService();
    }

    @Test
    public void mirroringStreamsFramesAndFollowsTheReceiversRequests() throws Exception {
        startMirroring();
        // The share request is expected to ask for audio capture, with RECORD_AUDIO granted in
        // openPanel.
        assertTrue(helper.awaitReceived(ScreenShareRequest.class).isAudioCapture());
        StandInReceiver.StreamStats stream = helper.receiver.getStreamStats();
        ConnectHelper.await(() -> stream.frames >= 3);
        assertEquals(1, stream.mode);
        // Only buffer 0 carries the codec-config flag, so the receiver should count exactly one
        // config however many frames follow.
        assertEquals(1, stream.configs);
        assertTrue(panel.isMirroring());

        // A key-frame command from the receiver is expected to reach the codec as a sync-frame
        // parameter.
        helper.receiver.command("keyframe");
        ConnectHelper.await(() -> parameterSet(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0));
        // The bitrate command is expected to reach the codec as a video-bitrate parameter with the
        // same value.
        helper.receiver.command("bitratebps 500000");
        ConnectHelper.await(() -> parameterSet(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, 500000));
    }

    @Test
    public void stopEndsTheStreamAndTheService() throws Exception {
        ServiceController<?> service = startMirroring();
        StandInReceiver.StreamStats stream = helper.receiver.getStreamStats();
        ConnectHelper.await(() -> stream.frames >= 1);

        // A second tap on the panel while mirroring stops it.
        panel.getView().findViewById(R.id.screen_mirroring_view).performClick();

        // Waits for both: the receiver got the command of type 6 and id 3, and its stream is
        // closed.
        ConnectHelper.await(() -> receivedCommand(6, 3) && !stream.open);
        assertFalse(panel.isMirroring());
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(ScreenRecordService.class.getName(), stopped.getComponent().getClassName());
        // Stopping only records the request in the shadow, so the service is destroyed through its
        // controller.
        service.destroy();
    }

    @Test
    public void receiverDenyShowsItsAnswerAndEndsTheAttempt() throws Exception {
        startMirroring("--screen-share", "deny");
        // Waits for an alert whose message is the deny text; a dialog with any other message does
        // not count.
        ConnectHelper.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .equals(panel.getString(R.string.mirror_server_deny)));
        assertFalse(panel.isMirroring());
        // The stream mode stays at -1, where mirroring reports 1 and preview 2 in the other tests.
        assertEquals(-1, helper.receiver.getStreamStats().mode);

        // Confirming the dialog resets the panel: start text again, service stopped and projection
        // dropped.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ConnectHelper.await(() -> true);
        TextView mirrorView = panel.getView().findViewById(R.id.screen_mirroring_view);
        assertEquals(panel.getString(R.string.mirror_start), mirrorView.getText().toString());
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(ScreenRecordService.class.getName(), stopped.getComponent().getClassName());
        assertFalse(ScreenHelper.getInstance().hasMediaProjection());
        // A new tap must ask for consent again, since the old projection is gone; answerConsent
        // fails if no request was started.
        mirrorView.performClick();
        answerConsent(true);
    }

    @Test
    public void audioNoticeShowsOnceWhenARationaleIsDue() throws Exception {
        openPanel();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // Permission denied with a rationale due is the case in which the audio notice is
        // expected.
        shadowOf(helper.main.get().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        panel.getView().findViewById(R.id.screen_mirroring_view).performClick();
        ConnectHelper.await(() -> true);
        String title = panel.getString(R.string.string_audio_record_permission_warn_title);
        // Counts alerts with the notice title among all dialogs shown, so showing it twice fails.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).count());
    }

    @Test
    public void anAacWriterWhoseFileCannotOpenSkipsItsWrites() throws Exception {
        // The path names an ordinary temp file; the test passes as long as the writer built on it
        // throws nothing from writeToFile.
        File notAFolder = File.createTempFile("aac", null);
        new AacFileWriter(notAFolder.getPath()).writeToFile(new byte[]{1, 2, 3}, 3);
    }

    @Test
    public void previewAskedByTheReceiverStreamsUntilItExits() throws Exception {
        openPanel();
        // The receiver asks for a 640x360 preview, and the app answers by requesting consent
        // without any tap on the panel.
        helper.receiver.command("preview 640x360");
        // The consent screen (the start of the main screen, under request code -1, is not it).
        ConnectHelper.await(() -> shadowOf(helper.main.get()).peekNextStartedActivityForResult() != null
                && shadowOf(helper.main.get()).peekNextStartedActivityForResult().requestCode != -1);
        answerConsent(true);
        runRecordService();
        StandInReceiver.StreamStats stream = helper.receiver.getStreamStats();
        ConnectHelper.await(() -> stream.frames >= 1);
        // Preview is expected to stream in mode 2, where mirroring uses mode 1.
        assertEquals(2, stream.mode);

        helper.receiver.command("exitpreview");
        // exitpreview closes the stream from the receiver's side, with no tap on the phone.
        ConnectHelper.await(() -> !stream.open);
    }
}
