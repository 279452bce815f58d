package app;

import android.content.Context;

/**
 * The app's service locator: hands out the program's shared objects.
 */
public class AppContext {

    private static final AppContext INSTANCE = new AppContext();

    private Context context;

    public static AppContext getInstance() {
        return INSTANCE;
    }

    public static void init(Context context) {
        INSTANCE.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
