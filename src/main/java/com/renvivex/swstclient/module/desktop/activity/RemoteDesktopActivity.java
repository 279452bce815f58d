/*
 * Wires the remote desktop view to the event bus. onCreate builds the container, mark bar and
 * presenter, and registers a RemoteDesktopLogic and a MouseControllerLogic. It also routes the
 * desktop connector's video payloads into the container and posts a prepare request. Replies
 * arrive through three subscriptions, all moved to the main thread: desktop actions drive
 * onDesktopAction, the remote screen size resizes the container, and permission updates set the
 * tools view's control state. Success starts the mouse controller through the presenter, failures
 * show a dialog that closes the screen, and quit posts a stop request before finishing.
 */
package com.renvivex.swstclient.module.desktop.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Size;
import android.widget.Toast;

import com.renvivex.easiair.protocol.ProtocolConstant.RemoteControl;
import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.base.activity.BaseActivity;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.ActionRequest;
import com.renvivex.swstclient.module.base.component.action.ConnectServerAction;
import com.renvivex.swstclient.module.base.component.action.RemoteDesktopAction;
import com.renvivex.swstclient.module.base.component.params.SizeParams;
import com.renvivex.swstclient.module.base.view.CustomDialog;
import com.renvivex.swstclient.module.controller.logic.MouseControllerLogic;
import com.renvivex.swstclient.module.desktop.R;
import com.renvivex.swstclient.module.desktop.logic.RemoteDesktopLogic;
import com.renvivex.swstclient.module.desktop.presenter.DesktopPresenter;
import com.renvivex.swstclient.module.desktop.view.DesktopView;
import com.renvivex.swstclient.module.desktop.view.MarkBarView;
import com.renvivex.swstclient.module.desktop.view.RemoteScreenContainer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.AppContext;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * The remote desktop screen: shows the receiver's screen, sends touches and keys to it, and hosts
 * the annotation (mark) bar. It creates the remote-desktop and mouse-controller logic while it is
 * open, asks the receiver for its desktop on start and handles what the logic posts back.
 */
public class RemoteDesktopActivity extends BaseActivity implements DesktopView {

    private RemoteScreenContainer container;
    private MarkBarView markBarView;
    /**
     * Takes this activity as its DesktopView. It is attached in onCreate and detached first in
     * onDestroy.
     */
    private DesktopPresenter presenter;
    private RemoteDesktopLogic remoteDesktopLogic;
    private MouseControllerLogic mouseControllerLogic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_desktop);
        container = findViewById(R.id.remote_screen_container);
        // Created unattached; showMark and hideMark add it to and remove it from the container.
        markBarView = new MarkBarView(this);
        presenter = new DesktopPresenter(this);
        presenter.attach();
        remoteDesktopLogic = new RemoteDesktopLogic();
        remoteDesktopLogic.registerObserver();
        mouseControllerLogic = new MouseControllerLogic();
        mouseControllerLogic.registerObserver();
        // Payloads go straight to the container; onDestroy sets the listener back to null before
        // the container is released.
        AppContext.getConnectionManager().getRemoteDesktopConnector().setPayloadDataListener(container::onVideoFrame);
        // The connecting state lasts until SUCCESS calls onConnected.
        container.showConnecting();
        // Posted last, after both logics are registered.
        EventBus.getInstance().post(new RemoteDesktopAction<>(RemoteDesktopAction.PREPARE_REQUEST));
    }

    @Override
    protected void onDestroy() {
        presenter.detach();
        mouseControllerLogic.removeObserver();
        remoteDesktopLogic.removeObserver();
        // Cleared before release so later payloads no longer go to the container being released.
        AppContext.getConnectionManager().getRemoteDesktopConnector().setPayloadDataListener(null);
        container.release();
        super.onDestroy();
    }

    @Override
    public void registerObserver() {
        super.registerObserver();
        // Routes ten desktop actions to onDesktopAction on the main thread, since the handlers
        // touch views, dialogs and toasts.
        disposables.add(EventBus.observe(RemoteDesktopAction.class,
                        RemoteDesktopAction.SUCCESS, RemoteDesktopAction.QUIT, RemoteDesktopAction.FAIL,
                        RemoteDesktopAction.ACTION_SERVER_DENY, RemoteDesktopAction.OUT_OF_LIMITATION,
                        RemoteDesktopAction.ACTION_SERVER_CLOSE, RemoteDesktopAction.TIMEOUT,
                        RemoteDesktopAction.KEY_ACTION, RemoteDesktopAction.SCREENSHOT,
                        RemoteDesktopAction.REQUEST_CONTROL)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(EventBus.wrapConsumer(action -> onDesktopAction((RemoteDesktopAction) action))));
        // The size comes as SizeParams whose x and y hold width and height, truncated to ints;
        // 1920.0 by 1080.0 becomes a Size of 1920x1080.
        disposables.add(EventBus.observe(ActionRequest.class, "MouseControllerLogic.action_remote_size")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(EventBus.wrapConsumer(action -> {
                    SizeParams size = (SizeParams) ((ActionRequest) action).getParams();
                    container.setRemoteScreenSize(new Size((int) size.getX(), (int) size.getY()));
                })));
        // A permission update clears the requesting flag set by REQUEST_CONTROL and applies the
        // permission carried in the action's first argument.
        disposables.add(EventBus.observe(ConnectServerAction.class, "ConnectServerLogic.action_update_touch_permission_state")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(EventBus.wrapConsumer(action -> {
                    container.getToolsView().setRequestingControl(false);
                    container.getToolsView().setScreenControlPermission(((ConnectServerAction) action).getArg1());
                })));
    }

    private void onDesktopAction(RemoteDesktopAction action) {
        switch (action.getAction()) {
            case RemoteDesktopAction.SUCCESS:
                // The container leaves its connecting state, and only then does the presenter
                // start the mouse controller.
                container.onConnected();
                presenter.startMouseController();
                break;
            case RemoteDesktopAction.QUIT:
                quit();
                break;
            case RemoteDesktopAction.FAIL:
                // The reason comes as text from the receiver, or as a string resource.
                showErrorAndFinish(TextUtils.isEmpty(action.getArg2()) ? getString(action.getArg1()) : action.getArg2());
                break;
            // Denial, limit, server close and timeout each show a fixed message; the screen closes
            // from the dialog's OK button.
            case RemoteDesktopAction.ACTION_SERVER_DENY:
                showErrorAndFinish(getString(R.string.desktop_refuse));
                break;
            case RemoteDesktopAction.OUT_OF_LIMITATION:
                showErrorAndFinish(getString(R.string.desktop_out_of_limitation));
                break;
            case RemoteDesktopAction.ACTION_SERVER_CLOSE:
                showErrorAndFinish(getString(R.string.desktop_server_closed));
                break;
            case RemoteDesktopAction.TIMEOUT:
                showErrorAndFinish(getString(R.string.desktop_timeout));
                break;
            case RemoteDesktopAction.KEY_ACTION:
                // A tool key (back, home, recents, annotation) pressed (0) or released (1).
                ActionRequest<Object> key = new ActionRequest<>("MouseControllerLogic.action_key_code", action.getArg1());
                key.setObj(action.getObj());
                EventBus.getInstance().post(key);
                break;
            case RemoteDesktopAction.SCREENSHOT:
                saveScreenshot();
                break;
            case RemoteDesktopAction.REQUEST_CONTROL:
                container.getToolsView().setRequestingControl(true);
                // Sent directly through the message sender as a remote-control command, not posted
                // on the bus.
                AppContext.getMessageSender().sendCommand((byte) RemoteControl.COMMAND_TYPE_REMOTE_CONTROL, (byte) RemoteControl.COMMAND_ID_C2R_REQUEST_SCREEN_CONTROL);
                break;
            default:
                break;
        }
    }

    /**
     * Ends the desktop: the receiver is told to stop its video and the control, then the screen
     * closes.
     */
    private void quit() {
        // The stop request and the mouse controller stop happen before finish, while both logics
        // are still registered until onDestroy.
        EventBus.getInstance().post(new RemoteDesktopAction<>(RemoteDesktopAction.STOP_REQUEST));
        presenter.stopMouseController();
        finish();
    }

    private void showErrorAndFinish(String message) {
        // Does nothing once the screen is finishing, for example after quit or after a dialog's
        // OK.
        if (isFinishing()) {
            return;
        }
        // Not cancelable, so OK is the only way out, and it finishes the screen.
        new CustomDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                .create()
                .show();
    }

    /**
     * Saves what the remote screen shows as a PNG in the app's pictures folder.
     */
    private void saveScreenshot() {
        Bitmap bitmap = container.captureScreenshot();
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // A null capture or no external pictures folder gives a failure toast and no file.
        if (bitmap == null || dir == null) {
            Toast.makeText(this, R.string.desktop_screenshot_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // Named from the current time to the second with US-locale digits, so two screenshots
        // within one second share a name and the later one overwrites the earlier.
        File file = new File(dir, "desktop_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".png");
        // try-with-resources closes the stream on both success and failure.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // For PNG, which is lossless, the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            Toast.makeText(this, getString(R.string.desktop_screenshot_saved, file.getAbsolutePath()), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            XLog.errorWithThrowable(TAG, "screenshot not saved", e);
            Toast.makeText(this, R.string.desktop_screenshot_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected boolean isInPlayMode() {
        return true;
    }

    @Override
    protected void onExitKeyPressed() {
        // The exit key ends the desktop the same way as a QUIT action.
        quit();
    }

    @Override
    public void showMark() {
        // The check keeps repeated showMark calls from attaching the bar twice; hideMark mirrors
        // it.
        if (!markBarView.isAttached()) {
            markBarView.attachTo(container);
        }
    }

    @Override
    public void hideMark() {
        if (markBarView.isAttached()) {
            markBarView.detachFrom(container);
        }
    }

    @Override
    public void usePen(int color) {
        // Pen color and eraser go to the mark bar whether or not it is attached.
        markBarView.setPenColor(color);
    }

    @Override
    public void useEraser() {
        markBarView.selectEraser();
    }
}
