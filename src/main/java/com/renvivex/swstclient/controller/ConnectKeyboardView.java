/*
 * A GridView whose touch listener consumes ACTION_MOVE events and passes all other events on, so
 * dragging does not scroll the grid while taps still reach its items.
 */
package com.renvivex.swstclient.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class ConnectKeyboardView extends GridView {

    public ConnectKeyboardView(Context context) {
        this(context, null);
    }

    public ConnectKeyboardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConnectKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnTouchListener((v, event) -> event.getAction() == MotionEvent.ACTION_MOVE);
    }
}
