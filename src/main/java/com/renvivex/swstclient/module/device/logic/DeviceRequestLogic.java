/*
 * Turns each new-request event into a prompt for the user. registerObserver subscribes to
 * DeviceAction events named "DeviceLogic.action_new_request". sendRequestPrompt builds the text
 * from the RequestInfo. If the app is in the foreground, it posts that text as an in-app response
 * event; otherwise it shows a system notification.
 */
package com.renvivex.swstclient.module.device.logic;

import android.text.TextUtils;

import com.renvivex.swstclient.module.base.component.BaseComponent;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.DeviceAction;
import com.renvivex.swstclient.module.base.util.DeviceUtils;
import com.renvivex.swstclient.module.device.R;

import app.AppContext;
import io.reactivex.functions.Consumer;
import io.reactivex.disposables.Disposable;
import model.RequestInfo;

public class DeviceRequestLogic extends BaseComponent {

    @Override
    public void registerObserver() {
        // DeviceManager.notifyRequest posts this action with the RequestInfo as params and the
        // requester's identity as arg2, which arrives here as deviceName.
        Disposable observer = createDefaultObservable(DeviceAction.class, new String[]{"DeviceLogic.action_new_request"})
                .subscribe(createDefaultParamsConsumer((Consumer<DeviceAction<RequestInfo>>) action ->
                        sendRequestPrompt(action.getParams(), action.getArg2())
                ));

        mCompositeDisposable.add(observer);
    }

    private void sendRequestPrompt(RequestInfo requestInfo, String deviceName) {
        String content;
        // notifyRequest builds a count-only RequestInfo when more than one session function is
        // pending, so an empty name selects the count text.
        if (!TextUtils.isEmpty(requestInfo.getName())) {
            content = requestInfo.getName() + " " + AppContext.getDeviceManager().getFunctionHint(requestInfo.getFunctionType(),
                    requestInfo.getFunctionState(), requestInfo.getDeviceType(), requestInfo.getCommandId());
        } else {
            content = AppContext.getAppManager().getContext().getString(R.string.request_num_hint, requestInfo.getCount());
        }
        if (DeviceUtils.isAppInForeground(AppContext.getAppManager().getContext())) {
            DeviceAction<String> action = new DeviceAction<>("DeviceLogic.action_new_response");
            action.setArg2(content);
            action.setObj(deviceName);
            EventBus.getInstance().post(action);
            DeviceUtils.alertForeground(1);
        } else {
            AppContext.getNotifier().showNotification(content);
            DeviceUtils.alertBackground(2);
        }
    }

}
