/*
 * Runs the client side of screen mirroring: it gets a MediaProjection through ScreenHelper, hands
 * it to MirrorController, and reacts to EventBus actions from the connection and stream logic that
 * start, tune and tear down the stream. A start begins in onStartRequest, may pass through an
 * audio-permission check, and ends in onProjectionAvailable. That method either starts the encoder
 * directly or posts an action_start event, whose outcome returns as the connect and response
 * events subscribed in registerObserver. Two flags track the stages: isScreenServiceStarted
 * (projection granted) and isMirroring (server accepted the stream), and they gate back handling,
 * reconnects and server ask requests. Teardown in stopProjection and stopMirroring drops the
 * orientation receiver and the command, video and audio links, and stopProjection also releases
 * the projection.
 */
package com.renvivex.swstclient.module.screen.fragment;

import io.reactivex.functions.Consumer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import callback.ScreenActionCallback;

import com.bytello.libdatastore.LocalDataManager;
import com.renvivex.easiair.protocol.ProtocolConstant;
import com.renvivex.easiair.protocol.screen.MirrorStartStatisticsMessage;
import com.renvivex.libscreencamera.utils.LogDispatcher;
import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.base.api.connectmode.IConnectModeManager;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.ActionEvent;
import com.renvivex.swstclient.module.base.component.action.ScreenProjectionAction;
import com.renvivex.swstclient.module.base.component.action.ConnectServerAction;
import com.renvivex.swstclient.module.base.component.params.DpConverter;
import com.renvivex.swstclient.module.base.fragment.BaseFragment;
import com.renvivex.swstclient.module.base.model.ClientStatsStore;
import com.renvivex.swstclient.module.base.util.AppConstants;
import com.renvivex.swstclient.module.base.util.DeviceUtils;
import com.renvivex.swstclient.module.base.util.EventTracker;
import com.renvivex.swstclient.module.base.util.MirrorMetrics;
import com.renvivex.swstclient.module.base.util.OrientationUtils;
import com.renvivex.swstclient.module.base.util.SettingsStore;
import com.renvivex.swstclient.module.base.util.ToastUtils;
import com.renvivex.swstclient.module.base.view.CustomDialog;
import com.renvivex.swstclient.module.screen.MirrorRecorder;
import com.renvivex.swstclient.module.screen.R;
import com.renvivex.swstclient.module.screen.ScreenRecordService;
import com.renvivex.swstclient.module.screen.ScreenRecordServiceNormal;
import com.renvivex.swstclient.module.screen.helper.ScreenHelper;

import app.AppContext;

import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import mirror.MirrorController;

/**
 * The listener interfaces route mirror controller callbacks, log lines and projection results back
 * into this fragment, and onStart also registers it as connectModeManager's permission listener.
 */
public class ScreenProjectionFragment extends BaseFragment implements MirrorController.Listener, LogDispatcher.LogListener, ScreenActionCallback, ScreenHelper.ProjectionCallback {
    private Activity activity;
    private View rootView;
    /**
     * Set only by applyStreamParamsLocal and changeResolution; while videoWidth is still 0,
     * startScreenService does nothing.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Becomes true only when action_response_success arrives; stopProjection and stopMirroring
     * clear it.
     */
    private boolean isMirroring = false;
    /**
     * -1 means the factor has not been resolved yet; getBitrateFactor then reads the saved clarity
     * option once and caches the result here.
     */
    private float bitrateFactor = -1;
    /**
     * Fetched once when the fragment is constructed and reused for every dismiss, show and reset
     * call.
     */
    private IConnectModeManager connectModeManager = AppContext.getConnectModeManager();
    private static final int REQUEST_CODE = 0x11;
    private static final String RECEIVER_TYPE_KEY = "receiver_type";
    /**
     * Passed as the audio-capture flag to mirrorController.start and to the action_start event; in
     * this code it is only ever set to true, never back to false.
     */
    private boolean audioPermissionGranted = false;
    /**
     * Set true when a projection is granted; stopScreenService, stopMirroring, reset and the
     * server deny, out-of-range and not-active handlers clear it.
     */
    private boolean isScreenServiceStarted;
    /**
     * Tracks whether the fragment is between onStart and onStop, so the server-exit handler shows
     * the race dialog only while it is started.
     */
    private boolean isStopped = false;
    /**
     * Saved in instance state and restored through setReceiverType, which ignores 0.
     */
    private int receiverType;
    private ScreenPreviewFragment previewFragment;
    /**
     * Uptime in milliseconds when the projection was granted; stopProjection reports running time
     * from it, and it stays 0 if no grant ever happened.
     */
    private long mirrorStartTime = 0;
    private Dialog dialog;
    /**
     * Set by restartScreenService when the projection has to be requested again;
     * onProjectionAvailable then starts the encoder directly instead of posting action_start.
     */
    private boolean startPending = false;
    private MediaProjection mediaProjection;
    /**
     * Kept so releaseMediaProjection can unregister the same callback instance it registered.
     */
    private MediaProjection.Callback projectionCallback;
    private boolean orientationReceiverRegistered = false;
    /**
     * Baseline orientation and rotation that the configuration receiver compares new display state
     * against.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    private int displayRotation = Surface.ROTATION_0;
    /**
     * True when the server asked for the screen; a user-initiated start request clears it. It
     * selects mode 1 in the start event and makes stopMirroring post action_client_screen_deny.
     */
    private boolean screenActionAsked;

    private MirrorController mirrorController;
    /**
     * Broadcasts arriving before a projection is granted are ignored, so rotation is only pushed
     * to an active encoder.
     */
    private BroadcastReceiver orientationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (!isScreenServiceStarted) {
                return;
            }
            int configOrientation = ctx.getResources().getConfiguration().orientation;
            // evaluate compares the current display with the stored orientation and rotation; the
            // baseline advances only after the new rotation and scale are applied, so the next
            // broadcast is compared with what the encoder already uses.
            OrientationUtils.OrientationInfo info = OrientationUtils.evaluate(
                    ctx, orientation, displayRotation);
            if ((info.sizeChanged || info.orientationChanged) && info.needsUpdate) {
                OrientationUtils.logChange(className, info, configOrientation);
                mirrorController.applyRotation(info.rotation, info.scale);
                displayRotation = info.rotation;
                orientation = configOrientation;
            }
        }
    };

    /**
     * registerForActivityResult has to be called while the fragment is being initialised, which is
     * why the launcher is a field initializer; both grant and denial continue into
     * onPermissionResult.
     */
    private ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    isGranted -> onPermissionResult(isGranted));

    /**
     * Driven by action_server_notify_window_num with the count carried in arg1.
     */
    private void applyWindowCount(int count) {
        mirrorController.setWindowCount(count);
    }

    /**
     * Called from onCreateView, so mirrorController is null until the view exists; the preview
     * child fragment gets a back-reference to this fragment when it is present in the layout.
     */
    private void initMirrorView() {
        mirrorController =
                new MirrorController(rootView.findViewById(R.id.screen_mirroring_view));
        mirrorController.setListener(this);
        mirrorController.clear();
        previewFragment = (ScreenPreviewFragment) getChildFragmentManager().findFragmentById(R.id.fragment_screen_preview);
        if (previewFragment != null) {
            previewFragment.setProjectionFragment(this);
        }
    }

    /**
     * The protocol version is read on each call, so a version negotiated later is picked up. For
     * example, a version below PROTOCOL_AUDIO_PARAM_SUPPORT yields false both for
     * mirrorController.start and for the start event.
     */
    private boolean supportsAdts() {
        int protocolVersion = AppContext.getInstance().getConfig().getProtocolVersion();
        XLog.debug(className, "protocolVersion: " + protocolVersion);
        return protocolVersion >= ProtocolConstant.ProtocolHistory.PROTOCOL_AUDIO_PARAM_SUPPORT;
    }

    /**
     * The projection is requested whether or not the permission was granted; a denial only leaves
     * the audio flag false, so streaming goes ahead without audio capture.
     */
    private void onPermissionResult(Boolean isGranted) {
        XLog.debug(className, "requestPermission result: " + isGranted);
        startScreenProjection();
        if (isGranted) {
            audioPermissionGranted = true;
        }
    }

    /**
     * Clears the started flag first and then runs the same full failure teardown as the other
     * start errors.
     */
    private void onServerNotActive(ScreenProjectionAction event) throws Exception {
        isScreenServiceStarted = false;
        onStartFailure();
    }

    /**
     * The event object is cast to float, so it has to be a non-null Float; any other value fails
     * in the cast or in unboxing.
     */
    private void onChangeBitrate(ActionEvent event) throws Exception {
        changeBitrateFactor((float) event.getObj());
    }

    private void onChangeBitrateBps(ActionEvent event) throws Exception {
        changeBitrate(event.getArg1());
    }

    private void onChangeDropFrame(ActionEvent event) throws Exception {
        dropFrame(event.getArg1());
    }

    /**
     * Reached through a subscription throttled to one event per 500 ms.
     */
    private void onSyncKeyFrame(ActionEvent event) throws Exception {
        mirrorController.requestKeyFrame();
    }

    /**
     * Null-checked because this event can arrive before onCreateView has built the controller.
     */
    private void onAutoStart(ActionEvent event) throws Exception {
        if (mirrorController != null) {
            mirrorController.startAuto();
        }
    }

    private void onMirrorStatistics(ActionEvent event) throws Exception {
        if (mirrorController != null) {
            // The params must be a MirrorStartStatisticsMessage and the object a Long, or the
            // casts fail.
            MirrorRecorder.INSTANCE.receiveServerResponse((MirrorStartStatisticsMessage) event.getParams(), (Long) event.getObj());
        }
    }

    /**
     * Setting the notice flag back to true means the next start shows the audio dialog again,
     * while this start goes on without audio.
     */
    private void onRejectAudioPermission(DialogInterface dialog, int which) {
        dialog.dismiss();
        SettingsStore.putBoolean("audio_notice_show", true);
        startScreenProjection();
    }

    /**
     * The system prompt's answer arrives in onPermissionResult, which continues the projection
     * request.
     */
    private void onAgreeAudioPermission(DialogInterface dialog, int which) {
        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * A server ask is only honoured while no projection is active; the flag it sets later turns
     * the start event into mode 1 and the grant path skips the connect-mode dialog.
     */
    private void onAskScreenAction() {
        XLog.debug(className, "onAskScreenAction");
        if (!isScreenServiceStarted) {
            mirrorController.ask();
            screenActionAsked = true;
        }
    }

    /**
     * After the command link comes back, an active stream reconnects all three links, while a
     * granted projection the server never accepted is torn down through stopProjection.
     */
    private void onCommandLinkReconnected() {
        XLog.debug(className, "command link reconnected mIsScreenServiceStart: " + isScreenServiceStarted + " mIsMirroring: " + isMirroring);
        if (isScreenServiceStarted) {
            if (connectModeManager.isActive()) {
                connectModeManager.dismiss(getContext());
            }
            if (isMirroring) {
                AppContext.getConnections().getCommandLink().connect();
                AppContext.getConnections().getVideoLink().connect();
                AppContext.getConnections().getAudioLink().connect();
            } else {
                stopProjection(false);
            }
        }
    }

    /**
     * Ignores a type of 0 and any type reported while the protocol version is 0, so the previous
     * value stays; for example, type 3 with protocol version 0 leaves the field unchanged.
     */
    private void setReceiverType(int receiverType) {
        if (receiverType == 0 || AppContext.getInstance().getConfig().getProtocolVersion() == 0) {
            return;
        }
        this.receiverType = receiverType;
    }

    /**
     * Removing the running-time stat lets the next action_start_success record a fresh start time.
     */
    private void onStartFailure() {
        stopProjection(false);
        EventTracker.track("client_push_screen_failure");
        ClientStatsStore.getInstance().remove("client_push_screen_running_time");
    }

    /**
     * The flag makes registration idempotent; the receiver goes on the application context, which
     * is also where unregisterOrientationReceiver removes it.
     */
    private void registerOrientationReceiver() {
        if (orientationReceiverRegistered) {
            return;
        }
        // Seeds the stored rotation from the display's rotation now; the receiver compares later
        // changes against it.
        Context appCtx = AppContext.getInstance().getAppContext();
        displayRotation = OrientationUtils.getRotationDegrees(appCtx);
        // ContextCompat.registerReceiver takes an explicit export flag, and this receiver is
        // registered as exported for the system configuration-change broadcast.
        ContextCompat.registerReceiver(appCtx, orientationReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED), ContextCompat.RECEIVER_EXPORTED);
        orientationReceiverRegistered = true;
        // The orientation baseline is taken right after registration, so the first broadcast is
        // compared against the state at grant time.
        orientation = appCtx.getResources().getConfiguration().orientation;
        XLog.debug(className, "OrientationReceiver registered (app context), init orientation=" + orientation);
    }

    /**
     * Both branches end with ScreenHelper's stored projection cleared. Unregistering the callback
     * first means a later stop of the old projection no longer reaches stopProjection through this
     * fragment.
     */
    private void releaseMediaProjection() {
        if (mediaProjection == null) {
            mediaProjection = null;
            projectionCallback = null;
            ScreenHelper.getInstance().clearMediaProjection();
            return;
        }
        if (projectionCallback != null) {
            mediaProjection.unregisterCallback(projectionCallback);
        }
        mediaProjection = null;
        projectionCallback = null;
        ScreenHelper.getInstance().clearMediaProjection();
    }

    /**
     * The dialog cannot be cancelled, so the user must pick a button; reject reaches
     * startScreenProjection directly and agree reaches it through the permission result.
     */
    private void showAudioPermissionDialog() {
        new CustomDialog.Builder(activity)
                .setTitle(R.string.string_audio_record_permission_warn_title)
                .setMessage(R.string.string_audio_record_permission_warn_content)
                .setCancelable(false)
                .setNegativeButton(R.string.reject, (dlg, which) -> onRejectAudioPermission(dlg, which))
                .setPositiveButton(R.string.agree, (dlg, which) -> onAgreeAudioPermission(dlg, which))
                .create()
                .show();
    }

    /**
     * The negative button is recoloured after show() because the button does not exist before
     * then.
     */
    private void showTransmitFailedDialog() {
        // A new dialog is built on each failed transfer; retry asks the controller to request the
        // screen again.
        AlertDialog warningDialog = new AlertDialog.Builder(this.getActivity())
                .setMessage(R.string.transmit_failed)
                .setPositiveButton(R.string.desktop_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mirrorController.ask();
                        EventTracker.track("client_push_screen_restart");
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventTracker.track("client_push_screen_cancel");
                    }
                })
                .create();
        warningDialog.show();
        warningDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(activity.getResources().getColor(R.color.text_devices));
    }

    /**
     * Nothing is queued when videoWidth is 0, so a start attempted before stream parameters arrive
     * is dropped; the bitrate factor is resolved lazily at this point.
     */
    private void startScreenService() {
        if (videoWidth != 0) {
            XLog.debug("Fun_Clarity", "startScreenService, try to getBitrateFac");
            mirrorController.start(videoWidth, videoHeight, getBitrateFactor(), audioPermissionGranted, supportsAdts());
        }
    }

    /**
     * The callback is set again before each request so the result always comes back to
     * onProjectionAvailable on this fragment.
     */
    private void startScreenProjection() {
        XLog.debug(className, "startScreenProjection");
        ScreenHelper.getInstance().setProjectionCallback(this);
        ScreenHelper.getInstance().requestScreenProjection();
    }

    /**
     * Reached when action_connect_success carries mode 1. If ScreenHelper no longer holds a
     * projection, startPending makes the upcoming grant call startScreenService directly instead
     * of posting another action_start.
     */
    private void restartScreenService() {
        XLog.debug(className, "startScreenService: " + videoWidth + " isMediaProjectionReady: " + ScreenHelper.getInstance().hasMediaProjection());
        if (!ScreenHelper.getInstance().hasMediaProjection()) { // request media projection again
            startPending = true;
            releaseMediaProjection();
            startScreenProjection();
        } else {
            startScreenService();
        }
    }

    /**
     * The service class depends on the API level: below Q it is ScreenRecordServiceNormal,
     * otherwise ScreenRecordService. Only the matching one is stopped, without checking whether it
     * is running.
     */
    private void stopScreenService() {
        isScreenServiceStarted = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Intent service = new Intent(activity, ScreenRecordServiceNormal.class);
            activity.stopService(service);
        } else {
            Intent service = new Intent(activity, ScreenRecordService.class);
            activity.stopService(service);
        }
    }

    /**
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver it does not know;
     * finally resets the flag and baseline either way, so a later register starts clean.
     */
    private void unregisterOrientationReceiver() {
        if (!orientationReceiverRegistered) {
            return;
        }
        try {
            AppContext.getInstance().getAppContext().unregisterReceiver(orientationReceiver);
            XLog.debug(className, "OrientationReceiver unregistered (app context)");
        } catch (IllegalArgumentException e) {
            XLog.warn(className, "OrientationReceiver was not registered: " + e.getMessage());
        } finally {
            orientationReceiverRegistered = false;
            orientation = Configuration.ORIENTATION_UNDEFINED;
        }
    }

    /**
     * Callbacks are posted on the main looper, so the handlers touch the controller and fragment
     * state on the UI thread.
     */
    private void registerProjectionCallback() {
        if (mediaProjection == null) {
            return;
        }
        projectionCallback = new MediaProjection.Callback() {
            @Override
            public void onCapturedContentVisibilityChanged(boolean isVisible) {
                // Captured-content visibility callbacks exist from API 34 on, and only then is the
                // state forwarded to the controller.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    XLog.info(className, "captured content visible: " + isVisible);
                    if (mirrorController != null) {
                        mirrorController.setCapturedVisible(isVisible);
                    }
                }
            }

            @Override
            public void onStop() {
                super.onStop();
                XLog.warn(className, "onMediaProjectionStop:" + mediaProjection);
                stopProjection(false);
            }
        };
        mediaProjection.registerCallback(projectionCallback, new Handler(Looper.getMainLooper()));
    }

    /**
     * Used when a projection request comes back empty. Unlike stopProjection it does not release
     * the projection or stop the record service, and it tells the server deny if the request came
     * from a server ask.
     */
    private void stopMirroring(boolean isSendExit) {
        if (screenActionAsked) {
            EventBus.getInstance().post(new ScreenProjectionAction<>("ScreenProjectionLogic.action_client_screen_deny"));
        }
        isScreenServiceStarted = false;
        isMirroring = false;
        mirrorController.clear();
        unregisterOrientationReceiver();
        AppContext.getConnections().getCommandLink().disconnect();
        AppContext.getConnections().getVideoLink().disconnect();
        AppContext.getConnections().getAudioLink().disconnect();
        EventTracker.track("client_popup_screen_authority_cancel");
        // From onProjectionAvailable this is startPending, so action_exit is posted only when a
        // restart's re-request was refused.
        if (isSendExit) {
            // exit mirror function
            EventBus.getInstance().post(new ScreenProjectionAction<>("ScreenProjectionLogic.action_exit"));
        }
    }

    /**
     * Storing the factor makes later getBitrateFactor calls, restarts and resolution changes reuse
     * it instead of the saved option.
     */
    private void changeBitrateFactor(float factor) {
        XLog.debug("Fun_Clarity", "changeBitrate bitrateFactor: " + factor);
        mirrorController.setBitrateFactor(factor);
        bitrateFactor = factor;
    }

    /**
     * An absolute bitrate in bits per second; it leaves the cached bitrateFactor untouched.
     */
    private void changeBitrate(int bitrateBps) {
        XLog.debug("Fun_Clarity", "changeBitrate:" + bitrateBps);
        mirrorController.setBitrateBps(bitrateBps);
    }

    /**
     * The non-restart path: the new size is recorded for future starts and the controller applies
     * the parameters in place.
     */
    private void applyStreamParamsLocal(DpConverter params) {
        videoWidth = params.getWidth();
        videoHeight = params.getHeight();
        mirrorController.applyStreamParams(params);
    }

    /**
     * The restart path: the controller rebuilds at the new size with the current factor, and the
     * size is recorded afterwards for later starts.
     */
    private void changeResolution(int width, int height) {
        XLog.debug(className, "changeResolution: " + width + "," + height);
        mirrorController.changeResolution(width, height, getBitrateFactor());
        videoWidth = width;
        videoHeight = height;
    }

    /**
     * Three outcomes: permission already held starts the projection with audio; no dialog due
     * starts it without audio; otherwise the dialog is shown and its buttons continue the flow, so
     * this method itself does not start the projection.
     */
    private void checkAudioPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            audioPermissionGranted = true;
            startScreenProjection();
            return;
        }
        // When a rationale is due, the dialog is shown here and the notice flag is cleared, so it
        // is not shown again below.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
            showAudioPermissionDialog();
            SettingsStore.putBoolean("audio_notice_show", false);
        } else if (!SettingsStore.getBoolean("audio_notice_show", true)) {
            startScreenProjection();
            return;
        }
        // the notice is shown only once until the user rejects it again
        if (SettingsStore.getBoolean("audio_notice_show", true)) {
            showAudioPermissionDialog();
            SettingsStore.putBoolean("audio_notice_show", false);
        }
    }

    private void resetConnectMode() {
        connectModeManager.reset();
    }

    private void dropFrame(int ms) {
        XLog.debug("Fun_Clarity", "dropFrameMs:" + ms);
        mirrorController.setDropFrameMs(ms);
    }

    /**
     * Resolved once: the saved clarity option, defaulting to the config's option, is mapped to a
     * scale and cached. After that, changes to the saved option are not seen unless
     * changeBitrateFactor runs.
     */
    private float getBitrateFactor() {
        if (this.bitrateFactor != -1) {
            XLog.debug("Fun_Clarity", "getBitrateFac: " + this.bitrateFactor);
            return this.bitrateFactor;
        }
        int localOption = LocalDataManager.INSTANCE.readInt("key_clarity_option", AppContext.getInstance().getConfig().getDefaultClarityOption());
        XLog.debug("Fun_Clarity", "getBitrateFac, local var not init, read local or default option: " + AppConstants.ClarityOption.getName(localOption));
        this.bitrateFactor = AppConstants.ClarityOption.getScale(localOption);
        XLog.debug("Fun_Clarity", "ScreenProjectionFrag getBitrateFac: " + this.bitrateFactor);
        return this.bitrateFactor;
    }

    private void resumeStreaming() {
        mirrorController.resume();
    }
    /**
     * A first argument must be a String and is shown as the toast; no arguments, as from
     * action_connect_failed, shows the generic failure text.
     */
    private void onStartError(Object... args) {
        connectModeManager.dismiss(activity);
        onStartFailure();
        if (args == null || args.length <= 0) {
            ToastUtils.show(activity, getString(R.string.mirror_failed));
        } else {
            ToastUtils.show(activity, (String) args[0]);
        }
    }

    public boolean isMirroring() {
        return this.isMirroring;
    }

    public boolean isScreenServiceRunning() {
        return isScreenServiceStarted;
    }

    /**
     * Clears any pending permission request in ScreenHelper and drops the links, destroying the
     * controller. It does not stop the record service or release the projection, and it requires
     * previewFragment to be non-null.
     */
    public void reset() {
        XLog.debug(className, "reset");
        if (ScreenHelper.getInstance().isScreenPermissionRunning()) {
            XLog.debug(className, "Screen permission is running, stopping it");
            ScreenHelper.getInstance().setScreenPermissionRunning(false);
            ScreenHelper.getInstance().setMediaProjection(null);
        }
        resetConnectMode();
        mirrorController.clear();
        mirrorController.destroy();
        unregisterOrientationReceiver();
        AppContext.getConnections().getCommandLink().disconnect();
        AppContext.getConnections().getVideoLink().disconnect();
        AppContext.getConnections().getAudioLink().disconnect();
        isScreenServiceStarted = false;
        if (dialog != null) {
            dialog.dismiss();
        }
        previewFragment.resetPreview();
    }

    @Override
    public void onStartRequest(boolean isAsk) {
        XLog.debug(className, "onStartRequest: " + isAsk);
        if (AppContext.getInstance().getConfig().isFeatureDisabled(ProtocolConstant.BytelloCast.COMMAND_TYPE_BYTELLO_CAST)) {
            XLog.warn(className, "Screen share is disabled by receiver");
            return;
        }
        if (!isAsk) {
            screenActionAsked = false;
            if (connectModeManager.getPermissionListener() == null) {
                XLog.warn(className, "Already release permission listener, set again!");
                connectModeManager.setPermissionListener(this);
            }
        }
        if (isScreenServiceStarted) {
            XLog.debug(className, "onStartRequest return");
            return;
        }
        // Below Q or on ChromeOS, the RECORD_AUDIO check is skipped and the projection is
        // requested directly, so the audio flag stays as it was.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && DeviceUtils.isChromeOs(AppContext.getInstance().getAppContext()))) {
            startScreenProjection();
        } else {
            checkAudioPermission();
        }
    }

    /**
     * Central teardown. When isSendExit is true the caller handles exit, so action_exit is not
     * posted here. Each call posts action_reduce_window_num and records running time from
     * mirrorStartTime; isScreenServiceStarted is cleared inside stopScreenService.
     */
    public void stopProjection(boolean isSendExit) {
        if (!isSendExit) {
            EventBus.getInstance().post(new ScreenProjectionAction<>("ScreenProjectionLogic.action_exit"));
        }
        EventBus.getInstance().post(new ConnectServerAction<>("ConnectServerLogic.action_reduce_window_num"));
        releaseMediaProjection();
        mirrorController.destroy();
        stopScreenService();
        unregisterOrientationReceiver();
        AppContext.getConnections().getCommandLink().disconnect();
        AppContext.getConnections().getVideoLink().disconnect();
        AppContext.getConnections().getAudioLink().disconnect();
        mirrorController.clear();
        isMirroring = false;
        EventTracker.trackTime("client_mirror_running_time", mirrorStartTime);
    }

    @Override
    public void onMirrorStopped() {
        stopProjection(false);
    }

    @Override
    public void onMirrorCancelled() {
        stopProjection(false);
        EventTracker.track("client_mirror_request_cancel");
    }

    @Override
    public void onProjectionAvailable(MediaProjection projection) {
        int mode = 0;
        XLog.debug(className, "onHandleScreenProjection: " + projection);
        if (projection == null) {
            // A refused re-request carries startPending as isSendExit, so action_exit is posted
            // only in that case.
            stopMirroring(startPending);
            if (startPending) {
                startPending = false;
            }
        } else {
            ScreenHelper.getInstance().setScreenPermissionRunning(false);
            EventTracker.track("client_popup_authority_start");
            mirrorStartTime = SystemClock.uptimeMillis();
            isScreenServiceStarted = true;
            registerOrientationReceiver();
            // Stored before registerProjectionCallback, which returns early while the field is
            // null.
            mediaProjection = projection;
            registerProjectionCallback();
            mirrorController.attachProjection(projection);
            MirrorMetrics.record();
            if (startPending) {
                startScreenService();
                startPending = false;
            } else {
                // Mode 1 marks a start answering a server ask, and no connect-mode dialog is
                // shown; a user-initiated start uses mode 0 and shows that dialog.
                if (screenActionAsked) {
                    mode = 1;
                } else {
                    connectModeManager.show(activity, false);
                }
                ScreenProjectionAction event = new ScreenProjectionAction<>("ScreenProjectionLogic.action_start");
                event.setMode(mode);
                event.setAdtsEnabled(supportsAdts());
                XLog.debug(className,"supportAudioCapture:  " + audioPermissionGranted + " isAdtsEnabled: " + supportsAdts());
                event.setAudioCapture(audioPermissionGranted);
                EventBus.getInstance().post(event);
            }
        }
    }

    @Override
    public void onLog(String tag, String msg) {
        XLog.debug(tag, msg);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        if (savedInstanceState != null) {
            setReceiverType(savedInstanceState.getInt(RECEIVER_TYPE_KEY));
            dialog = AppContext.getDialogHelper().createDialog(getActivity(), null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.screen_mirror_layout, container, false);
        rootView.setVisibility(View.VISIBLE);
        initMirrorView();
        if (savedInstanceState != null) {
            mirrorController.restoreState();
        }
        XLog.debug(className, "onCreateView");
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopProjection(false);
    }

    @Override
    public void onDestroyView() {
        LogDispatcher.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(RECEIVER_TYPE_KEY, receiverType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        connectModeManager.setPermissionListener(this);
        this.isStopped = false;

        if (rootView != null) {
            XLog.debug(className, "onStart: View visibility=" + rootView.getVisibility() +
                    ", size=" + rootView.getWidth() + "x" + rootView.getHeight());

            boolean isScreenShareDisabled = AppContext.getInstance().getConfig().isFeatureDisabled(ProtocolConstant.BytelloCast.COMMAND_TYPE_BYTELLO_CAST);

            if (rootView.getVisibility() == View.GONE) {
                if (isScreenShareDisabled) {
                    XLog.debug(className, "onStart: View visibility is GONE, but screen share is disabled, keeping GONE");
                } else {
                    XLog.warn(className, "onStart: View visibility is GONE, fixing to VISIBLE");
                    rootView.setVisibility(View.VISIBLE);
                }
            }

            if (rootView.getVisibility() != View.GONE) {
                if (rootView.getWidth() == 0 || rootView.getHeight() == 0) {
                    XLog.warn(className, "onStart: View size is 0, forcing layout");
                    // Posting defers the layout request until the view's queued work runs, after
                    // this callback returns.
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (rootView != null) {
                                rootView.requestLayout();
                                rootView.invalidate();
                                XLog.debug(className, "onStart: After requestLayout, view size: " +
                                        rootView.getWidth() + "x" + rootView.getHeight());
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        this.isStopped = true;
    }

    @Override
    public void onPreviewClosed() {
        if (!isScreenServiceStarted && !previewFragment.isPreviewing()) {
            stopProjection(true);
        }
    }

    @Override
    public void registerObserver() {
        super.registerObserver();
        // A plain resolution change always goes through the restarting path.
        Disposable changeResolutionSub = EventBus.observe(ActionEvent.class,
                "BaseVideoStreamLogic.action_change_resolution"
        ).subscribe(EventBus.wrapConsumer(
                new Consumer<ActionEvent<DpConverter>>() {
                    @Override
                    public void accept(ActionEvent<DpConverter> actionEvent) throws Exception {
                        changeResolution(actionEvent.getParams().getWidth(), actionEvent.getParams().getHeight());
                    }
                }
        ));
        disposables.add(changeResolutionSub);

        Disposable encodeParamsSub = EventBus.observe(ActionEvent.class,
                "BaseVideoStreamLogic.action_change_encode_parameters"
        ).subscribe(EventBus.wrapConsumer(
                new Consumer<ActionEvent<DpConverter>>() {
                    @Override
                    public void accept(ActionEvent<DpConverter> actionEvent) throws Exception {
                        // isNeedRestart chooses between rebuilding the encoder at the new size and
                        // applying the parameters in place.
                        if (actionEvent.getParams().isNeedRestart()) {
                            changeResolution(actionEvent.getParams().getWidth(), actionEvent.getParams().getHeight());
                        } else {
                            applyStreamParamsLocal(actionEvent.getParams());
                        }
                    }
                }
        ));
        disposables.add(encodeParamsSub);

        // A negative arg1 means the transfer failed: action_exit is posted and a retry dialog is
        // offered. arg1 of 2 while the fragment is started shows the race message. Every case ends
        // in stopProjection(true); for example, arg1 -1 shows the retry dialog and then tears
        // down.
        Disposable exitSub = EventBus.observe(ActionEvent.class,
                "BaseVideoStreamLogic.action_server_exit").subscribe(new Consumer<ActionEvent>() {
            @Override
            public void accept(ActionEvent actionEvent) throws Exception {
                connectModeManager.dismiss(activity);
                int arg1 = actionEvent.getArg1();
                if (arg1 < 0) {
                    EventBus.getInstance().post(new ScreenProjectionAction<>("ScreenProjectionLogic.action_exit"));
                    showTransmitFailedDialog();
                } else if (arg1 == 2 && !isStopped) {
                    AppContext.getDialogHelper().showMessage(getActivity(), R.string.race_screen, null);
                }
                stopProjection(true);
            }
        });
        disposables.add(exitSub);

        Disposable connectSuccessSub = EventBus.observe(ScreenProjectionAction.class,
                "ScreenProjectionLogic.action_connect_success").subscribe(new Consumer<ScreenProjectionAction>() {
            @Override
            public void accept(ScreenProjectionAction action) throws Exception {
                // Only mode 1, the server-ask path, restarts the encoder here.
                if (action.getMode() == 1) {
                    restartScreenService();
                }
            }
        });
        disposables.add(connectSuccessSub);

        Disposable connectFailedSub = EventBus.observe(ScreenProjectionAction.class,
                "ScreenProjectionLogic.action_connect_failed").subscribe(new Consumer<ScreenProjectionAction>() {
            @Override
            public void accept(ScreenProjectionAction action) throws Exception {
                // An empty argument array shows the generic failure text before the controller
                // falls back to auto start.
                onStartError(new Object[0]);
                mirrorController.startAuto();
            }
        });
        disposables.add(connectFailedSub);

        Disposable startSuccessSub = EventBus.observe(ScreenProjectionAction.class,
                "ScreenProjectionLogic.action_start_success").subscribe(new Consumer<ScreenProjectionAction>() {
            @Override
            public void accept(ScreenProjectionAction action) throws Exception {
                resumeStreaming();
                // The start time is recorded only once per run; onStartFailure removes it so the
                // next success records anew.
                if (ClientStatsStore.getInstance().get("client_push_screen_running_time") == null) {
                    ClientStatsStore.getInstance().put("client_push_screen_running_time", SystemClock.elapsedRealtime());
                }
            }
        });
        disposables.add(startSuccessSub);

        Disposable responseSuccessSub = EventBus.observe(ScreenProjectionAction.class,
                "ScreenProjectionLogic.action_response_success").subscribe(new Consumer<ScreenProjectionAction>() {
            @Override
            public void accept(ScreenProjectionAction action) throws Exception {
                // The server accepted the stream, so the connect-mode dialog closes, streaming
                // begins and isMirroring turns true.
                connectModeManager.dismiss(activity);
                mirrorController.onResponseSuccess();
                mirrorController.startStreaming();
                isMirroring = true;
            }
        });
        disposables.add(responseSuccessSub);

        Disposable responseFailureSub = EventBus.observe(ScreenProjectionAction.class,
                "ScreenProjectionLogic.action_response_failure").subscribe(new Consumer<ScreenProjectionAction>() {
            @Override
            public void accept(ScreenProjectionAction action) throws Exception {
                onStartError(new Object[]{action.getArg2()});
            }
        });
        disposables.add(responseFailureSub);

        Disposable outOfRangeSub = EventBus.observe(ScreenProjectionAction.class,
                "ScreenProjectionLogic.action_response_out_of_range").subscribe(new Consumer<ScreenProjectionAction>() {
            @Override
            public void accept(ScreenProjectionAction action) throws Exception {
                // On ChromeOS the receiver is reset. dialog must already exist, from
                // onActivityCreated or action_get_receiver_type, before show is called.
                if (DeviceUtils.isChromeOs(activity)) {
                    AppContext.getInstance().resetReceiver();
                }
                isScreenServiceStarted = false;
                connectModeManager.dismiss(activity);
                dialog.show();
                onStartFailure();
            }
        });
        disposables.add(outOfRangeSub);

        Disposable serverDenySub = EventBus.observe(ScreenProjectionAction.class,
                "ScreenProjectionLogic.action_server_deny").subscribe(new Consumer<ScreenProjectionAction>() {
            @Override
            public void accept(ScreenProjectionAction action) throws Exception {
                if (DeviceUtils.isChromeOs(activity)) {
                    AppContext.getInstance().resetReceiver();
                }
                isScreenServiceStarted = false;
                connectModeManager.dismiss(activity);
                connectModeManager.showServerDeny(getActivity(), false);
                onStartFailure();
            }
        });
        disposables.add(serverDenySub);

        // Routed to onServerNotActive, which runs the full failure teardown.
        Disposable serverNotActiveSub = EventBus.observe(ScreenProjectionAction.class,
                "ScreenProjectionLogic.action_server_not_active").subscribe((event) -> onServerNotActive(event));
        disposables.add(serverNotActiveSub);

        Disposable askScreenSub = EventBus.observe(ActionEvent.class,
                "BaseVideoStreamLogic.action_server_ask_screen").subscribe(new Consumer<ActionEvent>() {
            @Override
            public void accept(ActionEvent actionEvent) throws Exception {
                onAskScreenAction();
            }
        });
        disposables.add(askScreenSub);

        Disposable changeBitrateSub = EventBus.observe(ActionEvent.class,
                "BaseVideoStreamLogic.action_change_bitrate").subscribe((event) -> onChangeBitrate(event));
        disposables.add(changeBitrateSub);

        Disposable changeBitrateBpsSub = EventBus.observe(ActionEvent.class,
                "BaseVideoStreamLogic.action_change_bitrate_bps").subscribe((event) -> onChangeBitrateBps(event));
        disposables.add(changeBitrateBpsSub);

        Disposable changeDropFrameSub = EventBus.observe(ActionEvent.class,
                "BaseVideoStreamLogic.action_change_drop_frame_ms").subscribe((event) -> onChangeDropFrame(event));
        disposables.add(changeDropFrameSub);

        // One subscription covers four connection actions and dispatches on the action string.
        Disposable serverReceiverSub = EventBus.observe(ConnectServerAction.class,
                "ConnectServerLogic.action_get_receiver_type",
                "ConnectServerLogic.action_grab_screen_report",
                "ConnectServerLogic.action_server_notify_window_num",
                "ConnectServerLogic.action_connect_complete"
        ).subscribe(new Consumer<ConnectServerAction>() {
            @Override
            public void accept(ConnectServerAction connectServerAction) throws Exception {
                String action = connectServerAction.getAction();
                switch (action) {
                    case "ConnectServerLogic.action_connect_complete":
                        // Reconnect handling runs only when the object is Boolean true; false,
                        // null or any other type is ignored.
                        if (connectServerAction.getObj() instanceof Boolean) {
                            if ((boolean) connectServerAction.getObj()) {
                                onCommandLinkReconnected();
                                break;
                            }
                        }
                        break;
                    case "ConnectServerLogic.action_get_receiver_type":
                        setReceiverType(connectServerAction.getArg1());
                        AppContext.getCommandHandler().setReceiverType(connectServerAction.getArg1());
                        // The dialog is rebuilt on every receiver-type report, which also gives
                        // the out-of-range handler a dialog to show.
                        dialog = AppContext.getDialogHelper().createDialog(getActivity(), null);
                        break;
                    case "ConnectServerLogic.action_grab_screen_report":
                        // The object must be a Boolean; null or another type fails in the cast or
                        // in unboxing.
                        mirrorController.setGrabReport((Boolean) connectServerAction.getObj());
                        break;
                    case "ConnectServerLogic.action_server_notify_window_num":
                        applyWindowCount(connectServerAction.getArg1());
                        break;
                }
            }
        });
        disposables.add(serverReceiverSub);

        Disposable syncKeyFrameSub = EventBus.observe(ActionEvent.class,
                "BaseVideoStreamLogic.action_server_sync_key_frame"
        ).throttleFirst(500L, TimeUnit.MILLISECONDS
        ).subscribe((event) -> onSyncKeyFrame(event));
        disposables.add(syncKeyFrameSub);

        Disposable autoStartSub = EventBus.observe(ActionEvent.class,
                "ScreenProjectionLogic.action_auto_start_screen_projection"
        ).subscribe((event) -> onAutoStart(event));
        disposables.add(autoStartSub);

        Disposable mirrorStatsSub = EventBus.observe(ActionEvent.class,
                "BaseVideoStreamLogic.action_notify_mirror_statistics"
        ).subscribe((event) -> onMirrorStatistics(event));
        disposables.add(mirrorStatsSub);
    }

    @Override
    public boolean shouldInterceptBack() {
        if (!isScreenServiceStarted && !isMirroring) {
            return false;
        }
        stopProjection(false);
        EventTracker.track("client_push_screen_cancel");
        return true;
    }

    @Override
    protected boolean isBackCallbackEnabled() {
        return isScreenServiceStarted || isMirroring;
    }
}
