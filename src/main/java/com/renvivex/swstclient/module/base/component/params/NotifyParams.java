package com.renvivex.swstclient.module.base.component.params;

import com.renvivex.swstclient.module.base.activity.NotifyActivity;

/**
 * What a prompt shows: the device it is about, its text (in contentColor when set), its type (1 a
 * notice, 2 a photo share, 3 a document share; the shares ask OK or Cancel) and the listener of
 * its buttons.
 */
public class NotifyParams {

    /**
     * The default is false, so a touch outside does not close the prompt.
     */
    private boolean cancelable;
    private String modelName;
    /**
     * Type 1 is a notice with OK only, 2 a photo share, 3 a document share. Type 0 when unset also
     * shows Cancel.
     */
    private int type;
    private String content;
    /**
     * 0 means unset, and NotifyActivity then keeps the layout's colors, so fully transparent black
     * cannot be chosen.
     */
    private int contentColor;
    /**
     * A null listener lets the buttons only close the prompt.
     */
    private NotifyActivity.ButtonListener buttonListener;

    public boolean isCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getContentColor() {
        return contentColor;
    }

    public void setContentColor(int contentColor) {
        this.contentColor = contentColor;
    }

    public NotifyActivity.ButtonListener getButtonListener() {
        return buttonListener;
    }

    public void setButtonListener(NotifyActivity.ButtonListener buttonListener) {
        this.buttonListener = buttonListener;
    }
}
