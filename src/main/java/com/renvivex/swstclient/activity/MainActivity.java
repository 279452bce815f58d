package com.renvivex.swstclient.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.excshare.nfclib.bean.NfcBean;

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
import com.renvivex.swstclient.module.base.component.action.DeviceAction;
import com.renvivex.swstclient.module.base.component.action.SourcedAction;
import com.renvivex.swstclient.module.base.component.params.NotifyParams;
import com.renvivex.swstclient.module.base.util.ToastUtils;
import com.renvivex.swstclient.module.device.logic.DeviceRequestLogic;
import com.renvivex.swstclient.module.document.logic.FileUploadLogic;
import com.renvivex.swstclient.view.HotspotGuideView;
import com.renvivex.swstclient.viewmodel.MainViewModel;
import com.renvivex.swstclient.viewmodel.NfcInfo;

import io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivex.swstclient.module.screen.helper.ScreenHelper;
import com.renvivex.swstclient.module.screen.logic.ScreenProjectionLogic;

/**
 * The main screen: hosts the connect screen and, once connected, the function menu over it. The
 * logic components that serve the connection live as long as it does. It takes the screen-capture
 * consent for the menu's mirror panel. An item shared from another app (the "key_share_entity"
 * extra) opens its screen once a receiver is connected, and an NFC tag's receiver is connected to or
 * its hotspot guided to.
 */
public class MainActivity extends TranslucentBarActivity {

    /**
     * The menu is found by this tag after the activity is recreated, so it must match the tag it
     * is added with below.
     */
    private static final String TAG_MENU = "menu";

    /**
     * Each component's observers live from onCreate to onDestroy, which register and remove them
     * in the order of this array.
     */
    private final Component[] components = {new ConnectServerLogic(), new DeviceRequestLogic(),
            new HeartbeatLogic(), new SharedWebAppLogic(), new FileUploadLogic(), new ScreenProjectionLogic()};
    private MainViewModel viewModel;
    private boolean connected;
    private MenuFragment menuFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Component component : components) {
            component.registerObserver();
        }
        // A file the receiver shares, or its withdrawal, is shown over whatever screen is open.
        disposables.add(EventBus.observe(SourcedAction.class, "FileUploadLogic.action_file_share_request")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(action -> NotifyActivity.show(this, (NotifyParams) action.getParams())));
        // The screen-capture consent that the mirror panel asks for comes back here and goes on
        // to the record service.
        ScreenHelper.getInstance().setPermissionLauncher(registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> ScreenHelper.getInstance().startRecordService(this, result.getResultCode(), result.getData())));
        // The factory is given this activity's application: the shared default one keeps the first
        // application it was handed.
        viewModel = new ViewModelProvider(this, new ViewModelProvider.AndroidViewModelFactory(getApplication()))
                .get(MainViewModel.class);
        // A document the view model opens is started from this activity.
        viewModel.setDocListener(jumpIntent -> {
            startActivity(jumpIntent);
            return null;
        });
        viewModel.getShowDialogGuide().observe(this, this::showGuide);
        viewModel.registerNetworkMonitor();
        setContentView(R.layout.activity_main);
        // On a fresh start both screens are added, the menu after the connect screen so it sits
        // over it. After recreation the fragment manager brings them back, so the menu is only
        // looked up by its tag.
        if (savedInstanceState == null) {
            menuFragment = MenuFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_container, new ConnectFragment())
                    .add(R.id.main_container, menuFragment, TAG_MENU)
                    .commit();
        } else {
            menuFragment = (MenuFragment) getSupportFragmentManager().findFragmentByTag(TAG_MENU);
        }
        // connected is still false here, because connect actions arrive later on the main thread.
        // A share is therefore only taken in here, and it is opened again once a receiver
        // connects.
        viewModel.handleQuickShare(this, getIntent(), connected);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the old one, so a share that waits for a connection is the
        // latest one when onConnectAction reads getIntent().
        setIntent(intent);
        // A new share replaces whatever was handled or waiting before it.
        viewModel.reset();
        viewModel.handleQuickShare(this, intent, connected);
    }

    /**
     * The NFC library hands the payload of a receiver's tag here.
     */
    public void handleNfcBean(NfcBean nfcBean) {
        // The payload goes to every attached connect screen; with none attached it is dropped.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ConnectFragment) {
                viewModel.handleNfcBean(nfcBean, (ConnectFragment) fragment);
            }
        }
    }

    /**
     * The menu shows while connected; a session that ends hides it and clears what it showed. A
     * share that came in before a receiver was connected is opened once one is.
     */
    private void onConnectAction(ConnectServerAction action) {
        // Only the success action counts as connected; the three disconnect actions all clear it.
        connected = ConnectServerAction.ACTION_SERVER_RESPONSE_SUCCESS.equals(action.getAction());
        menuFragment.setContentVisible(connected);
        if (connected) {
            viewModel.connectedToServer();
            viewModel.handleQuickShare(this, getIntent(), true);
        } else {
            viewModel.disconnectFromServer();
            // resetState works on the menu's views, so it is skipped while the menu has none.
            if (menuFragment.getView() != null) {
                menuFragment.resetState();
            }
        }
    }

    private void showGuide(NfcInfo info) {
        // No info, or info not marked to show, opens no dialog.
        if (info == null || !info.getShow()) {
            return;
        }
        HotspotGuideView guide = new HotspotGuideView(this);
        if (info.getShowEthernetGuide()) {
            guide.setEthernetGuide(R.drawable.guide_ethernet, R.string.dialog_guide_connect_ethernet);
        } else {
            guide.setHotspotInfo(info.getSsid(), info.getPassword());
        }
        new AlertDialog.Builder(this)
                .setView(guide)
                .setOnDismissListener(dialog -> viewModel.resetNfcDialogGuide())
                .show();
    }

    @Override
    public void registerObserver() {
        disposables.add(EventBus.observe(ConnectServerAction.class,
                        ConnectServerAction.ACTION_SERVER_RESPONSE_SUCCESS,
                        ConnectServerAction.ACTION_SERVER_RESPONSE_DISCONNECT,
                        ConnectServerAction.ACTION_SERVER_DISCONNECT,
                        ConnectServerAction.ACTION_LOCAL_DISCONNECT)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onConnectAction));
        // Another device's request while the app is in the foreground (in the background it is a
        // notification).
        disposables.add(EventBus.observe(DeviceAction.class, "DeviceLogic.action_new_response")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(action -> ToastUtils.show(this, action.getArg2())));
    }

    @Override
    protected void onDestroy() {
        // Observers are removed before super.onDestroy, while the activity is still whole.
        for (Component component : components) {
            component.removeObserver();
        }
        super.onDestroy();
    }
}
