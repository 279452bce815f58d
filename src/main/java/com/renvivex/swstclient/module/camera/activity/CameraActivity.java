/*
 * Runs a screen that previews the camera and streams its encoded video to a server. A
 * CameraRecorder on a TextureView is built once the window gains focus, and its encoded config and
 * frames go out through the app's stream sender, whose send results come back to
 * operationComplete. The first press of the record control opens the connect flow, and EventBus
 * events then drive the timer, the grab button and CameraLivingStatusHelper. On a phone, onStop
 * may release the camera into a snapshot that onStart rebuilds, and each exit finishes the task so
 * onDestroy stops capture.
 */
package com.renvivex.swstclient.module.camera.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.AppContext;

import camera.CameraRecorder;

import com.renvivex.libscreencamera.MediaCodecInitException;
import com.renvivex.libscreencamera.base.DrawTarget;
import com.renvivex.libscreencamera.base.SurfaceDrawTask2;
import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.base.activity.GrabableBaseActivity;
import com.renvivex.swstclient.module.base.component.Component;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.CameraAction;
import com.renvivex.swstclient.module.base.component.action.ConnectServerAction;
import com.renvivex.swstclient.module.base.component.action.ActionEvent;
import com.renvivex.swstclient.module.base.component.params.DpConverter;
import com.renvivex.swstclient.module.base.util.ClickThrottle;
import com.renvivex.swstclient.module.base.util.DeviceUtils;
import com.renvivex.swstclient.module.base.util.EventTracker;
import com.renvivex.swstclient.module.base.util.TimeUtils;
import com.renvivex.swstclient.module.base.util.ToastUtils;
import com.renvivex.swstclient.module.camera.R;
import com.renvivex.swstclient.module.camera.helper.CameraLivingStatusHelper;
import com.renvivex.swstclient.module.camera.helper.OrientationSensor;
import com.renvivex.swstclient.module.camera.helper.PendingStatusHolder;
import com.renvivex.swstclient.module.camera.logic.CameraLogic;
import com.renvivex.swstclient.module.network.StreamClient;

import connect.ConnectCallback;

import dialog.DialogCallback;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.util.concurrent.TimeUnit;

import io.reactivex.functions.Consumer;

import render.FrameSession;

import sessionlistener.FrameSessionListener;

/**
 * 摄像头推流
 */
public class CameraActivity extends GrabableBaseActivity
    implements View.OnClickListener, Chronometer.OnChronometerTickListener, ConnectCallback, FrameSessionListener,
    SurfaceDrawTask2.SurfaceCallback, ChannelFutureListener, OrientationSensor.OrientationListener, DialogCallback,
    Component {

  /**
   * Tag value on the record control meaning the next click starts or resumes streaming.
   */
  private static final int FLAG_ENABLED = 1;

  /**
   * Tag value on the record control meaning the next click pauses streaming.
   */
  private static final int FLAG_DISABLED = 0;

  /**
   * Delay before a clarity change reaches the helper, so that only the last of several quick taps
   * is applied.
   */
  private static final int STATUS_MESSAGE_DELAY_MS = 300;

  private Handler messageHandler;

  private FrameLayout previewContainer;

  private ImageView recordControlView;

  private TextView clarityTextView;

  private Chronometer timeChronometer;

  private OrientationSensor orientationHelper;

  /**
   * Milliseconds shown by the timer, advanced by one second per tick; it is never reset, so the
   * count carries on across pause and resume.
   */
  private long elapsedTime;

  private ImageView flashlightView;

  private ImageView tipsImageView;

  private ObjectAnimator blinkAnimator;

  private CameraLogic cameraLogic;

  private TextureView textureView;

  /**
   * Stays true until the first start press, which opens the connect flow instead of starting the
   * timer directly; stopCapture sends its exit messages only once this is false.
   */
  private boolean firstStart = true;

  private CameraLivingStatusHelper livingStatusHelper;

  /**
   * Cleared by handleServerStop so that no later focus change or onStart builds a new preview.
   */
  private boolean startAllowed = true;

  /**
   * True once the encoder's config has been sent since the last clarity or resolution change;
   * until then frames are sent without calling pauseIfStreaming.
   */
  private boolean hasFrame;

  /**
   * Set on connect success; decides in handleServerStop whether running time is reported or a
   * failure is tracked.
   */
  private boolean connected;

  /**
   * Uptime in milliseconds when the stream connected, or 0 when not connected or already reported.
   */
  private long streamStartTime;

  /**
   * Decides whether the camera is released on stop and rebuilt on start, and holds the helper
   * snapshot between those two calls.
   */
  private final PendingStatusHolder startPolicy = new PendingStatusHolder();

  /**
   * Snapshot taken from startPolicy just before the recorder is rebuilt; initRecorder consumes it
   * and sets it back to null.
   */
  private CameraLivingStatusHelper.StatusSnapshot pendingLivingStatus;

  /**
   * Set by resetGrabState and read in onDestroy, so a server-triggered exit does not send its own
   * exit command back.
   */
  private boolean exitFromServer = false;

  private CameraRecorder recorder;

  private Dialog overrangeDialog;

  /**
   * Fully tears down the preview for a background stop: the helper is told it went to the
   * background and is unbound, the TextureView is detached and removed from the layout, and the
   * recorder is released. Clearing hasFrame makes the rebuilt encoder resend its config before
   * frames pause the helper again.
   */
  private void releaseCamera() {
    if (livingStatusHelper != null) {
      livingStatusHelper.onBackground();
      livingStatusHelper.unbindRecorder();
    }
    hasFrame = false;
    if (textureView != null) {
      textureView.setSurfaceTextureListener(null);
      previewContainer.removeView(textureView);
      textureView = null;
    }
    if (recorder != null) {
      recorder.release();
      recorder = null;
    }
  }

  /**
   * Ends the session for good. The window-count and exit messages are sent only if streaming was
   * started at least once. Unlike releaseCamera, the TextureView reference is only dropped, not
   * removed from the layout.
   */
  private void stopCapture(boolean isExit) {
    if (!firstStart) {
      EventBus.getInstance()
          .post(
              new ConnectServerAction<>(
                  "ConnectServerLogic.action_reduce_window_num"));
      if (!isExit) { // 非服务端触发的退出才发送退出命令
        EventBus.getInstance().post(new CameraAction("CameraLogic.action_exit"));
      }
    }
    if (livingStatusHelper != null) { // none when the preview never came up
      livingStatusHelper.stopController();
    }
    timeChronometer.stop();
    startPolicy.clear();
    pendingLivingStatus = null;
    if (recorder != null) {
      recorder.release();
      recorder = null;
    }
    textureView = null;
    releaseOrientationHelper();
  }

  private void resetConnectMode() {
    connectModeManager.reset();
  }

  @Override
  protected boolean isInPlayMode() {
    return true;
  }

  @Override
  protected void resetGrabState(boolean isExit) {
    super.resetGrabState(isExit);
    exitFromServer = isExit;
    finishAndRemoveTask();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Mirroring is switched off before the layout and recorder are created.
    AppContext.getConfigProvider().getConfig().setMirroring(false);
    setContentView(R.layout.activity_camera);
    initViews();
    initOrientationHelper();
    cameraLogic = new CameraLogic();
    overrangeDialog = AppContext.getDialogHelper().createOutOfRangeDialog(this, this);
    // Registered here because initOrientationHelper has just created the sensor.
    orientationHelper.addListener(this);
    initMessageHandler();
    connectModeManager.setCallback(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    connectModeManager.setCallback(null);
    XLog.debug(TAG, "onDestroy isExitFromServer: " + exitFromServer);
    handleServerStop(exitFromServer);
    // Observers are dropped half a second later rather than at once; releaseObservers also nulls
    // messageHandler.
    messageHandler.postDelayed(this::releaseObservers, 500);
  }

  private void handleServerStop(boolean isExit) {
    startAllowed = false;
    resetConnectMode();
    if (messageHandler != null) {
      // Drops any pending clarity change so setBitrate is not called on a stopped helper.
      messageHandler.removeMessages(273);
    }
    stopCapture(isExit);
    if (connected) {
      reportRunningTime();
    } else {
      EventTracker.track("client_camera_failure");
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    XLog.debug(TAG, "onStart");
    // When onStop released the camera, the rebuild is posted to the preview container so it runs
    // later on the UI thread; otherwise only the helper is told the screen is back.
    if (startPolicy.canRestore(isPhoneMode(), startAllowed, recorder != null)) {
      previewContainer.post(this::startPreviewIfAllowed);
    } else if (livingStatusHelper != null && isPhoneMode()) {
      livingStatusHelper.onForeground();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    XLog.debug(TAG, "onStop");
    previewContainer.setBackgroundColor(Color.BLACK);
    boolean inPhoneMode = isPhoneMode();
    boolean hasRecorder = recorder != null;
    CameraLivingStatusHelper.StatusSnapshot snapshot =
        livingStatusHelper == null ? null : livingStatusHelper.createSnapshot();
    // If the policy keeps a snapshot, the camera is released completely; otherwise it is kept and
    // the helper only hears about the background state.
    if (startPolicy.storeSnapshotIf(inPhoneMode, hasRecorder, snapshot)) {
      releaseCamera();
    } else if (livingStatusHelper != null && isPhoneMode()) {
      livingStatusHelper.onBackground();
    }
  }

  @Override
  public void onCancelRequest() {
    resetGrabState(false);
    EventTracker.track("client_camera_cancel_request");
  }

  @Override
  public void onExitByServer() {
    resetGrabState(true);
  }

  @Override
  public void onExitByUser() {
    resetGrabState(false);
  }

  @Override
  protected View getExtraView() {
    return null;
  }

  @Override
  public void onPreDraw(DrawTarget target) {

  }

  @Override
  public void onDrawn(DrawTarget target) {
    livingStatusHelper.markStart();
  }

  @Override
  public void onSessionFinished(FrameSession session) {
    livingStatusHelper.onFrameSessionFinished();
  }

  @Override
  public void onChronometerTick(Chronometer chronometerView) {
    // Each tick adds one second; e.g. after 65 ticks elapsedTime is 65000 ms, formatted through
    // TimeUtils.
    elapsedTime += 1000;
    chronometerView.setText(TimeUtils.formatDuration(elapsedTime, "time_long_type"));
  }

  @Override
  public void onClick(View clickedView) {
    if (clickedView.getId() == R.id.camera_flashlight_imageView) {
      toggleFlashlight();
    } else if (clickedView.getId() == R.id.camera_control_imageView) {
      toggleRecording();
    } else if (clickedView.getId() == R.id.camera_cancel_textView) {
      resetGrabState(false);
      EventTracker.track("client_camera_cancel");
    } else if (clickedView.getId() == R.id.camera_clarity_textView) {
      toggleClarity();
    } else if (clickedView.getId() == R.id.id_camera_preview) {
      // The preview TextureView carries this id from initPreview, so a tap on the preview asks the
      // recorder to focus.
      if (recorder != null) {
        recorder.focus();
      }
    }
  }

  @Override
  public void onFrameEncoded(byte[] data, int length, long timestampUs) {
    // Once config has gone out, the helper is paused before each frame is sent; operationComplete
    // resumes it when that send finishes.
    if (hasFrame) {
      livingStatusHelper.pauseIfStreaming();
    }
    // This activity is passed as the send listener, so each send's result arrives in
    // operationComplete.
    AppContext.getStreamSender().sendFrame(StreamClient.TYPE_VIDEO, data, length, this, true);
  }

  @Override
  public void onConfigEncoded(byte[] data, int length, long timestampUs) {
    hasFrame = true;
    AppContext.getStreamSender().sendConfig(TAG, data, length);
  }

  @Override
  public void onError(int code, String message) {
    // A permission error closes the screen as a server-style exit, so no exit command is sent.
    if (code == CameraRecorder.ERROR_PERMISSION) {
      ToastUtils.show(this, getString(R.string.camera_permission_tips));
      resetGrabState(true);
    } else if (code == 1) {
      XLog.warn(TAG, "MediaCodec start error (may be due to background state): " + message);
      // 仅在推流状态下上报失败事件
      if (livingStatusHelper != null && livingStatusHelper.getLivingStatus() == CameraLivingStatusHelper.LocalStatus.Living) {
        EventTracker.track("client_camera_failure");
      }
    } else {
      XLog.error(TAG, message);
      EventTracker.track("client_camera_failure");
      reportRunningTime();
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Builds the first preview, and a new one whenever the recorder has been released and starting
    // is still allowed.
    if (recorder == null && startAllowed) {
      initPreview();
    }
  }

  /**
   * The tag holds the clarity the click applies, and the text shows the one the next click will
   * apply. E.g. from the initial SMOOTH tag, a click queues SMOOTH for the helper, retags to HD
   * and shows the HD label. hasFrame is cleared and the helper resumed so the stream restarts
   * cleanly at the new setting.
   */
  private void toggleClarity() {
    hasFrame = false;
    livingStatusHelper.resumeIfStreaming();
    if ((int) clarityTextView.getTag() == CameraRecorder.CLARITY_SMOOTH) {
      postStatusDelayed(CameraRecorder.CLARITY_SMOOTH);
      clarityTextView.setTag(CameraRecorder.CLARITY_HD);
      clarityTextView.setText(getString(R.string.camera_hd));
      EventTracker.trackEventParam("client_camera_mode", "clarity_mode", "Smooth");
    } else if ((int) clarityTextView.getTag() == CameraRecorder.CLARITY_HD) {
      postStatusDelayed(CameraRecorder.CLARITY_HD);
      clarityTextView.setTag(CameraRecorder.CLARITY_SMOOTH);
      clarityTextView.setText(getString(R.string.camera_smooth));
      EventTracker.trackEventParam("client_camera_mode", "clarity_mode", "HD");
    }
  }

  private void toggleRecording() {
    // 首次点击开始时检查锁定模式
    if (firstStart && DeviceUtils.checkLockModeAndNotify(this)) {
      return; // 如果在锁定模式中，不执行开始操作
    }

    // FLAG_ENABLED means start or resume. The first time, it opens the connect flow, and the timer
    // starts only when connect succeeds; later times start the timer and show the grab button
    // directly.
    if ((int) recordControlView.getTag() == FLAG_ENABLED) {
      ClickThrottle.reset();

      if (firstStart) {
        connectModeManager.show(this, false);
        firstStart = false;
        clarityTextView.setVisibility(View.VISIBLE);
        tipsImageView.setVisibility(View.VISIBLE);
        EventTracker.onPageStart("camera");
        EventTracker.track("client_camera_start");
      } else {
        timeChronometer.start();
        findViewById(R.id.grab_screen_button).setVisibility(View.VISIBLE);
      }
      showRecordingState();
    } else if ((int) recordControlView.getTag() == FLAG_DISABLED) {
      showPausedState();
      EventTracker.track("client_camera_pause");
    }
  }

  private void showRecordingState() {
    recordControlView.setTag(FLAG_DISABLED);
    recordControlView.setImageResource(R.drawable.icon_camera_record_stop);
    startBlinkAnimation();
    livingStatusHelper.start();
  }

  private void showPausedState() {
    cancelBlinkAnimation();
    recordControlView.setTag(FLAG_ENABLED);
    recordControlView.setImageResource(R.drawable.icon_camera_record_start);
    timeChronometer.stop();
    livingStatusHelper.pause();
  }

  private void startBlinkAnimation() {
    // Fades the tips icon from opaque to clear and back once a second, repeating until
    // cancelBlinkAnimation ends it.
    blinkAnimator = ObjectAnimator.ofFloat(tipsImageView, "alpha", 1.f, 0.f, 1.f);
    blinkAnimator.setDuration(1000);
    blinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
    blinkAnimator.setRepeatMode(ValueAnimator.RESTART);
    blinkAnimator.start();
  }

  private void cancelBlinkAnimation() {
    if (blinkAnimator != null && blinkAnimator.isRunning()) {
      blinkAnimator.end();
    }
  }

  /**
   * The tag holds the setting this click applies. A view tagged ON turns the light on and is
   * retagged OFF, so the next click turns it off. Nothing happens before a recorder exists.
   */
  private void toggleFlashlight() {
    if (recorder == null) {
      return;
    }
    if ((int) flashlightView.getTag() == CameraRecorder.FLASHLIGHT_ON) {
      recorder.setFlashlight(CameraRecorder.FLASHLIGHT_ON);
      showFlashlightOff();
    } else if ((int) flashlightView.getTag() == CameraRecorder.FLASHLIGHT_OFF) {
      recorder.setFlashlight(CameraRecorder.FLASHLIGHT_OFF);
      showFlashlightOn();
    }
  }

  private void showFlashlightOff() {
    flashlightView.setTag(CameraRecorder.FLASHLIGHT_OFF);
    flashlightView.setImageResource(R.drawable.icon_camera_flashlight_off);
    EventTracker.track("client_camera_light_close");
  }

  private void showFlashlightOn() {
    flashlightView.setTag(CameraRecorder.FLASHLIGHT_ON);
    flashlightView.setImageResource(R.drawable.icon_camera_flashlight_on);
    EventTracker.track("client_camera_light_open");
  }

  /**
   * 重建相机预览
   */
  private void initPreview() {
    // A new TextureView is made on each rebuild because releaseCamera removes and drops the old
    // one.
    textureView = new TextureView(CameraActivity.this);
    textureView.setOnClickListener(this);
    textureView.setId(R.id.id_camera_preview);
    initRecorder();
    // Inserted at index 0 so the preview sits beneath the controls declared in the layout.
    previewContainer.addView(textureView, 0,
        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
  }

  private void initRecorder() {
    try {
      // The recorder is created at HD clarity with a 1920x1080 size.
      recorder = new CameraRecorder(this, CameraRecorder.CLARITY_HD, 1920, 1080);
    } catch (MediaCodecInitException e) {
      e.printStackTrace();
      // Without an encoder nothing can be streamed: the user is told and the screen closes.
      ToastUtils.show(this, getString(R.string.camera_encoder_error));
      resetGrabState(false);
    }
    // If the encoder failed, recorder stays null and setup stops here while the screen closes.
    if (recorder == null) {
      return;
    }
    recorder.addListener(this);
    recorder.setSurfaceListener(this);
    // The recorder receives the TextureView's surface events itself.
    textureView.setSurfaceTextureListener(recorder);
    // An existing helper with no pending snapshot is just rebound to the new recorder. Otherwise a
    // new helper is built and given the snapshot's status and resolution. On the very first
    // preview both are null, so a fresh helper is created.
    if (livingStatusHelper != null && pendingLivingStatus == null) {
      livingStatusHelper.bindRecorder(recorder);
    } else {
      livingStatusHelper = new CameraLivingStatusHelper(recorder);
      livingStatusHelper.restoreSnapshot(pendingLivingStatus);
      livingStatusHelper.restoreResolution(pendingLivingStatus);
      pendingLivingStatus = null;
    }
  }

  /**
   * 延时处理清晰度切换消息
   */
  private void initMessageHandler() {
    messageHandler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        // Message 273 carries the clarity value in arg1 and is passed to the helper as its bitrate
        // setting.
        if (msg.what == 273) {
          livingStatusHelper.setBitrate(msg.arg1);
        }
      }
    };
  }

  private void initOrientationHelper() {
    // The sensor starts from the display's current rotation and is resumed only when the device
    // reports it as available.
    orientationHelper =
        new OrientationSensor(CameraActivity.this, getWindowManager().getDefaultDisplay().getRotation());
    if (orientationHelper.isAvailable()) {
      orientationHelper.resume();
    }
  }

  private void initViews() {
    previewContainer = findViewById(R.id.camera_activity_frameLayout);
    flashlightView = findViewById(R.id.camera_flashlight_imageView);
    recordControlView = findViewById(R.id.camera_control_imageView);
    tipsImageView = findViewById(R.id.camera_tips_imageView);
    findViewById(R.id.camera_cancel_textView).setOnClickListener(this);
    clarityTextView = findViewById(R.id.camera_clarity_textView);
    timeChronometer = findViewById(R.id.camera_time_chronometer);
    // Clarity stays hidden until the first start press makes it visible.
    clarityTextView.setVisibility(View.GONE);
    flashlightView.setOnClickListener(this);
    // INVISIBLE rather than GONE keeps the flashlight's space in the layout on Chrome OS.
    flashlightView.setVisibility(DeviceUtils.isChromeOs(this) ? View.INVISIBLE : View.VISIBLE);
    recordControlView.setOnClickListener(this);
    clarityTextView.setOnClickListener(this);
    timeChronometer.setOnChronometerTickListener(this);
    // The initial tag is SMOOTH, so the first clarity click applies SMOOTH and relabels to HD.
    clarityTextView.setTag(CameraRecorder.CLARITY_SMOOTH);
    clarityTextView.setText(getString(R.string.camera_smooth));
    recordControlView.setTag(FLAG_ENABLED);
    recordControlView.setImageResource(R.drawable.icon_camera_record_start);
    timeChronometer.setText(TimeUtils.formatDuration(elapsedTime, "time_long_type"));
    // Sets the flashlight tag to ON so the first click turns the light on.
    showFlashlightOn();
    EventTracker.trackEventParam("client_camera_mode", "clarity_mode", "HD");
  }

  @Override
  protected int getHintFlag() {
    return 2;
  }

  @Override
  protected void onExitKeyPressed() {
    resetGrabState(false);
    EventTracker.track("client_camera_cancel");
  }

  @NonNull
  @Override
  protected ImageButton createGrabButton() {
    return findViewById(R.id.grab_screen_button);
  }

  private void releaseObservers() {
    // Clears this screen's subscriptions and the logic's observers; messageHandler is nulled, and
    // postStatusDelayed rebuilds it if needed.
    removeObserver();
    cameraLogic.removeObserver();
    cameraLogic = null;
    messageHandler = null;
  }

  // ************* START  Component ************* //
  @Override
  public void registerObserver() {
    super.registerObserver();

    // 接收到开始通知
    disposables.add(EventBus.observe(CameraAction.class,
        new String[]{"CameraLogic.action_connect_success"}).subscribe(
        new Consumer<CameraAction>() {
          @Override
          public void accept(CameraAction cameraAction) {
            // Connect succeeded: the timer starts here for the first session, and the grab button
            // appears only when the connect mode neither disables nor hides grabbing.
            connectModeManager.dismiss(CameraActivity.this);
            timeChronometer.start(); // 开始计时
            if (!connectModeManager.isGrabDisabled() && !connectModeManager.isGrabHidden()) {
              View button = findViewById(R.id.grab_screen_button);
              button.setVisibility(View.VISIBLE);
              // The hint is posted to the button so it runs after the now-visible button has been
              // laid out.
              button.post(new Runnable() {
                @Override
                public void run() {
                  showHint();
                }
              });
            }
            livingStatusHelper.onConnected();
            connected = true;
            // Running time is measured from this uptime value until reportRunningTime.
            streamStartTime = SystemClock.uptimeMillis();
          }
        }));

    // 连接失败
    disposables.add(EventBus.observe(CameraAction.class,
        new String[]{"CameraLogic.action_connect_failed"}).subscribe(
        new Consumer<CameraAction>() {
          @Override
          public void accept(CameraAction cameraAction) {
            connectModeManager.dismiss(CameraActivity.this);
            ToastUtils.show(CameraActivity.this, getString(R.string.camera_play_error));
          }
        }));

    // 连接失败
    disposables.add(EventBus.observe(CameraAction.class, new String[]{"CameraLogic.action_response_failure"}
        ).subscribe(new Consumer<CameraAction>() {
          @Override
          public void accept(CameraAction cameraAction) throws Exception {
            connectModeManager.dismiss(CameraActivity.this);
            AppContext.getDialogHelper().showResponseFailure(CameraActivity.this, cameraAction.getArg2(), null);
          }
        }));

    // 超出最大投屏数
    disposables.add(EventBus.observe(CameraAction.class, new String[]{"CameraLogic.action_response_out_of_range"}
        ).subscribe(new Consumer<CameraAction>() {
          @Override
          public void accept(CameraAction cameraAction) {
            connectModeManager.dismiss(CameraActivity.this);
            overrangeDialog.show();
          }
        }));

    // 接收到分辨率改变
    disposables.add(EventBus.observe(ActionEvent.class,
        new String[]{"BaseVideoStreamLogic.action_change_resolution"}).subscribe(EventBus.wrapConsumer(
        new Consumer<ActionEvent<DpConverter>>() {
          @Override
          public void accept(ActionEvent<DpConverter> event) {
            // A new size forces a fresh config: hasFrame is cleared and the helper resumed before
            // it applies the width and height.
            hasFrame = false;
            livingStatusHelper.resumeIfStreaming();
            livingStatusHelper.setResolution(event.getParams().getWidth(), event.getParams().getHeight());
          }
        })));

    // 收到退出指令
    disposables.add(EventBus.observe(ActionEvent.class,
        new String[]{"BaseVideoStreamLogic.action_server_exit"}).subscribe(new Consumer<ActionEvent>() {
      @Override
      public void accept(ActionEvent action) {
        // Each branch ends in a server-style exit: arg1 2 waits for the message dialog to be
        // dismissed, 1 exits at once, and any other value shows a transmit-failure toast first.
        if (action.getArg1() == 2) {
          AppContext.getDialogHelper().showMessage(CameraActivity.this, R.string.race_screen, new Runnable() {
            @Override
            public void run() {
              resetGrabState(true);
            }
          });
        } else if (action.getArg1() == 1) {
          resetGrabState(true);
        } else {
          ToastUtils.show(CameraActivity.this, getString(R.string.transmit_failed));
          resetGrabState(true);
        }
      }
    }));

    disposables.add(EventBus.observe(CameraAction.class,
        new String[]{"CameraLogic.action_server_exit"}).subscribe(new Consumer<CameraAction>() {
      @Override
      public void accept(CameraAction cameraAction) {
        connectModeManager.dismiss(CameraActivity.this);
        ToastUtils.show(CameraActivity.this, getString(R.string.camera_play_error));
      }
    }));

    // 服务端返回拒绝
    disposables.add(EventBus.observe(CameraAction.class,
        new String[]{"CameraLogic.action_server_deny"}).subscribe(new Consumer<CameraAction>() {
      @Override
      public void accept(CameraAction serverDeny) {
        connectModeManager.dismiss(CameraActivity.this);
        connectModeManager.showServerDeny(CameraActivity.this, false);
      }
    }));

    // 接收到关键帧请求
    disposables.add(EventBus.observe(ActionEvent.class, new String[]{"BaseVideoStreamLogic.action_server_sync_key_frame"})
    .throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(action -> {
      onSyncKeyFrame(action);
    }));
  }

  @Override
  public void removeObserver() {
    disposables.clear();
  }

  private void onSyncKeyFrame(ActionEvent event) throws Exception {
    if (recorder != null) {
      recorder.requestKeyFrame();
    }
  }
  // ************* END  Component ************* //

  @Override
  public void onNoFrame() {
    livingStatusHelper.throttleUpdate();
  }

  @Override
  public void operationComplete(ChannelFuture future) throws Exception {
    // A failed send is reported to the recorder on the UI thread, since this callback may arrive
    // on a network thread.
    if (future != null && !future.isSuccess()) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (recorder != null) {
            recorder.onSendFailed();
          }
        }
      });
    }
    // Runs for every completed send, success or failure, matching the pause done before the send.
    if (livingStatusHelper != null) {
      livingStatusHelper.resumeIfStreaming();
    }
  }

  @Override
  protected void onCommandLinkReconnection() {
    super.onCommandLinkReconnection();
    XLog.debug(TAG, "onCommandLinkReconnection: " + livingStatusHelper.getLivingStatus());
    // After the command link comes back, the logic restarts unless the helper has stopped.
    if (livingStatusHelper.getLivingStatus() != CameraLivingStatusHelper.LocalStatus.Stopped) {
      cameraLogic.restart();
    }
  }

  private void reportRunningTime() {
    // Resetting to 0 makes sure one connection is reported at most once, even if both onError and
    // handleServerStop reach here.
    if (streamStartTime != 0) {
      EventTracker.trackTime("client_camera_running_time", streamStartTime);
      streamStartTime = 0;
    }
  }

  private boolean isPhoneMode() {
    return !DeviceUtils.isChromeOs(this);
  }

  @Override
  public void onOrientationChanged(int orientation) {
    // Orientation is ignored on Chrome OS, the same test isPhoneMode makes.
    if (DeviceUtils.isChromeOs(this)) {
      return;
    }
    if (livingStatusHelper != null) {
      livingStatusHelper.setDirection(orientation);
    }
  }

  private void postStatusDelayed(int clarity) {
    if (messageHandler == null) {
      initMessageHandler();
    }
    // Any clarity change still waiting is dropped, so only the newest one is applied 300 ms after
    // the last tap.
    messageHandler.removeMessages(273);
    Message message = Message.obtain();
    message.what = 273;
    message.arg1 = clarity;
    messageHandler.sendMessageDelayed(message, STATUS_MESSAGE_DELAY_MS);
  }

  private void startPreviewIfAllowed() {
    // Checked again because state may have changed between posting in onStart and this run.
    if (!startPolicy.canRestore(isPhoneMode(), startAllowed, recorder != null)) {
      return;
    }
    // The stored snapshot is handed on for initRecorder to rebuild the helper from.
    pendingLivingStatus = startPolicy.takeSnapshot();
    if (recorder == null) {
      initPreview();
    }
    if (livingStatusHelper != null) {
      livingStatusHelper.onForeground();
    }
  }

  private void releaseOrientationHelper() {
    if (orientationHelper != null) {
      orientationHelper.removeListener(this);
      orientationHelper.pause();
      orientationHelper.release();
    }
    orientationHelper = null;
    // The hint is suppressed together with the sensor teardown when capture stops.
    suppressHint();
  }
}
