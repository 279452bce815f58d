package com.renvivex.swstclient.activity;

import android.os.Bundle;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.renvivex.swstclient.R;
import com.renvivex.swstclient.fragment.ConnectFragment;
import com.renvivex.swstclient.logic.ConnectServerLogic;
import com.renvivex.swstclient.module.base.component.Component;
import com.renvivex.swstclient.module.device.logic.DeviceRequestLogic;
import com.renvivex.swstclient.module.screen.helper.ScreenHelper;
import com.renvivex.swstclient.module.screen.logic.ScreenProjectionLogic;

/**
 * The main screen: hosts the connect screen and, once connected, the function menu. The logic
 * components that serve the connection live as long as it does. It takes the screen-capture
 * consent for the mirror panel.
 */
public class MainActivity extends AppCompatActivity {

    private final Component[] components = {new ConnectServerLogic(), new DeviceRequestLogic(), new ScreenProjectionLogic()};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Component component : components) {
            component.registerObserver();
        }
        // The screen-capture consent that the mirror panel asks for comes back here and goes on
        // to the record service.
        ScreenHelper.getInstance().setPermissionLauncher(registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> ScreenHelper.getInstance().startRecordService(this, result.getResultCode(), result.getData())));
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_container, new ConnectFragment())
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        for (Component component : components) {
            component.removeObserver();
        }
        super.onDestroy();
    }
}
