/*
 * Sets up the app's libraries, logging, crash handling, networking and analytics in onCreate, and
 * tracks activity start and stop to run KeepAliveService only while the app is in the background.
 * An activity start calls onEnterForeground, which stops the service only after a confirmed
 * background phase. An activity stop calls onEnterBackground, which starts the service once
 * AppState confirms the process is no longer in the foreground. Both paths leave the service alone
 * while AppState reports keep-alive as suspended. The static appContext is assigned in onCreate
 * and is used by the service start and stop helpers and by the static getters.
 */
package com.renvivex.swstclient;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.renvivex.easiair.protocol.SWSTProtocolSdk;
import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.common.base.utils.CrashHandler;
import com.renvivex.swstclient.common.base.utils.ImageCache;
import com.renvivex.swstclient.common.base.utils.NetworkUtil;
import com.renvivex.swstclient.common.base.utils.AppState;
import com.renvivex.swstclient.common.core.DebugUtil;
import com.renvivex.swstclient.module.base.serviceloader.ServiceLoaderHelper;
import com.renvivex.swstclient.module.network.cache.NetworkCache;
import com.renvivex.swstclient.service.KeepAliveService;
import com.renvivex.swstclient.util.UtilManager;

import lib.sdk.core.api.launcher.SdkHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * description: 自定义的应用程序类
 */
public class MyApplication extends Application {

    private static final String TAG = MyApplication.class.getSimpleName();

    /**
     * Kept in a field so release can unregister the same callbacks object that was registered.
     */
    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks;

    private static Context appContext;

    /**
     * Set only when onEnterBackground confirms the background state, and cleared by
     * onEnterForeground; it keeps an activity start during normal in-app navigation from touching
     * the service.
     */
    private boolean inBackground;

    // 记录app的包名和KeepAliveService的类名
    private String packageName;
    private String keepAliveServiceName;

    /**
     * Passed to AppState for the foreground and running-service checks; release sets it to null.
     */
    private ActivityManager activityManager;

    /**
     * Two independent reflective steps, each with its own catch, so a failure in the first does
     * not skip the second. The first only looks up the PackageParser$Package constructor and makes
     * it accessible, without calling it.
     */
    private void disableHiddenApiWarning() {
        try {
            Class<?> aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor<?> declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class<?> cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            // currentActivityThread is static, so it is invoked with a null receiver; its result
            // is the object whose mHiddenApiWarningShown flag is set below.
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null until onCreate has assigned appContext.
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The application; null until onCreate has run.
     */
    public static Application getInstance() {
        return (Application) appContext;
    }

    /**
     * 初始化SDK
     */
    private void initSdk() {
        SdkHelper.init(this);
    }

    /**
     * 记录应用进出前后台状态，以便根据应用的前后台状态决定守护服务的启停
     */
    private void initActivityTracking() {
        // Cached once here so the lifecycle callbacks do not look these up on every activity
        // transition.
        activityManager = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
        packageName = getPackageName();
        keepAliveServiceName = KeepAliveService.class.getName();
        // Only onActivityStarted and onActivityStopped act; the other callbacks are empty.
        activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                onEnterForeground();
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Runs on every activity stop, including when one activity replaces another, so
                // onEnterBackground checks again before changing state.
                onEnterBackground();
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        };
        registerActivityLifecycleCallbacks(this.activityLifecycleCallbacks);
    }

    /**
     * app switching to foreground
     */
    private void onEnterForeground() {
        // With activity A opening activity B, B's start arrives while inBackground is still false,
        // so nothing happens; only a return from the background stops the service.
        if (inBackground) {
            inBackground = false;
            if (!AppState.isKeepAliveSuspended()) {
                stopKeepAliveService();
            }
        }
    }

    /**
     * app switching to background
     */
    private void onEnterBackground() {
        // If another activity of this app is still visible, the process counts as foreground and
        // neither the flag nor the service changes.
        if (!AppState.isAppInForeground(activityManager, packageName)) {
            // Double check for the current process is really in background.
            inBackground = true;
            if (!AppState.isKeepAliveSuspended()) {
                startKeepAliveService();
            }
        }
    }

    /**
     * terminate app
     */
    private void release() {
        // The service is stopped before activityManager is cleared, because stopKeepAliveService
        // passes activityManager to AppState.
        stopKeepAliveService();
        activityManager = null;
        unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    /**
     * 调试模式下开启 Firebase 统计
     */
    private static void initFirebaseAnalytics() {
        // Collection is enabled here only in debug builds; in other builds this method makes no
        // call.
        if (DebugUtil.isDebug()) {
            FirebaseAnalytics.getInstance(ServiceLoaderHelper.getInstance().getContext())
                    .setAnalyticsCollectionEnabled(true);
        }
    }

    /**
     * 网络组件的初始化
     */
    private void initNetwork() {
        // NetworkUtil.init runs only in debug builds, while setDebugEnabled runs in every build
        // with the current debug flag.
        if (DebugUtil.isDebug()) {
            NetworkUtil.init(this);
        }
        NetworkUtil.setDebugEnabled(DebugUtil.isDebug());
    }

    /**
     * init log
     */
    private void initLog() {
        XLog.init(this, true, true, 7);
    }

    /**
     * util init
     */
    private void initUtil() {
        UtilManager.getInstance().init(this);
    }

    /**
     * start keep alive service
     */
    private void startKeepAliveService() {
        // Relies on the static appContext, so this may only run after onCreate has assigned it.
        Intent startIntent = new Intent(appContext, KeepAliveService.class);
        appContext.startService(startIntent);
    }

    /**
     * stop keep alive service if it is running
     */
    private void stopKeepAliveService() {

        // Sends the stop request only when AppState finds the service, by class name, among the
        // running services.
        if (AppState.isKeepAliveServiceRunning(activityManager, keepAliveServiceName)) {
            Intent stopIntent = new Intent(appContext, KeepAliveService.class);
            appContext.stopService(stopIntent);
        }
    }

    @Override
    public void onCreate() {
        // Order matters: initSdk and disableHiddenApiWarning run before appContext is assigned, so
        // they cannot use getAppContext. appContext is set before initActivityTracking, because
        // the callbacks registered there start and stop the service through appContext.
        super.onCreate();
        initSdk();
        disableHiddenApiWarning();
        appContext = getApplicationContext();
        CrashHandler.init(this);
        initUtil();
        initLog();
        initActivityTracking();
        initNetwork();
        initFirebaseAnalytics();
        XLog.info(TAG, "Application onCreate, protocol version: " + SWSTProtocolSdk.getVersionCode());
    }


    /**
     * 内存不足时清理缓存
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Both caches are cleared on every low-memory call and are rebuilt by their owners on
        // later use.
        ImageCache.clear();
        NetworkCache.clear();
    }

    @Override
    public void onTerminate() {
        release();
        NetworkUtil.release();
        super.onTerminate();
    }
}
