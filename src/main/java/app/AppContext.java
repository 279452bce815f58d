package app;

import android.app.Notification;
import android.content.Context;
import android.os.Debug;
import android.content.Intent;

import com.renvivex.swstclient.AppConfig;
import com.renvivex.swstclient.http.HttpFactory;
import com.renvivex.swstclient.module.base.api.http.IHttpFactory;
import com.renvivex.swstclient.module.base.api.IMessageHelper;
import com.renvivex.swstclient.module.base.api.connectmode.IConnectModeManager;
import com.renvivex.swstclient.module.base.api.device.IDeviceManager;
import com.renvivex.swstclient.module.base.helper.DialogHelper;
import com.renvivex.swstclient.module.base.notification.Notifier;
import com.renvivex.swstclient.module.base.session.ServerSession;
import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.device.manager.DeviceManager;
import com.renvivex.swstclient.module.network.NetService;
import com.renvivex.swstclient.module.network.StreamClient;
import com.renvivex.swstclient.module.network.util.MessageSender;

/**
 * The app's service locator: hands out the program's shared objects.
 */
public class AppContext {

    /**
     * Created when the class loads, so netService and messageSender exist before init() has set
     * the context.
     */
    private static final AppContext INSTANCE = new AppContext();

    private Context context;
    private final NetService netService = new NetService();
    /**
     * Field initializers run in textual order, so netService must stay declared above this line or
     * a null connector is passed.
     */
    private final MessageSender messageSender = new MessageSender(netService.getCommandConnector());

    public static AppContext getInstance() {
        return INSTANCE;
    }

    public static void init(Context context) {
        // Keeps only the application context, so no activity is held. getDeviceManager,
        // getNotifier and getStoragePath need init() to have run first, or they get a null
        // context.
        INSTANCE.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public static NetService getNetService() {
        return INSTANCE.netService;
    }

    public static NetService getNetwork() {
        return INSTANCE.netService;
    }

    public static MessageSender getMessageSender() {
        return INSTANCE.messageSender;
    }

    private final ServerSession serverSession = new ServerSession();
    private IDeviceManager deviceManager;
    private Notifier notifier;

    /**
     * The other devices' requests and sessions on the receiver.
     */
    public static synchronized IDeviceManager getDeviceManager() {
        // Created on first use. Synchronized, so concurrent first calls still build and init
        // exactly one DeviceManager.
        if (INSTANCE.deviceManager == null) {
            INSTANCE.deviceManager = new DeviceManager();
            INSTANCE.deviceManager.init(INSTANCE.context);
        }
        return INSTANCE.deviceManager;
    }

    /**
     * What the receiver said about the current connection; it is also the connect-mode manager.
     */
    public static ServerSession getServerSession() {
        return INSTANCE.serverSession;
    }

    public static IConnectModeManager getConnectModeManager() {
        // The same ServerSession object as getServerSession() and getCapabilities(), seen through
        // its connect-mode interface.
        return INSTANCE.serverSession;
    }

    /**
     * This locator hands out the app config (getConfig()) and the application context
     * (getContext()) under these names too.
     */
    public static AppContext getConfigProvider() {
        return INSTANCE;
    }

    public static AppContext getAppManager() {
        return INSTANCE;
    }

    public static AppContext getApplication() {
        return INSTANCE;
    }

    public static AppContext getConnectService() {
        return INSTANCE;
    }

    public static AppContext getDefault() {
        return INSTANCE;
    }

    private final DialogHelper dialogHelper = new DialogHelper();

    public static DialogHelper getDialogHelper() {
        return INSTANCE.dialogHelper;
    }

    /**
     * Screens report here each activity they start.
     */
    public void onStartActivity(Intent intent) {
        XLog.info("AppContext", "start activity " + intent.getComponent());
    }

    public AppConfig getConfig() {
        return AppConfig.getInstance();
    }

    public static synchronized Notifier getNotifier() {
        // Lazy like the device manager. A notifier built before init() keeps the null context.
        if (INSTANCE.notifier == null) {
            INSTANCE.notifier = new Notifier(INSTANCE.context);
        }
        return INSTANCE.notifier;
    }

    private final IHttpFactory httpFactory = new HttpFactory();

    /**
     * The phone's local HTTP servers, by name, from which the receiver fetches files.
     */
    public static IHttpFactory getServiceManager() {
        return INSTANCE.httpFactory;
    }

    /**
     * Whether this locator holds a local HTTP server of this name: one that a screen obtained to
     * serve its files to the receiver.
     */
    public boolean contains(String serverName) {
        // False when the factory returns no server under this name.
        return httpFactory.getServer(serverName) != null;
    }

    /**
     * The network side under the name the file-transfer code uses.
     */
    public static NetService getConnectionManager() {
        return INSTANCE.netService;
    }

    /**
     * This locator under the name the file-transfer code uses for the app.
     */
    public static AppContext getApp() {
        return INSTANCE;
    }

    private final StreamClient streamClient = new StreamClient();

    /**
     * The screen module's and the base module's objects come from this locator as well.
     */
    public static AppContext getScreenModule() {
        return INSTANCE;
    }

    public static AppContext getBaseModule() {
        return INSTANCE;
    }

    /**
     * The command sender under the name the views use.
     */
    public static IMessageHelper getMessageHelper() {
        return INSTANCE.messageSender;
    }

    /**
     * What the receiver said it supports, by function or capability index.
     */
    public static ServerSession getCapabilities() {
        return INSTANCE.serverSession;
    }

    /**
     * This locator under the names the remote-desktop code uses: the app config (getConfig())
     * and the application context (getContext()).
     */
    public static AppContext getApplicationService() {
        return INSTANCE;
    }

    public static AppContext getDesktopService() {
        return INSTANCE;
    }

    public static AppContext getEnvironment() {
        return INSTANCE;
    }

    /**
     * The folder, below the public Pictures and Downloads folders, where received files go: the
     * app's name.
     */
    public String getStoragePath() {
        // The app label as currently loaded, not a fixed name, so a different label gives a
        // different folder.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The stream channel that carries a session's encoded frames to the receiver.
     */
    public StreamClient getStreamClient() {
        return streamClient;
    }

    public static StreamClient getStreamSender() {
        return INSTANCE.streamClient;
    }

    /**
     * A mirroring session's links: its command, video and audio all travel on the one stream
     * channel.
     */
    public static AppContext getConnections() {
        return INSTANCE;
    }

    /**
     * Command, video and audio links all return this one StreamClient object.
     */
    public StreamClient getCommandLink() {
        return streamClient;
    }

    public StreamClient getVideoLink() {
        return streamClient;
    }

    public StreamClient getAudioLink() {
        return streamClient;
    }

    public Context getApplicationContext() {
        return context;
    }

    public Context getAppContext() {
        return context;
    }

    /**
     * What the receiver reported (its type) is kept in the app config.
     */
    public static AppConfig getCommandHandler() {
        return AppConfig.getInstance();
    }

    /**
     * Forgets the receiver's type; the next connect response sets it again.
     */
    public void resetReceiver() {
        getConfig().setReceiverType(0);
    }

    public Notification createForegroundNotification(String content, int importance) {
        return getNotifier().createForegroundNotification(content, importance);
    }

    /**
     * Timeouts are off while a debugger is attached, as a paused app would hit them.
     */
    public boolean isTimeoutDisabled() {
        // Checked on every call, so attaching or detaching a debugger takes effect at once.
        return Debug.isDebuggerConnected();
    }
}
