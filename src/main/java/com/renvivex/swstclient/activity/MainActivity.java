package com.renvivex.swstclient.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.renvivex.swstclient.R;
import com.renvivex.swstclient.fragment.ConnectFragment;
import com.renvivex.swstclient.logic.ConnectServerLogic;
import com.renvivex.swstclient.logic.HeartbeatLogic;
import com.renvivex.swstclient.logic.SharedWebAppLogic;
import com.renvivex.swstclient.module.base.component.Component;
import com.renvivex.swstclient.module.device.logic.DeviceRequestLogic;

/**
 * The main screen: hosts the connect screen and, once connected, the function menu. The logic
 * components that serve the connection live as long as it does.
 */
public class MainActivity extends AppCompatActivity {

    private final Component[] components = {new ConnectServerLogic(), new DeviceRequestLogic(),
            new HeartbeatLogic(), new SharedWebAppLogic()};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Component component : components) {
            component.registerObserver();
        }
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
