/*
 * A splash screen with no content view: on creation it posts SplashFinishedEvent on the app
 * EventBus, launches MainActivity and finishes itself, so Back does not return here.
 */
package com.renvivex.swstclient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renvivex.swstclient.common.base.ui.BaseActivity;
import com.renvivex.swstclient.common.core.event.SplashFinishedEvent;
import com.renvivex.swstclient.module.base.component.EventBus;

public class SplashScreenActivity extends BaseActivity {

    @Override
    protected View createContentView() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getInstance().post(new SplashFinishedEvent());
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }
}
