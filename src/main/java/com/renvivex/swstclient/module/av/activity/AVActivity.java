/*
 * Shows and drives playback of one media item on the receiver, and talks to AVLogic only through
 * EventBus actions named by strings. onCreate reuses the shared AVLogic and starts playback only
 * when no item, or a different item, is playing. Logic events update the time, the progress bar
 * and the play button on the main thread, while the buttons and seek bars post actions back. Every
 * way out goes through finishWith.
 */
package com.renvivex.swstclient.module.av.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.ProtocolConstant.VideoCast;
import com.renvivex.easiair.protocol.media.MediaPlayTime;
import com.renvivex.swstclient.module.av.R;
import com.renvivex.swstclient.module.av.logic.AVLogic;
import com.renvivex.swstclient.module.av.model.MediaInfo;
import com.renvivex.swstclient.module.base.activity.BaseActivity;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.ActionEvent;

import java.util.Locale;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * The player's controls for the item playing on the receiver: play/pause, seek, volume and exit.
 * Back leaves it playing (the list then shows the "now playing" tip); exit stops it.
 */
public class AVActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Key of the Parcelable MediaInfo in the intent. onCreate reads the item from it, so every
     * start must put it there.
     */
    public static final String EXTRA_MEDIA = "key_media";

    /**
     * The logic of the item playing on the receiver. It outlives this screen, so that playback
     * goes on while the user browses the list.
     */
    public static AVLogic avLogic;

    private MediaInfo media;
    private TextView timeView;
    private TextView statusView;
    private Button playButton;
    private SeekBar progressBar;

    /**
     * Opens the player for an item shared from another app; intent already names this screen.
     */
    public static void startPlayer(Activity activity, MediaInfo media, Intent intent) {
        intent.putExtra(EXTRA_MEDIA, media);
        activity.startActivity(intent);
    }

    /**
     * The result comes back as RESULT_CANCELED or AVListActivity.RESULT_PLAYING, both set in
     * finishWith.
     */
    public static void startActivityForMedia(Activity activity, MediaInfo media, int requestCode) {
        Intent intent = new Intent(activity, AVActivity.class);
        intent.putExtra(EXTRA_MEDIA, media);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_av);
        media = getIntent().getParcelableExtra(EXTRA_MEDIA);
        // Only the first player screen creates the logic and subscribes it. Later screens share
        // it, so it is never subscribed twice.
        if (avLogic == null) {
            avLogic = new AVLogic();
            avLogic.registerObserver();
        }
        ((TextView) findViewById(R.id.av_title)).setText(media.getDisplayName());
        timeView = findViewById(R.id.av_time);
        statusView = findViewById(R.id.av_status);
        playButton = findViewById(R.id.av_play);
        progressBar = findViewById(R.id.av_progress);
        SeekBar volumeBar = findViewById(R.id.av_volume);
        volumeBar.setProgress(avLogic.getVolume());
        findViewById(R.id.av_back).setOnClickListener(this);
        findViewById(R.id.av_exit).setOnClickListener(this);
        playButton.setOnClickListener(this);
        progressBar.setOnSeekBarChangeListener(this);
        volumeBar.setOnSeekBarChangeListener(this);

        // Reopened for the item already playing (from the "now playing" tip): only the controls
        // are shown again.
        MediaInfo playing = avLogic.getMedia();
        // Items are matched by media id, not by object.
        if (playing == null || !TextUtils.equals(playing.getMediaId(), media.getMediaId())) {
            post("AVLogic.action_av_play", media);
            showTime(0, media.getDuration());
        } else {
            // The logic's last known position is shown, so the reopened controls do not start from
            // zero.
            showTime(avLogic.getCurrentTime(), avLogic.getTotalTime());
        }
        showPlayState();
    }

    @Override
    public void registerObserver() {
        super.registerObserver();
        // Events are moved to the main thread before onAvEvent touches views. The subscription
        // goes into disposables so that finishWith can end it.
        disposables.add(EventBus.observe(ActionEvent.class, "AVLogic.action_receive_response",
                        "AVLogic.action_av_play_response", "AVLogic.action_av_transmission_response",
                        "AVLogic.action_av_failed", "AVLogic.action_av_finish_exit")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onAvEvent));
    }

    private void onAvEvent(ActionEvent event) {
        switch (event.getAction()) {
            case "AVLogic.action_receive_response":
                Message message = event.getMessage();
                // Only the low byte of the command id is compared. A play-time report updates the
                // time and progress, and any message received refreshes the play button.
                if ((message.getCommandId() & 0xff) == VideoCast.COMMAND_ID_R2C_REPOST_PLAY_TIME) {
                    showTime(((MediaPlayTime) message).getCurrentTime(), ((MediaPlayTime) message).getTotalTime());
                }
                showPlayState();
                break;
            case "AVLogic.action_av_play_response":
                // Any arg2 other than "success" is put into the toast as the refusal text, and the
                // player then closes.
                if ("success".equals(event.getArg2())) {
                    statusView.setText(R.string.media_playing_on_receiver);
                } else {
                    Toast.makeText(this, getString(R.string.media_play_refused, event.getArg2()), Toast.LENGTH_LONG).show();
                    finishWith(RESULT_CANCELED);
                }
                break;
            case "AVLogic.action_av_transmission_response":
                showPlayState();
                break;
            case "AVLogic.action_av_failed":
                Toast.makeText(this, R.string.media_play_error, Toast.LENGTH_LONG).show();
                finishWith(RESULT_CANCELED);
                break;
            case "AVLogic.action_av_finish_exit":
                finishWith(RESULT_CANCELED);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.av_back) {
            onExitKeyPressed();
        } else if (id == R.id.av_exit) {
            post("AVLogic.action_av_exit", null);
            finishWith(RESULT_CANCELED);
        } else if (id == R.id.av_play) {
            // In state 1, the state in which the button reads replay, the item is posted to play
            // again. Otherwise the button toggles between resume and pause, following the logic's
            // paused flag.
            if (AVLogic.avState == 1) {
                post("AVLogic.action_av_play", media);
            } else {
                post(avLogic.isPaused() ? "AVLogic.action_av_resume" : "AVLogic.action_av_pause", null);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Posted only when the finger lifts, so one drag sends one action. The volume bar sends a
        // volume action and any other bar a seek, with the bar's progress as arg1.
        ActionEvent event = new ActionEvent(seekBar.getId() == R.id.av_volume ? "AVLogic.action_av_volume" : "AVLogic.action_av_seek");
        // For the progress bar, this value is in the milliseconds that showTime set, so it is
        // 90000 for 01:30.
        event.setArg1(seekBar.getProgress());
        EventBus.getInstance().post(event);
    }

    @Override
    protected boolean isInPlayMode() {
        return true;
    }

    /**
     * Back leaves the item playing; the list is told so that it shows the tip.
     */
    @Override
    protected void onExitKeyPressed() {
        // RESULT_PLAYING is returned only while the logic still holds an item, so the list shows
        // its tip only when something is playing.
        finishWith(avLogic.getMedia() != null ? AVListActivity.RESULT_PLAYING : RESULT_CANCELED);
    }

    /**
     * The receiver ended playback itself.
     */
    @Override
    protected Runnable createExitAction() {
        return () -> finishWith(RESULT_CANCELED);
    }

    /**
     * A closing player takes no more of the logic's events: the menu may already have let the
     * logic go.
     */
    private void finishWith(int resultCode) {
        disposables.clear();
        // The result is set before finish, so the caller receives it.
        setResult(resultCode);
        finish();
    }

    private void showPlayState() {
        playButton.setText(AVLogic.avState == 1 ? R.string.media_replay
                : avLogic.isPaused() ? R.string.media_play : R.string.media_pause);
    }

    private void showTime(long current, long total) {
        // Times are milliseconds cast to int for the bar. A 3-minute item gives a max of 180000
        // and a progress of 45000 at 00:45.
        progressBar.setMax((int) total);
        progressBar.setProgress((int) current);
        timeView.setText(formatTime(current) + " / " + formatTime(total));
    }

    private static String formatTime(long millis) {
        // Seconds are truncated: 125999 ms gives 125 s, shown as "02:05". Minutes are not capped,
        // so 6000000 ms reads "100:00".
        long seconds = millis / 1000;
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private static void post(String action, MediaInfo media) {
        ActionEvent event = new ActionEvent(action);
        // media is null for actions that name no item, such as exit, pause and resume.
        event.setObj(media);
        EventBus.getInstance().post(event);
    }
}
