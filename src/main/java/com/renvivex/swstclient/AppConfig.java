package com.renvivex.swstclient;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvivex.easiair.protocol.ProtocolConstant;
import com.renvivex.easiair.protocol.remotecontrol.ScreenControlResponse;

import java.util.HashSet;
import java.util.Set;

import app.AppContext;

/**
 * The app's settings and what the connected receiver reported about itself.
 */
public class AppConfig {

    private static final AppConfig INSTANCE = new AppConfig();

    private static final String PREFS = "app_config";
    private static final String KEY_SERVER_PORT = "server_port";
    /**
     * The receiver's command port unless the user sets another.
     */
    public static final int DEFAULT_SERVER_PORT = 5000;

    /**
     * The command types of the functions this client offers: sent in the connect request.
     */
    private static final int[] SUPPORTED_FUNCTIONS = {
            ProtocolConstant.RemoteControl.COMMAND_TYPE_REMOTE_CONTROL,
            ProtocolConstant.RemoteDesktop.COMMAND_TYPE_REMOTE_DESKTOP,
            ProtocolConstant.BytelloCast.COMMAND_TYPE_BYTELLO_CAST,
            ProtocolConstant.CameraCast.COMMAND_TYPE_CAMERA_CAST,
            ProtocolConstant.VideoCast.COMMAND_TYPE_MEDIA_CAST,
            ProtocolConstant.ImageCast.COMMAND_TYPE_IMAGE_CAST,
            ProtocolConstant.FileTransfer.COMMAND_TYPE_FILE_TRANSFER,
            ProtocolConstant.SharedWebApp.COMMAND_TYPE_SHARED_WEBAPP
    };

    private final Set<Integer> disabledFeatures = new HashSet<>();
    private boolean receiverTouchable;
    private String connectInfo;
    private boolean fullScreen;
    private byte connectStatus;
    private int receiverType;
    private int capabilityFlags;
    private String receiverVersion;
    private String flavor;
    private boolean inSameNetwork;
    private String receiverName;
    private boolean supportIndividualPurchase;
    private int protocolVersion;
    private boolean advanceMode;
    private int touchState;
    private ScreenControlResponse.SupportKey[] supportKeys;

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    public void setFeatureDisabled(int commandType, boolean disabled) {
        synchronized (disabledFeatures) {
            if (disabled) {
                disabledFeatures.add(commandType);
            } else {
                disabledFeatures.remove(commandType);
            }
        }
    }

    public void setReceiverTouchable(boolean receiverTouchable) {
        this.receiverTouchable = receiverTouchable;
    }

    /**
     * How the current connection was made, kept with the connect history.
     */
    public String getConnectInfo() {
        return connectInfo;
    }

    public void setConnectInfo(String connectInfo) {
        this.connectInfo = connectInfo;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public boolean getFullScreenState() {
        return fullScreen;
    }

    public int[] getSupportedFunctions() {
        return SUPPORTED_FUNCTIONS.clone();
    }

    public void setConnectStatus(byte connectStatus) {
        this.connectStatus = connectStatus;
    }

    public void setReceiverType(int receiverType) {
        this.receiverType = receiverType;
    }

    public int getCapabilityFlags() {
        return capabilityFlags;
    }

    public void setCapabilityFlags(int capabilityFlags) {
        this.capabilityFlags = capabilityFlags;
    }

    public String getReceiverVersion() {
        return receiverVersion;
    }

    public void setReceiverVersion(String receiverVersion) {
        this.receiverVersion = receiverVersion;
    }

    public void setFlavor(String flavor) {
        this.flavor = flavor;
    }

    public void setInSameNetwork(boolean inSameNetwork) {
        this.inSameNetwork = inSameNetwork;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public void setSupportIndividualPurchase(boolean supportIndividualPurchase) {
        this.supportIndividualPurchase = supportIndividualPurchase;
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public boolean isAdvanceMode() {
        return advanceMode;
    }

    public void setAdvanceMode(boolean advanceMode) {
        this.advanceMode = advanceMode;
    }

    /**
     * Whether the receiver lets this client touch-control it
     * (ProtocolConstant.RemoteControl.STATE_TOUCH_*).
     */
    public void setTouchState(int touchState) {
        this.touchState = touchState;
    }

    public int getTouchState() {
        return touchState;
    }

    /**
     * The keys the receiver accepts from this client's remote control.
     */
    public void setSupportKeys(ScreenControlResponse.SupportKey[] supportKeys) {
        this.supportKeys = supportKeys;
    }

    public ScreenControlResponse.SupportKey[] getSupportKeys() {
        return supportKeys;
    }

    /**
     * The connected receiver's type, as its connect response gave it.
     */
    public int getConnectedType() {
        return receiverType;
    }

    /**
     * The address of the receiver that the command connection is to.
     */
    public String getServerIp() {
        return AppContext.getNetService().getCommandConnector().getHost();
    }

    /**
     * Whether the command connection to the receiver is up.
     */
    public boolean isConnected() {
        return AppContext.getNetService().getCommandConnector().isConnected();
    }

    /**
     * The receiver's command port, as the user last set it.
     */
    public int getServerPort() {
        return preferences().getInt(KEY_SERVER_PORT, DEFAULT_SERVER_PORT);
    }

    public void setServerPort(int port) {
        preferences().edit().putInt(KEY_SERVER_PORT, port).apply();
    }

    private SharedPreferences preferences() {
        return AppContext.getInstance().getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
