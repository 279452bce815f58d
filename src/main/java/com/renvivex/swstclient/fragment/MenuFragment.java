/*
 * Shows a grid of function entries for the connected receiver and opens the matching screen when
 * one is tapped. Bus actions arrive on the main thread: a receiver type starts a list load on an
 * I/O thread, and that list is then filtered by device and feature flags, merged with any shared
 * web app entries and bound to FunctionAdapter. functionInfos is the list that tap positions index
 * into. webAppInfos keeps the last server app list so it can be merged into each reloaded list.
 * activeSessions maps app ids to started sessions, and its key set is copied into the adapter's
 * active-app marks. A tap goes through bounds, license, lock-mode and playback checks, and may
 * first ask for a runtime permission or confirmation to stop screen projection.
 */
package com.renvivex.swstclient.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.ProtocolConstant;
import com.renvivex.easiair.protocol.sharedwebapp.AppSessionStartedNotification;
import com.renvivex.easiair.protocol.sharedwebapp.AppSessionStoppedNotification;
import com.renvivex.easiair.protocol.sharedwebapp.WebAppInfoDTO;
import com.renvivex.easiair.protocol.sharedwebapp.WebAppListResponse;
import com.renvivex.libscreencamera.utils.LogDispatcher;
import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.R;
import com.renvivex.swstclient.activity.SharedWebAppWebActivity;
import com.renvivex.swstclient.adapter.FunctionAdapter;
import com.renvivex.swstclient.AppConfig;
import com.renvivex.swstclient.http.TranslationHttpClient;
import com.renvivex.swstclient.model.FunctionInfo;
import com.renvivex.swstclient.module.av.activity.AVListActivity;
import com.renvivex.swstclient.module.base.activity.TranslucentBarActivity;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.ActionEvent;
import com.renvivex.swstclient.module.base.component.action.ConnectServerAction;
import com.renvivex.swstclient.module.base.component.action.SharedWebappAction;
import com.renvivex.swstclient.module.base.fragment.BaseFragment;
import com.renvivex.swstclient.module.base.util.DeviceUtils;
import com.renvivex.swstclient.module.base.util.AppConstants;
import com.renvivex.swstclient.module.base.util.EventTracker;
import com.renvivex.swstclient.module.base.util.ToastUtils;
import com.renvivex.swstclient.module.camera.activity.CameraActivity;
import com.renvivex.swstclient.module.camera.activity.CameraActivityChromebook;
import com.renvivex.swstclient.module.controller.activity.ControllerActivity;
import com.renvivex.swstclient.module.desktop.activity.RemoteDesktopActivity;
import com.renvivex.swstclient.module.document.activity.DocumentListActivity;
import com.renvivex.swstclient.module.photo.activity.PhotoListActivity;
import com.renvivex.swstclient.module.screen.fragment.ScreenProjectionFragment;
import com.renvivex.swstclient.util.ResourceUtil;

import app.AppContext;
import launcher.DocumentLauncher;
import provider.DeviceNameProvider;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Forwards lines from LogDispatcher to XLog through onLog, and receives PurchaseGuideFragment's
 * dismissal so it can clear the flag that blocks a second purchase guide.
 */
public class MenuFragment extends BaseFragment implements LogDispatcher.LogListener, PurchaseGuideFragment.OnDismissListener {

    /**
     * Bundle key under which onSaveInstanceState stores receiverType; onActivityCreated reads it
     * back to reload the list after recreation.
     */
    private static final String KEY_RECEIVER_TYPE = "receiver_type";

    /**
     * Permission request codes are matched in onRequestPermissionsResult, and each one resumes the
     * flow that asked for it.
     */
    private static final int REQUEST_CODE_AV_PERMISSION = 1;

    private static final int REQUEST_CODE_PHOTO_PERMISSION = 2;

    private static final int REQUEST_CODE_DOCUMENT_PERMISSION = 3;

    private static final int REQUEST_CODE_CAMERA_PERMISSION = 4;

    /**
     * Activity result codes share the values 2 and 3 with the permission codes, but they arrive
     * through onActivityResult, a separate callback, so the two sets never meet.
     */
    private static final int REQUEST_CODE_AV_LIST = 2;

    private static final int REQUEST_CODE_CONTROLLER = 3;

    /**
     * Host activity captured in onActivityCreated; it serves as the context for intents, resources
     * and dialogs and is null until then.
     */
    private Activity activity;

    /**
     * Last animator returned by onCreateAnimator, kept so it can be cancelled when the next
     * transition starts.
     */
    private Animator animator;

    private View rootView;

    /**
     * Confirmation dialog built once in onActivityCreated and shown again on each tap made while
     * screen projection is running.
     */
    private AlertDialog hintDialog;

    /**
     * Child fragment looked up in findViews; it supplies the projection state used to gate taps
     * and is stopped from the dialog's positive button.
     */
    private ScreenProjectionFragment screenProjectionFragment;

    /**
     * Position of the tap deferred behind hintDialog; the positive button launches it after
     * stopping projection.
     */
    private int pendingPosition;

    /**
     * Entries shown in the grid; the whole list is replaced in onFunctionListLoaded, and the
     * remove and add helpers change it in place, so tap positions stay valid only while the
     * adapter is given this same list after every change.
     */
    private List<FunctionInfo> functionInfos;

    private RecyclerView recyclerView;

    private FunctionAdapter functionAdapter;

    /**
     * Activities that may open while a video is playing without posting the AV exit action in
     * launchFunction.
     */
    private final List<Class> exclusiveActivityClasses = new ArrayList<>();

    /**
     * Receiver type of the current connection; 0 means none is known, and applyReceiverType
     * refuses to store 0.
     */
    private int receiverType;

    private PurchaseGuideFragment purchaseGuideFragment;

    /**
     * Copy of the last non-empty app list from the server, or null when there is none;
     * onFunctionListLoaded adds it back to each freshly loaded list.
     */
    private List<WebAppInfoDTO> webAppInfos = null;

    /**
     * Started sessions keyed by app id; a stop notification removes the key, and startSharedWebApp
     * reads the map to open a WebView.
     */
    private final Map<String, AppSessionStartedNotification> activeSessions = new ConcurrentHashMap<>();

    // Obtain AV current status
    private boolean isVideo = true;
    /**
     * Current media mode passed to AVListActivity; the defaults match the fallback values that
     * onAvResult reads from the result intent.
     */
    private int videoPattern = 1;
    /**
     * Visibility requested through setContentVisible, kept so a call made before the view exists
     * is still applied in onCreateView.
     */
    private int contentVisibility = View.GONE;
    /**
     * True from the moment a purchase guide show is attempted until it is dismissed or fails, so
     * repeated taps open only one guide.
     */
    private boolean purchaseGuideShowing = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and removed in onDestroyView.
        LogDispatcher.addListener(this);
        // Starts empty so the null checks in the list helpers are not hit before the first load.
        functionInfos = new ArrayList<>();
        // Only these two screens may open while a video keeps playing.
        exclusiveActivityClasses.add(ControllerActivity.class);
        exclusiveActivityClasses.add(AVListActivity.class);
        activity = getActivity();
        // On recreation the saved type reloads the list, but applyReceiverType skips the load when
        // it is 0 or no connection is active.
        if (savedInstanceState != null) {
            int savedReceiverType = savedInstanceState.getInt(KEY_RECEIVER_TYPE);
            applyReceiverType(savedReceiverType);
        }
        // Only builds the dialog; it must exist before any tap, because showScreenHintDialog does
        // nothing while hintDialog is null.
        showExitConfirm();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes other than the two result codes fall through and are ignored.
        switch (requestCode) {
            case REQUEST_CODE_AV_LIST:
                onAvResult(resultCode, data);
                break;
            case REQUEST_CODE_CONTROLLER:
                onControllerResult(resultCode, data);
                break;
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Cancels the previous transition so it cannot keep running on the view alongside the new
        // one.
        if (this.animator != null) {
            this.animator.cancel();
        }
        // A nextAnim of 0 means no animation resource, so nothing is inflated.
        if (nextAnim != 0) {
            this.animator = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
        }
        return this.animator;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_menu_func, container, false);
        if (getActivity() != null) {
            // Pads the top by the status bar height so the content starts below the translucent
            // bar; this cast requires the host to be a TranslucentBarActivity.
            rootView.setPaddingRelative(0, ((TranslucentBarActivity) getActivity()).getStatusBarHeight(), 0, 0);
        }
        // Must run before anything touches recyclerView or screenProjectionFragment.
        findViews();
        // Applies the visibility that setContentVisible may have stored before the view existed.
        rootView.setVisibility(contentVisibility);
        // Posted because the child fragment's view may not exist yet;
        // updateScreenProjectionVisibility keeps reposting itself until it does.
        rootView.post(() -> updateScreenProjectionVisibility());
        XLog.debug(className, "onCreateView");
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Mirrors the registration in onActivityCreated.
        LogDispatcher.removeListener(this);

        // Release FunctionAdapter resources
        releaseFunctionAdapter();
        removeObserver();
        // Also resets purchaseGuideShowing, so a recreated view can show the guide again.
        dismissDialogs();
        // Clean up PurchaseGuideFragment reference
        if (purchaseGuideFragment != null) {
            // Dropping the reference makes the next showPurchaseGuide create a fresh instance.
            purchaseGuideFragment = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onPurchaseGuideFragmentDismissed() {
        XLog.debug(className, "PurchaseGuideFragment dismissed, resetting flag");
        purchaseGuideShowing = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        XLog.debug(className, "onRequestPermissionsResult: " + requestCode);
        switch (requestCode) {
            case REQUEST_CODE_AV_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Goes straight to startAvList, because going through checkAvPermissionAndOpen
                    // would check the permissions a second time.
                    startAvList();
                } else {
                    String tip = getActivity().getResources().getString(R.string.permission_storage);
                    ToastUtils.show(getActivity(), tip);
                }
                break;
            case REQUEST_CODE_PHOTO_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(activity, PhotoListActivity.class));
                } else {
                    String tip = getActivity().getResources().getString(R.string.permission_storage);
                    ToastUtils.show(getActivity(), tip);
                }
                break;
            case REQUEST_CODE_CAMERA_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCamera();
                } else {
                    String tip = getActivity().getResources().getString(R.string.camera_tagging_permission);
                    ToastUtils.show(getActivity(), tip);
                }
                break;
            case REQUEST_CODE_DOCUMENT_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Document access resumes by opening DocumentLauncher directly, as
                    // openDocumentList does once permission is held.
                    DocumentLauncher.open();
                } else {
                    String tip = getActivity().getResources().getString(R.string.permission_storage);
                    ToastUtils.show(getActivity(), tip);
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Stores the type so a recreated fragment can reload the same list.
        outState.putInt(KEY_RECEIVER_TYPE, receiverType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter exists only after the first list has loaded, so the null check covers a
        // start before that.
        if (functionAdapter != null) {
            functionAdapter.resume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pauses the adapter for as long as the fragment is stopped; onStart resumes it.
        if (functionAdapter != null) {
            functionAdapter.pause();
        }
    }

    /**
     * The bus may hand an action to whichever thread is posting at the time, so the menu takes its
     * actions on the main thread, where its views are.
     */
    @Override
    public void registerObserver() {
        super.registerObserver();
        // A server exit only closes the hint dialog; the list and the sessions stay as they are.
        String[] exitActions = {
                "BaseVideoStreamLogic.action_server_exit",
        };
        Disposable disposable = EventBus.observe(ActionEvent.class, exitActions).observeOn(AndroidSchedulers.mainThread()).subscribe(this::onServerExit);
        disposables.add(disposable);
        // Receiver type, feature flag and desktop cast changes all go to onConnectAction, which
        // tells them apart by action name.
        String[] connectActionList = {
                "ConnectServerLogic.action_get_receiver_type",
                "ConnectServerLogic.action_exit_desktop_cast",
                "ConnectServerLogic.action_feature_state_changed"
        };
        disposable = EventBus.observe(ConnectServerAction.class, connectActionList).observeOn(AndroidSchedulers.mainThread()).subscribe(this::onConnectAction);
        disposables.add(disposable);
        // Subscribe to app list received event (from EventBus)
        String[] appListAction = {"action_shared_webapp_app_list_received"};
        // This subscription alone passes an error handler; the others are subscribed with one
        // handler only.
        disposable = EventBus.observe(SharedWebappAction.class, appListAction).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onWebAppListReceived, this::onWebAppListError);
        disposables.add(disposable);

        // Subscribe to session started event (from EventBus)
        String[] sessionStartedAction = {"action_shared_webapp_session_started"};
        disposable = EventBus.observe(SharedWebappAction.class, sessionStartedAction).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSessionStarted);
        disposables.add(disposable);

        // Subscribe to session stopped event (from EventBus)
        // Used to track active sessions
        String[] sessionStoppedAction = {"action_shared_webapp_session_stopped"};
        // Keeps activeSessions and the adapter's active marks in step with the server.
        disposable = EventBus.observe(SharedWebappAction.class, sessionStoppedAction).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSessionStopped);
        disposables.add(disposable);
    }

    /**
     * Takes no arguments; all state arrives later through bus actions and lifecycle callbacks.
     */
    public static MenuFragment newInstance() {
        return new MenuFragment();
    }

    private void onServerExit(ActionEvent event) throws Exception {
        dismissHintDialog();
    }

    private void onConnectAction(ConnectServerAction action) throws Exception {
        // The switch has no default, so any other action name is ignored.
        switch (action.getAction()) {
            case "ConnectServerLogic.action_feature_state_changed":
                XLog.debug(className, "Feature state changed, reloading function list");
                // With a known type the list is reloaded, and onFunctionListLoaded reapplies all
                // filters; without one, the current list is filtered in place.
                if (receiverType != 0) {
                    applyReceiverType(receiverType);
                } else {
                    removeDisabledFunctions();
                    refreshFunctionAdapter();
                }
                // The cast feature flag may have changed as well, so the projection panel is shown
                // or hidden again.
                updateScreenProjectionVisibility();
                break;
            case "ConnectServerLogic.action_get_receiver_type":
                // arg1 carries the receiver type; a 0, or no active connection, is ignored by
                // applyReceiverType.
                applyReceiverType(action.getArg1());
                break;
            case "ConnectServerLogic.action_exit_desktop_cast":
                // Only rebinds the current items, and does so only when the list is non-empty.
                refreshFunctionAdapter();
        }
    }

    /**
     * Handle WebApp list received action
     *
     * @param action Shared app action
     */
    private void onWebAppListReceived(SharedWebappAction action) throws Exception {
        String actionType = action.getAction();

        // Checks the action name again even though the subscription already filters by it.
        if ("action_shared_webapp_app_list_received".equals(actionType)) {
            Message message = action.getMessage();
            // Messages of any other type are dropped without a log.
            if (message instanceof WebAppListResponse) {
                WebAppListResponse response = (WebAppListResponse) message;

                // Add WebApp entries to function list
                addWebAppEntries(response.getApps());

                // The count comes from the response, so entries that failed inside
                // addWebAppEntries are counted too.
                XLog.debug(className, "App list received, added "
                        + (response.getApps() != null ? response.getApps().size() : 0) +
                        " WebApp entries");

            }
        }
    }

    private void onWebAppListError(Throwable throwable) throws Exception {
        XLog.errorWithThrowable(className, "Error handling WebApp list received action", throwable);
    }

    /**
     * Handle session started action - Automatically open WebView
     *
     * @param action Shared app action
     */
    private void onSessionStarted(SharedWebappAction action) throws Exception {
        String actionType = action.getAction();

        if ("action_shared_webapp_session_started".equals(actionType)) {
            Message message = action.getMessage();
            if (message instanceof AppSessionStartedNotification) {
                AppSessionStartedNotification sessionNotification = (AppSessionStartedNotification) message;

                // Save to active sessions map
                if (sessionNotification.getAppId() != null) {
                    // A second start for the same app id replaces the stored notification.
                    activeSessions.put(sessionNotification.getAppId(), sessionNotification);
                    XLog.debug(className, "Session started for appId=" + sessionNotification.getAppId() +
                            ", saved to active sessions");
                    // Before the adapter exists, updateActiveSessions copies all map keys into it
                    // when it is built.
                    if (functionAdapter != null) {
                        functionAdapter.addActiveApp(sessionNotification.getAppId());
                    }
                }

                // Check if should automatically open WebView
                boolean shouldAutoStart = sessionNotification.isAutoStartAppOnSessionStart();

                // The notification itself goes into the intent, so the WebView receives the same
                // session data that activeSessions holds.
                if (shouldAutoStart) {
                    // Open WebView directly without waiting for user to click entry
                    XLog.debug(className, "autoStartAppOnSessionStart=true, opening WebView automatically");
                    Intent intent = new Intent(activity, SharedWebAppWebActivity.class);
                    intent.putExtra("session_notification", sessionNotification);
                    startActivity(intent);
                } else {
                    // Only save session, wait for user to click entry before opening WebView
                    XLog.debug(className, "autoStartAppOnSessionStart=false, waiting for user to click WebApp entry");
                }
            }
        }
    }

    /**
     * Handle session stopped event
     *
     * @param action Shared app action
     */
    private void onSessionStopped(SharedWebappAction action) throws Exception {
        String actionType = action.getAction();

        if ("action_shared_webapp_session_stopped".equals(actionType)) {
            Message message = action.getMessage();
            if (message instanceof AppSessionStoppedNotification) {
                AppSessionStoppedNotification sessionStopped = (AppSessionStoppedNotification) message;

                // Remove from active sessions map
                if (sessionStopped.getAppId() != null) {
                    // Removing an absent key does nothing, so a stop with no matching start is
                    // harmless.
                    activeSessions.remove(sessionStopped.getAppId());
                    XLog.debug(className, "Session stopped for appId=" + sessionStopped.getAppId() +
                            ", removed from active sessions");
                    if (functionAdapter != null) {
                        // Unmarks the entry in the grid; if no adapter exists yet, the removed key
                        // is simply not copied later.
                        functionAdapter.removeActiveApp(sessionStopped.getAppId());
                    }
                }
            }
        }
    }

    private void onAvResult(int resultCode, Intent data) {
        // A cancelled result or one without data keeps the previous mode.
        if (resultCode == Activity.RESULT_OK && data != null) {
            isVideo = data.getBooleanExtra("key_is_video", true);
            videoPattern = data.getIntExtra("key_video_pattern", 1);
        }
    }

    private void onControllerResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            int pattern = data.getIntExtra("key_pattern", 1);
            // Saved globally so that startController can pass it back the next time the controller
            // opens.
            AppConfig.getInstance().setControllerPattern(pattern);
        }
    }

    private void openController() {
        startController();
    }

    private void applyReceiverType(int receiverType) {
        // Example: a type of 3 arriving while the connect state is 0 returns here, so receiverType
        // keeps its old value and nothing loads.
        if (receiverType == 0 || AppConfig.getInstance().getConnectState() == 0) {
            return;
        }
        this.receiverType = receiverType;
        // Starts an asynchronous load; the list is swapped in later, in onFunctionListLoaded.
        loadFunctionList(this.receiverType);
    }

    private void filterFunctionsByFeature() {
        boolean isTouchDevice = DeviceNameProvider.getInstance().isTouchDevice();
        // Devices that are not touch devices keep the controller and desktop entries; touch
        // devices lose both before the disabled features are removed.
        if (!isTouchDevice) {
            removeDisabledFunctions();
            return;
        }
        removeFunction("controller_entrance");
        removeFunction("desktop_entrance");
        removeDisabledFunctions();
    }

    private void removeFunction(String functionKey) {
        // Removes only the first entry whose id matches, and returns right after removing it, so
        // the index shift left by the removal never matters.
        for (int i = 0; i < functionInfos.size(); i++) {
            FunctionInfo functionInfo = functionInfos.get(i);
            if (functionKey.equals(functionInfo.getFunctionId())) {
                functionInfos.remove(i);
                return;
            }
        }
    }

    private void findViews() {
        recyclerView = rootView.findViewById(R.id.menu_function_recycler_view);
        // The projection panel is a child fragment declared in this layout, so it is found through
        // the child fragment manager.
        screenProjectionFragment = (ScreenProjectionFragment) getChildFragmentManager().findFragmentById(R.id.mirror_function_view);
    }

    @SuppressLint("CheckResult")
    private void loadFunctionList(int receiverType) {
        // Call setupFunctionAdapter after loading complete
        Observable.<List<FunctionInfo>>create(it -> fetchFunctionList(receiverType, it))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onFunctionListLoaded, this::onFunctionListError);
    }

    private void refreshFunctionAdapter() {
        XLog.debug(className, "onRefreshFunctionAdapter");
        // With nothing loaded there is nothing to bind, so the adapter is left as it is.
        if (functionInfos == null || functionInfos.isEmpty()) {
            XLog.debug(className, "onRefreshFunctionAdapter return");
            return;
        }

        setupFunctionAdapter();
    }

    /**
     * Add WebApp entries to function list
     *
     * @param apps List of WebApps from server
     */
    private void addWebAppEntries(List<WebAppInfoDTO> apps) {
        // Creates the list if it is missing, so web apps can still be added to an empty list.
        if (functionInfos == null) {
            functionInfos = new ArrayList<>();
        }

        // Remove old WebApp entries first
        removeWebAppEntries();

        // An empty list clears the entries and the adapter's active marks, but the sessions
        // already stored in activeSessions are kept.
        if (apps == null || apps.isEmpty()) {
            XLog.debug(className, "No WebApp to add, all WebApp entries removed");
            webAppInfos = null;
            if (functionAdapter != null) {
                functionAdapter.setItems(functionInfos);
                functionAdapter.replaceActiveApps(new HashSet<>());
            }
            return;
        }

        // Save WebApps list
        webAppInfos = new ArrayList<>(apps);

        // Get WebApp subtitle resource
        int webAppSubtitleRes = ResourceUtil.getResourceId(activity, "remote_function_web_app_subtitle_selector");
        if (webAppSubtitleRes == 0) {
            webAppSubtitleRes = ResourceUtil.getResourceId(activity, "remote_function_web_app_subtitle_selector");
        }

        // Each app sits in its own try, so one failing entry is logged and the others are still
        // added.
        for (WebAppInfoDTO app : apps) {
            try {
                String appName = resolveAppName(app);
                String iconUrl = app.getIcon();

                FunctionInfo functionInfo;

                // Create FunctionInfo with icon support
                // 优先使用图标URL，否则使用默认图标
                if (iconUrl != null && !iconUrl.isEmpty()) {
                    // Use icon URL from app
                    functionInfo = new FunctionInfo(
                            appName,
                            webAppSubtitleRes,
                            iconUrl,  // Icon URL from WebAppInfoDTO
                            SharedWebAppWebActivity.class,
                            app.getAppId(),
                            ProtocolConstant.SharedWebApp.COMMAND_TYPE_SHARED_WEBAPP
                    );
                    XLog.debug(className, "Added WebApp entry with icon URL: " + appName +
                            " (appId=" + app.getAppId() + ", iconUrl=" + iconUrl + ")");
                } else {
                    // Use default icon
                    functionInfo = new FunctionInfo(
                            appName,
                            webAppSubtitleRes,
                            SharedWebAppWebActivity.class,
                            app.getAppId(),
                            ProtocolConstant.SharedWebApp.COMMAND_TYPE_SHARED_WEBAPP
                    );
                    XLog.debug(className, "Added WebApp entry with default icon: " + appName +
                            " (appId=" + app.getAppId() + ")");
                }

                // Appended after the built-in entries, so web apps always follow them in grid
                // order.
                functionInfos.add(functionInfo);

                // Fetch translation for app name if not available locally
                if (app.getAppNameKey() != null && !hasAppNameResource(app.getAppNameKey())) {
                    loadAppNameTranslation(app, functionInfo);
                }

            } catch (Exception e) {
                XLog.errorWithThrowable(className, "Failed to add WebApp entry for appId=" +
                        app.getAppId(), e);
            }
        }

        // Update adapter
        if (functionAdapter != null) {
            functionAdapter.setItems(functionInfos);
            updateActiveSessions();
        } else {
            setupFunctionAdapter();
        }
    }

    /**
     * Remove all WebApp entries from function list
     */
    private void removeWebAppEntries() {
        if (functionInfos == null || functionInfos.isEmpty()) {
            return;
        }

        // Walks backwards so that each removal leaves the indexes still to be visited unchanged.
        for (int i = functionInfos.size() - 1; i >= 0; i--) {
            FunctionInfo info = functionInfos.get(i);
            // Every shared web app entry is made with this command type, or it would survive a list
            // refresh as a duplicate.
            if (info != null && info.getCommandType() == ProtocolConstant.SharedWebApp.COMMAND_TYPE_SHARED_WEBAPP) {
                functionInfos.remove(i);
                XLog.debug(className, "Removed WebApp entry: " + info.getName());
            }
        }
    }

    /**
     * Resolve app display name from WebAppInfoDTO
     * Priority: appNameKey (local string resource) > appName (from server) > appId
     */
    private String resolveAppName(WebAppInfoDTO app) {
        // Try to get from local string resource using appNameKey
        String appNameKey = app.getAppNameKey();
        if (appNameKey != null && !appNameKey.isEmpty()) {
            // Example: the key "a.b" is looked up as the string resource "a_b".
            int stringResId = getStringResourceId(appNameKey);
            if (stringResId != 0) {
                String localizedName = activity.getString(stringResId);
                XLog.debug(className, "Using local string resource for appNameKey=" + appNameKey +
                        ", name=" + localizedName);
                return localizedName;
            }
        }

        // Fallback to appName from server
        String appName = app.getAppName();
        // An empty server name counts as missing, so the app id is used instead.
        if (appName != null && !appName.isEmpty()) {
            return appName;
        }

        // Final fallback to appId
        return app.getAppId();
    }

    /**
     * Load app name translation from server using appNameKey
     *
     * @param appInfo      WebAppInfoDTO containing app information
     * @param functionInfo FunctionInfo to update with translated name
     */
    private void loadAppNameTranslation(WebAppInfoDTO appInfo, FunctionInfo functionInfo) {
        String appNameKey = appInfo.getAppNameKey();

        // Without a key there is nothing to translate.
        if (appNameKey == null || appNameKey.isEmpty()) {
            return;
        }

        // Fetch translation from server
        TranslationHttpClient.getInstance().fetchTranslations(
                Collections.singletonList(appNameKey), new TranslationHttpClient.TranslationCallback() {
                    @Override
                    public void onSuccess(Map<String, String> translations) {
                        // Only the entry for this app's key is read from the returned map.
                        String translatedName = translations.get(appNameKey);
                        if (translatedName != null && !translatedName.isEmpty()) {
                            // Update on UI thread
                            if (activity != null && !activity.isFinishing()) {
                                activity.runOnUiThread(() -> {
                                    // Update the function info name
                                    functionInfo.setName(translatedName);

                                    // Refresh the adapter to reflect the change
                                    if (functionAdapter != null) {
                                        // Rebinds every item, because the renamed entry's position
                                        // is not tracked here.
                                        functionAdapter.notifyDataSetChanged();
                                    }

                                    XLog.debug(className, "Updated app name for appId=" + appInfo.getAppId() +
                                            " to: " + translatedName);
                                });
                            }
                        } else {
                            XLog.warn(className, "No translation found for key=" + appNameKey);
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // On failure the entry keeps the name that resolveAppName gave it.
                        XLog.warn(className, "Failed to fetch translation for appId=" +
                                appInfo.getAppId() + ", error: " + errorMessage);
                    }
                }
        );
    }

    /**
     * Remove disabled functions from function list based on feature enable status
     */
    private void removeDisabledFunctions() {
        // With no entries there is nothing to filter.
        if (functionInfos == null || functionInfos.isEmpty()) {
            return;
        }

        // Iterate from end to start to safely remove items
        for (int i = functionInfos.size() - 1; i >= 0; i--) {
            FunctionInfo functionInfo = functionInfos.get(i);
            if (functionInfo == null) {
                continue;
            }
            int commandType = functionInfo.getCommandType();
            // Each entry is tested by its command type against AppConfig's flags.
            boolean isDisabled = AppConfig.getInstance().isFeatureDisabled(commandType);

            if (isDisabled) {
                XLog.debug(className, "Removing disabled function: " + functionInfo.getName() +
                        " (commandType=" + commandType + ")");
                functionInfos.remove(i);
            }
        }
    }

    private void fetchFunctionList(int receiverType, ObservableEmitter<List<FunctionInfo>> it) throws Exception {
        // Reads the span count before loading, because ResourceUtil.loadFunctionInfos takes it as
        // an argument.
        int spanCount = activity.getResources().getInteger(R.integer.span_grid_layout_manager);
        // Runs on the scheduler given to subscribeOn in loadFunctionList; the loaded list replaces
        // functionInfos on the main thread, in onFunctionListLoaded.
        it.onNext(ResourceUtil.loadFunctionInfos(activity.getApplication(), receiverType, spanCount));
        // Completes after a single emission, so onFunctionListLoaded runs once per load.
        it.onComplete();
    }

    /**
     * A list that cannot be loaded leaves the current one in place.
     */
    private void onFunctionListError(Throwable throwable) {
        XLog.errorWithThrowable(className, "Failed to load the function list", throwable);
    }

    private void onFunctionListLoaded(List<FunctionInfo> functionList) throws Exception {
        // Replaces the list object; the adapter keeps showing the old one until
        // setupFunctionAdapter hands it the new list.
        functionInfos = functionList;
        // Filtering runs before web apps are added, so feature flags never remove web app entries
        // on this path.
        filterFunctionsByFeature();

        // After filtering, add WebApp entries (they are not filtered)
        if (webAppInfos != null && !webAppInfos.isEmpty()) {
            // webAppInfos is reused here because the loaded list that replaced functionInfos
            // holds no web app entries.
            addWebAppEntries(webAppInfos);
        }

        // Binds the filtered list and then registers the adapter's observer; the adapter always
        // exists at that point.
        setupFunctionAdapter();
        registerAdapterObserver();
        // Feature flags may have changed together with the list, so the projection panel's
        // visibility is checked again.
        updateScreenProjectionVisibility();
    }

    private void setupFunctionAdapter() {
        // The layout manager, spacing decoration and click listener are attached only when the
        // adapter is created, so repeated loads do not stack decorations.
        if (functionAdapter == null) {
            functionAdapter = new FunctionAdapter(activity, functionInfos);
            // Initialize active apps from saved sessions
            updateActiveSessions();
            int spanCount = activity.getResources().getInteger(R.integer.span_grid_layout_manager);
            GridLayoutManager layoutManager = new GridLayoutManager(activity, spanCount);
            recyclerView.setLayoutManager(layoutManager);
            // Converts dp to pixels and truncates; example: at density 2.0 the margin is 2 px and
            // the top padding 16 px.
            int marginItem = (int) (1 * activity.getResources().getDisplayMetrics().density);
            int paddingTop = (int) (8 * activity.getResources().getDisplayMetrics().density);
            recyclerView.addItemDecoration(new FunctionAdapter.GridSpacingItemDecoration(spanCount, marginItem, paddingTop));
            recyclerView.setAdapter(functionAdapter);
            functionAdapter.setOnItemClickListener(this::handleItemPositionClick);
        } else {
            // Later loads reuse the same adapter and only swap its items.
            functionAdapter.setItems(functionInfos);
            // Update active apps after items change
            updateActiveSessions();
        }
    }

    private void updateActiveSessions() {
        // activeSessions is final and never reassigned, so only the adapter check can fail.
        if (functionAdapter != null && activeSessions != null) {
            // Update: replace active apps with current active sessions
            functionAdapter.replaceActiveApps(activeSessions.keySet());
        }
    }

    private void registerAdapterObserver() {
        // Assumes an adapter exists; it is called only after setupFunctionAdapter.
        functionAdapter.registerObserver();
    }

    /**
     * Public reset used by the host: closes dialogs, resets the adapter display and the projection
     * panel, and forgets the web app list; activeSessions and receiverType are kept.
     */
    public void resetState() {
        dismissDialogs();
        if (functionAdapter != null) {
            functionAdapter.resetDisplay();
        }
        screenProjectionFragment.reset();
        // Clear WebApp list
        if (webAppInfos != null) {
            // Cleared before being nulled, so any other holder of the same list also sees it
            // empty.
            webAppInfos.clear();
            webAppInfos = null;
        }
    }

    private void handleItemPositionClick(int position) {
        // Positions are checked against functionInfos, the list that launchFunction reads.
        if (position < 0 || position >= functionInfos.size()) {
            XLog.debug(className, "onItemPositionClick: position out of range");
            return;
        }

        // While projection runs, the tap is stored and the user is asked first; the dialog's
        // positive button launches it later.
        if (isScreenProjectionActive()) {
            XLog.debug(className, "onItemPositionClick: isScreenProjectionActive, position = " + position);
            pendingPosition = position;
            showScreenHintDialog();
            return;
        }
        launchFunction(position);
    }

    public boolean isScreenProjectionReady() {
        // Reports mirroring, which is a different test from isScreenProjectionActive, which checks
        // whether the screen service is running.
        return screenProjectionFragment.isMirroring();
    }

    private void launchFunction(int position) {
        if (position < 0 || position >= functionInfos.size()) {
            return;
        }
        FunctionInfo functionInfo = functionInfos.get(position);
        if (functionInfo == null) {
            return;
        }
        Class<?> activityClass = functionInfo.getActivityClass();
        // Usage is recorded before the license check, so taps that end at the purchase guide are
        // counted as well.
        reportUsage(activityClass);
        // Blocks only when a license is required, none is held, and the entry is not marked as
        // supported.
        if (AppConfig.getInstance().isLicenseRequired()
                && !AppConfig.getInstance().isLicensed()
                && !functionInfo.isSupported()) {
            showPurchaseGuide();
            return;
        }

        // The media list skips this check here because startAvList makes its own, under a
        // different condition.
        if (!AVListActivity.class.equals(activityClass)) {
            if (DeviceUtils.checkLockModeAndNotify(activity)) {
                return;
            }
        }

        // Opening anything except the exclusive screens while a video plays first posts the AV
        // exit action.
        if (AppConfig.getInstance().isVideoPlaying() && !exclusiveActivityClasses.contains(activityClass)) {
            EventBus.getInstance().post(new ActionEvent("AVLogic.action_av_exit"));
        }

        // Dispatches on the activity class; classes without their own handling are started with a
        // plain intent.
        if (AVListActivity.class.equals(activityClass)) {
            checkAvPermissionAndOpen();
        } else if (ControllerActivity.class.equals(activityClass)) {
            openController();
        } else if (RemoteDesktopActivity.class.equals(activityClass)) {
            startRemoteDesktop();
        } else if (PhotoListActivity.class.equals(activityClass)) {
            openPhotoList();
        } else if (DocumentListActivity.class.equals(activityClass)) {
            openDocumentList();
        } else if (CameraActivity.class.equals(activityClass)) {
            checkCameraAndOpen();
        } else if (SharedWebAppWebActivity.class.equals(activityClass)) {
            startSharedWebApp(position);
        } else {
            startActivity(new Intent(activity, functionInfos.get(position).getActivityClass()));
        }
    }

    private void reportUsage(Class<?> activityClass) {
        // Compares simple class names; a class matching none of the branches records nothing.
        String simpleName = activityClass.getSimpleName();
        if (simpleName.equals(AVListActivity.class.getSimpleName())) {
            EventTracker.track("client_media_use");
        } else if (simpleName.equals(PhotoListActivity.class.getSimpleName())) {
            EventTracker.track("client_photo_use");
        } else if (simpleName.equals(DocumentListActivity.class.getSimpleName())) {
            EventTracker.track("client_document_use");
        } else if (simpleName.equals(CameraActivity.class.getSimpleName())) {
            EventTracker.track("client_camera_use");
        } else if (simpleName.equals(ControllerActivity.class.getSimpleName())) {
            EventTracker.track("client_remote_use");
        } else if (simpleName.equals(RemoteDesktopActivity.class.getSimpleName())) {
            EventTracker.track("client_desktop_sync_use");
        } else if (simpleName.equals(SharedWebAppWebActivity.class.getSimpleName())) {
            // Shared web apps report no usage event
        }
    }

    /**
     * Start Remote Desktop Activity
     * <p>
     * On Chrome OS the activity is launched with bounds covering the cached screen size.
     */
    private void startRemoteDesktop() {
        boolean multiWindow = getActivity().isInMultiWindowMode();
        XLog.debug(className, "onRemoteClick isInMutiWindowMode: " + multiWindow);
        Intent intent = new Intent(activity, RemoteDesktopActivity.class);
        // In multi-window mode the desktop screen is started as a new task.
        if (multiWindow) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (DeviceUtils.isChromeOs(activity)) {
            // Launch bounds cover the cached screen size, so the activity opens at full screen
            // size.
            startActivity(intent, ActivityOptions.makeBasic().setLaunchBounds(
                    new Rect(0, 0, DeviceUtils.getCachedScreenWidth(), DeviceUtils.getCachedScreenHeight())).toBundle());
        } else {
            startActivity(intent);
        }
    }

    /**
     * Open the WebView of a shared web app if its session has already started
     */
    private void startSharedWebApp(int position) {
        // Lock mode is checked here as well as in launchFunction, so a blocked device stops before
        // any lookup.
        if (DeviceUtils.checkLockModeAndNotify(activity)) {
            return;
        }
        if (position < 0 || position >= functionInfos.size()) {
            XLog.error(className, "startSharedWebApp: Invalid position: " + position);
            return;
        }
        FunctionInfo info = functionInfos.get(position);
        if (info == null || info.getFunctionId() == null) {
            XLog.error(className, "startSharedWebApp: FunctionInfo is null or functionId is null");
            return;
        }
        // appId is stored in functionId for shared apps
        String appId = info.getFunctionId();
        AppSessionStartedNotification sessionNotification = activeSessions.get(appId);
        // Without a session nothing opens; a later start notification opens the WebView itself
        // only if it asks for auto start, otherwise the user must tap again.
        if (sessionNotification != null) {
            XLog.debug(className, "startSharedWebApp: Found active session for appId=" + appId + ", opening WebView");
            Intent intent = new Intent(activity, SharedWebAppWebActivity.class);
            intent.putExtra("session_notification", sessionNotification);
            startActivity(intent);
        } else {
            XLog.debug(className, "startSharedWebApp: No active session for appId=" + appId
                    + ", waiting for session start notification");
        }
    }

    private void checkAvPermissionAndOpen() {
        // From Android 13 the audio and video media permissions are requested; older versions need
        // read access to external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!requestMediaPermissions(new String[]{
                    Manifest.permission.READ_MEDIA_AUDIO,
                    Manifest.permission.READ_MEDIA_VIDEO,
            }, REQUEST_CODE_AV_PERMISSION)) {
                // A false result means a request is now pending, and the flow resumes in
                // onRequestPermissionsResult.
                return;
            }
        } else {
            if (!requestStoragePermission(REQUEST_CODE_AV_PERMISSION)) {
                return;
            }
        }
        startAvList();
    }


    private void startAvList() {
        // The lock-mode check is skipped while AppContext contains "AVActivity/server"; otherwise
        // a locked device stops here with a notice.
        if (!AppContext.getInstance().contains("AVActivity/server") && DeviceUtils.checkLockModeAndNotify(activity)) {
            return;
        }
        Intent intent = new Intent(activity, AVListActivity.class);
        intent.putExtra("key_is_video", isVideo);
        intent.putExtra("key_video_pattern", videoPattern);
        // The current mode goes out, and the mode the user picks comes back through onAvResult.
        startActivityForResult(intent, REQUEST_CODE_AV_LIST);
    }

    private void checkCameraAndOpen() {
        // If the permission is missing it is requested, and startCamera runs from
        // onRequestPermissionsResult once granted.
        if (checkCameraPermission()) {
            startCamera();
        }
    }

    private void startCamera() {
        // Chrome OS gets the separate camera activity, launched with bounds covering the cached
        // screen size.
        if (getActivity() != null && DeviceUtils.isChromeOs(getActivity())) {
            startActivity(new Intent(activity, CameraActivityChromebook.class), ActivityOptions.makeBasic().setLaunchBounds(
                    new Rect(0, 0, DeviceUtils.getCachedScreenWidth(), DeviceUtils.getCachedScreenHeight())).toBundle());
        } else {
            startActivity(new Intent(activity, CameraActivity.class));
        }
    }

    private void startController() {
        Intent intent = new Intent(activity, ControllerActivity.class);
        // Passes the stored pattern; onControllerResult saves any pattern that comes back.
        intent.putExtra("key_pattern", AppConfig.getInstance().getControllerPattern());
        intent.putExtra("key_mode", 1);
        startActivityForResult(intent, REQUEST_CODE_CONTROLLER);
    }

    private void openDocumentList() {
        // Above Android 9 the documents open without asking for storage permission; on 9 and
        // below, read access is requested first.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            DocumentLauncher.open();
            return;
        }
        if (!requestStoragePermission(REQUEST_CODE_DOCUMENT_PERMISSION)) {
            return;
        }
        DocumentLauncher.open();
    }

    private void openPhotoList() {
        // From Android 13 only the image permission is needed; older versions request read access
        // to external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!requestMediaPermissions(new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
            }, REQUEST_CODE_PHOTO_PERMISSION)) {
                return;
            }
        } else {
            if (!requestStoragePermission(REQUEST_CODE_PHOTO_PERMISSION)) {
                return;
            }
        }
        startActivity(new Intent(activity, PhotoListActivity.class));
    }

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    private boolean requestMediaPermissions(String[] permissions, int requestCode) {
        List<String> deniedList = new ArrayList<>();
        for (String aPermission : permissions) {
            // requireNonNull throws if the fragment is no longer attached to an activity.
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(Objects.requireNonNull(getActivity()), aPermission)) {
                deniedList.add(aPermission);
            }
        }
        if (deniedList.isEmpty()) {
            return true;
        }
        String[] deniedPermissionArray = new String[deniedList.size()];
        requestPermissions(deniedList.toArray(deniedPermissionArray), requestCode);
        return false;
    }

    private boolean requestStoragePermission(int requestCode) {
        // Returns true when access is already held; otherwise it starts a request and returns
        // false.
        if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return true;
        }
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
        return false;
    }

    private boolean checkCameraPermission() {
        // Same pattern as the storage check: true means go ahead now, false means wait for the
        // permission result.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA_PERMISSION);
        return false;
    }

    private void releaseFunctionAdapter() {
        // Counterpart of registerAdapterObserver; the field is then nulled so a new view builds a
        // fresh adapter.
        if (functionAdapter != null) {
            functionAdapter.removeObserver();
        }
        functionAdapter = null;
    }

    private void dismissDialogs() {
        // Each dialog is closed on its own, so a failure with the purchase guide still leaves the
        // hint dialog closed.
        dismissHintDialog();
        // Try to dismiss purchase guide fragment if it's showing
        try {
            // Only an added fragment is dismissed; any exception is logged and swallowed.
            if (purchaseGuideFragment != null && purchaseGuideFragment.isAdded()) {
                purchaseGuideFragment.dismiss();
            }
        } catch (Exception e) {
            XLog.error(className, "dismissDialog PurchaseGuideFragment error: " + e.getMessage());
        } finally {
            // Always reset the flag when dismissing
            purchaseGuideShowing = false;
        }

    }

    public void showPurchaseGuide() {
        // Ignore if already showing
        if (purchaseGuideShowing) {
            XLog.debug(className, "PurchaseGuideFragment is already being shown, ignoring duplicate call");
            return;
        }
        // If already exists and is added, just show it
        if (purchaseGuideFragment != null && purchaseGuideFragment.isAdded()) {
            // An added guide that is already visible is left alone; one that is hidden is shown
            // again.
            if (!purchaseGuideFragment.isVisible()) {
                try {
                    purchaseGuideFragment.show(getParentFragmentManager(), PurchaseGuideFragment.class.getSimpleName());
                    purchaseGuideShowing = true;
                } catch (Exception e) {
                    XLog.error(className, "Failed to show existing PurchaseGuideFragment: " + e.getMessage());
                    // If failed, reset and create new one
                    purchaseGuideFragment = null;
                    purchaseGuideShowing = false;
                    // Recursively call to create new instance
                    showPurchaseGuide();
                }
            }
            return;
        }

        // Removes any fragment already holding the guide's tag, so that showing the guide does not
        // add a second one under the same tag.
        Fragment fragmentByTag = getParentFragmentManager().findFragmentByTag(PurchaseGuideFragment.class.getSimpleName());
        if (fragmentByTag != null) {
            getParentFragmentManager().beginTransaction().remove(fragmentByTag).commitAllowingStateLoss();
        }
        // A removing instance cannot be reused, so a new one is created and told to report its
        // dismissal here.
        if (purchaseGuideFragment == null || purchaseGuideFragment.isRemoving()) {
            purchaseGuideFragment = PurchaseGuideFragment.newInstance();
            purchaseGuideFragment.setOnDismissListener(this);
        }
        try {
            // Set before show, so a reentrant call during showing is ignored; it is cleared again
            // if showing throws.
            purchaseGuideShowing = true;
            purchaseGuideFragment.show(getParentFragmentManager(), PurchaseGuideFragment.class.getSimpleName());
        } catch (Exception e) {
            XLog.error(className, "Failed to show PurchaseGuideFragment: " + e.getMessage());
            // Reset flags
            purchaseGuideShowing = false;
        }
    }

    public void setContentVisible(boolean visible) {
        // Stored first, so onCreateView applies it when the view does not exist yet.
        contentVisibility = visible ? View.VISIBLE : View.GONE;
        if (rootView != null) {
            rootView.setVisibility(contentVisibility);
        }
    }

    private void showScreenHintDialog() {
        // Only a dialog built in onActivityCreated can be shown.
        if (hintDialog != null) {
            hintDialog.show();
            XLog.debug(className, "showScreenHintDialog: mScreenHintDialog = " + hintDialog);
            // Styled after show, because AlertDialog creates its buttons only when it is shown.
            hintDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
            hintDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
            hintDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(activity.getResources().getColor(R.color.color_0080FF));
            ToastUtils.scaleDialog(hintDialog, AppConstants.DEFAULT_SCALE);
        }
    }

    private void dismissHintDialog() {
        if (hintDialog != null) {
            hintDialog.dismiss();
        }
    }

    private boolean isScreenProjectionActive() {
        // Counts as active only while the child fragment exists and its screen service is running.
        return screenProjectionFragment != null && screenProjectionFragment.isScreenServiceRunning();
    }

    private void updateScreenProjectionVisibility() {
        if (screenProjectionFragment == null) {
            return;
        }

        View fragmentView = screenProjectionFragment.getView();
        // The child view may not be created yet, so the check is reposted on the root view until
        // it appears, or dropped once rootView is gone.
        if (fragmentView == null) {
            if (rootView != null) {
                rootView.post(() -> updateScreenProjectionVisibility());
            }
            return;
        }

        // The panel is hidden exactly when the cast command type is disabled in AppConfig.
        if (AppConfig.getInstance().isFeatureDisabled(ProtocolConstant.BytelloCast.COMMAND_TYPE_BYTELLO_CAST)) {
            XLog.debug(className, "Screen share is disabled, hiding ScreenProjectionFragment");
            fragmentView.setVisibility(View.GONE);
        } else {
            XLog.debug(className, "Screen share is enabled, showing ScreenProjectionFragment");
            fragmentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasAppNameResource(String appNameKey) {
        // True when a local string exists for the key, in which case no remote translation is
        // needed.
        return getStringResourceId(appNameKey) != 0;
    }

    private int getStringResourceId(String appNameKey) {
        if (appNameKey == null || appNameKey.isEmpty()) {
            return 0;
        }

        try {
            String resourceKey = appNameKey.replace('.', '_');

            // getIdentifier returns 0 for a name that does not exist, and any exception also
            // yields 0, so callers only need to test for 0.
            return activity.getResources().getIdentifier(resourceKey, "string", activity.getPackageName());

        } catch (Exception e) {
            XLog.warnWithThrowable(className, "Failed to get string resource for key=" + appNameKey, e);
            return 0;
        }
    }

    @Override
    public void onLog(String tag, String msg) {
        // Writes each library log line to XLog under the tag it came with.
        XLog.debug(tag, msg);
    }

    private void showExitConfirm() {
        // Builds the dialog without showing it.
        buildExitConfirmDialog();
    }

    private void buildExitConfirmDialog() {
        hintDialog = new AlertDialog.Builder(activity, R.style.Base_Theme_common_dialog)
                .setMessage(activity.getString(R.string.close_video_share_title))
                .setPositiveButton(activity.getString(R.string.ok_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stops projection first, then launches the entry stored in
                        // pendingPosition.
                        screenProjectionFragment.stopProjection(false);
                        launchFunction(pendingPosition);
                    }
                })
                .setNegativeButton(activity.getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog, and the stored tap is dropped.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        // The user must choose a button, since a touch outside the dialog does not close it.
        hintDialog.setCanceledOnTouchOutside(false);
    }
}
