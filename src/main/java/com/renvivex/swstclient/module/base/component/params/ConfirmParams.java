package com.renvivex.swstclient.module.base.component.params;

import android.view.View;

/**
 * The two views of a device entry's confirm choice, with either the slot position asked for or,
 * in a reply, whether the state was reported normally.
 */
public class ConfirmParams {

    private final View leftView;
    private final View rightView;
    /**
     * Only the first constructor sets position. The reply constructor leaves it at 0.
     */
    private int position;
    /**
     * The first constructor leaves handled false. Only the reply constructor sets it.
     */
    private boolean handled;

    public ConfirmParams(View leftView, View rightView, int position) {
        this.leftView = leftView;
        this.rightView = rightView;
        this.position = position;
    }

    public ConfirmParams(View leftView, View rightView, boolean handled) {
        this.leftView = leftView;
        this.rightView = rightView;
        this.handled = handled;
    }

    public View getLeftView() {
        return leftView;
    }

    public View getRightView() {
        return rightView;
    }

    public int getPosition() {
        return position;
    }

    public boolean isHandled() {
        return handled;
    }
}
