/*
 * Shows a prompt handed over through a static slot. show stores the params and starts this
 * activity as single-top, so a running instance gets onNewIntent and rebinds instead of stacking.
 * bind reads the slot each time and closes the screen if it is empty. A button press clears the
 * slot, finishes the activity and only then calls the prompt's listener.
 */
package com.renvivex.swstclient.module.base.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renvivex.swstclient.module.base.R;
import com.renvivex.swstclient.module.base.component.params.NotifyParams;

/**
 * A prompt over the app: shows the latest NotifyParams handed to show(), and for a share asks OK
 * or Cancel. A newer prompt replaces the one showing.
 */
public class NotifyActivity extends AppCompatActivity {

    public interface ButtonListener {
        void onCancelClicked();

        void onOkClicked();
    }

    /**
     * Shared by show and every bind; only a button press clears it.
     */
    private static NotifyParams pending;

    private NotifyParams params;
    /**
     * The layout's own text colors, saved before any prompt recolors the view, so a prompt without
     * a color gets them back.
     */
    private ColorStateList contentColors;

    public static void show(Context context, NotifyParams params) {
        pending = params;
        // NEW_TASK lets a context that is not an activity start it; SINGLE_TOP sends a second show
        // to onNewIntent.
        context.startActivity(new Intent(context, NotifyActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify);
        findViewById(R.id.notify_ok).setOnClickListener(v -> onButton(true));
        findViewById(R.id.notify_cancel).setOnClickListener(v -> onButton(false));
        contentColors = ((TextView) findViewById(R.id.notify_content)).getTextColors();
        bind();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        bind();
    }

    private void bind() {
        params = pending;
        // With no pending prompt there is nothing to show, so the screen closes.
        if (params == null) {
            finish();
            return;
        }
        // Touching outside closes only a cancelable prompt.
        setFinishOnTouchOutside(params.isCancelable());
        ((TextView) findViewById(R.id.notify_title)).setText(params.getModelName());
        TextView content = findViewById(R.id.notify_content);
        content.setText(params.getContent());
        // A color of 0 means none was given.
        if (params.getContentColor() != 0) {
            content.setTextColor(params.getContentColor());
        } else {
            content.setTextColor(contentColors);
        }
        // Type 1 hides Cancel and leaves only OK; any other type shows both buttons.
        findViewById(R.id.notify_cancel).setVisibility(params.getType() != 1 ? View.VISIBLE : View.GONE);
    }

    private void onButton(boolean ok) {
        // The listener is read before the slot is cleared.
        ButtonListener listener = params.getButtonListener();
        pending = null;
        // The activity finishes before the listener runs; a prompt without a listener just closes.
        finish();
        if (listener == null) {
            return;
        }
        if (ok) {
            listener.onOkClicked();
        } else {
            listener.onCancelClicked();
        }
    }
}
