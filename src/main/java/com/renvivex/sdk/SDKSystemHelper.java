/*
 * Implements the system part of the SDK API by turning each call into a command object and running
 * it through the OpenSDK singleton. Synchronous methods call execute and unpack the returned
 * SDKResponse with ResponseParser. They do this either through parseResponse into a typed response
 * class or through the getBooleanResult, getIntResult, getStringResult and getIntArrayResult
 * shortcuts. Asynchronous methods call executeAsync and pass the response to private notify and
 * handle helpers, which parse it and forward the value to the caller's callback when one was
 * given. Screen recording goes straight to ScreenRecordHelper, and screen capture goes to a
 * ScreenCapture that is created on first use and kept on the shared instance.
 */
package com.renvivex.sdk;

import android.content.Context;
import android.graphics.Bitmap;

import com.renvivex.sdk.internal.command.configure.CmdGetAutoUpgrade;
import com.renvivex.sdk.internal.command.configure.CmdGetDeviceAliasName;
import com.renvivex.sdk.internal.command.configure.CmdGetFlickerFreeEnable;
import com.renvivex.sdk.internal.command.configure.CmdGetMachineSN;
import com.renvivex.sdk.internal.command.configure.CmdGetNoSignalTime;
import com.renvivex.sdk.internal.command.configure.CmdGetToolBarState;
import com.renvivex.sdk.internal.command.configure.CmdSetAutoUpgrade;
import com.renvivex.sdk.internal.command.configure.CmdSetDeviceAliasName;
import com.renvivex.sdk.internal.command.configure.CmdSetFlickerFreeEnable;
import com.renvivex.sdk.internal.command.configure.CmdSetMachineSN;
import com.renvivex.sdk.internal.command.configure.CmdSetNoSignalTime;
import com.renvivex.sdk.internal.command.configure.CmdSetToolBarState;
import com.renvivex.sdk.internal.command.device.CmdGetIRLockStatus;
import com.renvivex.sdk.internal.command.device.CmdGetKeyLockStatus;
import com.renvivex.sdk.internal.command.device.CmdGetLedLogoStatus;
import com.renvivex.sdk.internal.command.device.CmdGetRs232Status;
import com.renvivex.sdk.internal.command.device.CmdGetScreenStatus;
import com.renvivex.sdk.internal.command.device.CmdGetUsbItemList;
import com.renvivex.sdk.internal.command.device.CmdGetUsbSource;
import com.renvivex.sdk.internal.command.device.CmdHasWifiModule;
import com.renvivex.sdk.internal.command.device.CmdSetIRLockStatus;
import com.renvivex.sdk.internal.command.device.CmdSetKeyLockStatus;
import com.renvivex.sdk.internal.command.device.CmdSetLedLogoStatus;
import com.renvivex.sdk.internal.command.device.CmdSetRs232Status;
import com.renvivex.sdk.internal.command.device.CmdSetScreenStatus;
import com.renvivex.sdk.internal.command.device.CmdSetUsbSource;
import com.renvivex.sdk.internal.command.device.UsbType;
import com.renvivex.sdk.internal.command.module.CmdGetPcStatus;
import com.renvivex.sdk.internal.command.network.CmdGetMac;
import com.renvivex.sdk.internal.command.network.CmdIsCableNetworkConnected;
import com.renvivex.sdk.internal.command.system.CmdCloseSystem;
import com.renvivex.sdk.internal.command.system.CmdCloseWithPcOnInPc;
import com.renvivex.sdk.internal.command.system.CmdExecShellCommand;
import com.renvivex.sdk.internal.command.system.CmdExecShellCommandAsUser;
import com.renvivex.sdk.internal.command.system.CmdFreezeScreen;
import com.renvivex.sdk.internal.command.system.CmdGetAddedTaskIDs;
import com.renvivex.sdk.internal.command.system.CmdGetMaxSupportedPowerControlTaskNumber;
import com.renvivex.sdk.internal.command.system.CmdGetPowerControlTask;
import com.renvivex.sdk.internal.command.system.CmdImportGMS;
import com.renvivex.sdk.internal.command.system.CmdInstallAPK;
import com.renvivex.sdk.internal.command.system.CmdNotifyMcuEnterFakeStandbyState;
import com.renvivex.sdk.internal.command.system.CmdPowerControlTask;
import com.renvivex.sdk.internal.command.system.CmdPowerOff;
import com.renvivex.sdk.internal.command.system.CmdReboot;
import com.renvivex.sdk.internal.command.system.CmdRemovePowerControlTask;
import com.renvivex.sdk.internal.command.system.CmdReplaceGeneralAPK;
import com.renvivex.sdk.internal.command.system.CmdResetSystem;
import com.renvivex.sdk.internal.command.system.CmdSendKeyEvent;
import com.renvivex.sdk.internal.command.system.CmdSystem;
import com.renvivex.sdk.internal.command.system.CmdUninstallAPK;
import com.renvivex.sdk.internal.command.system.CmdUpgrade6mx0;
import com.renvivex.sdk.internal.command.system.CmdUpgradeAll;
import com.renvivex.sdk.internal.command.system.CmdUpgradeMcu;
import com.renvivex.sdk.internal.command.system.CmdUpgradeOta;
import com.renvivex.sdk.internal.command.system.CmdUpgradeSmartHubMcu;
import com.renvivex.sdk.internal.command.system.CmdUpgradeSystem;
import com.renvivex.sdk.internal.command.system.CmdUpgradeSystemWithFrontUsb;
import com.renvivex.sdk.internal.command.system.CmdUpgradeTouch;
import com.renvivex.sdk.internal.command.system.CmdUpgradeTouchAndMcu;
import com.renvivex.sdk.internal.command.system.CmdUpgradeTouchDriver;
import com.renvivex.sdk.internal.command.system.SDKSystemType;
import com.renvivex.sdk.internal.command.systeminfo.CmdGetAndroidVersion;
import com.renvivex.sdk.internal.command.systeminfo.CmdGetBoardType;
import com.renvivex.sdk.internal.command.systeminfo.CmdGetEdidChecksum;
import com.renvivex.sdk.internal.command.systeminfo.CmdGetEncryptedDeviceName;
import com.renvivex.sdk.internal.command.systeminfo.CmdGetEp9461Version1;
import com.renvivex.sdk.internal.command.systeminfo.CmdGetEp9461Version2;
import com.renvivex.sdk.internal.command.systeminfo.CmdGetHdcp1;
import com.renvivex.sdk.internal.command.systeminfo.CmdGetHdcp2;
import com.renvivex.sdk.internal.command.systeminfo.CmdGetLauncherMode;
import com.renvivex.sdk.internal.command.systeminfo.CmdGetLvds;
import com.renvivex.sdk.internal.command.systeminfo.CmdGetMainCodeVersion;
import com.renvivex.sdk.internal.command.systeminfo.CmdGetMcuVersion;
import com.renvivex.sdk.internal.command.systeminfo.CmdGetMultiPointsWriting;
import com.renvivex.sdk.internal.command.systeminfo.CmdGetPanelVersion;
import com.renvivex.sdk.internal.command.systeminfo.CmdGetProductVersion;
import com.renvivex.sdk.internal.command.systeminfo.CmdGetPs175Version;
import com.renvivex.sdk.internal.command.systeminfo.CmdGetRtcStatus;
import com.renvivex.sdk.internal.command.systeminfo.CmdGetTouchVersion;
import com.renvivex.sdk.internal.command.timer.CmdSyncSystemTimeToRTC;
import com.renvivex.sdk.internal.command.touch.CmdGetTouchStatus;
import com.renvivex.sdk.internal.command.touch.CmdSetOsdStatus;
import com.renvivex.sdk.internal.command.touch.CmdSetTouchStatus;
import com.renvivex.sdk.internal.model.ResponseCallback;
import com.renvivex.sdk.internal.model.SDKResponse;
import com.renvivex.sdk.internal.response.common.RespBooleanResult;
import com.renvivex.sdk.internal.response.common.RespByteArrayResult;
import com.renvivex.sdk.internal.response.common.RespIntegerResult;
import com.renvivex.sdk.internal.response.common.RespStringResult;
import com.renvivex.sdk.internal.response.configure.RespGetToolBarState;
import com.renvivex.sdk.internal.response.device.RespGetUsbItemList;
import com.renvivex.sdk.internal.response.device.RespGetUsbSource;
import com.renvivex.sdk.internal.response.module.RespGetPcStatus;
import com.renvivex.sdk.internal.response.system.RespGetUpgradeInfo;
import com.renvivex.sdk.internal.response.system.RespGetUpgradeResult;
import com.renvivex.sdk.internal.response.system.RespPowerControlTask;
import com.renvivex.sdk.internal.response.system.RespShellCommand;
import com.renvivex.sdk.internal.response.systeminfo.RespGetLauncherMode;
import com.renvivex.sdk.model.SDKCallback;
import com.renvivex.sdk.model.SDKHardwareTestType;
import com.renvivex.sdk.model.SDKLauncherMode;
import com.renvivex.sdk.model.SDKPCStatus;
import com.renvivex.sdk.model.SDKPowerControlTask;
import com.renvivex.sdk.model.SDKShellResult;
import com.renvivex.sdk.model.SDKToolBarState;
import com.renvivex.sdk.model.SDKUSBSource;
import com.renvivex.sdk.model.SDKUsbItem;
import com.renvivex.sdk.util.Logger;
import com.renvivex.sdk.util.ResponseParser;
import com.renvivex.vtv.impl.ScreenRecordHelper;

import java.util.List;

/**
 * Holds no per-call state, so one shared instance serves every caller. The only field that changes
 * after construction is screenCapture.
 */
public class SDKSystemHelper implements SDKApi.SystemApi {
    /**
     * Shared instance that callers reach the system API through. The cached ScreenCapture lives on
     * this object, so captures made through it reuse one capture helper.
     */
    public static final SDKSystemHelper INSTANCE = new SDKSystemHelper();
    /**
     * Log tag used by setToolBarState when it logs a rejected toolbar value.
     */
    private static final String TAG = "SDKSystemHelper";
    /**
     * Starts as null and is filled by captureScreenInternal on its first call, then reused for
     * every later capture on this instance.
     */
    private ScreenCapture screenCapture;

    /**
     * Delivers an async result to a BooleanCallback as the int that ResponseParser.getIntResult
     * extracts, not as a parsed RespBooleanResult. With a null callback the response is not parsed
     * at all and is simply dropped.
     */
    private static void notifyBoolean(SDKApi.SystemApi.BooleanCallback callback, SDKResponse response) {
        if (callback != null) {
            callback.onResult(ResponseParser.getIntResult(response));
        }
    }

    /**
     * Parses the response into RespByteArrayResult and hands its byte array to the callback.
     * runHardwareTest relies on this helper, and a null callback skips parsing entirely.
     */
    private static void notifyByteArray(SDKApi.ByteArrayCallback callback, SDKResponse response) {
        if (callback != null) {
            callback.onResult(ResponseParser.parseResponse(response, RespByteArrayResult.class).getResult());
        }
    }

    /**
     * Reports the outcome of resetSystem as the boolean inside RespBooleanResult.
     * resetSystemNoCallback passes null, so in that case this helper does nothing.
     */
    private static void notifyInitFinished(SDKCallback.OnInitSystemFinished callback, SDKResponse response) {
        if (callback != null) {
            callback.onInitSystemFinished(ResponseParser.parseResponse(response, RespBooleanResult.class).getResult());
        }
    }

    /**
     * Common end point for every upgrade that reports a single result. It parses
     * RespGetUpgradeResult and forwards getUpgradeResult. It is an instance method, which is why
     * the anonymous ResponseCallback classes below reach it through SDKSystemHelper.this.
     */
    private void handleUpgradeResult(SDKResponse response, SDKApi.SystemApi.UpgradeResultCallback upgradeResultCallback) {
        if (upgradeResultCallback != null) {
            upgradeResultCallback.onResult(ResponseParser.parseResponse(response, RespGetUpgradeResult.class).getUpgradeResult());
        }
    }

    /**
     * Used by upgradeAll. The callback receives both the upgrade type and the result from one
     * RespGetUpgradeInfo, so a caller can tell which part a report belongs to.
     */
    private static void handleUpgradeAllResponse(SDKApi.SystemApi.UpgradeInfoCallback upgradeInfoCallback, SDKResponse response) {
        // Parsing happens before the null check, so the response is parsed even when the caller
        // supplied no callback.
        RespGetUpgradeInfo respose = ResponseParser.parseResponse(response, RespGetUpgradeInfo.class);
        if (upgradeInfoCallback != null) {
            upgradeInfoCallback.onResult(respose.getUpgradeType(), respose.getUpgradeResult());
        }
    }

    /**
     * Same steps as handleUpgradeAllResponse, but wired to upgradeTouchAndMcu. Changing one does
     * not change the other.
     */
    private static void handleTouchAndMcuResponse(SDKApi.SystemApi.UpgradeInfoCallback upgradeInfoCallback, SDKResponse response) {
        RespGetUpgradeInfo respose = ResponseParser.parseResponse(response, RespGetUpgradeInfo.class);
        if (upgradeInfoCallback != null) {
            upgradeInfoCallback.onResult(respose.getUpgradeType(), respose.getUpgradeResult());
        }
    }

    /**
     * This handler and the eight below it only delegate to handleUpgradeResult, swapping the
     * argument order to (response, callback). Each upgrade method therefore gets its own named
     * target, but every one behaves the same.
     */
    private void handleSystemResponse(SDKApi.SystemApi.UpgradeResultCallback callback, SDKResponse response) {
        handleUpgradeResult(response, callback);
    }

    private void handle6mx0Response(SDKApi.SystemApi.UpgradeResultCallback callback, SDKResponse response) {
        handleUpgradeResult(response, callback);
    }

    /**
     * Both upgradeMcuDefault and upgradeMcu have separate handlers here, though their behaviour is
     * identical.
     */
    private void handleMcuDefaultResponse(SDKApi.SystemApi.UpgradeResultCallback callback, SDKResponse response) {
        handleUpgradeResult(response, callback);
    }

    private void handleMcuResponse(SDKApi.SystemApi.UpgradeResultCallback callback, SDKResponse response) {
        handleUpgradeResult(response, callback);
    }

    private void handleOtaResponse(SDKApi.SystemApi.UpgradeResultCallback callback, SDKResponse response) {
        handleUpgradeResult(response, callback);
    }

    private void handleOtaFileResponse(SDKApi.SystemApi.UpgradeResultCallback callback, SDKResponse response) {
        handleUpgradeResult(response, callback);
    }

    private void handleFrontUsbResponse(SDKApi.SystemApi.UpgradeResultCallback callback, SDKResponse response) {
        handleUpgradeResult(response, callback);
    }

    private void handleTouchResponse(SDKApi.SystemApi.UpgradeResultCallback callback, SDKResponse response) {
        handleUpgradeResult(response, callback);
    }

    private void handleTouchDriverResponse(SDKApi.SystemApi.UpgradeResultCallback callback, SDKResponse response) {
        handleUpgradeResult(response, callback);
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public void upgradeTouchAndMcu(SDKApi.SystemApi.UpgradeInfoCallback callback) {
        // Unlike the single-result upgrades, this one reports through UpgradeInfoCallback, so each
        // callback carries an upgrade type together with its result.
        OpenSDK.getInstance().executeAsync(new CmdUpgradeTouchAndMcu(), response -> handleTouchAndMcuResponse(callback, response));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public boolean uninstallApk(String packageName) {
        // Runs synchronously and returns whatever boolean RespBooleanResult holds for the
        // uninstall command.
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdUninstallAPK(packageName)), RespBooleanResult.class).getResult();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public boolean installApk(String filePath) {
        // Two-argument CmdInstallAPK with the boolean flag false. installApkReplacing sends the
        // same command with the flag true.
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdInstallAPK(filePath, false)), RespBooleanResult.class).getResult();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public boolean installApkFromPath(String packageName, String filePath) {
        // Uses the three-argument CmdInstallAPK form, which also takes the package name, with the
        // flag set to true.
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdInstallAPK(packageName, filePath, true)), RespBooleanResult.class).getResult();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public boolean installApkReplacing(String filePath) {
        // Same path as installApk, except that the flag passed to CmdInstallAPK is true.
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdInstallAPK(filePath, true)), RespBooleanResult.class).getResult();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public void importGms(SDKApi.SystemApi.BooleanCallback callback) {
        // Asynchronous, and its result reaches the caller as an int through notifyBoolean.
        OpenSDK.getInstance().executeAsync(new CmdImportGMS(), response -> notifyBoolean(callback, response));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public void upgradeSystemWithFrontUsb(SDKApi.SystemApi.UpgradeResultCallback upgradeResultCallback) {
        // Front-USB system upgrade. The result goes through handleFrontUsbResponse to
        // handleUpgradeResult.
        OpenSDK.getInstance().executeAsync(new CmdUpgradeSystemWithFrontUsb(), response -> handleFrontUsbResponse(upgradeResultCallback, response));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public void upgradeAll(SDKApi.SystemApi.UpgradeInfoCallback callback) {
        // Runs every upgrade in one command. The callback may be null, but the response is still
        // parsed in handleUpgradeAllResponse.
        OpenSDK.getInstance().executeAsync(new CmdUpgradeAll(), response -> handleUpgradeAllResponse(callback, response));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public boolean isMultiPointsWriting() {
        // Synchronous read of a boolean flag from RespBooleanResult.
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdGetMultiPointsWriting()), RespBooleanResult.class).getResult();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public void upgradeTouchDefault(SDKApi.SystemApi.UpgradeResultCallback callback) {
        // Uses the no-argument CmdUpgradeTouch. upgradeTouch below builds the same command with a
        // file path.
        OpenSDK.getInstance().executeAsync(new CmdUpgradeTouch(), response -> handleTouchResponse(callback, response));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public void upgradeTouch(String filePath, SDKApi.SystemApi.UpgradeResultCallback callback) {
        // The anonymous ResponseCallback does the same job as the lambdas elsewhere. It forwards
        // straight to handleUpgradeResult without a per-command wrapper.
        OpenSDK.getInstance().executeAsync(new CmdUpgradeTouch(filePath), new ResponseCallback() {
            @Override // com.renvivex.sdk.internal.model.ResponseCallback
            public void onCall(SDKResponse response) {
                SDKSystemHelper.this.handleUpgradeResult(response, callback);
            }
        });
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public void upgradeTouchDriver(SDKApi.SystemApi.UpgradeResultCallback callback, int type) {
        // The int type is handed to CmdUpgradeTouchDriver unchanged. Note that the callback comes
        // first in this signature, unlike upgradeTouch.
        OpenSDK.getInstance().executeAsync(new CmdUpgradeTouchDriver(type), response -> handleTouchDriverResponse(callback, response));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public void upgradeMcuDefault(SDKApi.SystemApi.UpgradeResultCallback callback) {
        // No-argument CmdUpgradeMcu. upgradeMcu below supplies a file path instead.
        OpenSDK.getInstance().executeAsync(new CmdUpgradeMcu(), response -> handleMcuDefaultResponse(callback, response));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public void upgradeMcu(String filePath, SDKApi.SystemApi.UpgradeResultCallback callback) {
        // File-path form of the MCU upgrade. Its handler behaves exactly like the default one.
        OpenSDK.getInstance().executeAsync(new CmdUpgradeMcu(filePath), response -> handleMcuResponse(callback, response));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public void upgradeSmartHubMcuDefault(SDKApi.SystemApi.UpgradeResultCallback callback) {
        // No-argument CmdUpgradeSmartHubMcu, with the result sent straight to handleUpgradeResult.
        OpenSDK.getInstance().executeAsync(new CmdUpgradeSmartHubMcu(), new ResponseCallback() {
            @Override // com.renvivex.sdk.internal.model.ResponseCallback
            public void onCall(SDKResponse response) {
                SDKSystemHelper.this.handleUpgradeResult(response, callback);
            }
        });
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public void upgradeSmartHubMcu(String filePath, SDKApi.SystemApi.UpgradeResultCallback callback) {
        // Same as upgradeSmartHubMcuDefault, but the command is built with the caller's file path.
        OpenSDK.getInstance().executeAsync(new CmdUpgradeSmartHubMcu(filePath), new ResponseCallback() {
            @Override // com.renvivex.sdk.internal.model.ResponseCallback
            public void onCall(SDKResponse response) {
                SDKSystemHelper.this.handleUpgradeResult(response, callback);
            }
        });
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public void upgradeOta(SDKApi.SystemApi.UpgradeResultCallback callback) {
        // OTA upgrade with no path. upgradeOtaFile passes a path to the same CmdUpgradeOta class.
        OpenSDK.getInstance().executeAsync(new CmdUpgradeOta(), response -> handleOtaResponse(callback, response));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public void upgradeOtaFile(String filePath, SDKApi.SystemApi.UpgradeResultCallback callback) {
        // Path-based OTA upgrade. Like every other single-result upgrade, it reports through
        // handleUpgradeResult.
        OpenSDK.getInstance().executeAsync(new CmdUpgradeOta(filePath), response -> handleOtaFileResponse(callback, response));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public void upgradeSystem(SDKApi.SystemApi.UpgradeResultCallback upgradeResultCallback) {
        // Asynchronous system upgrade routed through handleSystemResponse.
        OpenSDK.getInstance().executeAsync(new CmdUpgradeSystem(), response -> handleSystemResponse(upgradeResultCallback, response));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public void upgrade6mx0(SDKApi.SystemApi.UpgradeResultCallback callback) {
        // Asynchronous upgrade routed through handle6mx0Response, which simply delegates to
        // handleUpgradeResult.
        OpenSDK.getInstance().executeAsync(new CmdUpgrade6mx0(), response -> handle6mx0Response(callback, response));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public void replaceGeneralApk() {
        // The response from execute is discarded, so the caller gets no indication of the outcome.
        OpenSDK.getInstance().execute(new CmdReplaceGeneralAPK());
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public void closeWithPcOnInPc() {
        // Fire-and-forget, and the returned response is ignored.
        OpenSDK.getInstance().execute(new CmdCloseWithPcOnInPc());
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public boolean setPowerControlTask(int index, SDKPowerControlTask task) {
        // Index-addressed form of CmdPowerControlTask, returning a boolean. addPowerControlTask
        // uses the index-less form and returns an int instead.
        return ResponseParser.getBooleanResult(OpenSDK.getInstance().execute(new CmdPowerControlTask(index, task)));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public SDKPowerControlTask getPowerControlTask(int index) {
        // Returns the task field of RespPowerControlTask directly, so whatever the parser stored
        // there, null included, reaches the caller.
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdGetPowerControlTask(index)), RespPowerControlTask.class).task;
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public void clearPowerControlTasks() {
        // The no-argument CmdRemovePowerControlTask. Its result is ignored, unlike
        // removePowerControlTaskAt, which reports a boolean.
        OpenSDK.getInstance().execute(new CmdRemovePowerControlTask());
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public boolean removePowerControlTaskAt(int index) {
        // Index form of CmdRemovePowerControlTask. Success is read with
        // ResponseParser.getBooleanResult.
        return ResponseParser.getBooleanResult(OpenSDK.getInstance().execute(new CmdRemovePowerControlTask(index)));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public int addPowerControlTask(SDKPowerControlTask task) {
        // Index-less CmdPowerControlTask. The int comes from ResponseParser.getIntResult.
        return ResponseParser.getIntResult(OpenSDK.getInstance().execute(new CmdPowerControlTask(task)));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public int getMaxPowerControlTaskNumber() {
        // Returns the int reported by CmdGetMaxSupportedPowerControlTaskNumber.
        return ResponseParser.getIntResult(OpenSDK.getInstance().execute(new CmdGetMaxSupportedPowerControlTaskNumber()));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public int[] getAddedTaskIds() {
        // Reads the array with ResponseParser.getIntArrayResult rather than a typed response
        // class.
        return ResponseParser.getIntArrayResult(OpenSDK.getInstance().execute(new CmdGetAddedTaskIDs()));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public void notifyMcuFakeStandby() {
        // Fire-and-forget, and no result is returned.
        OpenSDK.getInstance().execute(new CmdNotifyMcuEnterFakeStandbyState());
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public SDKShellResult execShellForResult(String shellCommand) {
        // Returns the whole SDKShellResult. execShellCommand runs the same command but returns
        // only its message.
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdExecShellCommand(shellCommand)), RespShellCommand.class).getShellResult();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public String execShellCommand(String shellCommand) {
        // Same command as execShellForResult, but it keeps only getMessage of the shell result.
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdExecShellCommand(shellCommand)), RespShellCommand.class).getShellResult().getMessage();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public String execShellCommandAsUser(String shellCommand) {
        // Uses CmdExecShellCommandAsUser instead of CmdExecShellCommand and, like the deprecated
        // variant, returns only the message text.
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdExecShellCommandAsUser(shellCommand)), RespShellCommand.class).getShellResult().getMessage();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public void runHardwareTest(SDKHardwareTestType testType, SDKApi.ByteArrayCallback<byte[]> callback) {
        // Builds the command through CmdSystem.obtain with HARDWARE_TEST and the test type as
        // argument. The raw bytes come back through notifyByteArray.
        OpenSDK.getInstance().executeAsync(CmdSystem.obtain(SDKSystemType.HARDWARE_TEST, testType), response -> notifyByteArray(callback, response));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public boolean setUnknownSourceStatus(boolean status) {
        // The status is boxed with Boolean.valueOf so it can be passed as an argument to
        // CmdSystem.obtain alongside SET_UNKNOWN_SOURCE_STATUS.
        return ResponseParser.getBooleanResult(OpenSDK.getInstance().execute(CmdSystem.obtain(SDKSystemType.SET_UNKNOWN_SOURCE_STATUS, Boolean.valueOf(status))));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public boolean isUnknownSourceAllowed() {
        // Same CmdSystem.obtain path as the setter, with GET_UNKNOWN_SOURCE_STATUS and no extra
        // argument.
        return ResponseParser.getBooleanResult(OpenSDK.getInstance().execute(CmdSystem.obtain(SDKSystemType.GET_UNKNOWN_SOURCE_STATUS)));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public boolean isCableNetworkConnected() {
        // Synchronous read of a boolean through RespBooleanResult.
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdIsCableNetworkConnected()), RespBooleanResult.class).getResult();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public void stopScreenRecording() {
        // The screen-recording calls bypass OpenSDK and call ScreenRecordHelper.INSTANCE directly.
        ScreenRecordHelper.INSTANCE.stopRecording();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public int encodeScreenFrame(byte[] frame) {
        // The frame array goes unchanged to ScreenRecordHelper.encodeFrame, and its int is
        // returned as is.
        return ScreenRecordHelper.INSTANCE.encodeFrame(frame);
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public void startScreenRecording() {
        // Direct delegation to ScreenRecordHelper, with no command object involved.
        ScreenRecordHelper.INSTANCE.startRecording();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public void resetSystem(boolean isFDRMode, SDKCallback.OnInitSystemFinished callback) {
        // isFDRMode is passed to CmdResetSystem. Completion is reported asynchronously through
        // notifyInitFinished.
        OpenSDK.getInstance().executeAsync(new CmdResetSystem(isFDRMode), response -> notifyInitFinished(callback, response));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public void resetSystemNoCallback(boolean isFDRMode) {
        // Passes a null callback, so the reset still runs but notifyInitFinished skips delivery.
        resetSystem(isFDRMode, null);
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public void powerOff(int time) {
        // The caller's time goes unchanged into CmdPowerOff.
        OpenSDK.getInstance().execute(new CmdPowerOff(time));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public void powerOffNow() {
        // Sends the same CmdPowerOff with -1 where powerOff would pass the caller's time.
        OpenSDK.getInstance().execute(new CmdPowerOff(-1));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public void reboot() {
        // Fire-and-forget, and the response is not examined.
        OpenSDK.getInstance().execute(new CmdReboot());
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public void closeSystem() {
        // Fire-and-forget, like reboot.
        OpenSDK.getInstance().execute(new CmdCloseSystem());
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public SDKPCStatus getPcStatus() {
        // Returns the pcStatus field of RespGetPcStatus directly.
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdGetPcStatus()), RespGetPcStatus.class).pcStatus;
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public SDKLauncherMode getLauncherMode() {
        // Returns the launcherMode field of RespGetLauncherMode directly.
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdGetLauncherMode()), RespGetLauncherMode.class).launcherMode;
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public boolean isAutoUpgrade() {
        // Read side of the auto-upgrade pair. setAutoUpgrade below sends the new value without
        // checking a result.
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdGetAutoUpgrade()), RespBooleanResult.class).getResult();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public void setAutoUpgrade(boolean autoUpgrade) {
        OpenSDK.getInstance().execute(new CmdSetAutoUpgrade(autoUpgrade));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public boolean isTouchEnabled() {
        // Read side of the touch pair, and setTouchStatus is the write side. The getter and setter
        // use separate command classes.
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdGetTouchStatus()), RespBooleanResult.class).getResult();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public void setTouchStatus(boolean status) {
        OpenSDK.getInstance().execute(new CmdSetTouchStatus(status));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public boolean isScreenOn() {
        // Read side of the screen pair. setScreenStatus below does not report whether the change
        // took effect.
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdGetScreenStatus()), RespBooleanResult.class).getResult();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public void setScreenStatus(boolean status) {
        OpenSDK.getInstance().execute(new CmdSetScreenStatus(status));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    public void sendKeyEvent(int keycode) {
        // The keycode is forwarded unchanged to CmdSendKeyEvent, and no result is returned.
        OpenSDK.getInstance().execute(new CmdSendKeyEvent(keycode));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public boolean isIRLocked() {
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdGetIRLockStatus()), RespBooleanResult.class).getResult();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public void setIRLockStatus(boolean status, boolean forbidBuzzer) {
        // Both flags go straight into CmdSetIRLockStatus. setKeyLockStatus below has the same
        // shape.
        OpenSDK.getInstance().execute(new CmdSetIRLockStatus(status, forbidBuzzer));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public boolean isKeyLocked() {
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdGetKeyLockStatus()), RespBooleanResult.class).getResult();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public void setKeyLockStatus(boolean status, boolean forbidBuzzer) {
        OpenSDK.getInstance().execute(new CmdSetKeyLockStatus(status, forbidBuzzer));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public boolean isRs232Enabled() {
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdGetRs232Status()), RespBooleanResult.class).getResult();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public void setRs232Status(boolean status) {
        OpenSDK.getInstance().execute(new CmdSetRs232Status(status));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public boolean isLedLogoOn() {
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdGetLedLogoStatus()), RespBooleanResult.class).getResult();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public void setLedLogoStatus(boolean status) {
        OpenSDK.getInstance().execute(new CmdSetLedLogoStatus(status));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public void setOsdStatus(boolean status) {
        // Only a setter exists for this status here; there is no matching getter in this class.
        OpenSDK.getInstance().execute(new CmdSetOsdStatus(status));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public boolean isFlickerFreeEnabled() {
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdGetFlickerFreeEnable()), RespBooleanResult.class).getResult();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public void setFlickerFreeEnable(boolean enable) {
        OpenSDK.getInstance().execute(new CmdSetFlickerFreeEnable(enable));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public int getToolBarState() {
        // Returns the enum's ordinal, not the enum itself. For example, a state at ordinal 2 comes
        // back as 2, and setToolBarState accepts that same number as the string "2".
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdGetToolBarState()), RespGetToolBarState.class).toolBarState.ordinal();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public void setToolBarState(String toolBarState) {
        // A malformed value is logged and dropped rather than thrown. No command is sent in that
        // case.
        try {
            // The string is parsed as a decimal int and used as an index into
            // SDKToolBarState.values(). For example, "1" selects the second constant. Non-numeric
            // text, null, a negative number or a number at or past the count of constants throws
            // before execute runs.
            OpenSDK.getInstance().execute(new CmdSetToolBarState(SDKToolBarState.values()[Integer.valueOf(toolBarState).intValue()]));
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            // Catches NumberFormatException from Integer.valueOf and the
            // ArrayIndexOutOfBoundsException from values(), which is a subclass of
            // IndexOutOfBoundsException.
            Logger.logException(TAG, e);
        }
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public boolean isRtcSynced() {
        // Uses the getBooleanResult shortcut instead of parsing into RespBooleanResult like the
        // neighbouring getters.
        return ResponseParser.getBooleanResult(OpenSDK.getInstance().execute(new CmdGetRtcStatus()));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public void syncSystemTimeToRtc() {
        OpenSDK.getInstance().execute(new CmdSyncSystemTimeToRTC());
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public void setUsbSource(SDKUSBSource usbSource) {
        // The USB side is fixed to UsbType.FRONT, so these two methods never address any other
        // UsbType.
        OpenSDK.getInstance().execute(new CmdSetUsbSource(UsbType.FRONT, usbSource));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public SDKUSBSource getUsbSource() {
        // Reads the source for UsbType.FRONT only and returns the parsed source field directly.
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdGetUsbSource(UsbType.FRONT)), RespGetUsbSource.class).source;
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public List<SDKUsbItem> getUsbItemList() {
        // Returns the list field of RespGetUsbItemList as the parser produced it.
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdGetUsbItemList()), RespGetUsbItemList.class).list;
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public void freezeScreen() {
        OpenSDK.getInstance().execute(new CmdFreezeScreen());
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public int getNoSignalTime() {
        // Returns the public result field of RespIntegerResult instead of calling a getter.
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdGetNoSignalTime()), RespIntegerResult.class).result;
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public void setNoSignalTime(int time) {
        // The time is forwarded unchanged. The matching getter above reads it back as an int.
        OpenSDK.getInstance().execute(new CmdSetNoSignalTime(time));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public String getMachineSn() {
        // The serial-number pair uses separate get and set commands. The setter reports no result.
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdGetMachineSN()), RespStringResult.class).getResult();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public void setMachineSn(String sn) {
        OpenSDK.getInstance().execute(new CmdSetMachineSN(sn));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public String getDeviceAliasName() {
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdGetDeviceAliasName()), RespStringResult.class).getResult();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public void setDeviceAliasName(String name) {
        // Sends the new alias without reading a result back.
        OpenSDK.getInstance().execute(new CmdSetDeviceAliasName(name));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public Bitmap captureScreenWithFlag(Context context, boolean containError) {
        // Always passes true for disableGpuBuffer. Only a direct call to captureScreenInternal can
        // pass false.
        return captureScreenInternal(context, containError, true);
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public Bitmap captureScreen(Context context) {
        // Full chain: captureScreen(ctx) calls captureScreenWithFlag(ctx, false), then
        // captureScreenInternal(ctx, false, true), and finally screenCapture.captureScreen(ctx,
        // true, true).
        return captureScreenWithFlag(context, false);
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public Bitmap captureScreenInternal(Context context, boolean containError, boolean disableGpuBuffer) {
        // The ScreenCapture is created lazily on the first capture and kept in the field. Later
        // calls on the same instance reuse it.
        if (this.screenCapture == null) {
            this.screenCapture = new ScreenCapture();
        }
        // containError is negated before it is passed on. containError false becomes true in the
        // second argument, and true becomes false.
        return this.screenCapture.captureScreen(context, !containError, disableGpuBuffer);
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public String getMainCodeVersion() {
        // This getter and the version, board and checksum getters below all follow the same
        // synchronous pattern. Each parses the response into RespStringResult and returns
        // getResult.
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdGetMainCodeVersion()), RespStringResult.class).getResult();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public String getPanelVersion() {
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdGetPanelVersion()), RespStringResult.class).getResult();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public String getEncryptedDeviceName() {
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdGetEncryptedDeviceName()), RespStringResult.class).getResult();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public String getMacAddress() {
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdGetMac()), RespStringResult.class).getResult();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public String getAndroidVersion() {
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdGetAndroidVersion()), RespStringResult.class).getResult();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public String getProductVersion() {
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdGetProductVersion()), RespStringResult.class).getResult();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public String getBoardType() {
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdGetBoardType()), RespStringResult.class).getResult();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public String getMcuVersion() {
        // Unlike its neighbours, this one uses the ResponseParser.getStringResult shortcut instead
        // of parsing into RespStringResult.
        return ResponseParser.getStringResult(OpenSDK.getInstance().execute(new CmdGetMcuVersion()));
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public String getTouchVersion() {
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdGetTouchVersion()), RespStringResult.class).getResult();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public String getPs175Version() {
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdGetPs175Version()), RespStringResult.class).getResult();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public String getEp9461Version1() {
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdGetEp9461Version1()), RespStringResult.class).getResult();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public String getEp9461Version2() {
        // Separate command class from getEp9461Version1; the two are read independently.
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdGetEp9461Version2()), RespStringResult.class).getResult();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public String getLvdsInfo() {
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdGetLvds()), RespStringResult.class).getResult();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public String getEdidChecksum() {
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdGetEdidChecksum()), RespStringResult.class).getResult();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public String getHdcp1() {
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdGetHdcp1()), RespStringResult.class).getResult();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public String getHdcp2() {
        // Second HDCP read through its own command class, parsed the same way as getHdcp1.
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdGetHdcp2()), RespStringResult.class).getResult();
    }

    @Override // com.renvivex.sdk.SDKApi.SystemApi
    @Deprecated
    public boolean hasWifiModule() {
        // Synchronous read of a boolean from RespBooleanResult.
        return ResponseParser.parseResponse(OpenSDK.getInstance().execute(new CmdHasWifiModule()), RespBooleanResult.class).getResult();
    }
}
