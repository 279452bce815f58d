package com.renvivex.swstclient.module.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.renvivex.easiair.protocol.ProtocolConstant;
import com.renvivex.easiair.protocol.volume.VolumeSetRequest;
import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.base.util.DeviceUtils;
import com.renvivex.swstclient.module.network.util.MessageSender;

/**
 * While the screen is captured, the phone's media volume keys set the receiver's volume, which
 * plays the captured sound.
 */
public class VolumeController {

    private static final String TAG = "VolumeController";
    private static final String ACTION_VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION";

    private final Context context;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            VolumeSetRequest request = new VolumeSetRequest();
            request.setVolume(DeviceUtils.getVolumePercent());
            XLog.debug(TAG, "volume " + request.getVolume());
            MessageSender.send((byte) ProtocolConstant.VolumeControl.COMMAND_TYPE_VOLUME_CONTROL,
                    (byte) ProtocolConstant.VolumeControl.COMMAND_ID_C2R_SET_VOLUME, request);
        }
    };

    public VolumeController(Context context) {
        this.context = context;
        ContextCompat.registerReceiver(context, receiver, new IntentFilter(ACTION_VOLUME_CHANGED),
                ContextCompat.RECEIVER_EXPORTED);
    }

    public void destroy() {
        context.unregisterReceiver(receiver);
    }
}
