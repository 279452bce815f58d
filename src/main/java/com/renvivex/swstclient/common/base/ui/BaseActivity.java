package com.renvivex.swstclient.common.base.ui;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's plain screens: the subclass builds its content view, or returns null for none.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Called in onCreate after super.onCreate; null leaves the content view unset.
     */
    protected abstract View createContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = createContentView();
        if (contentView != null) {
            setContentView(contentView);
        }
    }
}
