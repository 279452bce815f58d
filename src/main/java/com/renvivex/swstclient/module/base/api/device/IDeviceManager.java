/*
 * Keeps the requests and sessions of other devices on the receiver. Request and grant messages
 * come in through onReportRequest and onGrantedRequest. Pending requests go out sorted, and
 * createGrantedResponse builds the answer to a single device. The maximum and current device
 * counts are values that callers set and read back.
 */
package com.renvivex.swstclient.module.base.api.device;

import android.content.Context;

import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.connect.BaseGranted;
import com.renvivex.easiair.protocol.connect.Function;

import java.util.List;

import entity.Device;

/**
 * Keeps the other devices' requests and sessions on the receiver and answers them.
 */
public interface IDeviceManager {

    void init(Context context);

    boolean isSessionEmpty();

    String getRequestTips(Device device);

    boolean containsRequest(Device checkDevice, boolean exchange);

    void clear();

    boolean onGrantedRequest(Message message);

    void onReportRequest(Message message);

    Function getMainFunction(List<Function> functions);

    List<Device> getSortedRequests();

    int getMaxCount();

    String getActiveDeviceName();

    void setMaxCount(int maxDeviceCount);

    BaseGranted createGrantedResponse(Device device, int granted, boolean exchange);

    int getGrantedState(int state, int granted);

    String getFunctionHint(int functionType, int functionState, int type, int command);

    boolean isMirrorOrControl(Device device);

    int getCurrentCount();

    void setCurrentCount(int count);
}
