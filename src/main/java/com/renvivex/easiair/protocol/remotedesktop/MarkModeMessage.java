/*
 * Message carrying the current annotation mode, given as one of the MODE_ constants, together with
 * the pen colour.
 */
package com.renvivex.easiair.protocol.remotedesktop;

import com.renvivex.easiair.protocol.Message;

/** 批注模式变化数据消息 */
public class MarkModeMessage extends Message {

    /** 画笔模式 */
    public final static byte MODE_PEN = 0;

    /** 橡皮模式 */
    public final static byte MODE_ERASER = 1;

    /** 清屏 */
    public final static byte MODE_CLEAN = 2;

    /** 退出批注模式 */
    public final static byte MODE_EXIT = 3;

    /** 批注模式 */
    private byte mode;

    /** 画笔颜色 */
    private int penColor;

    public byte getMode() {
        return mode;
    }

    public int getPenColor() {
        return penColor;
    }

    /**
     * Accepts any byte without checking it; only the four MODE_ constants have a defined meaning
     * here.
     */
    public void setMode(byte mode) {
        this.mode = mode;
    }

    public void setPenColor(int penColor) {
        this.penColor = penColor;
    }
}
