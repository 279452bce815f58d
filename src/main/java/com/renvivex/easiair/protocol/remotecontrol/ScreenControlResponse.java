/*
 * Response body carrying the key codes the receiver supports, each as a code and description pair
 * in the nested SupportKey type, on top of the base response fields.
 */
package com.renvivex.easiair.protocol.remotecontrol;

import androidx.annotation.NonNull;

import com.renvivex.easiair.protocol.BaseResponse;

import java.util.Arrays;

/** 同步控制指令数据消息体 */
public class ScreenControlResponse extends BaseResponse {

    /** 接收端支持的ｋｅｙｃｏｄｅ */
    private SupportKey[] supportKeys;

    public SupportKey[] getSupportKeys() {
        return supportKeys;
    }

    /**
     * Keeps the given array by reference; null is allowed and prints as null in toString.
     */
    public void setSupportKeys(SupportKey[] supportKeys) {
        this.supportKeys = supportKeys;
    }

    @NonNull
    @Override
    public String toString() {
        return "ScreenControlResponse{" +
                "supportKeys=" + Arrays.toString(supportKeys) +
                '}';
    }

    /**
     * One supported key: an integer code with its readable description, both unset until the
     * setters run.
     */
    public static class SupportKey {

        private int keyCode;

        private String keyDesc;

        public int getKeyCode() {
            return keyCode;
        }

        public String getKeyDesc() {
            return keyDesc;
        }

        public void setKeyCode(int keyCode) {
            this.keyCode = keyCode;
        }

        public void setKeyDesc(String keyDesc) {
            this.keyDesc = keyDesc;
        }

        @NonNull
        @Override
        public String toString() {
            return "SupportKey{" +
                    "keyCode=" + keyCode +
                    ", keyDesc='" + keyDesc + '\'' +
                    '}';
        }
    }
}
