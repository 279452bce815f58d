/*
 * Connects the desktop view to the event bus. While attached, it turns mark-state and mark-mode
 * actions into view calls, and it also posts start and stop requests for the mouse controller.
 * Both subscriptions go into one CompositeDisposable, filled by registerObserver and emptied by
 * removeObserver, so attach and detach can alternate repeatedly. Calling attach twice without
 * detach subscribes twice.
 */
package com.renvivex.swstclient.module.desktop.presenter;

import io.reactivex.functions.Consumer;

import android.util.Log;

import com.renvivex.easiair.protocol.remotedesktop.MarkModeMessage;
import com.renvivex.swstclient.module.base.component.Component;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.Action;
import com.renvivex.swstclient.module.base.component.action.ActionRequest;
import com.renvivex.swstclient.module.base.component.action.RemoteDesktopAction;
import com.renvivex.swstclient.module.desktop.view.DesktopView;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class DesktopPresenter implements Component {
    private static final String TAG = "DesktopPresenter";

    private DesktopView view;

    // RxJava
    private final CompositeDisposable disposables = new CompositeDisposable();


    public DesktopPresenter(DesktopView view) {
        this.view = view;
    }

    /**
     * Posts the start request on the event bus with 0x02 in arg1, and stopMouseController posts
     * the matching stop request without an argument.
     */
    public void startMouseController() {
        Action request = new ActionRequest<>("MouseControllerLogic.action_start_request");
        request.setArg1(0x02);
        EventBus.getInstance().post(request);
    }

    public void stopMouseController() {
        EventBus.getInstance().post(new ActionRequest<>("MouseControllerLogic.action_stop_request"));
    }

    ////////////////////////////////////////////////////////////////////////
    //    Presenter start
    ////////////////////////////////////////////////////////////////////////

    public void attach() {
        registerObserver();
    }

    public void detach() {
        removeObserver();
    }


    ////////////////////////////////////////////////////////////////////////
    //    Presenter end
    ////////////////////////////////////////////////////////////////////////

    @Override
    public void registerObserver() {
        final String[] rxActionsMarkState = {"RemoteDesktopLogic.action_mark_state"};
        Disposable markStateDisposable = EventBus
                .observe(RemoteDesktopAction.class, rxActionsMarkState)
                .subscribe(new Consumer<RemoteDesktopAction>() {
                    @Override
                    public void accept(RemoteDesktopAction action) throws Exception {
                        // The action's object must be a Byte or the cast throws; zero hides the
                        // mark and any other value shows it.
                        byte markState = (Byte) action.getObj();
                        Log.d(TAG, "Mark state:" + markState);
                        if (markState == 0) {
                            view.hideMark();
                        } else {
                            view.showMark();
                        }
                    }
                });
        disposables.add(markStateDisposable);

        final String[] rxActionsMarkMode = {"RemoteDesktopLogic.action_mark_mode"};
        Disposable markModeDisposable = EventBus
                .observe(RemoteDesktopAction.class, rxActionsMarkMode)
                .subscribe(new Consumer<RemoteDesktopAction>() {
                    @Override
                    public void accept(RemoteDesktopAction action) throws Exception {
                        byte markMode = (Byte) action.getObj();
                        Log.d(TAG, "Mark mode:" + markMode);
                        // In pen mode arg1 carries the pen colour, and any mode other than pen or
                        // eraser is ignored.
                        if (markMode == MarkModeMessage.MODE_PEN) {
                            // pen mode
                            int color = action.getArg1();
                            Log.d(TAG, "Mark pen color:" + color);
                            view.usePen(color);
                        } else if (markMode == MarkModeMessage.MODE_ERASER) {
                            view.useEraser();
                        }
                    }
                });
        disposables.add(markModeDisposable);
    }

    @Override
    public void removeObserver() {
        // clear disposes both subscriptions but, unlike dispose, leaves the container usable, so a
        // later attach can subscribe again.
        disposables.clear();
    }
}
