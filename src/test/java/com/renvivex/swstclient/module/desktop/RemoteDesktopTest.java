/*
 * Drives RemoteDesktopActivity under Robolectric in landscape against a receiver that
 * ConnectHelper runs. It covers the video start and redirect, touch and key forwarding, the
 * annotation bar, refusal dialogs and the relay port. open connects, gives the Wi-Fi shadow DHCP
 * info, builds the activity and hands its TextureView a surface by calling the listener directly,
 * and most tests then call awaitPicture before acting. Receiver behaviour is set by open's
 * arguments and by helper.receiver.command, and the checks read the receiver's recorded messages.
 * close tears down the activity, then the helper, and nulls both, so it can run from a test and
 * again from tearDown.
 */
package com.renvivex.swstclient.module.desktop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.RadioButton;

import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.remotecontrol.UdpKeyCode;
import com.renvivex.easiair.protocol.remotecontrol.UdpPoint;
import com.renvivex.easiair.protocol.remotedesktop.CastStartRequest;
import com.renvivex.easiair.protocol.remotedesktop.MarkModeMessage;
import com.renvivex.easiair.protocol.remotedesktop.RemoteDesktopRequest;
import com.renvivex.swstclient.ConnectHelper;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.RemoteDesktopAction;
import com.renvivex.swstclient.module.desktop.activity.RemoteDesktopActivity;
import com.renvivex.swstclient.module.desktop.decoder.DesktopDecoderObserver;
import com.renvivex.swstclient.module.desktop.view.ColorState;
import com.renvivex.swstclient.module.desktop.view.RemoteScreenContainer;
import com.renvivex.swstclient.module.network.ConnectionInfoProvider;
import com.renvivex.swstclient.module.network.ConnectionMetrics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.DataInputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The remote desktop jobs from the connected app, against the stand-in receiver: the screen opens
 * with the intent the menu builds (the menu's tile comes later).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class RemoteDesktopTest {

    private ConnectHelper helper;
    private ActivityController<RemoteDesktopActivity> desktop;
    /**
     * Cached from desktop.get() and replaced by each open; it stays set after close.
     */
    private RemoteDesktopActivity activity;

    @After
    public void tearDown() {
        close();
    }

    private void close() {
        // Each part is nulled after teardown, so a repeat call is a no-op; this lets
        // denyAndCloseEndTheScreen close between sessions and tearDown close again.
        if (desktop != null) {
            desktop.pause().stop().destroy();
            desktop = null;
        }
        if (helper != null) {
            helper.tearDown();
            helper = null;
        }
    }

    private void open(String... receiverArgs) throws Exception {
        helper = ConnectHelper.connected(receiverArgs);
        // A phone's Wi-Fi service always has DHCP info (empty off Wi-Fi); the shadow's starts unset.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setDhcpInfo(new DhcpInfo());
        desktop = Robolectric.buildActivity(RemoteDesktopActivity.class,
                new Intent(helper.main.get(), RemoteDesktopActivity.class)).setup();
        activity = desktop.get();
        // The window gives the TextureView its surface when it first draws it.
        TextureView texture = activity.findViewById(R.id.textureView);
        // The callback is invoked by hand with a new SurfaceTexture and the view's laid-out size.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), texture.getWidth(), texture.getHeight());
    }

    private void awaitPicture() {
        View connecting = activity.findViewById(R.id.remote_screen_connecting_view);
        // The connecting overlay is hidden once the picture arrives, which is the signal that the
        // stream is up.
        ConnectHelper.await(() -> connecting.getVisibility() == View.GONE);
    }

    private <T extends Message> List<T> received(Class<T> type) {
        // A snapshot of the recorded messages of one type, in arrival order; callers that need a
        // count wait for it first.
        return helper.receiver.getReceived().stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // One pointer only; each event gets a down time equal to its own event time.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void press(View button) {
        // Touches are dispatched instead of calling performClick, so the button's touch handling
        // runs and sends a key message on DOWN and another on UP, as the key checks below show.
        touch(button, MotionEvent.ACTION_DOWN, 1, 1);
        touch(button, MotionEvent.ACTION_UP, 1, 1);
    }

    @Test
    public void showsTheReceiversScreen() throws Exception {
        open();
        // The connecting overlay shows until the first picture arrives.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.remote_screen_connecting_view).getVisibility());

        // The stand-in streams to the video connection that the start request names.
        CastStartRequest start = helper.awaitReceived(CastStartRequest.class);
        // The start request names the loopback address the test runs on.
        assertEquals("127.0.0.1", start.getClientIp());
        awaitPicture();
        RemoteScreenContainer container = activity.findViewById(R.id.remote_screen_container);
        assertEquals(View.VISIBLE, container.getToolsView().getVisibility());
        // Waits for five rendered frames, so the decoder is past start-up before its status and
        // output size are read.
        ConnectHelper.await(() -> container.getBackgroundViEMediaCodecDecoder().getPerformanceInfo().getTotalFramesRendered() >= 5);
        DesktopDecoderObserver.DecoderPerformanceInfo info = container.getBackgroundViEMediaCodecDecoder().getPerformanceInfo();
        assertEquals("running", info.getDecoderStatus());
        assertTrue(container.getBackgroundViEMediaCodecDecoder().getOutputInfo().getWidth() > 0);

        // The receiver moves its stream to another address: the frames go on from there.
        helper.receiver.command("redirect");
        // Taken before the redirect; five frames beyond it show that rendering continued from the
        // new address.
        long rendered = info.getTotalFramesRendered();
        ConnectHelper.await(() -> container.getBackgroundViEMediaCodecDecoder().getPerformanceInfo().getTotalFramesRendered() > rendered + 5);

        // Exit tells the receiver to stop its video and closes the screen.
        activity.findViewById(R.id.controlled_quit_button).performClick();
        // Quitting sends command type 4 with id 3 to the receiver, and finishing is checked only
        // after that message has arrived.
        ConnectHelper.await(() -> helper.receiver.getReceived().stream().anyMatch(m -> m.getCommandType() == 4 && m.getCommandId() == 3));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void touchesAndKeysReachTheReceiver() throws Exception {
        // With these receiver options, the tool column first shows an enabled request button, and
        // the keys appear only after it is clicked.
        open("--functions", "3,4,31", "--touch-state", "2");
        awaitPicture();
        RemoteScreenContainer container = activity.findViewById(R.id.remote_screen_container);
        // Without touch permission the tool column offers to ask for it; once granted, the keys show.
        View request = container.findViewById(R.id.link_remote_control_tool_request_control);
        View back = container.findViewById(R.id.link_remote_control_tool_back);
        ConnectHelper.await(() -> request.isShown() && request.isEnabled());
        request.performClick();
        ConnectHelper.await(() -> back.isShown());
        // With these receiver options, the annotation key stays hidden after control is granted.
        assertEquals(View.GONE, container.findViewById(R.id.link_remote_control_tool_annotation).getVisibility());

        // Touches count once the picture's place on the surface is known.
        TextureView texture = activity.findViewById(R.id.textureView);
        ConnectHelper.await(() -> container.getBackgroundViEMediaCodecDecoder().getCaptureTask().getViewWidth() == texture.getWidth());
        float x = texture.getWidth() / 2f;
        float y = texture.getHeight() / 2f;
        touch(texture, MotionEvent.ACTION_DOWN, x, y);
        touch(texture, MotionEvent.ACTION_MOVE, x + 40, y);
        touch(texture, MotionEvent.ACTION_UP, x + 40, y);
        // One point per touch, so DOWN, MOVE and UP give ids 21, 25 and 22.
        ConnectHelper.await(() -> received(UdpPoint.class).size() == 3);
        List<UdpPoint> points = received(UdpPoint.class);
        assertArrayEquals(new byte[]{21, 25, 22}, new byte[]{points.get(0).getCommandId(), points.get(1).getCommandId(), points.get(2).getCommandId()});
        // The centre of the picture is the centre of the receiver's 0..65535 range.
        assertEquals(32767, points.get(0).getX(), 1);
        assertEquals(32767, points.get(0).getY(), 1);
        // A move of 40 px to the right must raise x, whatever the scale.
        assertTrue(points.get(1).getX() > points.get(0).getX());

        press(back);
        press(container.findViewById(R.id.link_remote_control_tool_home));
        // Two presses give four key messages: down and up for back, then down and up for home.
        ConnectHelper.await(() -> received(UdpKeyCode.class).size() == 4);
        List<UdpKeyCode> keys = received(UdpKeyCode.class);
        // Back is keycode 4 with action 0 on DOWN and 1 on UP; the fourth message is home's UP,
        // with keycode 3 and command id 0x20.
        assertEquals(4, keys.get(0).getKeyCode());
        assertEquals(0, keys.get(0).getKeyAction());
        assertEquals(1, keys.get(1).getKeyAction());
        assertEquals(3, keys.get(3).getKeyCode());
        assertEquals(0x20, keys.get(3).getCommandId());
    }

    @Test
    public void markBarSendsItsModes() throws Exception {
        // With these support keys, granting touch through touch 1 makes the annotation key show.
        open("--functions", "3,4,31", "--support-keys", "3,4,187,-100");
        awaitPicture();
        helper.receiver.command("touch 1");
        RemoteScreenContainer container = activity.findViewById(R.id.remote_screen_container);
        View annotation = container.findViewById(R.id.link_remote_control_tool_annotation);
        ConnectHelper.await(() -> annotation.isShown());

        // The annotation key starts the receiver's annotation, which shows the mark bar.
        press(annotation);
        // The mark bar is added to and removed from the container, so its presence is tested by
        // lookup, not by visibility.
        ConnectHelper.await(() -> container.findViewById(R.id.mark_radio_group) != null);
        RadioButton pen = container.findViewById(R.id.mark_btn_pen);
        // Pen, eraser, clean, pen and exit send modes 0, 1, 2, 0 and 3, one message per click.
        pen.performClick();
        container.findViewById(R.id.mark_btn_eraser).performClick();
        container.findViewById(R.id.mark_btn_clean).performClick();
        pen.performClick();
        container.findViewById(R.id.mark_btn_exit).performClick();

        // Exit ends the receiver's annotation, which hides the bar.
        ConnectHelper.await(() -> container.findViewById(R.id.mark_radio_group) == null);
        List<MarkModeMessage> modes = received(MarkModeMessage.class);
        assertEquals(5, modes.size());
        assertArrayEquals(new byte[]{0, 1, 2, 0, 3}, new byte[]{modes.get(0).getMode(), modes.get(1).getMode(),
                modes.get(2).getMode(), modes.get(3).getMode(), modes.get(4).getMode()});
        // The pen steps to the next colour while selected; back from the eraser it keeps it.
        assertEquals(ColorState.State.YELLOW.getColor(), modes.get(0).getPenColor());
        assertEquals(ColorState.State.YELLOW.getColor(), modes.get(3).getPenColor());

        // The receiver's own pen colour shows on the bar.
        helper.receiver.command("mark 1");
        ConnectHelper.await(() -> container.findViewById(R.id.mark_radio_group) != null);
        // markmode passes mode 0 and a pen colour in hex; the pen button's text colour should then
        // match ColorState's BLUE.
        helper.receiver.command("markmode 0 FF1E88E5");
        // Looked up again because the bar was removed and added back when the annotation
        // restarted.
        RadioButton shownPen = container.findViewById(R.id.mark_btn_pen);
        ConnectHelper.await(() -> shownPen.getCurrentTextColor() == ColorState.State.BLUE.getColor());
    }

    @Test
    public void denyAndCloseEndTheScreen() throws Exception {
        // A refusal the app knows shows its own string; any other reason shows the receiver's text
        // unchanged.
        open("--desktop", "deny");
        assertDialogFinishes(R.string.desktop_refuse);
        // Each session closes fully before the next one opens a new helper and activity.
        close();

        open("--desktop", "The receiver is in a meeting");
        assertDialogFinishes("The receiver is in a meeting");
        close();

        open();
        awaitPicture();
        // The receiver ends the desktop after the picture started, and the app answers with its
        // server-closed dialog.
        helper.receiver.command("enddesktop 1");
        assertDialogFinishes(R.string.desktop_server_closed);
    }

    private void assertDialogFinishes(int message) {
        assertDialogFinishes(activity.getString(message));
    }

    private void assertDialogFinishes(String message) {
        // The dialog follows an asynchronous answer, so it is polled for.
        ConnectHelper.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the button's effects run before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Clearing Robolectric's record of the latest dialog keeps the next call from finding this
        // one.
        ShadowAlertDialog.reset();
    }

    @Test
    public void aConnectionListenerLeavingInItsCallbackKeepsTheEventsComing() {
        List<String> heard = new ArrayList<>();
        // INSTANCE is a shared singleton, so both listeners are gone by the end and leave nothing
        // for other tests.
        ConnectionInfoProvider.ConnectionStateListener always = info -> heard.add("always");
        ConnectionInfoProvider.INSTANCE.addConnectionStateListener(always);
        // This listener removes itself from inside its own callback, during the dispatch that is
        // calling it.
        ConnectionInfoProvider.INSTANCE.addConnectionStateListener(new ConnectionInfoProvider.ConnectionStateListener() {
            @Override
            public void onConnectionStateChanged(ConnectionMetrics.ConnectionInfo info) {
                heard.add("once");
                ConnectionInfoProvider.INSTANCE.removeConnectionStateListener(this);
            }
        });
        // Each posted action gives one callback to each registered listener: start reaches both,
        // stop reaches only the listener left.
        EventBus.getInstance().post(new RemoteDesktopAction<>("RemoteDesktopLogic.start_request"));
        EventBus.getInstance().post(new RemoteDesktopAction<>("RemoteDesktopLogic.stop_request"));
        ConnectionInfoProvider.INSTANCE.removeConnectionStateListener(always);
        // The order shows that the self-removal neither skipped the other listener nor stopped
        // later events.
        assertEquals(List.of("always", "once", "always"), heard);
    }

    @Test
    public void relayServesASecondClient() throws Exception {
        open();
        awaitPicture();
        // The relay port comes from the receiver's recorded RemoteDesktopRequest.
        int relayPort = helper.awaitReceived(RemoteDesktopRequest.class).getRelayConfig().getRelayPort();
        // Counts type-4, id-4 messages before the join, so the later wait can spot a new one.
        long keyFrameRequests = helper.receiver.getReceived().stream().filter(m -> m.getCommandType() == 4 && m.getCommandId() == 4).count();

        // A second phone on the network joins through the relay: it asks for a key frame and gets
        // the stream in the receiver's own framing, parameter sets first.
        try (Socket second = new Socket("127.0.0.1", relayPort)) {
            // A 5000 ms read timeout makes a stalled relay fail the test with a socket timeout
            // instead of hanging.
            second.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(second.getInputStream());
            int flags;
            // Each frame is a big-endian int length, an int of flags and length bytes of payload;
            // frames are skipped until one has flags 2.
            do {
                int length = in.readInt();
                flags = in.readInt();
                in.readFully(new byte[length]);
            } while (flags != 2);
            // The joining client causes one more such message to reach the receiver.
            ConnectHelper.await(() -> helper.receiver.getReceived().stream()
                    .filter(m -> m.getCommandType() == 4 && m.getCommandId() == 4).count() > keyFrameRequests);
        }
    }
}
