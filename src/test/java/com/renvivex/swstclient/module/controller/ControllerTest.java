/*
 * Drives ControllerActivity under Robolectric against a receiver that ConnectHelper runs and
 * connects, and checks both the status text on screen and the protocol messages the receiver
 * records. Each test first calls open, which connects, starts the activity with a pattern and
 * waits for its control request. Touches are built as raw MotionEvents and dispatched to the touch
 * area, while helper.receiver.command scripts the receiver's answers and pushes. received and
 * awaitStatus poll through ConnectHelper.await, so messages and text that arrive asynchronously
 * are waited for rather than read once. tearDown destroys whatever activity is still alive, then
 * stops the helper.
 */
package com.renvivex.swstclient.module.controller;

import static com.renvivex.swstclient.ConnectHelper.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.remotecontrol.InputText;
import com.renvivex.easiair.protocol.remotecontrol.RemoteControlRequest;
import com.renvivex.easiair.protocol.remotecontrol.UdpKeyDirection;
import com.renvivex.easiair.protocol.remotecontrol.UdpKeyFunction;
import com.renvivex.easiair.protocol.remotecontrol.UdpKeyVolume;
import com.renvivex.easiair.protocol.remotecontrol.UdpPoint;
import com.renvivex.swstclient.ConnectHelper;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.ConnectServerAction;
import com.renvivex.swstclient.module.controller.activity.ControllerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import app.AppContext;
import io.reactivex.observers.TestObserver;

/**
 * The remote controller against the stand-in receiver: opened as the menu opens it, connected.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {

    private ConnectHelper helper;
    /**
     * Replaced in refusalsShowTheirReason for each reopened activity, so tearDown sees the latest
     * one.
     */
    private ActivityController<ControllerActivity> controller;
    private View area;
    /**
     * Down time of the gesture in progress: set on ACTION_DOWN and reused by every later event of
     * that gesture, since a MotionEvent carries one down time per gesture.
     */
    private long downTime;

    @After
    public void tearDown() {
        // An activity the test already destroyed is skipped, so it is not driven through destroy
        // twice.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        helper.tearDown();
    }

    /** Connects, opens the controller with the menu's extras and waits for the receiver's answer. */
    private void open(int pattern, String... receiverArgs) throws Exception {
        // The connection comes first, so the control request the new activity sends is recorded by
        // helper.receiver.
        helper = ConnectHelper.connected(receiverArgs);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ControllerActivity.class);
        // key_pattern carries ControllerActivity.PATTERN_SCREEN or PATTERN_TOUCHPAD, and key_mode
        // is always 1 in these tests.
        intent.putExtra("key_pattern", pattern);
        intent.putExtra("key_mode", 1);
        // setup() runs create, start and resume and makes the activity visible, so the touch area
        // has a laid-out size when the tests read its width and height.
        controller = Robolectric.buildActivity(ControllerActivity.class, intent).setup();
        area = controller.get().findViewById(R.id.controller_touch_area);
        // Every open waits for the activity's first RemoteControlRequest and requires its request
        // type to be 1.
        assertEquals(1, helper.awaitReceived(RemoteControlRequest.class).getRequestType());
    }

    private void awaitStatus(int text) {
        TextView status = controller.get().findViewById(R.id.controller_status);
        // The status is compared with the resolved string resource and polled until it matches,
        // since it changes only after the receiver answers.
        await(() -> status.getText().toString().equals(controller.get().getString(text)));
    }

    private <T extends Message> List<T> received(Class<T> type, int count) {
        // Waits for at least count messages of the type, then returns all of them in arrival
        // order, so the list may be longer than count; callers index into it by position.
        await(() -> helper.receiver.getReceived().stream().filter(type::isInstance).count() >= count);
        return helper.receiver.getReceived().stream().filter(type::isInstance).map(type::cast)
                .collect(Collectors.toList());
    }

    /** One touch event on the area; xy holds each finger's x and y. */
    private void touch(int action, float... xy) {
        // Robolectric's clock moves only when the main looper is idled, so idleFor spaces these
        // event times apart as the gesture code sees them.
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        // Two floats per pointer, so an xy of length 4 gives pointers 0 and 1; a trailing odd
        // value is dropped by the integer division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow array position, so each finger keeps the same id across DOWN,
            // POINTER_DOWN, MOVE and POINTER_UP.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        // The trailing arguments are metaState, buttonState, x and y precision of 1, deviceId,
        // edgeFlags, a touchscreen source and flags; the pointer count must equal the arrays'
        // length.
        MotionEvent event = MotionEvent.obtain(downTime, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        // Dispatch is synchronous, so the event can be recycled right after it returns.
        area.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void idleFor(long millis) {
        // Runs main-looper tasks that fall due within the given time and moves the clock on, which
        // lets time-based gestures such as a long press complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Coordinates are checked within 0.01, so a value sent as 32767 passes only against 32767, not
     * 32767.5.
     */
    private static void assertPoint(UdpPoint point, int id, double x, double y, int enable) {
        assertEquals(id, point.getCommandId());
        assertEquals(x, point.getX(), 0.01);
        assertEquals(y, point.getY(), 0.01);
        assertEquals(enable, point.getEnable());
    }

    @Test
    public void grantLetsTheTouchScreenPatternPressDragAndRelease() throws Exception {
        open(ControllerActivity.PATTERN_SCREEN);
        awaitStatus(R.string.controller_connected);
        float w = area.getWidth();
        float h = area.getHeight();
        // Every coordinate below is a fraction of the area's size, so the area must be laid out.
        assertTrue(w > 0 && h > 0);

        touch(MotionEvent.ACTION_DOWN, w * 0.5f, h * 0.25f);
        touch(MotionEvent.ACTION_MOVE, w * 0.75f, h * 0.5f);
        touch(MotionEvent.ACTION_UP, w * 0.75f, h * 0.5f);

        // Waits for the three points from down, move and up. Half width and quarter height scale
        // to 0.5 × 65535 = 32767.5 and 0.25 × 65535 = 16383.75, sent as 32767 and 16383. Three
        // quarters gives 49151.25, sent as 49151. The ids follow the touches as 21, 25 and 22, all
        // with enable 1.
        List<UdpPoint> points = received(UdpPoint.class, 3);
        // The area maps onto 0..65535 on each axis.
        assertPoint(points.get(0), 21, 32767, 16383, 1);
        assertPoint(points.get(1), 25, 49151, 32767, 1);
        assertPoint(points.get(2), 22, 49151, 32767, 1);
        // Points carry the port of the net service's command connector, and the sequence rises
        // from one point to the next.
        assertEquals(AppContext.getNetService().getCommandConnector().getPort(), points.get(0).getPort());
        assertTrue(points.get(0).getSequence() < points.get(1).getSequence());
    }

    @Test
    public void touchpadGesturesMoveByOffsetScrollAndClick() throws Exception {
        open(ControllerActivity.PATTERN_TOUCHPAD);
        awaitStatus(R.string.controller_connected);
        float w = area.getWidth();
        float h = area.getHeight();

        // One finger moves the pointer by its offset (enable 0: not a place).
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // The finger moves w/4 and h/2 from its down spot, so the point carries 65535/4 = 16383.75
        // and 65535/2 = 32767.5 unrounded. It is the first point received, so DOWN and UP sent
        // none of their own.
        touch(MotionEvent.ACTION_MOVE, 10 + w / 4, 10 + h / 2);
        touch(MotionEvent.ACTION_UP, 10 + w / 4, 10 + h / 2);
        assertPoint(received(UdpPoint.class, 1).get(0), 25, 65535 / 4.0, 65535 / 2.0, 0);

        // Two fingers scroll, vertically only.
        idleFor(1000);
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // The pointer index 1 is ORed into the action's index bits to tell the view the second
        // finger went down; both fingers' positions are passed.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10, 50, 10);
        touch(MotionEvent.ACTION_MOVE, 10, 10 + h / 4, 50, 10 + h / 4);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10 + h / 4, 50, 10 + h / 4);
        touch(MotionEvent.ACTION_UP, 10, 10 + h / 4);
        // Both fingers move h/4 down, giving x = 0 and y = 65535/4; this is the second point
        // overall, with id 29 and enable 1.
        assertPoint(received(UdpPoint.class, 2).get(1), 29, 0, 65535 / 4.0, 1);

        // A tap clicks, a double tap double-clicks, a long press right-clicks, where the pointer is.
        idleFor(1000);
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        touch(MotionEvent.ACTION_UP, 20, 20);
        idleFor(1000);
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        touch(MotionEvent.ACTION_UP, 20, 20);
        // Only 50 ms separates these two taps, so together they form the double tap.
        idleFor(50);
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        touch(MotionEvent.ACTION_UP, 20, 20);
        idleFor(1000);
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        // The finger stays down for a full second before lifting, which makes this the long press.
        idleFor(1000);
        touch(MotionEvent.ACTION_UP, 20, 20);
        List<UdpPoint> points = received(UdpPoint.class, 5);
        // Exactly five points means one move, one scroll and one per gesture, so the double tap's
        // first tap sends no click of its own.
        assertEquals(5, points.size());
        // Tap, double tap and long press send ids 26, 28 and 27 in that order, each with zero
        // coordinates and enable 0.
        assertPoint(points.get(2), 26, 0, 0, 0);
        assertPoint(points.get(3), 28, 0, 0, 0);
        assertPoint(points.get(4), 27, 0, 0, 0);
    }

    @Test
    public void textAndRemoteKeysReachTheReceiver() throws Exception {
        open(ControllerActivity.PATTERN_TOUCHPAD);
        awaitStatus(R.string.controller_connected);
        Activity activity = controller.get();

        ((EditText) activity.findViewById(R.id.controller_text_input)).setText("héllo");
        // All five buttons are clicked before any wait; each check below waits for its own
        // message, so their arrival order does not matter.
        activity.findViewById(R.id.controller_send).performClick();
        activity.findViewById(R.id.controller_backspace).performClick();
        activity.findViewById(R.id.controller_left).performClick();
        activity.findViewById(R.id.controller_volume_down).performClick();
        activity.findViewById(R.id.controller_key_home).performClick();

        assertEquals("héllo", helper.awaitReceived(InputText.class).getContent());
        // Sending clears the input field.
        assertEquals("", ((EditText) activity.findViewById(R.id.controller_text_input)).getText().toString());
        // Backspace is matched by command type 3 and command id 4 rather than by message class.
        await(() -> helper.receiver.getReceived().stream()
                .anyMatch(m -> m.getCommandType() == 3 && m.getCommandId() == 4));
        // Left sends the Android D-pad keycode, volume down an increment of -1 and home function
        // 3.
        assertEquals(KeyEvent.KEYCODE_DPAD_LEFT, helper.awaitReceived(UdpKeyDirection.class).getDirection());
        assertEquals(-1, helper.awaitReceived(UdpKeyVolume.class).getIncrement());
        assertEquals(3, helper.awaitReceived(UdpKeyFunction.class).getFunction());
    }

    @Test
    public void refusalsShowTheirReason() throws Exception {
        // The receiver is started to deny control, so the status shows controller_denied instead
        // of controller_connected.
        open(ControllerActivity.PATTERN_TOUCHPAD, "--control", "deny");
        awaitStatus(R.string.controller_denied);
        // This tap is made while control is denied.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        idleFor(1000);

        // Each row holds the receiver's next answer and, when not null, the exact status text
        // expected; otherwise the status must show the texts entry at the same index.
        String[][] answers = {{"out-of-range", null}, {"fail", null}, {"Busy", "Busy"}};
        int[] texts = {R.string.controller_out_of_range, R.string.controller_start_failed, 0};
        for (int i = 0; i < answers.length; i++) {
            // Each round tears the activity down, sets the receiver's answer to the next control
            // request and clears the recorded messages, so awaitReceived sees only the new
            // request.
            controller.pause().stop().destroy();
            helper.receiver.command("control " + answers[i][0]);
            helper.receiver.getReceived().clear();
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ControllerActivity.class);
            // Opened without extras, so the activity runs with its default pattern and mode.
            controller = Robolectric.buildActivity(ControllerActivity.class, intent).setup();
            helper.awaitReceived(RemoteControlRequest.class);
            if (answers[i][1] == null) {
                awaitStatus(texts[i]);
            } else {
                TextView status = controller.get().findViewById(R.id.controller_status);
                // A reason the app has no string for is shown exactly as the receiver sent it.
                await(() -> status.getText().toString().equals("Busy"));
            }
        }
        // No grant, no control link: the tap was never sent.
        assertTrue(helper.receiver.getReceived().stream().noneMatch(UdpPoint.class::isInstance));
    }

    @Test
    public void leavingStopsControlAndReturnsThePattern() throws Exception {
        open(ControllerActivity.PATTERN_TOUCHPAD);
        awaitStatus(R.string.controller_connected);
        ControllerActivity activity = controller.get();

        // The pattern button switches the touchpad to the screen pattern, and that switch is what
        // the result carries back.
        activity.findViewById(R.id.controller_pattern).performClick();
        // Back finishes the activity with RESULT_OK and the current pattern in key_pattern, and
        // sends command type 3 with id 2 to the receiver.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(ControllerActivity.PATTERN_SCREEN, shadowOf(activity).getResultIntent().getIntExtra("key_pattern", 0));
        await(() -> helper.receiver.getReceived().stream()
                .anyMatch(m -> m.getCommandType() == 3 && m.getCommandId() == 2));
    }

    @Test
    public void receiverSetsTouchPermissionAndEndsControl() throws Exception {
        open(ControllerActivity.PATTERN_TOUCHPAD, "--support-keys", "3,4");
        awaitStatus(R.string.controller_connected);
        // Subscribing after the connection means only events caused by the commands below are
        // recorded; the TestObserver keeps them in order.
        TestObserver<ConnectServerAction> events = EventBus.observe(ConnectServerAction.class,
                ConnectServerAction.ACTION_UPDATE_TOUCH_PERMISSION_STATE, ConnectServerAction.SHOW_TOAST).test();

        helper.receiver.command("touch 1");
        helper.receiver.command("touch 0");
        // Two touch commands give three events: one permission update per command, then a toast
        // event from touch 0.
        await(() -> events.values().size() == 3);
        // touch 1 posts arg1 1 and touch 0 posts arg1 2.
        assertArrayEquals(new int[]{1, 2}, new int[]{events.values().get(0).getArg1(), events.values().get(1).getArg1()});
        String denied = controller.get().getString(R.string.screen_control_denied_by_admin);
        assertEquals(denied, events.values().get(2).getArg2());
        // The toast event's text also appears on screen as a toast.
        await(() -> denied.equals(ShadowToast.getTextOfLatestToast()));

        // endcontrol finishes the controller and shows the controller_exit toast.
        helper.receiver.command("endcontrol 1");
        await(() -> controller.get().isFinishing());
        assertEquals(controller.get().getString(R.string.controller_exit), ShadowToast.getTextOfLatestToast());
    }
}
