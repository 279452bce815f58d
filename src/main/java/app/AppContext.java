package app;

import android.content.Context;

import com.renvivex.swstclient.module.network.NetService;
import com.renvivex.swstclient.module.network.util.MessageSender;

/**
 * The app's service locator: hands out the program's shared objects.
 */
public class AppContext {

    private static final AppContext INSTANCE = new AppContext();

    private Context context;
    private final NetService netService = new NetService();
    private final MessageSender messageSender = new MessageSender(netService.getCommandConnector());

    public static AppContext getInstance() {
        return INSTANCE;
    }

    public static void init(Context context) {
        INSTANCE.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public static NetService getNetService() {
        return INSTANCE.netService;
    }

    public static MessageSender getMessageSender() {
        return INSTANCE.messageSender;
    }
}
