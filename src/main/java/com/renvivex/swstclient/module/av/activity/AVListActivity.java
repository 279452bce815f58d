/*
 * Lists media for the user, switching between a video list fragment and an audio list fragment in
 * one container. It also shows a tip bar naming the file currently bound to the HTTP server. Event
 * bus actions drive it: info responses open AVActivity for a result, and exit-related actions hide
 * the tip. onActivityResult then shows or hides the tip based on the returned result code. For the
 * video list, the pattern icon's tag holds the inverse of videoPattern, and finishWithResult
 * converts it back. On back or exit, the current media type and pattern are returned to the caller
 * as the activity result.
 */
package com.renvivex.swstclient.module.av.activity;

import io.reactivex.functions.Consumer;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.renvivex.easiair.protocol.ProtocolConstant.VideoCast;
import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.av.R;
import com.renvivex.swstclient.module.av.fragment.AudioListFragment;
import com.renvivex.swstclient.module.av.fragment.VideoListFragment;
import com.renvivex.swstclient.module.av.model.AudioInfo;
import com.renvivex.swstclient.module.av.model.VideoInfo;
import com.renvivex.swstclient.module.base.activity.BaseActivity;
import com.renvivex.swstclient.module.base.api.http.IHttpServer;
import com.renvivex.swstclient.module.base.component.action.ActionEvent;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.util.BitmapUtils;
import com.renvivex.swstclient.module.base.util.FragmentUtil;
import com.renvivex.swstclient.module.base.util.EventTracker;

import app.AppContext;

import io.reactivex.disposables.Disposable;

public class AVListActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Pattern values are 0 and 1. The pattern icon's tag always holds the opposite of the pattern
     * currently applied: tag 0 goes with pattern 1, and tag 1 goes with pattern 0.
     */
    public static final int PATTERN_LIST = 0;
    public static final String EXTRA_IS_VIDEO = "key_is_video";
    public static final String EXTRA_VIDEO_PATTERN = "key_video_pattern";

    /**
     * Request codes passed to AVActivity. They come back to onActivityResult, where they choose
     * between the video and the audio tip.
     */
    public static final int REQUEST_VIDEO = 1;
    public static final int REQUEST_AUDIO = 2;
    public static final int RESULT_PLAYING = 1;

    private VideoListFragment videoListFragment;
    private AudioListFragment audioListFragment;
    private FragmentManager fragmentManager;

    private ImageView backImageView;
    private ImageView patternImageView;
    private TextView tipsView;

    private boolean isVideo;
    private int videoPattern;
    private IHttpServer mHttpServer;

    @Override
    protected boolean isInPlayMode() {
        return true;
    }

    @Override
    protected View getTopBarView() {
        return findViewById(R.id.top_bar);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_PLAYING shows the tip matching the request code, and RESULT_CANCELED hides it;
        // any other result code leaves the tip as it was.
        if (resultCode == RESULT_PLAYING) {
            if (requestCode == REQUEST_VIDEO) {
                showTips(R.string.media_video_playing, R.drawable.icon_video_tips);
            } else if (requestCode == REQUEST_AUDIO) {
                showTips(R.string.media_audio_playing, R.drawable.icon_audio_tips);
            }
        } else if (resultCode == RESULT_CANCELED) {
            hideTips();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back_imageView) {
            finishWithResult();

        } else if (id == R.id.pattern_ImageView) {
            togglePattern();

        } else if (id == R.id.av_tips_layout) {
            onTipsClicked();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_av_list);

        // The server is looked up before initViews, because initViews reads it to decide whether
        // the tip starts visible.
        mHttpServer = AppContext.getServiceManager().getServer("AVActivity/server");

        Intent intent = getIntent();
        // When the extras are absent, the screen defaults to the video list with pattern 1.
        isVideo = intent.getBooleanExtra(EXTRA_IS_VIDEO, true);
        videoPattern = intent.getIntExtra(EXTRA_VIDEO_PATTERN, 1);

        initViews();

        // The fragment manager must be set before showCurrentList, because adding and removing
        // fragments uses it.
        fragmentManager = getSupportFragmentManager();
        showCurrentList();
    }

    @Override
    protected void onDestroy() {
        mHttpServer = null;
        super.onDestroy();
    }

    public void onMediaTypeClick(View view) {
        // Clicks that leave the button unchecked are ignored. The cast requires this handler to be
        // attached only to RadioButtons.
        if (!((RadioButton) view).isChecked()) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.id_media_type_video) {
            showVideoList();

        } else if (viewId == R.id.id_media_type_audio) {
            showAudioList();

        } else {
            XLog.error(TAG, "unknown view id: " + viewId);
        }
    }

    @Override
    public void registerObserver() {
        super.registerObserver();
        String[] actions = new String[]{
                "AVLogic.action_get_videoinfo_response", "AVLogic.action_get_audioinfo_response",
                "AVLogic.action_receive_response",
                "AVLogic.action_av_finish_exit", "AVLogic.action_av_exit"};
        // Only ActionEvents with one of these names reach the consumer. The subscription is added
        // to disposables so it is released along with the activity.
        Disposable disposable = EventBus.observe(ActionEvent.class, actions)
                .subscribe(new Consumer<ActionEvent>() {
                    @Override
                    public void accept(ActionEvent event) throws Exception {
                        String action = event.getAction();
                        switch (action) {
                            case "AVLogic.action_get_videoinfo_response":
                                if (event.getObj() != null) {
                                    // The video info opens AVActivity for a result, and its
                                    // outcome returns to onActivityResult under REQUEST_VIDEO.
                                    AVActivity.startActivityForMedia(
                                            AVListActivity.this, (VideoInfo) event.getObj(), REQUEST_VIDEO);
                                }
                                break;
                            case "AVLogic.action_get_audioinfo_response":
                                if (event.getObj() != null) {
                                    AVActivity.startActivityForMedia(
                                            AVListActivity.this, (AudioInfo) event.getObj(), REQUEST_AUDIO);
                                }
                                break;
                            case "AVLogic.action_receive_response":
                                // Only the receiver's exit from media play hides the tip; other
                                // responses leave it showing.
                                if (VideoCast.COMMAND_ID_R2C_EXIT_MEDIA_PLAY == event.getMessage().getCommandId()) {
                                    hideTips();
                                }
                                break;
                            case "AVLogic.action_av_finish_exit":
                            case "AVLogic.action_av_exit":
                                hideTips();
                                break;
                            default:
                                break;
                        }
                    }
                });
        disposables.add(disposable);
    }

    @Override
    protected Runnable createExitAction() {
        // On the exit action, the screen stays open and only the tip is hidden.
        return new Runnable() {
            @Override
            public void run() {
                hideTips();
            }
        };
    }

    @Override
    protected void onExitKeyPressed() {
        // The exit key ends the screen exactly like the back button, returning the same result.
        finishWithResult();
    }

    private void hideTips() {
        tipsView.setVisibility(View.GONE);
    }

    private void initViews() {
        backImageView = findViewById(R.id.back_imageView);
        patternImageView = findViewById(R.id.pattern_ImageView);
        tipsView = findViewById(R.id.av_tips_layout);

        // The tag starts at PATTERN_LIST, and showVideoList then corrects it to match
        // videoPattern.
        patternImageView.setTag(PATTERN_LIST);
        backImageView.setOnClickListener(this);
        patternImageView.setOnClickListener(this);
        tipsView.setOnClickListener(this);

        // The tip is shown only when a file is bound, with the text and icon chosen by file type 1
        // (video) or 2 (audio). No server at all (nothing played yet) means no tip.
        if (mHttpServer != null && mHttpServer.getBindFilePath() != null) {
            if (1 == mHttpServer.getBindFileType()) {
                showTips(R.string.media_video_playing, R.drawable.icon_video_tips);
            } else if (2 == mHttpServer.getBindFileType()) {
                showTips(R.string.media_audio_playing, R.drawable.icon_audio_tips);
            }
        } else {
            tipsView.setVisibility(View.GONE);
        }
    }

    private void onTipsClicked() {
        // Tapping the tip requests info for the bound file, and the response action then opens
        // AVActivity. File types other than 1 and 2 do nothing.
        if (1 == mHttpServer.getBindFileType()) {
            EventBus.getInstance().post(new ActionEvent("AVLogic.action_get_videoinfo"));

        } else if (2 == mHttpServer.getBindFileType()) {
            EventBus.getInstance().post(new ActionEvent("AVLogic.action_get_audioinfo"));
        }
    }

    private void finishWithResult() {
        EventTracker.track("client_media_back");
        Intent intent = new Intent();
        intent.putExtra(EXTRA_IS_VIDEO, isVideo);
        // The inverted tag is mapped back to the pattern: tag 0 gives |0 - 1| = 1, and tag 1 gives
        // |1 - 1| = 0, so the returned value equals videoPattern.
        intent.putExtra(EXTRA_VIDEO_PATTERN, Math.abs((int) patternImageView.getTag() - 1));
        setResult(RESULT_OK, intent);
        finish();

        // finish only schedules the close, so the Glide cache is still cleared after this point.
        BitmapUtils.clearGlideCache();
    }

    private void togglePattern() {
        // Tag 0 means pattern 1 is currently applied, so the toggle switches to pattern 0; tag 1
        // switches back to pattern 1.
        if ((int) patternImageView.getTag() == PATTERN_LIST) {
            applyPatternZero();

        } else {
            applyPatternOne();
        }
    }

    private void showListPatternIcon() {
        patternImageView.setImageResource(R.drawable.bg_video_list);
        patternImageView.setTag(PATTERN_LIST);
    }

    private void showChartPatternIcon() {
        patternImageView.setImageResource(R.drawable.icon_video_chart);
        patternImageView.setTag(1);
    }

    /**
     * Applying pattern 1 pairs it with tag 0, which keeps the tag-equals-inverse rule intact.
     */
    private void applyPatternOne() {
        showListPatternIcon();
        videoListFragment.setPattern(1);
        videoPattern = 1;
    }

    /**
     * Applying pattern 0 pairs it with tag 1; videoListFragment must already exist, since the
     * toggle is only clickable while the video list is showing.
     */
    private void applyPatternZero() {
        showChartPatternIcon();
        videoListFragment.setPattern(PATTERN_LIST);
        videoPattern = PATTERN_LIST;
    }

    private void showTips(int content, int drawableId) {
        // The server is fetched again here, so the text uses the currently bound file name even if
        // the lookup in onCreate returned null.
        mHttpServer = AppContext.getServiceManager().getServer("AVActivity/server");
        tipsView.setVisibility(View.VISIBLE);
        tipsView.setText(getString(content) + mHttpServer.getBindFileName());

        Drawable icon = getResources().getDrawable(drawableId);
        // Bounds must be set here, because setCompoundDrawablesRelative draws the drawable at its
        // existing bounds.
        icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
        tipsView.setCompoundDrawablesRelative(icon, null, null, null);
    }

    private void showAudioList() {
        // The pattern toggle is hidden and disabled, because only the video list has patterns.
        patternImageView.setVisibility(View.GONE);
        patternImageView.setClickable(false);

        RadioButton audioRB = findViewById(R.id.id_media_type_audio);
        audioRB.setChecked(true);

        // Each fragment is created once and reused; the other fragment is removed first so the
        // container holds one list at a time.
        if (audioListFragment == null) {
            audioListFragment = AudioListFragment.newInstance();
        }
        if (videoListFragment != null) {
            FragmentUtil.removeFragment(fragmentManager, videoListFragment);
        }
        FragmentUtil.addFragment(R.id.activity_content, fragmentManager, audioListFragment);
        isVideo = false;
    }

    private void showCurrentList() {
        if (isVideo) {
            showVideoList();

        } else {
            showAudioList();
        }
    }

    private void showVideoList() {
        patternImageView.setVisibility(View.VISIBLE);
        patternImageView.setClickable(true);
        RadioButton videoRB = findViewById(R.id.id_media_type_video);
        videoRB.setChecked(true);
        if (videoListFragment == null) {
            // videoPattern is used only when the fragment is created; later changes reach the
            // fragment through setPattern.
            videoListFragment = VideoListFragment.newInstance(videoPattern);
        }
        if (audioListFragment != null) {
            FragmentUtil.removeFragment(fragmentManager, audioListFragment);
        }
        FragmentUtil.addFragment(R.id.activity_content, fragmentManager, videoListFragment);
        isVideo = true;

        // Re-syncs the icon and tag with videoPattern; any value other than 0 or 1 leaves them
        // unchanged.
        if (1 == videoPattern) {
            showListPatternIcon();
        } else if (PATTERN_LIST == videoPattern) {
            showChartPatternIcon();
        }
    }
}
