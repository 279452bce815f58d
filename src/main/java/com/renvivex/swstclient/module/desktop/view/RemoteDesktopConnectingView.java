package com.renvivex.swstclient.module.desktop.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvivex.swstclient.module.desktop.R;

/**
 * Covers the remote screen while its video is being set up: a spinner and a line that says so.
 */
public class RemoteDesktopConnectingView extends LinearLayout {

    public RemoteDesktopConnectingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Clickable, so touches on the cover are consumed and do not reach the views beneath it.
        setClickable(true);
        addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(R.string.desktop_connecting);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.WHITE);
        addView(text);
    }
}
