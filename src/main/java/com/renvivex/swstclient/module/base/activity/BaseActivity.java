/*
 * Base for activities that close themselves on disconnect events or when focus returns while the
 * connection config reports not connected, follow connect-mode changes after a reconnect, and
 * react to playback exit or error events. registerObserver routes bus events to private handlers.
 * The started flag, true between onStart and onStop, keeps dialogs and mode-change handling from
 * running while the activity is stopped. Subclasses decide play mode, the back-key action and the
 * exit action.
 */
package com.renvivex.swstclient.module.base.activity;

import io.reactivex.functions.Consumer;

import android.view.KeyEvent;

import com.renvivex.swstclient.module.base.R;
import com.renvivex.swstclient.module.base.api.connectmode.IConnectModeManager;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.ActionEvent;
import com.renvivex.swstclient.module.base.component.action.ConnectServerAction;
import com.renvivex.swstclient.module.base.util.EventTracker;

import app.AppContext;

import io.reactivex.disposables.Disposable;

public abstract class BaseActivity extends TranslucentBarActivity {
    protected IConnectModeManager connectModeManager;

    private boolean started;

    public BaseActivity() {
        this.connectModeManager = AppContext.getConnectModeManager();
    }

    protected abstract boolean isInPlayMode();

    protected abstract void onExitKeyPressed();

    private void handleConnectAction(final ConnectServerAction conAction) throws Exception {
        // Only a connect-complete event carrying Boolean true triggers reconnection handling; any
        // other action received here (the server or local disconnect observed in registerObserver)
        // finishes the activity.
        if ("ConnectServerLogic.action_connect_complete".equals(conAction.getAction())) {
            if (conAction.getObj() instanceof Boolean && (boolean) conAction.getObj()) {
                onCommandLinkReconnection();
            }
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Outside play mode every key gets default handling; in play mode only Back is consumed
        // and handed to onExitKeyPressed.
        if (!isInPlayMode()) {
            return super.onKeyDown(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onExitKeyPressed();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventTracker.onPagePause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventTracker.onPageResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Finishes only when the window gains focus while the connection config reports not
        // connected.
        if (AppContext.getConnectService().getConfig().isConnected() || !hasFocus) {
            return;
        }
        finish();
    }

    @Override
    public void registerObserver() {
        super.registerObserver();
        Disposable disconnectDisposable = EventBus.observe(ConnectServerAction.class, new String[]{
                "ConnectServerLogic.action_server_disconnect",
                "ConnectServerLogic.action_local_disconnect",
                "ConnectServerLogic.action_connect_complete"
        }).subscribe(action -> handleConnectAction(action));
        disposables.add(disconnectDisposable);

        Disposable avEndDisposable = EventBus.observe(ActionEvent.class, new String[]{
                "AVLogic.server_exit",
                "AVLogic.server_error"
        }).subscribe(new Consumer<ActionEvent>() {
            @Override
            public void accept(ActionEvent actionEvent) throws Exception {
                switch (actionEvent.getAction()) {
                    case "AVLogic.server_exit":
                        handleExitRequest(actionEvent.getArg1());
                        break;
                    case "AVLogic.server_error":
                        showPlayError();
                }
            }
        });
        disposables.add(avEndDisposable);
    }

    /**
     * Returns null by default, so server-exit events have no effect unless a subclass supplies an
     * action.
     */
    protected Runnable createExitAction() {
        return null;
    }

    protected Runnable createAvExitAction() {
        return new Runnable() {
            @Override
            public void run() {
                EventBus.getInstance().post(new ActionEvent("AVLogic.action_av_exit"));
            }
        };
    }

    private void handleExitRequest(int arg1) {
        // An exit with arg1 equal to 2 asks the user first when the activity is started and
        // attaches the exit action to the dialog; every other case runs the action at once, which
        // does nothing under the default null action.
        if (arg1 == 2 && started) {
            AppContext.getDialogHelper().showMessage(this, R.string.race_screen, createExitAction());
        } else {
            Runnable exitAction = createExitAction();
            if (exitAction != null) {
                exitAction.run();
            }
        }
    }

    private void showPlayError() {
        if (started) {
            AppContext.getDialogHelper().showMessage(this, R.string.media_play_error, createAvExitAction());
        }
    }

    protected void onCommandLinkReconnection() {
        // Both a changed connect mode and a started activity are required; the manager is told
        // first, then this activity closes.
        if (connectModeManager.isModeChanged() && started) {
            connectModeManager.onModeChanged(BaseActivity.this);
            finish();
        }
    }
}
