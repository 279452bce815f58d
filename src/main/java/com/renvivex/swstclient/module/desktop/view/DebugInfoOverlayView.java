/*
 * Shows live decoder and video-link figures as text over the remote desktop. While visible, the
 * overlay is registered with the debug manager and the connection info provider. Each callback
 * stores its newest snapshot in a field, and View.post rebuilds the whole text on the UI thread
 * from both fields at once.
 */
package com.renvivex.swstclient.module.desktop.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.renvivex.swstclient.module.desktop.debug.DesktopDebugManager;
import com.renvivex.swstclient.module.network.ConnectionInfoProvider;
import com.renvivex.swstclient.module.network.ConnectionMetrics;

/**
 * The debug overlay: the decoder's figures and the video link's state, as they come, while it
 * is shown.
 */
public class DebugInfoOverlayView extends TextView implements DesktopDebugManager.Listener,
        ConnectionInfoProvider.ConnectionStateListener {

    /**
     * Newest snapshots; each stays null until its first callback, and show() skips a null one.
     */
    private DesktopDebugManager.DebugInfo.DecoderInfo decoderInfo;
    private ConnectionMetrics.ConnectionInfo connectionInfo;

    public DebugInfoOverlayView(Context context) {
        super(context);
        setTextColor(Color.GREEN);
        // ARGB black with alpha 0x99, so the picture stays partly visible behind the text; the
        // size 10 is in sp.
        setBackgroundColor(0x99000000);
        setTextSize(10);
    }

    /**
     * Hiding also unregisters from both sources, so a hidden overlay stops receiving updates.
     */
    public void updateVisibility(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
        if (visible) {
            DesktopDebugManager.Companion.getInstance().addListener(this);
            ConnectionInfoProvider.INSTANCE.addConnectionStateListener(this);
        } else {
            DesktopDebugManager.Companion.getInstance().removeListener(this);
            ConnectionInfoProvider.INSTANCE.removeConnectionStateListener(this);
        }
    }

    @Override
    public void onDebugInfo(DesktopDebugManager.DebugInfo info) {
        decoderInfo = info.getDecoderInfo();
        // post moves the rebuild onto the view's UI thread, where setText must run.
        post(this::show);
    }

    @Override
    public void onConnectionStateChanged(ConnectionMetrics.ConnectionInfo info) {
        connectionInfo = info;
        post(this::show);
    }

    private void show() {
        StringBuilder text = new StringBuilder();
        // Each field is read once into a local, so a callback that replaces it mid-build cannot
        // mix two snapshots.
        DesktopDebugManager.DebugInfo.DecoderInfo decoder = decoderInfo;
        if (decoder != null) {
            text.append(decoder.getDecoderName()).append(' ').append(decoder.getDecoderStatus())
                    .append(' ').append(decoder.getWidth()).append('x').append(decoder.getHeight())
                    .append(String.format("\ndecode %.1f fps, render %.1f fps, delay %d ms",
                            decoder.getDecodeFrameRate(), decoder.getRenderFrameRate(), decoder.getCacheDelay()))
                    .append("\ndecoded ").append(decoder.getTotalFramesDecoded())
                    .append(", rendered ").append(decoder.getTotalFramesRendered())
                    .append("\nreceived ").append(decoder.getReceiveFrequency()).append(" fps, ")
                    .append(decoder.getBitrate() / 1000).append(" kbit/s");
        }
        ConnectionMetrics.ConnectionInfo connection = connectionInfo;
        if (connection != null) {
            text.append("\nlink ").append(connection.getStatus()).append(' ').append(connection.getServerAddress());
        }
        setText(text);
    }
}
