/*
 * Carries on/off flags for features in a map keyed by integer feature type. The constructor
 * creates the map empty, and each setter recreates it if it is missing. Named accessors read and
 * write fixed keys (desktop sync uses 4, screen share uses 6), while the generic pair takes any
 * key, so all of them share one map.
 */
package com.renvivex.easiair.protocol.connect;

import com.renvivex.easiair.protocol.Message;

import java.util.HashMap;
import java.util.Map;

/** 功能开关状态数据消息体，用户主动请求和主动通知 */
public class FeatureStateMessage extends Message {

    /** 键为功能类型，值为开关状态 */
    private Map<Integer, Boolean> featureStates;

    public FeatureStateMessage() {
        featureStates = new HashMap<>();
    }

    public Map<Integer, Boolean> getFeatureStates() {
        return featureStates;
    }

    /**
     * Returns null rather than false when the map is missing or has no entry for key 4, so callers
     * must handle three outcomes; the other getters behave the same way.
     */
    public Boolean isDesktopSyncEnabled() {
        if (featureStates == null) {
            return null;
        }
        return featureStates.get(4);
    }

    public Boolean isFeatureEnabled(int featureType) {
        if (featureStates == null) {
            return null;
        }
        return featureStates.get(featureType);
    }

    public Boolean isScreenShareEnabled() {
        if (featureStates == null) {
            return null;
        }
        return featureStates.get(6);
    }

    public void setDesktopSyncEnabled(boolean state) {
        if (featureStates == null) {
            featureStates = new HashMap<>();
        }
        featureStates.put(4, state);
    }

    public void setFeatureEnabled(int featureType, boolean state) {
        if (featureStates == null) {
            featureStates = new HashMap<>();
        }
        featureStates.put(featureType, state);
    }

    /**
     * A null argument is swapped for a new empty map; otherwise the given map itself is stored, so
     * later changes the caller makes to it show through here.
     */
    public void setFeatureStates(Map<Integer, Boolean> featureStates) {
        if (featureStates == null) {
            featureStates = new HashMap<>();
        }
        this.featureStates = featureStates;
    }

    public void setScreenShareEnabled(boolean state) {
        if (featureStates == null) {
            featureStates = new HashMap<>();
        }
        featureStates.put(6, state);
    }

    @Override
    public String toString() {
        return "FeatureStateMessage{" +
                "featureStates=" + featureStates +
                '}';
    }
}
