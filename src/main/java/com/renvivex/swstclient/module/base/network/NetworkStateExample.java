/*
 * Shows how to read and watch network state through static calls on NetworkStateManager, logging
 * each result through XLog under one tag. Every example is a standalone static method.
 * runCompleteExample2 chains them: an availability check gates the rest, then it dumps the state,
 * reads the identifier, registers a listener and logs the full state. The class holds no state of
 * its own beyond the tag, and all live data comes from NetworkStateManager. The Context overloads
 * ignore their argument and forward to the no-argument versions after a warning.
 */
package com.renvivex.swstclient.module.base.network;

import android.content.Context;

import com.renvivex.log.loglib.XLog;

/**
 * 网络状态管理器使用示例
 */
public class NetworkStateExample {
    
    /**
     * One tag for every log line here, including the listener callbacks that run later, so
     * filtering on it captures all examples.
     */
    private static final String LOG_TAG = "NetworkStateExample";
    
    /**
     * 示例1：获取当前网络状态
     */
    public static void showCurrentNetworkState() {
        XLog.debug(LOG_TAG, "=== Example 1: Get Current Network State ===");
        
        // 获取当前网络状态
        NetworkStateManager.NetworkState currentState = NetworkStateManager.getCurrentNetworkState();
        
        // The manager can return null, so the fields are only read behind this check; otherwise a
        // warning is logged instead.
        if (currentState != null) {
            XLog.debug(LOG_TAG, "网络连接状态: " + currentState.connected);
            XLog.debug(LOG_TAG, "WiFi连接: " + currentState.wifiConnected);
            XLog.debug(LOG_TAG, "有线连接: " + currentState.ethernetConnected);
            XLog.debug(LOG_TAG, "IP地址: " + currentState.ipAddress);
            XLog.debug(LOG_TAG, "网关地址: " + currentState.gateway);
            XLog.debug(LOG_TAG, "WiFi SSID: " + currentState.wifiSsid);
            XLog.debug(LOG_TAG, "WiFi BSSID: " + currentState.wifiBssid);
            // This identifier comes from the state object itself, unlike example 3, which asks the
            // manager directly.
            XLog.debug(LOG_TAG, "网络唯一标识: " + currentState.getIdentifier());
        } else {
            XLog.warn(LOG_TAG, "当前网络状态为空");
        }
    }
    
    /**
     * 示例2：检查网络可用性
     */
    public static boolean checkNetworkAvailability() {
        XLog.debug(LOG_TAG, "=== Example 2: Check Network Availability ===");
        
        // 检查网络是否可用
        boolean isAvailable = NetworkStateManager.isNetworkAvailable();
        
        XLog.debug(LOG_TAG, "网络是否可用: " + isAvailable);
        
        // The result is returned as well as logged so runCompleteExample2 can decide whether to
        // run its remaining steps.
        return isAvailable;
    }
    
    /**
     * 示例3：获取网络标识
     */
    public static String getNetworkIdentifier() {
        XLog.debug(LOG_TAG, "=== Example 3: Get Network Identifier ===");
        
        // 获取网络标识
        String identifier = NetworkStateManager.getNetworkIdentifier();
        
        XLog.debug(LOG_TAG, "当前网络标识: " + identifier);
        
        // Returned as the manager produced it; this method adds no check of its own.
        return identifier;
    }
    
    /**
     * 示例4：注册网络状态监听器
     */
    public static void registerNetworkListener() {
        // Each call builds and adds a new anonymous listener, and this class keeps no reference to
        // it, so a second call adds a second listener logging the same changes.
        XLog.debug(LOG_TAG, "=== Example 4: Register Network State Listener ===");
        
        // 创建网络状态监听器
        NetworkStateListener listener = new NetworkStateListener() {
            @Override
            public void onStateChanged(NetworkStateManager.NetworkState oldState, NetworkStateManager.NetworkState newState) {
                // oldState is null-checked and printed as "null" when absent, while newState is
                // dereferenced without a check.
                XLog.debug(LOG_TAG, "网络状态变化: " + 
                    (oldState != null ? oldState.getIdentifier() : "null") + " -> " + 
                    newState.getIdentifier());
            }
            
            @Override
            public void onAvailable(NetworkStateManager.NetworkState state) {
                XLog.debug(LOG_TAG, "网络连接可用: " + state.getIdentifier());
            }
            
            @Override
            public void onDisconnected() {
                // This callback receives no state argument, so only a fixed message can be logged.
                XLog.debug(LOG_TAG, "网络连接断开");
            }
        };
        
        // 注册监听器
        NetworkStateManager.addListener(listener);
        
        XLog.debug(LOG_TAG, "网络状态监听器已注册");
    }
    
    /**
     * 示例5：比较网络状态
     */
    public static boolean compareNetworkStates(NetworkStateManager.NetworkState state1, NetworkStateManager.NetworkState state2) {
        XLog.debug(LOG_TAG, "=== Example 5: Compare Network States ===");
        
        // If either argument is null, including both, the result is false without comparing, so
        // two null states are never reported as the same.
        if (state1 == null || state2 == null) {
            XLog.debug(LOG_TAG, "其中一个网络状态为空，无法比较");
            return false;
        }
        
        // 比较两个网络状态是否相同
        boolean isSame = state1.isSameAs(state2);
        
        // Both identifiers are logged after the result so a mismatch can be read off the log.
        XLog.debug(LOG_TAG, "网络状态比较结果: " + isSame);
        XLog.debug(LOG_TAG, "网络1标识: " + state1.getIdentifier());
        XLog.debug(LOG_TAG, "网络2标识: " + state2.getIdentifier());
        
        return isSame;
    }
    
    /**
     * 示例6：检测网络状态变化
     */
    public static boolean detectSignificantNetworkChange(NetworkStateManager.NetworkState oldState, NetworkStateManager.NetworkState newState) {
        XLog.debug(LOG_TAG, "=== Example 6: Detect Significant Network Changes ===");
        
        // A null new state counts as a significant change (true), the opposite of example 5, where
        // null gives false. A null oldState is not checked here and goes straight to
        // isSignificantChangeFrom.
        if (newState == null) {
            XLog.debug(LOG_TAG, "新网络状态为空");
            return true;
        }
        
        // 检查是否有重要变化
        boolean hasSignificantChange = newState.isSignificantChangeFrom(oldState);
        
        XLog.debug(LOG_TAG, "是否有重要网络变化: " + hasSignificantChange);
        
        if (hasSignificantChange) {
            // Only a log line; nothing here updates any configuration.
            XLog.debug(LOG_TAG, "检测到重要网络变化，需要更新相关配置");
        }
        
        return hasSignificantChange;
    }
    
    /**
     * 示例7：强制刷新网络状态
     */
    public static void refreshNetworkState() {
        XLog.debug(LOG_TAG, "=== Example 7: Refresh Network State ===");
        
        // 强制刷新网络状态
        NetworkStateManager.forceRefresh();
        
        // forceRefresh returns nothing, so this only confirms the call returned; the refreshed
        // state must be read separately.
        XLog.debug(LOG_TAG, "已强制刷新网络状态");
    }
    
    /**
     * 完整的使用示例
     */
    public static void runCompleteExample2() {
        XLog.debug(LOG_TAG, "=== Complete Usage Example ===");
        
        // 1. 检查网络可用性
        boolean isAvailable = checkNetworkAvailability();
        
        // When the network is unavailable, every later step, including listener registration, is
        // skipped and only the warning is logged.
        if (isAvailable) {
            // 2. 显示当前网络状态
            showCurrentNetworkState();
            
            // 3. 获取网络标识
            String identifier = getNetworkIdentifier();
            
            // 4. 注册监听器
            registerNetworkListener();
            
            // 5. 获取当前网络状态进行详细分析
            NetworkStateManager.NetworkState currentState = NetworkStateManager.getCurrentNetworkState();
            // The state is fetched again rather than reused from showCurrentNetworkState, so it
            // reflects the latest value and can still be null.
            if (currentState != null) {
                // The full dump depends on NetworkState's toString().
                XLog.debug(LOG_TAG, "当前网络详细信息: " + currentState.toString());
            }
        } else {
            XLog.warn(LOG_TAG, "当前网络不可用，请检查网络连接");
        }
        
        // Logged on both branches.
        XLog.debug(LOG_TAG, "=== Example Complete ===");
    }
    
    // ==================== 已废弃的旧方法（带Context参数）====================
    
    /**
     * @deprecated 使用 showCurrentNetworkState() 替代
     */
    @Deprecated
    public static void showCurrentNetworkStateLegacy(Context context) {
        // The Context argument is never used; after the warning the call forwards to the
        // no-argument method, so behaviour and any return value are the same.
        XLog.warn(LOG_TAG, "exampleGetNetworkState(Context) is deprecated. Use exampleGetNetworkState() instead.");
        showCurrentNetworkState();
    }
    
    /**
     * @deprecated 使用 checkNetworkAvailability() 替代
     */
    @Deprecated
    public static boolean checkNetworkAvailabilityLegacy(Context context) {
        XLog.warn(LOG_TAG, "exampleCheckNetworkAvailability(Context) is deprecated. Use exampleCheckNetworkAvailability() instead.");
        return checkNetworkAvailability();
    }
    
    /**
     * @deprecated 使用 getNetworkIdentifier() 替代
     */
    @Deprecated
    public static String getNetworkIdentifierLegacy(Context context) {
        XLog.warn(LOG_TAG, "exampleGetNetworkIdentifier(Context) is deprecated. Use exampleGetNetworkIdentifier() instead.");
        return getNetworkIdentifier();
    }
    
    /**
     * @deprecated 使用 registerNetworkListener() 替代
     */
    @Deprecated
    public static void registerNetworkListenerLegacy(Context context) {
        XLog.warn(LOG_TAG, "exampleRegisterNetworkListener(Context) is deprecated. Use exampleRegisterNetworkListener() instead.");
        registerNetworkListener();
    }
    
    /**
     * @deprecated 使用 refreshNetworkState() 替代
     */
    @Deprecated
    public static void refreshNetworkStateLegacy(Context context) {
        XLog.warn(LOG_TAG, "exampleRefreshNetworkState(Context) is deprecated. Use exampleRefreshNetworkState() instead.");
        refreshNetworkState();
    }
    
    /**
     * @deprecated 使用 runCompleteExample2() 替代
     */
    @Deprecated
    public static void runCompleteExampleLegacy(Context context) {
        // Same pattern: the Context is ignored and the full run is delegated to
        // runCompleteExample2.
        XLog.warn(LOG_TAG, "runCompleteExample(Context) is deprecated. Use runCompleteExample() instead.");
        runCompleteExample2();
    }
}
