package lib.sdk.core.api.launcher;

import android.content.Context;

import com.renvivex.swstclient.module.base.serviceloader.ServiceLoaderHelper;

/**
 * Launches the SDK layer: gives its service loader the application context.
 */
public class SdkHelper {

    /**
     * Must run before anything loads services through ServiceLoaderHelper.
     */
    public static void init(Context context) {
        ServiceLoaderHelper.getInstance().init(context);
    }
}
