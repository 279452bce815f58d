/*
 * Runs the connect flow end to end in Robolectric, with ConnectHelper providing the app's root
 * view and a StandInReceiver that the app talks to. Each test builds the helper in setUp, then
 * drives it by PIN, by receiver commands or by pushed requests. Results are checked through
 * EventBus actions, views, toasts, notifications, the app's database and the messages the receiver
 * recorded. Most outcomes arrive asynchronously, so checks wait with await instead of asserting at
 * once. The last test calls the device manager in AppContext directly, with no connect.
 */
package com.renvivex.swstclient.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.connect.BaseGranted;
import com.renvivex.easiair.protocol.connect.ConnectRequest;
import com.renvivex.easiair.protocol.connect.Function;
import com.renvivex.easiair.protocol.connect.GrantedRequest;
import com.renvivex.easiair.protocol.connect.ReportRequest;
import com.renvivex.receiver.StandInReceiver;
import com.renvivex.swstclient.AppConfig;
import com.renvivex.swstclient.ConnectHelper;
import com.renvivex.swstclient.R;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.Action;
import com.renvivex.swstclient.module.base.component.action.ConnectServerAction;
import com.renvivex.swstclient.module.base.component.action.DeviceAction;
import com.renvivex.swstclient.module.base.component.action.SharedWebappAction;

import androidx.room.RoomDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import app.AppContext;
import io.reactivex.observers.TestObserver;

/**
 * The connect job from the start, against the stand-in receiver on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    /**
     * Taken from ConnectHelper, so the tests and the helper agree on one PIN value.
     */
    private static final String PIN = ConnectHelper.PIN;

    private final Application app = RuntimeEnvironment.getApplication();
    private ConnectHelper helper;
    private StandInReceiver receiver;
    private View root;

    @Before
    public void setUp() throws Exception {
        // The name and type given here are what rightPinConnectsAndSavesHistory reads back as the
        // receiver name and as arg1 3 of the type action.
        helper = new ConnectHelper("--name", "Room 1", "--type", "3");
        receiver = helper.receiver;
        root = helper.root;
    }

    @After
    public void tearDown() {
        helper.tearDown();
    }

    @Test
    public void rightPinConnectsAndSavesHistory() {
        // Subscribed before connecting so both actions are caught; the checks below expect the
        // type to come before the success.
        TestObserver<ConnectServerAction> events = EventBus.observe(ConnectServerAction.class,
                ConnectServerAction.ACTION_GET_RECEIVER_TYPE, ConnectServerAction.ACTION_SERVER_RESPONSE_SUCCESS).test();

        connect(PIN);

        assertEquals("Room 1", AppConfig.getInstance().getReceiverName());
        assertEquals(ConnectServerAction.ACTION_GET_RECEIVER_TYPE, events.values().get(0).getAction());
        assertEquals(3, events.values().get(0).getArg1());
        assertEquals(ConnectServerAction.ACTION_SERVER_RESPONSE_SUCCESS, events.values().get(1).getAction());
        // The receiver kept the request it got, so the PIN is checked as the app sent it.
        ConnectRequest request = (ConnectRequest) received(ConnectRequest.class);
        assertEquals(PIN, request.getPinCode());
        // History is saved after the connect completes, so this polls; the reflective query throws
        // checked exceptions, which a BooleanSupplier cannot, hence the wrap in AssertionError.
        await(() -> {
            try {
                return historyNames().contains("Room 1");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void wrongPinShowsTheFailure() {
        typeAndConnect("111111");
        TextView failure = root.findViewById(R.id.connect_failure_text);
        // Both conditions must hold, so a shown but still empty text does not pass.
        await(() -> failure.getVisibility() == View.VISIBLE && failure.getText().length() > 0);
        assertTrue(failure.getText().toString().contains("PIN"));
        // After a failed PIN the entry is still on screen.
        assertEquals(View.VISIBLE, root.findViewById(R.id.connect_entry).getVisibility());
    }

    @Test
    public void receiverPushesChangeTheAppState() {
        connect(PIN);
        // Subscribed after connecting, so only the pushes below are counted.
        TestObserver<Action> events = EventBus.observe(Action.class,
                ConnectServerAction.ACTION_FEATURE_STATE_CHANGED, SharedWebappAction.SHARED_WEBAPP_SESSION_STOPPED,
                ConnectServerAction.ACTION_SERVER_NOTIFY_WINDOW_NUM).test();

        receiver.command("lockmode 1");
        // The lock is checked on the session state, not on the bus.
        await(() -> AppContext.getServerSession().isLocked());
        receiver.command("feature 22 0");
        receiver.command("windows 3");
        // Three of the observed actions; the last of them carries the window count 3 in arg1.
        await(() -> events.values().size() == 3);
        assertEquals(3, events.values().get(2).getArg1());

        receiver.command("disconnect");
        // Once the receiver ends the session, the connect entry comes back and the connected text
        // is hidden.
        await(() -> root.findViewById(R.id.connect_entry).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, root.findViewById(R.id.connect_connected_text).getVisibility());
    }

    @Test
    public void droppedReceiverIsReconnectedWhenItIsBack() throws Exception {
        connect(PIN);
        // Stopping the receiver drops the connection with no command from the app.
        receiver.stop();
        await(() -> root.findViewById(R.id.connect_entry).getVisibility() == View.VISIBLE);

        // A fresh receiver with only the PIN set, started on the port the first one used, so the
        // app finds it at the same address.
        receiver = new StandInReceiver(StandInReceiver.Settings.parse(new String[]{"--pin", PIN}));
        receiver.start(helper.port);
        // The helper is pointed at the new receiver before received() asks the helper for
        // requests.
        helper.receiver = receiver;
        // No connect call is made here: the app is expected to reconnect by itself once the port
        // answers.
        await(() -> root.findViewById(R.id.connect_connected_text).getVisibility() == View.VISIBLE);
        String request = new Gson().toJson(received(ConnectRequest.class));
        // The request is checked as JSON for connectType 1, and the message argument prints the
        // whole request on failure.
        assertTrue(request, request.contains("\"connectType\":1"));
    }

    @Test
    public void deviceRequestPromptsInForegroundAndNotifiesInBackground() {
        connect(PIN);
        TestObserver<DeviceAction> prompts = EventBus.observe(DeviceAction.class, "DeviceLogic.action_new_response").test();
        // The app's foreground state is set through this shadow's process list.
        ShadowActivityManager activityManager = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));

        setImportance(activityManager, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        receiver.push(request("phone-1", "Phone 1"));
        await(() -> prompts.values().size() == 1);
        // The prompt text starts with the device name and a space.
        assertTrue(prompts.values().get(0).getArg2().startsWith("Phone 1 "));
        // In the foreground the same text is also shown as a toast.
        await(() -> prompts.values().get(0).getArg2().equals(ShadowToast.getTextOfLatestToast()));

        setImportance(activityManager, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        receiver.push(request("phone-2", "Phone 2"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // In the background the request raises a notification instead, and the prompt count stays
        // at one.
        await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(1, prompts.values().size());
    }

    @Test
    public void aNewRequestSortsBeforeTheGrantedListsAfterLongUptime() {
        BaseGranted listed = new BaseGranted();
        listed.setIdentity("phone-1");
        GrantedRequest list = new GrantedRequest();
        // The granted list's fields are set by name through reflection.
        ReflectionHelpers.setField(list, "granted", true);
        ReflectionHelpers.setField(list, "devices", new BaseGranted[]{listed});
        AppContext.getDeviceManager().onGrantedRequest(list);
        // Thirty days of uptime pass between the grant and the new request; the new one must still
        // sort first.
        ShadowSystemClock.advanceBy(Duration.ofDays(30));
        AppContext.getDeviceManager().onReportRequest(request("phone-2", "Phone 2"));
        assertEquals("phone-2", AppContext.getDeviceManager().getSortedRequests().get(0).getIdentity());
    }

    /**
     * One pushed device request; tests vary only identity and name, while the command bytes and
     * the single function stay the same.
     */
    private static ReportRequest request(String identity, String name) {
        Function function = new Function();
        function.setType(6);
        function.setState(1);
        ReportRequest request = new ReportRequest();
        request.setCommandType((byte) 1);
        request.setCommandId((byte) 114);
        request.setIdentity(identity);
        request.setName(name);
        request.setType(1);
        request.setConnected(true);
        request.setFunctions(new Function[]{function});
        return request;
    }

    private static void setImportance(ShadowActivityManager activityManager, int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        // Uses the app's package name, so the list holds one entry for this app with the given
        // importance.
        process.processName = RuntimeEnvironment.getApplication().getPackageName();
        process.importance = importance;
        activityManager.setProcesses(Collections.singletonList(process));
    }

    private void connect(String pin) {
        helper.connect(pin);
    }

    private void typeAndConnect(String pin) {
        helper.typeAndConnect(pin);
    }

    private Message received(Class<? extends Message> type) {
        return helper.received(type);
    }

    /** The receivers in the connect history, read from the app's own database. */
    private String historyNames() throws Exception {
        // getMethod finds only public methods; setAccessible still lets the call through when the
        // class itself is not public.
        Method getInstance = Class.forName("com.renvivex.swstclient.discover.data.ServerDatabase").getMethod("getInstance");
        getInstance.setAccessible(true);
        StringBuilder names = new StringBuilder();
        // Try-with-resources closes the cursor however the loop ends.
        try (Cursor cursor = ((RoomDatabase) getInstance.invoke(null)).query("SELECT serverName FROM connect_history", null)) {
            while (cursor.moveToNext()) {
                // One name per line; an empty history gives an empty string.
                names.append(cursor.getString(0)).append('\n');
            }
        }
        return names.toString();
    }

    static void await(BooleanSupplier condition) {
        ConnectHelper.await(condition);
    }
}
