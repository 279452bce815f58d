/*
 * Runs a screen-preview session that a server requests. An ask-preview event stores the server
 * port, video size and ctcp flag, then requests a MediaProjection from ScreenHelper with this
 * fragment as the callback. A granted projection gets a stop/visibility callback, is handed to the
 * ScreenMirrorController, and the stream client connects in mode 2. A mode-2 connect-success event
 * then starts capture and registers a configuration-change receiver that resizes the stream on
 * rotation. Projection stop, server exit, back press, resetPreview and onDestroy all end in
 * stopPreview, which tears this chain down in reverse. The previewing flag gates the receiver and
 * back handling.
 */
package com.renvivex.swstclient.module.screen.fragment;

import io.reactivex.functions.Consumer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.AppContext;

import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.ScreenProjectionAction;
import com.renvivex.swstclient.module.base.component.action.ActionEvent;
import com.renvivex.swstclient.module.base.component.params.PreviewParams;
import com.renvivex.swstclient.module.base.fragment.BaseFragment;
import com.renvivex.swstclient.module.base.util.AppConstants;
import com.renvivex.swstclient.module.base.util.DeviceUtils;
import com.renvivex.swstclient.module.base.util.OrientationUtils;
import com.renvivex.swstclient.module.screen.ScreenRecordService;
import com.renvivex.swstclient.module.screen.ScreenRecordServiceNormal;
import com.renvivex.swstclient.module.screen.helper.ScreenHelper;
import com.renvivex.swstclient.module.screen.helper.ScreenMirrorController;

public class ScreenPreviewFragment extends BaseFragment implements ScreenHelper.ProjectionCallback {
    /**
     * Set true as soon as a projection is requested, before permission is granted or capture
     * starts; only stopPreview clears it.
     */
    private boolean previewing;
    private ScreenMirrorController screenStreamer;
    private int serverPort;
    private Context context;

    /**
     * Projection owned by the current session: set in onProjectionAvailable and dropped in
     * releaseProjection, together with the callback registered on it.
     */
    private MediaProjection mediaProjection;
    private MediaProjection.Callback projectionCallback;

    /**
     * Orientation and screenWidth are the baseline that OrientationUtils.detect compares against;
     * both are captured at receiver registration and updated after each accepted change, and
     * orientation is reset to 0 on unregister.
     */
    private int orientation;
    private int screenWidth;
    private int videoWidth;
    private int videoHeight;
    /**
     * Clarity-derived scale, read once when the streamer is created and passed to startScreen.
     */
    private float scaleRatio;

    /**
     * Guards against double registration and against unregistering a receiver that was never
     * registered.
     */
    private boolean receiverRegistered = false;
    private boolean supportCtcp;
    /**
     * Consulted only so that stopping the preview does not stop a record service the projection
     * fragment is still using.
     */
    private ScreenProjectionFragment projectionFragment;

    // 方向变化时按新的屏幕尺寸调整推流分辨率
    private BroadcastReceiver orientationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Configuration broadcasts keep arriving between sessions; they are ignored unless a
            // preview is active.
            if (!previewing) {
                return;
            }
            int newOrientation = context.getResources().getConfiguration().orientation;
            // Only a result that is valid and changed either orientation or size is applied;
            // anything else leaves the baseline untouched.
            OrientationUtils.OrientationResult result = OrientationUtils.detect(context, orientation, screenWidth);
            if (result.orientationChanged || result.sizeChanged) {
                if (result.valid) {
                    OrientationUtils.apply(className, result, newOrientation);

                    // The baseline moves to the new state, so the next broadcast is compared with
                    // it rather than with the registration-time values.
                    screenWidth = result.width;
                    orientation = newOrientation;

                    // The baseline is updated even when the streamer is not running; only the
                    // resolution change is skipped.
                    if (screenStreamer != null && screenStreamer.isRunning()) {
                        screenStreamer.adjustResolution(result.width, result.height);
                    }
                }
            }
        }
    };

    /**
     * The callback is kept in projectionCallback so releaseProjection can unregister it, and it
     * runs on the main looper. A system-side stop of the projection ends the whole preview through
     * stopPreview.
     */
    private void bindCaptureCallback() {
        if (mediaProjection != null) {
            projectionCallback = new MediaProjection.Callback() {
                @Override
                public void onCapturedContentVisibilityChanged(boolean isVisible) {
                    // Visibility changes only toggle audio capture on API 34 (UPSIDE_DOWN_CAKE)
                    // and above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        if (screenStreamer != null) {
                            XLog.info(className, "preview captured content visible: " + isVisible);
                            screenStreamer.setAudioCaptureActive(isVisible);
                        }
                    }
                }

                @Override
                public void onStop() {
                    super.onStop();
                    XLog.warn(className, "onMediaProjectionStop:" + mediaProjection);
                    stopPreview();
                }
            };
            mediaProjection.registerCallback(projectionCallback, new Handler(Looper.getMainLooper()));
        }
    }

    /**
     * Sent when the projection comes back null, meaning permission was refused or the request
     * failed.
     */
    private void sendPreviewDeny() {
        EventBus.getInstance().post(new ScreenProjectionAction<>("ScreenProjectionLogic.action_client_preview_deny"));
    }

    /**
     * Called from onCreateView; later methods use screenStreamer without a null check, so they
     * rely on the view having been created first.
     */
    private void initStreamer() {
        scaleRatio = AppConstants.ClarityOption.getScale(AppContext.getBaseModule().getConfig().getClarity());
        screenStreamer = new ScreenMirrorController();
    }

    public static ScreenPreviewFragment newInstance() {
        return new ScreenPreviewFragment();
    }

    /**
     * Parameters are stored before the projection request because onProjectionAvailable and
     * startScreenService read them later, possibly synchronously if a projection is already
     * cached.
     */
    private void configure(int serverPort, int videoWidth, int videoHeight, boolean supportCtcp) {
        XLog.debug(className, "serverPort:" + serverPort + " supportCtcp:" + supportCtcp);
        this.serverPort = serverPort;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.supportCtcp = supportCtcp;

        startScreenProjection();
    }

    /**
     * Registered on the application context, the same context unregisterOrientationReceiver uses,
     * so the pair always matches.
     */
    private void registerOrientationReceiver() {
        // 避免重复注册
        if (receiverRegistered) {
            return;
        }

        // Starting width for the rotation baseline; orientation is recorded just after
        // registration.
        screenWidth = DeviceUtils.getScreenWidth();
        Context appContext = AppContext.getBaseModule().getApplicationContext();
        ContextCompat.registerReceiver(appContext, orientationReceiver,
                new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED),
                ContextCompat.RECEIVER_EXPORTED);
        receiverRegistered = true;
        // 记录注册时的初始方向
        orientation = appContext.getResources().getConfiguration().orientation;
        XLog.debug(className, "OrientationReceiver registered (app context), init orientation=" + orientation);
    }

    /**
     * Clearing ScreenHelper's cached projection makes the next requestScreenProjection launch a
     * fresh permission request instead of reusing this one.
     */
    private void releaseProjection() {
        if (mediaProjection != null && projectionCallback != null) {
            mediaProjection.unregisterCallback(projectionCallback);
        }
        mediaProjection = null;
        projectionCallback = null;
        ScreenHelper.getInstance().clearMediaProjection();
    }

    /**
     * The callback must be set before the request, because requestScreenProjection calls it
     * immediately when a projection is already cached.
     */
    private void startScreenProjection() {
        XLog.debug(className, "startScreenProjection");
        ScreenHelper.getInstance().setProjectionCallback(this);
        ScreenHelper.getInstance().requestScreenProjection();
        previewing = true;
    }

    /**
     * Reached on a mode-2 connect success. A videoWidth of 0 means no size was given, so capture
     * is skipped but the receiver is still registered.
     */
    private void startScreenService() {
        XLog.debug(className, "startScreenService: " + videoWidth);
        if (videoWidth != 0) {
            screenStreamer.startScreen(videoWidth, videoHeight, scaleRatio, false, false);
        }

        registerOrientationReceiver();
    }

    /**
     * The record service is shared with the projection fragment, so it is left running while that
     * fragment's service is active. Pre-Q uses ScreenRecordServiceNormal and Q+ uses
     * ScreenRecordService, the same split ScreenHelper.startRecordService uses to start them.
     */
    private void stopRecordService() {
        if (projectionFragment != null && projectionFragment.isScreenServiceRunning()) {
            XLog.warn(className, "ScreenProjection was already start, don't stop record service now.");
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Intent intent = new Intent(context, ScreenRecordServiceNormal.class);
            context.stopService(intent);
        } else {
            Intent intent = new Intent(context, ScreenRecordService.class);
            context.stopService(intent);
        }
    }

    /**
     * The projection and service go first, then the recorder is flushed and the client
     * disconnected. Repeat calls, such as back press followed by onDestroy, pass through
     * releaseProjection and unregisterOrientationReceiver without effect because of their null and
     * flag checks.
     */
    private void stopPreview() {
        XLog.debug(className, "screen preview stop");
        releaseProjection();
        stopRecordService();

        screenStreamer.flushRecorder();
        AppContext.getScreenModule().getStreamClient().disconnect();

        previewing = false;
        unregisterOrientationReceiver();
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for an unknown receiver. The finally
     * block still resets the flag and orientation so the next registration starts clean.
     */
    private void unregisterOrientationReceiver() {
        if (receiverRegistered) {
            try {
                AppContext.getBaseModule().getApplicationContext().unregisterReceiver(orientationReceiver);
                XLog.debug(className, "OrientationReceiver unregistered (app context)");
            } catch (IllegalArgumentException e) {
                XLog.warn(className, "OrientationReceiver was not registered: " + e.getMessage());
            } finally {
                receiverRegistered = false;
                orientation = 0;
            }
        }
    }

    public boolean isPreviewing() {
        return previewing;
    }

    /**
     * A pending request is abandoned by clearing the flag, and setMediaProjection(null) also
     * delivers null to any registered callback. If that callback is this fragment,
     * onProjectionAvailable posts a preview deny before stopPreview runs.
     */
    public void resetPreview() {
        XLog.debug(className, "screen preview reset");
        // 检查是否正在请求权限，如果是则先停止
        if (ScreenHelper.getInstance().isScreenPermissionRunning()) {
            XLog.debug(className, "Screen permission is running, stopping it");
            ScreenHelper.getInstance().setScreenPermissionRunning(false);
            ScreenHelper.getInstance().setMediaProjection(null);
        }
        stopPreview();
    }

    public void setProjectionFragment(ScreenProjectionFragment fragment) {
        projectionFragment = fragment;
    }

    @Override
    public void onProjectionAvailable(MediaProjection mediaProjection) {
        XLog.debug(className, "onHandleScreenProjection: " + mediaProjection);
        // A null projection is reported to the server as a deny, and no connection is made.
        if (mediaProjection == null) {
            sendPreviewDeny();
            return;
        }
        // 确保权限状态重置
        ScreenHelper.getInstance().setScreenPermissionRunning(false);

        this.mediaProjection = mediaProjection;
        bindCaptureCallback();

        screenStreamer.setMediaProjection(mediaProjection);
        // Mode 2 matches the mode checked in the connect-success observer, which is what starts
        // capture.
        AppContext.getScreenModule().getStreamClient().connect(serverPort, 2, supportCtcp);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Kept for stopRecordService, which needs a context to stop the service.
        context = getActivity();
        initStreamer();
        // The fragment has no visible UI; an empty View satisfies the fragment contract.
        return new View(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopPreview();
    }

    @Override
    public void registerObserver() {
        super.registerObserver();

        // Capture starts only after the stream client reports a connection in mode 2; other modes
        // belong to other flows.
        disposables.add(observeSingle(ScreenProjectionAction.class, "ScreenProjectionLogic.action_connect_success")
                    .subscribe(new Consumer<ScreenProjectionAction>() {
                        @Override
                        public void accept(ScreenProjectionAction action) throws Exception {
                            if (action.getMode() == 2) {
                                startScreenService();
                            }
                        }
                    }));

        disposables.add(observeSingle(ActionEvent.class, "BaseVideoStreamLogic.action_server_preview_exit")
                        .subscribe(new Consumer<ActionEvent>() {
                            @Override
                            public void accept(ActionEvent action) throws Exception {
                                stopPreview();
                            }
                        }));

        disposables.add(observeSingle(ActionEvent.class, "BaseVideoStreamLogic.action_server_ask_preview")
                .subscribe(EventBus.wrapConsumer(new Consumer<ActionEvent<PreviewParams>>() {
                    @Override
                    public void accept(ActionEvent<PreviewParams> action) throws Exception {
                        PreviewParams param = action.getParams();
                        // The event's object is cast to boolean and used as the ctcp support flag.
                        configure(param.getServerPort(), param.getVideoWidth(), param.getVideoHeight(), (boolean) action.getObj());
                    }
                })));
    }

    @Override
    public boolean shouldInterceptBack() {
        if (previewing) {
            stopPreview();
            return true;
        }
        return false;
    }

    @Override
    protected boolean isBackCallbackEnabled() {
        return previewing; // 仅在预览时需要拦截
    }
}
