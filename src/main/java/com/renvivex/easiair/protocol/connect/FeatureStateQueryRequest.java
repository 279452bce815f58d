/*
 * Request body listing the feature types whose on/off states should be reported, with a toString
 * that prints the list or null.
 */
package com.renvivex.easiair.protocol.connect;

import com.renvivex.easiair.protocol.Message;

import java.util.Arrays;

/** 功能开关状态查询请求消息体 */
public class FeatureStateQueryRequest extends Message {

    /** 要查询的功能的类型列表 */
    private int[] featureTypes;

    public int[] getFeatureTypes() {
        return featureTypes;
    }

    /**
     * Stores the caller's array as is, without copying.
     */
    public void setFeatureTypes(int[] featureTypes) {
        this.featureTypes = featureTypes;
    }

    @Override
    public String toString() {
        return "FeatureStateQueryRequest{" +
                "featureTypes=" + (featureTypes != null ? Arrays.toString(featureTypes) : "null") +
                '}';
    }
}
