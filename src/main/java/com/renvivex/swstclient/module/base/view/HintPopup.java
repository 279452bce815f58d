package com.renvivex.swstclient.module.base.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renvivex.swstclient.module.base.R;

/**
 * The one-time hint next to the grab-screen button.
 */
public class HintPopup extends PopupWindow {

    private final TextView textView;

    public HintPopup(Context context) {
        super(new TextView(context), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The content view is the TextView passed to super, so the cast always holds.
        textView = (TextView) getContentView();
        textView.setText(R.string.grab_screen_hint);
        textView.setTextColor(Color.WHITE);
        // Black at alpha 0xCC, which is 204 of 255 (about 80% opaque).
        textView.setBackgroundColor(0xCC000000);
    }

    /**
     * Shows the hint below the anchor, moved by the offsets, its text inset by padding.
     */
    public void show(View anchor, int xOffset, int yOffset, int padding) {
        // Horizontal inset is half of padding and vertical a quarter: a padding of 40 gives 20 at
        // the sides and 10 at the top and bottom.
        textView.setPadding(padding / 2, padding / 4, padding / 2, padding / 4);
        showAsDropDown(anchor, xOffset, yOffset);
    }
}
