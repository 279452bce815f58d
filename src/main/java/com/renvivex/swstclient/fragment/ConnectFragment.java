package com.renvivex.swstclient.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.cvte.libcongestioncontroller.model.TrafficNetworkStatus;
import com.excshare.nfclib.bean.NfcBean;

import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.AppConfig;
import com.renvivex.swstclient.R;
import com.renvivex.swstclient.controller.ConnectKeyboardController;
import com.renvivex.swstclient.controller.ConnectKeyboardFrame;
import com.renvivex.swstclient.controller.ConnectKeyboardView;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.ConnectServerAction;
import com.renvivex.swstclient.module.network.CommandConnector;
import com.renvivex.swstclient.view.ConnectPanelView;
import com.renvivex.swstclient.view.ConnectPasswordDisplayView;
import com.renvivex.swstclient.viewmodel.MainViewModel;

import app.AppContext;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

/**
 * The connect screen: the receiver's address and connection code are typed here, and the command
 * connection is opened. A connection that drops without the user is waited for and reopened.
 */
public class ConnectFragment extends Fragment {

    private static final String TAG = "ConnectFragment";

    /**
     * arg1 of action_connect_complete for a receiver whose address was typed.
     */
    private static final int CONNECT_TYPE_INPUT = 1;

    private static final String KEY_DELETE = "DEL";
    /**
     * Laid out row by row in 3 columns, 4 rows of 3. An empty string is a blank cell that cannot
     * be pressed.
     */
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", KEY_DELETE};
    /**
     * Laid out in 5 columns, 4 rows of 5, with delete in the last cell.
     */
    private static final String[] KEYS_ADVANCED = {"1", "2", "3", "A", "B", "4", "5", "6", "C", "D",
            "7", "8", "9", "E", "F", "", "0", "", "", KEY_DELETE};

    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * The checker outlives the view; it is stopped in onDestroy, not onDestroyView.
     */
    private final ReconnectChecker reconnectChecker = new ReconnectChecker();

    private ScrollView scrollView;
    private EditText ipInput;
    private ConnectPasswordDisplayView passwordView;
    private ConnectKeyboardFrame keyboardFrame;
    private TextView failureText;
    private View entryGroup;
    private TextView connectedText;
    private TextView signalText;
    private ConnectPanelView connectingPanel;
    private TextView connectingText;
    private ConnectKeyboardController keyboardController;

    private String ip;
    private int port;
    private int type;
    private boolean connecting;
    private boolean connected;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connect, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scrollView = view.findViewById(R.id.connect_scroll);
        ipInput = view.findViewById(R.id.connect_ip_input);
        passwordView = view.findViewById(R.id.connect_code_view);
        keyboardFrame = view.findViewById(R.id.connect_keyboard_frame);
        failureText = view.findViewById(R.id.connect_failure_text);
        entryGroup = view.findViewById(R.id.connect_entry);
        connectedText = view.findViewById(R.id.connect_connected_text);
        // The signal level stands on the main screen, below the menu that covers this screen.
        signalText = requireActivity().findViewById(R.id.connect_signal_text);
        connectingPanel = view.findViewById(R.id.connect_panel);
        connectingText = view.findViewById(R.id.connect_panel_message);

        boolean advanced = AppConfig.getInstance().isAdvanceMode();
        // The view builds its cells in setAdvanced, so it comes before any code reaches it.
        passwordView.setAdvanced(advanced);
        keyboardController = new ConnectKeyboardController(passwordView);
        keyboardController.setAdvanced(advanced);
        passwordView.setController(keyboardController);
        passwordView.setOnClickListener(v -> showKeyboard());

        ConnectKeyboardView keyboardView = view.findViewById(R.id.connect_keyboard);
        // The key table and the column count have to agree: 12 keys in 3 columns, or 20 in 5.
        final String[] keys = advanced ? KEYS_ADVANCED : KEYS;
        keyboardView.setNumColumns(advanced ? 5 : 3);
        keyboardView.setAdapter(new ArrayAdapter<String>(requireContext(), R.layout.item_connect_key, keys) {
            @Override
            public boolean isEnabled(int position) {
                // Blank cells are disabled, so inputChar never gets an empty string.
                return !keys[position].isEmpty();
            }
        });
        keyboardView.setOnItemClickListener((parent, item, position, id) -> {
            if (KEY_DELETE.equals(keys[position])) {
                keyboardController.deleteLast();
            } else {
                keyboardController.inputChar(keys[position]);
            }
        });

        // Typing the address puts the keypad away.
        ipInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                hideKeyboard();
            }
        });
        Button connectButton = view.findViewById(R.id.connect_button);
        connectButton.setOnClickListener(v -> onConnectClicked());

        // Subscriptions are made per view and cleared in onDestroyView.
        registerObserver();
        showState();
        new ViewModelProvider(requireActivity()).get(MainViewModel.class).getSignalLevel()
                .observe(getViewLifecycleOwner(), this::showSignalLevel);
    }

    @Override
    public void onDestroyView() {
        // clear, not dispose, so the same container takes the next view's subscriptions.
        disposables.clear();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // A fragment that goes away stops waiting for the lost receiver.
        if (reconnectChecker.isReconnecting()) {
            reconnectChecker.stopReconnect();
        }
        super.onDestroy();
    }

    /**
     * Opens the command connection to the receiver at ip:port; once it is up, ConnectServerLogic is
     * asked to send the connect request. type is the connect type reported with it (1 typed
     * address, 4 NFC), auto whether this reopens a connection that dropped.
     */
    public void connectToAp(String ip, int port, int type, boolean auto) {
        XLog.info(TAG, "connectToAp " + ip + ":" + port + " type:" + type + " auto:" + auto);
        // A new connection ends any wait for the lost receiver, so the checker cannot start a
        // second connection.
        if (reconnectChecker.isReconnecting()) {
            reconnectChecker.stopReconnect();
        }
        this.ip = ip;
        this.port = port;
        // The address is recorded before the connection opens, whether or not it succeeds.
        AppConfig.getInstance().setConnectInfo(ip + ":" + port);
        AppContext.getServerSession().setIp(ip);
        this.type = type;
        // connecting marks the handshake and connected stays false until the receiver answers
        // success; onConnectionDropped tells the two apart.
        connecting = true;
        connected = false;
        showConnecting(R.string.connect_screen_connecting);
        CommandConnector connector = AppContext.getNetService().getCommandConnector();
        connector.connect(ip, port, new CommandConnector.Callback() {
            @Override
            public void onConnected() {
                // The connect type goes as the action's argument and the reconnect flag as its
                // object.
                ConnectServerAction<Object> action = new ConnectServerAction<>(ConnectServerAction.ACTION_CONNECT_COMPLETE, type);
                action.setObj(auto);
                EventBus.getInstance().post(action);
            }

            @Override
            public void onConnectFailed(Throwable cause) {
                // A connection that never opened clears connecting, and connected stays false, so
                // no reconnect is started.
                connecting = false;
                showFailure(R.string.connect_screen_unreachable);
            }
        });
    }

    /**
     * Whether an NFC tag's receiver hotspot is worth guiding the user to: not while a receiver is
     * connected or being connected, and only for a tag that names a hotspot.
     */
    public boolean shouldGuideToHotspot(NfcBean nfcBean) {
        // Both flags must be clear, and a tag without an SSID never leads to the guide.
        return !connected && !connecting && !TextUtils.isEmpty(nfcBean.getSsid());
    }

    private void onConnectClicked() {
        String address = ipInput.getText().toString().trim();
        // An empty address stops before anything is sent or connected.
        if (TextUtils.isEmpty(address)) {
            showFailure(R.string.connect_screen_address_empty);
            return;
        }
        hideSoftInput();
        hideKeyboard();
        // The code is recorded as typed, even if empty, before the connection opens.
        EventBus.getInstance().post(new ConnectServerAction<>(ConnectServerAction.ACTION_RECORD_PIN, keyboardController.getPassword()));
        connectToAp(address, AppConfig.getInstance().getServerPort(), CONNECT_TYPE_INPUT, false);
    }

    private void registerObserver() {
        // ACTION_LOCAL_DISCONNECT is not observed here.
        disposables.add(EventBus.observe(ConnectServerAction.class,
                        ConnectServerAction.ACTION_SERVER_RESPONSE_SUCCESS,
                        ConnectServerAction.ACTION_SERVER_RESPONSE_FAILURE,
                        ConnectServerAction.ACTION_SERVER_RESPONSE_DISCONNECT,
                        ConnectServerAction.ACTION_SERVER_DISCONNECT)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onConnectAction,
                        throwable -> XLog.errorWithThrowable(TAG, "connect action failed", throwable)));
    }

    private void onConnectAction(ConnectServerAction action) {
        XLog.debug(TAG, "onConnectAction: " + action);
        switch (action.getAction()) {
            case ConnectServerAction.ACTION_SERVER_RESPONSE_SUCCESS:
                connecting = false;
                connected = true;
                showState();
                break;
            case ConnectServerAction.ACTION_SERVER_RESPONSE_FAILURE:
                connecting = false;
                // Closed by the app, so the drop is not taken for a receiver that went away.
                AppContext.getNetService().getCommandConnector().disconnect();
                // The failure text is the one carried in the action.
                showFailure(action.getArg2());
                break;
            case ConnectServerAction.ACTION_SERVER_RESPONSE_DISCONNECT:
                // The receiver ended the session: close the connection and wait for the user.
                connecting = false;
                connected = false;
                AppContext.getNetService().getCommandConnector().disconnect();
                showState();
                break;
            case ConnectServerAction.ACTION_SERVER_DISCONNECT:
                // Handled after the events already queued, so a disconnect notice that the receiver
                // sent just before closing ends the session instead of starting a reconnect.
                AndroidSchedulers.mainThread().scheduleDirect(this::onConnectionDropped);
                break;
        }
    }

    /**
     * Only a session that was up is reopened; a drop during the handshake is a failure.
     */
    private void onConnectionDropped() {
        // A drop in neither state does nothing, for example after the receiver ended the session,
        // which clears both flags.
        if (connected && !reconnectChecker.isReconnecting()) {
            connected = false;
            startReconnect();
        } else if (connecting) {
            connecting = false;
            showFailure(R.string.connect_screen_unreachable);
        }
    }

    /**
     * Waits for the receiver that went away to answer again, then reconnects automatically. The
     * checker's callback runs on its timer thread.
     */
    private void startReconnect() {
        showState();
        showFailure(R.string.connect_screen_reconnecting);
        // Copied, so a later connectToAp that changes the fields does not change where the
        // reconnect goes.
        final String lostIp = ip;
        final int lostPort = port;
        final int lostType = type;
        // The callback runs on the timer thread, so the reconnect is posted to the main thread.
        reconnectChecker.setCallback(() -> AndroidSchedulers.mainThread().scheduleDirect(
                () -> connectToAp(lostIp, lostPort, lostType, true)));
        reconnectChecker.startReconnect(lostIp, lostPort);
    }

    private void showKeyboard() {
        hideSoftInput();
        ipInput.clearFocus();
        passwordView.setHasFocus(true);
        keyboardFrame.show();
        // The keypad covers the bottom of the screen: room is made below the entry and it is
        // scrolled up so the code and the connect button stay in sight.
        scrollView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.connect_keyboard_height));
        // Posted so the scroll runs after layout has applied the new padding.
        scrollView.post(() -> scrollView.smoothScrollTo(0, scrollView.getChildAt(0).getHeight()));
    }

    private void hideKeyboard() {
        passwordView.setHasFocus(false);
        keyboardFrame.hide();
        scrollView.setPadding(0, 0, 0, 0);
    }

    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(ipInput.getWindowToken(), 0);
    }

    /**
     * text is a string with the receiver's address as its one argument.
     */
    private void showConnecting(int text) {
        // A reconnect can run with no view; the connection still proceeds and only the display is
        // skipped.
        if (getView() == null) {
            return;
        }
        failureText.setVisibility(View.GONE);
        // The receiver's address fills the string's one argument.
        connectingText.setText(getString(text, ip));
        connectingPanel.show();
    }

    private void hideConnecting() {
        // The panel logs a warning when hidden twice.
        if (connectingPanel.getVisibility() == View.VISIBLE) {
            connectingPanel.hide();
        }
    }

    private void showFailure(int text) {
        if (getView() == null) {
            return;
        }
        // The resource is formatted with ip; a string without an argument ignores it.
        showFailure(getString(text, ip));
    }

    private void showFailure(String text) {
        if (getView() == null) {
            return;
        }
        hideConnecting();
        entryGroup.setVisibility(View.VISIBLE);
        connectedText.setVisibility(View.GONE);
        failureText.setText(text);
        // An empty text hides the failure line instead of leaving it blank.
        failureText.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * The connection's quality from the network monitor, shown while connected.
     */
    private void showSignalLevel(TrafficNetworkStatus level) {
        // The enum constant's name is shown as it is.
        signalText.setText(getString(R.string.connect_screen_signal, level.name()));
        // Unknown hides the level entirely.
        signalText.setVisibility(level == TrafficNetworkStatus.Unknown ? View.GONE : View.VISIBLE);
    }

    /**
     * The entry while not connected, the receiver's name once connected.
     */
    private void showState() {
        if (getView() == null) {
            return;
        }
        hideConnecting();
        failureText.setVisibility(View.GONE);
        // A connected session puts the keypad away together with the entry.
        if (connected) {
            hideKeyboard();
            entryGroup.setVisibility(View.GONE);
            String name = AppConfig.getInstance().getReceiverName();
            // Without a stored name, the generic connected text is shown.
            connectedText.setText(TextUtils.isEmpty(name) ? getString(R.string.connect_screen_connected)
                    : getString(R.string.connect_screen_connected_to, name));
            connectedText.setVisibility(View.VISIBLE);
        } else {
            entryGroup.setVisibility(View.VISIBLE);
            connectedText.setVisibility(View.GONE);
        }
    }
}
