package provider;

import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.renvivex.swstclient.AppConfig;

import app.AppContext;

/**
 * The name this phone shows to the receiver: the name the user gave the device, else its model;
 * and whether the connected receiver is a touch device.
 */
public class DeviceNameProvider {

    /**
     * Created eagerly; the instance holds no state of its own, so every caller shares it.
     */
    private static final DeviceNameProvider INSTANCE = new DeviceNameProvider();

    public static DeviceNameProvider getInstance() {
        return INSTANCE;
    }

    public String getDeviceName() {
        String name = null;
        // Without a context yet, the settings lookup is skipped and the model name is used.
        if (AppContext.getInstance().getContext() != null) {
            name = Settings.Global.getString(AppContext.getInstance().getContext().getContentResolver(),
                    Settings.Global.DEVICE_NAME);
        }
        // An empty name counts as unset, so a blank device name also falls back to the model.
        return TextUtils.isEmpty(name) ? Build.MODEL : name;
    }

    /**
     * Whether the connected receiver is worked by touch, as it reported on connecting.
     */
    public boolean isTouchDevice() {
        return AppConfig.getInstance().isReceiverTouchable();
    }
}
