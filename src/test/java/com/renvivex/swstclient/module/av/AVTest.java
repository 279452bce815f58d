/*
 * Drives the media list and player screens through Robolectric against a connection made by
 * ConnectHelper, and checks both what the screens show and what its receiver got: the transform
 * request, the fetched file bytes, the command messages, and the progress and volume values. Each
 * test adds files to MediaStoreHost and connects, with optional receiver arguments. It then opens
 * the list with openList and plays an item with play, which builds the player from the intent the
 * list started. backToList hands the finished player's result back to the list. tearDown posts the
 * exit action, waits for the AVActivity/server registration to go, clears the static
 * AVActivity.avLogic, and only then destroys both screens and disconnects.
 */
package com.renvivex.swstclient.module.av;

import static com.renvivex.swstclient.ConnectHelper.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvivex.easiair.protocol.media.MediaPlayTime;
import com.renvivex.easiair.protocol.media.MediaProgress;
import com.renvivex.easiair.protocol.media.MediaTransformRequest;
import com.renvivex.easiair.protocol.media.MediaVolumn;
import com.renvivex.swstclient.ConnectHelper;
import com.renvivex.swstclient.MediaStoreHost;
import com.renvivex.swstclient.R;
import com.renvivex.swstclient.module.av.activity.AVActivity;
import com.renvivex.swstclient.module.av.activity.AVListActivity;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.ActionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.AppContext;

/**
 * The media jobs from the start, connected to the stand-in receiver: the list opened as the main
 * menu opens it, an item played (the receiver streams it from the phone), the player's controls,
 * and the receiver ending playback or failing.
 */
@RunWith(RobolectricTestRunner.class)
public class AVTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built per test by ConnectHelper.connected, so tearDown assumes every test has assigned it
     * before failing.
     */
    private ConnectHelper helper;
    private ActivityController<AVListActivity> list;
    /**
     * Replaced by openPlayer each time the list starts the player again; the old one is destroyed
     * first.
     */
    private ActivityController<AVActivity> player;

    @Before
    public void setUp() {
        // Runs before any test adds files, so each test's addFile rows go into a freshly installed
        // store.
        MediaStoreHost.install();
    }

    @After
    public void tearDown() {
        // Posted before the screens are destroyed, so the player's logic can still handle the exit
        // and drop its server; the await below blocks until the lookup returns null.
        EventBus.getInstance().post(new ActionEvent("AVLogic.action_av_exit"));
        await(() -> AppContext.getServiceManager().getServer("AVActivity/server") == null);
        // As the menu's AV tile does once playback has ended: the next test starts a fresh logic.
        if (AVActivity.avLogic != null) {
            AVActivity.avLogic.removeObserver();
            AVActivity.avLogic = null;
        }
        // The player is torn down before the list, the reverse of the order in which they were
        // opened.
        player.pause().stop().destroy();
        list.destroy();
        helper.tearDown();
    }

    @Test
    public void videoIsStreamedAndTheTipReopensIt() throws Exception {
        byte[] content = bytes(150_000);
        // The last argument is the duration the request reports: 60_000 here comes back as
        // getDuration() == 60_000.
        MediaStoreHost.addFile("Movies/clip.mp4", content, "video/mp4", 1_000, 60_000);
        MediaStoreHost.addFile("Music/song.mp3", bytes(10), "audio/mpeg", 2_000, 1_000);
        helper = ConnectHelper.connected("--play-tick", "100");
        // The list opens on videos, so position 0 is clip.mp4 and the audio file is not offered.
        openList(true);
        play(0);

        MediaTransformRequest request = helper.awaitReceived(MediaTransformRequest.class);
        // Videos go out as file type 1; the audio test expects 2 for the same request.
        assertEquals(1, request.getFileType());
        assertEquals("clip.mp4", request.getName());
        assertEquals(60_000, request.getDuration());
        await(() -> helper.receiver.getFetched().size() == 1);
        // The receiver fetched the file once, and the bytes it got equal the generated content
        // exactly.
        assertArrayEquals(content, helper.receiver.getFetched().get(0));
        TextView time = player.get().findViewById(R.id.av_time);
        // 60_000 ms shows as 01:00; the elapsed part must have left 00:00 but not reached ten
        // seconds.
        await(() -> time.getText().toString().matches("00:0[1-9] / 01:00"));

        player.get().findViewById(R.id.av_back).performClick();
        backToList();
        TextView tip = list.get().findViewById(R.id.av_tips_layout);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals("Playing video: clip.mp4", tip.getText().toString());
        tip.performClick();
        // Clicking the tip starts the player again for a result; openPlayer below picks up that
        // intent.
        await(() -> shadowOf(list.get()).peekNextStartedActivityForResult() != null);
        openPlayer();
        assertEquals("clip.mp4", ((TextView) player.get().findViewById(R.id.av_title)).getText().toString());
        // Reopening from the tip shows the same title without a second transform request.
        assertEquals(1, helper.receiver.getReceived().stream().filter(MediaTransformRequest.class::isInstance).count());
    }

    @Test
    public void audioChosenFromTheAudioListIsStreamed() throws Exception {
        byte[] content = bytes(20_000);
        MediaStoreHost.addFile("Movies/clip.mp4", bytes(10), "video/mp4", 1_000, 3_000);
        MediaStoreHost.addFile("Music/song.mp3", content, "audio/mpeg", 2_000, 5_000);
        helper = ConnectHelper.connected();
        openList(true);
        // Switches the list to audio before choosing, so position 0 is song.mp3.
        list.get().findViewById(R.id.id_media_type_audio).performClick();
        play(0);

        MediaTransformRequest request = helper.awaitReceived(MediaTransformRequest.class);
        assertEquals(2, request.getFileType());
        assertEquals("song.mp3", request.getName());
        await(() -> helper.receiver.getFetched().size() == 1);
        assertArrayEquals(content, helper.receiver.getFetched().get(0));

        // The list's Back tells the menu to reopen the audio list next time.
        player.get().findViewById(R.id.av_back).performClick();
        backToList();
        list.get().findViewById(R.id.back_imageView).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(list.get()).getResultCode());
        // The default of true makes this fail if the extra is missing, not only if it is true.
        assertFalse(shadowOf(list.get()).getResultIntent().getBooleanExtra(AVListActivity.EXTRA_IS_VIDEO, true));
    }

    @Test
    public void controlsReachTheReceiver() throws Exception {
        MediaStoreHost.addFile("Movies/long.mp4", bytes(1_000), "video/mp4", 1_000, 600_000);
        helper = ConnectHelper.connected("--play-tick", "100");
        openList(true);
        play(0);
        TextView playButton = player.get().findViewById(R.id.av_play);
        TextView time = player.get().findViewById(R.id.av_time);
        // Waits until playback has visibly moved, so the controls act on a running stream.
        await(() -> !time.getText().toString().startsWith("00:00"));

        playButton.performClick();
        await(() -> app.getString(R.string.media_play).equals(playButton.getText().toString()));
        // The first click turns the label to media_play and must have sent command id 6 of type 8;
        // the second turns it back and sends id 7.
        assertTrue(commandSent(6));
        playButton.performClick();
        await(() -> app.getString(R.string.media_pause).equals(playButton.getText().toString()));
        assertTrue(commandSent(7));

        // 300_000 ms is five minutes, hence the time awaited below starts with "05:" out of the
        // 10:00 total.
        slide(R.id.av_progress, 300_000);
        assertEquals(300_000, helper.awaitReceived(MediaProgress.class).getProgress());
        await(() -> time.getText().toString().startsWith("05:"));
        slide(R.id.av_volume, 80);
        assertEquals(80, helper.awaitReceived(MediaVolumn.class).getVolume());

        player.get().findViewById(R.id.av_exit).performClick();
        await(() -> commandSent(8));
        assertTrue(player.get().isFinishing());
        assertNull(AppContext.getServiceManager().getServer("AVActivity/server"));
    }

    @Test
    public void receiverExitAndErrorGiveTheirDialogs() throws Exception {
        MediaStoreHost.addFile("Movies/clip.mp4", bytes(1_000), "video/mp4", 1_000, 600_000);
        helper = ConnectHelper.connected();
        openList(true);
        play(0);
        // Waiting for the fetch makes sure playback is under way before the receiver ends it.
        await(() -> helper.receiver.getFetched().size() == 1);

        helper.receiver.command("mediaexit 2");
        confirm(R.string.race_screen);
        assertTrue(player.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(player.get()).getResultCode());
        assertNull(AppContext.getServiceManager().getServer("AVActivity/server"));

        backToList();
        play(0);
        // A second play serves the file again, so the fetched list grows to two.
        await(() -> helper.receiver.getFetched().size() == 2);
        helper.receiver.command("mediaerror");
        confirm(R.string.media_play_error);
        await(() -> commandSent(8));
        assertTrue(player.get().isFinishing());
        // The receiver's reply to the exit may come after the menu has let the player's logic go.
        List<Throwable> errors = new ArrayList<>();
        // Collects any error RxJava cannot deliver, and resets in finally so later tests get the
        // default handler back; the empty list asserted below means the late reply raised none.
        RxJavaPlugins.setErrorHandler(errors::add);
        try {
            EventBus.getInstance().post(new ActionEvent("AVLogic.action_receive_response", new MediaPlayTime()));
            ConnectHelper.await(() -> true);
        } finally {
            RxJavaPlugins.reset();
        }
        assertEquals(List.of(), errors);
    }

    @Test
    public void refusedPlayClosesThePlayerAndStopsServing() throws Exception {
        MediaStoreHost.addFile("Movies/clip.mp4", bytes(1_000), "video/mp4", 1_000, 60_000);
        // With this receiver argument the play is refused: the player closes with a toast and the
        // file is never fetched.
        helper = ConnectHelper.connected("--media", "refuse");
        openList(true);
        play(0);

        await(() -> player.get().isFinishing());
        assertEquals("The receiver did not play it: The receiver cannot play clip.mp4", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(player.get()).getResultCode());
        assertNull(AppContext.getServiceManager().getServer("AVActivity/server"));
        assertTrue(helper.receiver.getFetched().isEmpty());
    }

    /** Opens the list with the extras the main menu puts in. */
    private void openList(boolean video) {
        Intent intent = new Intent(app, AVListActivity.class)
                .putExtra(AVListActivity.EXTRA_IS_VIDEO, video)
                .putExtra(AVListActivity.EXTRA_VIDEO_PATTERN, 1);
        list = Robolectric.buildActivity(AVListActivity.class, intent).setup();
    }

    /** Chooses the list's item at position and opens the player it starts. */
    private void play(int position) {
        GridView grid = list.get().findViewById(R.id.media_grid);
        // The grid fills after the list queries the store, so clicking waits until the position
        // exists.
        await(() -> grid.getAdapter().getCount() > position);
        grid.performItemClick(null, position, position);
        openPlayer();
    }

    private void openPlayer() {
        if (player != null) {
            player.pause().stop().destroy();
        }
        // Only peeks, leaving the intent queued so backToList can take it with
        // getNextStartedActivityForResult.
        Intent intent = shadowOf(list.get()).peekNextStartedActivityForResult().intent;
        // The list is paused and stopped as the player covers it, and is restarted by backToList.
        list.pause().stop();
        player = Robolectric.buildActivity(AVActivity.class, intent).setup();
    }

    /** Hands the finished player's result to the list, which comes back to the front. */
    private void backToList() {
        ShadowActivity.IntentForResult request = shadowOf(list.get()).getNextStartedActivityForResult();
        assertTrue(player.get().isFinishing());
        shadowOf(list.get()).receiveResult(request.intent, shadowOf(player.get()).getResultCode(), null);
        list.restart().resume();
    }

    private void slide(int seekBarId, int progress) {
        SeekBar seekBar = player.get().findViewById(seekBarId);
        seekBar.setProgress(progress);
        // setProgress alone does not call onStopTrackingTouch, and the value is sent only from
        // there, so the test calls it directly.
        player.get().onStopTrackingTouch(seekBar);
    }

    private void confirm(int messageId) {
        // The dialog is shown asynchronously, so the wait needs both a latest dialog and
        // isShowing.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(messageId), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ConnectHelper.await(() -> true);
    }

    private boolean commandSent(int commandId) {
        // Matches only messages of command type 8, so an equal id of another type does not count.
        return helper.receiver.getReceived().stream()
                .anyMatch(m -> m.getCommandType() == 8 && m.getCommandId() == commandId);
    }

    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        // Seeded with the size, so a given size always yields the same bytes, and the comparisons
        // with fetched content are repeatable.
        new Random(size).nextBytes(bytes);
        return bytes;
    }
}
