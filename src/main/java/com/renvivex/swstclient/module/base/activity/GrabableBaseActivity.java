/*
 * Drives a grab-screen button on top of the base connection handling. The button shows whether a
 * grab is active, starts one after a confirmation dialog or cancels one, and each choice is posted
 * on the event bus. grabEnabled tracks the active grab and is saved to the shared config in onStop
 * and read back in onStart, grabSupported comes from bit 0 of the config's support flags, and
 * windowNum from window-count events decides whether the button is usable. setContentView must run
 * before onStart, because it creates the button and loads the config those steps use. A one-time
 * hint popup points at the button and hides itself after a delay.
 */
package com.renvivex.swstclient.module.base.activity;

import io.reactivex.functions.Consumer;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;

import com.renvivex.swstclient.module.base.R;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.ConnectServerAction;
import com.renvivex.swstclient.module.base.component.action.QuickShareExitEvent;
import com.renvivex.swstclient.module.base.util.DimenUtils;
import com.renvivex.swstclient.module.base.util.EventTracker;
import com.renvivex.swstclient.module.base.view.CustomDialog;
import com.renvivex.swstclient.module.base.view.HintPopup;

import app.AppContext;

import com.renvivex.swstclient.AppConfig;

import io.reactivex.disposables.Disposable;

public abstract class GrabableBaseActivity extends BaseActivity {
    private static final int HINT_DELAY_MS = 5000;
    /**
     * hideHint removes any pending message with this code, so a delayed hide from an earlier popup
     * cannot close a newer one.
     */
    private static final int MSG_HIDE_HINT = 0x111;

    private ImageButton grabButton;

    private AppConfig config;
    /**
     * 发起的抢屏状态
     */
    private boolean grabEnabled;
    /**
     * 抢屏权限
     */
    private boolean grabSupported;

    /**
     * 当前窗口的数量
     */
    private int windowNum;
    /**
     * Bound to the main looper so the delayed hide runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_HIDE_HINT) {
                hideHint();
            }
        }
    };
    private boolean hintSuppressed;
    private HintPopup hintPopup;

    /**
     * 启动时是否获取过一次窗口数量
     */
    private boolean windowNumRequested;

    /**
     * create grab screen button, which must not be null
     */
    @NonNull
    protected abstract ImageButton createGrabButton();

    /**
     * 标记展示过抢屏提示，下次进入时越过抢屏提示动画
     *
     * @return non-zero int value
     */
    protected abstract int getHintFlag();

    /**
     * resolve the event of Quick Share
     */
    private void onQuickShareExit(QuickShareExitEvent event) throws Exception {
        resetGrabState(false);
    }

    private void onGrabConfirmed(DialogInterface dialog, int which) {
        // The button switches to its cancel state locally before the request is posted with obj
        // true.
        setGrabActive();
        ConnectServerAction action = new ConnectServerAction("ConnectServerLogic.action_grab_screen");
        action.setObj(true);
        EventBus.getInstance().post(action);

        EventTracker.track("client_full_screen_confirm");
    }

    private static void onGrabCanceled(DialogInterface dialog, int which) {
        EventTracker.track("client_full_screen_cancel");
    }

    private void refreshGrabState() {
        grabButton.setImageResource(R.drawable.ic_grab_screen);
        // The grab ends here: with one window the button is disabled; zero windows leave its
        // enabled state unchanged. grabEnabled is cleared in every case.
        if (windowNum == 1) {
            grabButton.setEnabled(false);
            hideHint();
        } else if (windowNum > 1) {
            grabButton.setEnabled(true);
            showHint();
        }

        grabEnabled = false;
    }

    private void applyGrabState(boolean grab) {
        if (grab) {
            setGrabActive();
        } else {
            refreshGrabState();
        }
    }

    private void setGrabActive() {
        // While a grab is active the button stays tappable only if grabbing is supported, so
        // without support it cannot be cancelled from here.
        grabButton.setEnabled(grabSupported);
        grabButton.setImageResource(R.drawable.ic_cancel_grab_screen);
        grabEnabled = true;
    }

    private void updateWindowCount(int windowNum) {
        this.windowNum = windowNum;
        // With one window the button is disabled unless a grab is active, in which case it is left
        // as is; a count of zero changes only the stored value.
        if (windowNum == 1 && !grabEnabled) {
            grabButton.setEnabled(false);
            hideHint();
        } else if (windowNum > 1) {
            // Without grab support any active grab is dropped locally; the button is enabled
            // either way, so with two or more windows a tap either opens the dialog or cancels.
            if (!grabSupported) {
                grabButton.setImageResource(R.drawable.ic_grab_screen);
                grabEnabled = false;
            }
            if (grabEnabled) {
                grabButton.setImageResource(R.drawable.ic_cancel_grab_screen);
            }
            grabButton.setEnabled(true);
            // Deferred to the button's message queue so the hint check sees the enabled state and
            // image set above.
            grabButton.post(new Runnable() {
                @Override
                public void run() {
                    showHint();
                }
            });
        }
    }

    private void showGrabDialog() {
        // The on switch is recorded when the dialog opens, before the user confirms.
        EventTracker.trackEventParam("client_full_screen_switch", "switch_state", "on");

        new CustomDialog.Builder(this)
                .setTitle(R.string.mirror_occupy_title)
                .setMessage(R.string.mirror_occupy_content)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, (dialog, which) -> onGrabConfirmed(dialog, which))
                .setNegativeButton(R.string.no, (dialog, which) -> onGrabCanceled(dialog, which))
                .create()
                .show();
    }

    private void init() {
        config = AppContext.getConnectService().getConfig();
        grabEnabled = config.isGrabScreen();
        grabButton = createGrabButton();
        grabButton.setEnabled(false);
        grabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHint();
                // Cancelling updates the button immediately and posts obj false; starting a grab
                // goes through the confirmation dialog instead.
                if (grabEnabled) {
                    refreshGrabState();
                    ConnectServerAction action = new ConnectServerAction("ConnectServerLogic.action_grab_screen");
                    action.setObj(false);
                    EventBus.getInstance().post(action);

                    EventTracker.trackEventParam("client_full_screen_switch", "switch_state", "off");
                } else {
                    showGrabDialog();
                }
            }
        });

        // Bit 0 of the support flags grants grab permission: flags 5 (binary 101) give true, flags
        // 4 (binary 100) give false.
        grabSupported = (config.getSupportFlags() & 1) != 0;
        if (AppContext.getConnectModeManager().isGrabDisabled() || AppContext.getConnectModeManager().isGrabHidden()) {
            grabButton.setVisibility(View.GONE);
        }
    }

    protected void hideHint() {
        if (hintPopup != null) {
            hintPopup.dismiss();
            hintPopup = null;
        }
        handler.removeMessages(MSG_HIDE_HINT);
    }

    /**
     * 重置抢屏状态。
     */
    protected void resetGrabState(boolean force) {
        // Clears both the saved and the in-memory grab flag without touching the button image or
        // enabled state.
        config.setGrabScreen(false);
        grabEnabled = false;
    }

    protected void suppressHint() {
        hideHint();
        hintSuppressed = true;
        handler.removeMessages(MSG_HIDE_HINT);
    }

    protected void showHint() {
        if (hintSuppressed) return;

        if (hintPopup == null) {
            // The hint appears only for a visible, enabled button with no active grab, and only
            // while this screen's bit is unset in the stored hint flags; a getHintFlag of 0 would
            // make that test always pass.
            if (grabButton.getVisibility() == View.VISIBLE
                    && grabButton.isEnabled()
                    && !grabEnabled && (config.getHintFlags() & getHintFlag()) == 0) {
                hintPopup = new HintPopup(this);
                hintPopup.show(grabButton, -DimenUtils.dpToPxInt(127), 0, DimenUtils.dpToPxInt(28));
                handler.sendEmptyMessageDelayed(MSG_HIDE_HINT, HINT_DELAY_MS);
                // Setting the bit makes the hint one-time; the OR is cast to a byte, so flags must
                // fit in the low eight bits, e.g. 0x01 | 0x04 stores 0x05.
                config.setHintFlags((byte) (config.getHintFlags() | getHintFlag()));
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Button and config setup follows right after the layout is set, so createGrabButton runs
        // once the content exists.
        init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-reads the saved grab state, which may have changed while this activity was stopped.
        grabEnabled = config.isGrabScreen();
        // The window count is requested only on the first start; later counts arrive through the
        // notify event.
        if (!windowNumRequested) {
            windowNumRequested = true;
            EventBus.getInstance().post(new ConnectServerAction("ConnectServerLogic.action_get_window_num"));
        }
    }

    @Override
    protected void onStop() {
        config.setGrabScreen(grabEnabled);
        super.onStop();
    }

    @Override
    public void registerObserver() {
        super.registerObserver();
        Disposable disposable = EventBus.observe(ConnectServerAction.class, new String[]{
                "ConnectServerLogic.action_grab_screen_report",
                "ConnectServerLogic.action_get_window_num_response",
                "ConnectServerLogic.action_show_grab_screen_hint",
                "ConnectServerLogic.action_server_notify_window_num"
        }).subscribe(new Consumer<ConnectServerAction>() {
            @Override
            public void accept(ConnectServerAction conAction) throws Exception {
                switch (conAction.getAction()) {
                    case "ConnectServerLogic.action_grab_screen_report":
                        applyGrabState((boolean) conAction.getObj());
                        break;
                    case "ConnectServerLogic.action_get_window_num_response":
                    case "ConnectServerLogic.action_server_notify_window_num":
                        updateWindowCount(conAction.getArg1());
                        break;
                    case "ConnectServerLogic.action_show_grab_screen_hint":
                        // A hint request re-applies the last known count, which with more than one
                        // window re-enables the button and retries the hint.
                        updateWindowCount(windowNum);
                        break;
                }
            }
        });
        disposables.add(disposable);

        //reset grab state when all quick shares exit
        Disposable quitShareDisposable = EventBus.observe(QuickShareExitEvent.class, new String[]{
                "quick_share_exit_all"}).subscribe(event -> GrabableBaseActivity.this.onQuickShareExit(event));
        disposables.add(quitShareDisposable);
    }

}
