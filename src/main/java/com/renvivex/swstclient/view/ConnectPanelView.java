/*
 * A dimmed panel that hosts a content child and shows or hides itself by changing its own
 * visibility. A hiding flag makes repeated hide calls log a warning and do nothing. show clears
 * that flag and resets the content's vertical translation before making the panel visible.
 */
package com.renvivex.swstclient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.R;

/**
 * 连接面板View
 */
public class ConnectPanelView extends FrameLayout {
    private static final String TAG = "ConnectPanelView";
    /**
     * Records hide requests, not the real visibility. It starts false, so isShowing reports true
     * even before the first show.
     */
    private boolean hiding = false;
    private View contentView;

    public ConnectPanelView(@NonNull Context context) {
        super(context);
        initView();
    }

    public ConnectPanelView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ConnectPanelView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.connect_panel_view, this);
        contentView = findViewById(R.id.content);

        setBackgroundResource(R.drawable.bg_dialog_dim);
    }

    public void hide() {
        // Both guards only log and return. A panel made INVISIBLE some other way keeps its hiding
        // flag unchanged.
        if (getVisibility() == INVISIBLE) {
            XLog.warn(TAG, "already invisible:" + this);
            return;
        }

        if (this.hiding) {
            XLog.warn(TAG, "already hiding:" + this);
            return;
        }

        this.hiding = true;
        setVisibility(INVISIBLE);
    }

    public boolean isShowing() {
        return !hiding;
    }

    public void show() {
        this.hiding = false;

        // Clears any vertical offset left on the content, so the content appears at its laid-out
        // position.
        contentView.setTranslationY(0);
        setVisibility(VISIBLE);
    }

}
