package com.renvivex.swstclient.activity;

import android.os.Bundle;

import androidx.activity.result.contract.ActivityResultContracts;

import com.renvivex.swstclient.R;
import com.renvivex.swstclient.fragment.ConnectFragment;
import com.renvivex.swstclient.fragment.MenuFragment;
import com.renvivex.swstclient.logic.ConnectServerLogic;
import com.renvivex.swstclient.logic.HeartbeatLogic;
import com.renvivex.swstclient.logic.SharedWebAppLogic;
import com.renvivex.swstclient.module.base.activity.NotifyActivity;
import com.renvivex.swstclient.module.base.activity.TranslucentBarActivity;
import com.renvivex.swstclient.module.base.component.Component;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.ConnectServerAction;
import com.renvivex.swstclient.module.base.component.action.SourcedAction;
import com.renvivex.swstclient.module.base.component.params.NotifyParams;
import com.renvivex.swstclient.module.device.logic.DeviceRequestLogic;
import com.renvivex.swstclient.module.document.logic.FileUploadLogic;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import com.renvivex.swstclient.module.screen.helper.ScreenHelper;
import com.renvivex.swstclient.module.screen.logic.ScreenProjectionLogic;

/**
 * The main screen: hosts the connect screen and, once connected, the function menu over it. The
 * logic components that serve the connection live as long as it does. It takes the screen-capture
 * consent for the menu's mirror panel.
 */
public class MainActivity extends TranslucentBarActivity {

    private static final String TAG_MENU = "menu";

    private final Component[] components = {new ConnectServerLogic(), new DeviceRequestLogic(),
            new HeartbeatLogic(), new SharedWebAppLogic(), new FileUploadLogic(), new ScreenProjectionLogic()};
    private Disposable shareRequests;
    private MenuFragment menuFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Component component : components) {
            component.registerObserver();
        }
        // A file the receiver shares, or its withdrawal, is shown over whatever screen is open.
        shareRequests = EventBus.observe(SourcedAction.class, "FileUploadLogic.action_file_share_request")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(action -> NotifyActivity.show(this, (NotifyParams) action.getParams()));
        // The screen-capture consent that the mirror panel asks for comes back here and goes on
        // to the record service.
        ScreenHelper.getInstance().setPermissionLauncher(registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> ScreenHelper.getInstance().startRecordService(this, result.getResultCode(), result.getData())));
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            menuFragment = MenuFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_container, new ConnectFragment())
                    .add(R.id.main_container, menuFragment, TAG_MENU)
                    .commit();
        } else {
            menuFragment = (MenuFragment) getSupportFragmentManager().findFragmentByTag(TAG_MENU);
        }
    }

    /**
     * The menu shows while connected; a session that ends hides it and clears what it showed.
     */
    @Override
    public void registerObserver() {
        disposables.add(EventBus.observe(ConnectServerAction.class,
                        ConnectServerAction.ACTION_SERVER_RESPONSE_SUCCESS,
                        ConnectServerAction.ACTION_SERVER_RESPONSE_DISCONNECT,
                        ConnectServerAction.ACTION_SERVER_DISCONNECT,
                        ConnectServerAction.ACTION_LOCAL_DISCONNECT)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(action -> {
                    boolean connected = ConnectServerAction.ACTION_SERVER_RESPONSE_SUCCESS.equals(action.getAction());
                    menuFragment.setContentVisible(connected);
                    if (!connected && menuFragment.getView() != null) {
                        menuFragment.resetState();
                    }
                }));
    }

    @Override
    protected void onDestroy() {
        shareRequests.dispose();
        for (Component component : components) {
            component.removeObserver();
        }
        super.onDestroy();
    }
}
