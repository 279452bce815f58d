/*
 * A popup panel with a white close button, sized from a dimen and shown below an anchor view.
 * showAt negates the horizontal offset when DeviceUtils.isRtl reports right-to-left. The content
 * must be inflated before initViews looks up the close icon.
 */
package com.renvivex.swstclient.view.granted;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.renvivex.swstclient.R;
import com.renvivex.swstclient.module.base.util.DeviceUtils;
import com.renvivex.swstclient.module.base.util.DimenUtils;

/**
 * 提示权限面板
 *
 */
public class GrantedPopupWindow extends PopupWindow {
    private static final int xOffset = DimenUtils.dpToPxInt(16);
    private static final int yOffset = DimenUtils.dpToPxInt(0);
    private View contentView;

    public GrantedPopupWindow(Context context) {
        initContentView(context);
        initViews();
    }

    private void initViews() {
        ImageView closeView = contentView.findViewById(R.id.close_iv);
        closeView.setColorFilter(Color.WHITE);
        closeView.setOnClickListener(this::onCloseClicked);
    }

    private void initContentView(Context context) {
        contentView = LayoutInflater.from(context).inflate(R.layout.granted_popup_window,null,false);
        setContentView(contentView);
        setWidth(context.getResources().getDimensionPixelOffset(R.dimen.granted_popup_window_width));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    public void showAt(View drawView) {
        int xOff = xOffset;
        if (DeviceUtils.isRtl(drawView.getContext())) {
            // For example, an offset of 16dp becomes -16dp, moving the popup the other way in
            // right-to-left layouts.
            xOff = -xOff;
        }
        // Drops the popup below the anchor, aligned by END gravity, with no vertical shift.
        showAsDropDown(drawView, xOff, yOffset, Gravity.BOTTOM | Gravity.END);
    }
}
