package com.renvivex.swstclient;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.MutableLiveData;

import com.renvivex.easiair.protocol.ProtocolConstant;
import com.renvivex.easiair.protocol.remotecontrol.ScreenControlResponse;
import com.bytello.libdatastore.LocalDataManager;
import com.renvivex.swstclient.module.base.util.AppConstants;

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
    private static final String KEY_TRANSLATION_SERVER_URL = "translation_server_url";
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

    /**
     * Guarded by its own lock, since features are set and read from different threads.
     */
    private final Set<Integer> disabledFeatures = new HashSet<>();
    private boolean receiverTouchable;
    private String connectInfo;
    private boolean fullScreen;
    private boolean mirroring;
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
    /**
     * Volatile, as it is written by the network side and read by the UI.
     */
    private volatile boolean serverRegistered;
    /**
     * The receiver's registration (activation) state, for the views that follow it.
     */
    public final MutableLiveData<Boolean> serverRegisteredLiveData = new MutableLiveData<>(false);
    private volatile boolean videoPlaying;
    /**
     * 1 until set otherwise.
     */
    private int controllerPattern = 1;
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

    /**
     * Whether the receiver switched off the function of this command type.
     */
    public boolean isFeatureDisabled(int commandType) {
        synchronized (disabledFeatures) {
            return disabledFeatures.contains(commandType);
        }
    }

    public void setReceiverTouchable(boolean receiverTouchable) {
        this.receiverTouchable = receiverTouchable;
    }

    /**
     * Whether the connected receiver is a touch device: it is worked by touch, not through the
     * remote controller or the remote desktop.
     */
    public boolean isReceiverTouchable() {
        return receiverTouchable;
    }

    /**
     * 1 while the command connection to the receiver is up, else 0.
     */
    public int getConnectState() {
        // Asked from the live connection each time, not cached.
        return AppContext.getNetService().getCommandConnector().isConnected() ? 1 : 0;
    }

    /**
     * Whether the functions are filtered by what the receiver offers: only once it has sent its
     * function list.
     */
    public boolean isFilterEnabled() {
        return AppContext.getServerSession().getFunctions() != null;
    }

    /**
     * The command types of the functions the receiver offers.
     */
    public int[] getSupportedStates() {
        int[] functions = AppContext.getServerSession().getFunctions();
        // An empty array instead of null before the receiver has sent its list.
        return functions != null ? functions : new int[0];
    }

    /**
     * A receiver that sells functions one by one asks a licence for those it does not offer.
     */
    public boolean isLicenseRequired() {
        return supportIndividualPurchase;
    }

    /**
     * This client holds no licence: the app has no way to obtain or check one (the purchase guide
     * only opens the shop's page), so the licence gate stays closed.
     */
    public boolean isLicensed() {
        return false;
    }

    public boolean isServerRegistered() {
        return serverRegistered;
    }

    public void setServerRegistered(boolean serverRegistered) {
        this.serverRegistered = serverRegistered;
        // postValue, so this can be called from any thread; observers see the change later, on the
        // main thread.
        serverRegisteredLiveData.postValue(serverRegistered);
    }

    /**
     * Whether local media plays on the receiver.
     */
    public boolean isVideoPlaying() {
        return videoPlaying;
    }

    public void setVideoPlaying(boolean videoPlaying) {
        this.videoPlaying = videoPlaying;
    }

    public int getControllerPattern() {
        return controllerPattern;
    }

    public void setControllerPattern(int controllerPattern) {
        this.controllerPattern = controllerPattern;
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

    /**
     * Whether this client holds the receiver's full screen (the screens that offer it keep it
     * across their restarts).
     */
    public boolean isGrabScreen() {
        // The same field as getFullScreenState(): setGrabScreen() and setFullScreen() overwrite
        // each other.
        return fullScreen;
    }

    public void setGrabScreen(boolean grabScreen) {
        this.fullScreen = grabScreen;
    }

    /**
     * What the receiver supports: bit 1 grants taking its full screen.
     */
    public int getSupportFlags() {
        return capabilityFlags;
    }

    /**
     * The one-time hints already shown, one bit each.
     */
    public byte getHintFlags() {
        // Stored as an int. The cast keeps the low 8 bits, so a negative byte written by
        // setHintFlags() reads back unchanged.
        return (byte) preferences().getInt("hint_flags", 0);
    }

    public void setHintFlags(byte hintFlags) {
        preferences().edit().putInt("hint_flags", hintFlags).apply();
    }

    /**
     * Whether the phone's screen is being mirrored; a camera stream turns it off.
     */
    public void setMirroring(boolean mirroring) {
        this.mirroring = mirroring;
    }

    public int[] getSupportedFunctions() {
        // A copy, so callers cannot change the list sent in the connect request.
        return SUPPORTED_FUNCTIONS.clone();
    }

    public void setConnectStatus(byte connectStatus) {
        // Kept only: no getter reads it.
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

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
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
        return AppContext.getNetService().getCommandConnector().getServerIp();
    }

    /**
     * The picture clarity used until the user picks one (AppConstants.ClarityOption).
     */
    public int getDefaultClarityOption() {
        return AppConstants.ClarityOption.OPTION_BETTER;
    }

    /**
     * The picture clarity the user picked, else the default.
     */
    public int getClarity() {
        return LocalDataManager.INSTANCE.readInt(AppConstants.ClarityOption.KEY_CLARITY_OPTION, getDefaultClarityOption());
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
        // Read from the preferences on every call, so a new value counts from the next read.
        return preferences().getInt(KEY_SERVER_PORT, DEFAULT_SERVER_PORT);
    }

    public void setServerPort(int port) {
        preferences().edit().putInt(KEY_SERVER_PORT, port).apply();
    }

    /**
     * The translation service that names the receiver's shared web apps, if the user set one.
     */
    public String getTranslationServerUrl() {
        return preferences().getString(KEY_TRANSLATION_SERVER_URL, null);
    }

    public void setTranslationServerUrl(String url) {
        preferences().edit().putString(KEY_TRANSLATION_SERVER_URL, url).apply();
    }

    private SharedPreferences preferences() {
        // Looked up each call; the platform keeps one SharedPreferences instance per name, so all
        // calls share it.
        return AppContext.getInstance().getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
