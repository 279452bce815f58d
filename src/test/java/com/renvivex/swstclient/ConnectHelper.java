package com.renvivex.swstclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.renvivex.easiair.protocol.Message;
import com.renvivex.receiver.StandInReceiver;

import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import app.AppContext;

/**
 * The tests' one way to reach a job as a user does: starts the stand-in receiver on 127.0.0.1,
 * points the app's port setting at it, launches the app from its launcher intent and connects
 * from the connect screen.
 */
public class ConnectHelper {

    public static final String PIN = "123456";

    public StandInReceiver receiver;
    public int port;
    public ActivityController<? extends Activity> main;
    public View root;

    /** Starts the stand-in with the given command-line settings (a PIN is added) and launches the app. */
    public ConnectHelper(String... receiverArgs) throws Exception {
        // Two extra slots hold the PIN, which goes after the caller's settings.
        String[] args = new String[receiverArgs.length + 2];
        System.arraycopy(receiverArgs, 0, args, 0, receiverArgs.length);
        args[receiverArgs.length] = "--pin";
        args[receiverArgs.length + 1] = PIN;
        receiver = new StandInReceiver(StandInReceiver.Settings.parse(args));
        port = receiver.start(0);
        // Set before launch, so the app has this port when the user connects.
        AppConfig.getInstance().setServerPort(port);
        main = Launcher.launch();
        root = main.get().getWindow().getDecorView();
    }

    /** Launches and connects with the right PIN. */
    public static ConnectHelper connected(String... receiverArgs) throws Exception {
        ConnectHelper helper = new ConnectHelper(receiverArgs);
        helper.connect(PIN);
        return helper;
    }

    public void tearDown() {
        main.destroy();
        AppContext.getNetService().getCommandConnector().disconnect();
        receiver.stop();
    }

    public void connect(String pin) {
        typeAndConnect(pin);
        // The connection counts as made only when the connected text is shown.
        await(() -> root.findViewById(R.id.connect_connected_text).getVisibility() == View.VISIBLE);
    }

    /** Types the address and the code on the keypad, then presses Connect, as a user would. */
    public void typeAndConnect(String pin) {
        ((EditText) root.findViewById(R.id.connect_ip_input)).setText("127.0.0.1");
        GridView keypad = root.findViewById(R.id.connect_keyboard);
        for (char digit : pin.toCharArray()) {
            // Digits 1 to 9 sit at positions 0 to 8 and 0 sits at position 10; for example, '5'
            // clicks position 4.
            int position = digit == '0' ? 10 : digit - '1';
            // Item clicks need no view here, and the position is also passed as the id.
            keypad.performItemClick(null, position, position);
        }
        root.findViewById(R.id.connect_button).performClick();
    }

    /** The first message of the given type that the stand-in received. */
    public <T extends Message> T received(Class<T> type) {
        for (Message message : receiver.getReceived()) {
            if (type.isInstance(message)) {
                return type.cast(message);
            }
        }
        throw new AssertionError("receiver got no " + type.getSimpleName());
    }

    /** Waits until the stand-in has received a message of the given type and returns the first. */
    public <T extends Message> T awaitReceived(Class<T> type) {
        // Re-scans everything received on each poll; received then returns the earliest match, not
        // the latest.
        await(() -> receiver.getReceived().stream().anyMatch(type::isInstance));
        return received(type);
    }

    /** Runs the main looper until the condition holds; fails after twenty seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling runs queued main-thread work, which does not run by itself while this thread
            // sleeps.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle, so that work posted by the step that met the condition has run before
        // returning.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
