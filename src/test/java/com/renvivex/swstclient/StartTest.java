/*
 * Runs the app's start-up and lifecycle paths under Robolectric. The launcher intent must reach
 * MainActivity, fire one splash event and write a start-up log line. KeepAliveService must start
 * when MainActivity stops in the background and stop when it starts again, but not start while in
 * the foreground or restricted. The crash handler must pass exceptions on to the handler set
 * before it. The keep-alive tests steer the app through ShadowActivityManager, so process
 * importance, running services and restriction are set before the pause, stop or start that should
 * see them.
 */
package com.renvivex.swstclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.activity.MainActivity;
import com.renvivex.swstclient.common.core.event.SplashFinishedEvent;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.service.KeepAliveService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import io.reactivex.observers.TestObserver;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests set the process list, the running services and the background restriction through
     * this shadow of the real ActivityManager.
     */
    private final ShadowActivityManager activityManager =
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));

    @Test
    public void launcherIntentReachesMainActivityWithLogging() throws Exception {
        // Subscribed before launching so the splash-finished event sent during launch is recorded.
        TestObserver<SplashFinishedEvent> splash =
                EventBus.observe(SplashFinishedEvent.class, SplashFinishedEvent.SPLASH_FINISHED).test();

        ActivityController<? extends Activity> main = Launcher.launch();

        assertTrue(main.get() instanceof MainActivity);
        main.destroy();
        assertTrue(app instanceof MyApplication);
        // Exactly one splash-finished event is expected from a single launch.
        splash.assertValueCount(1);
        // Flushing the xlog appender writes buffered lines to the files so the read below sees
        // them.
        com.tencent.mars.xlog.Log.appenderFlush();
        File[] logs = XLog.listXlogFiles();
        assertNotNull(logs);
        StringBuilder text = new StringBuilder();
        for (File log : logs) {
            // Decoded with the platform charset; the check only looks for an ASCII message.
            text.append(new String(Files.readAllBytes(log.toPath())));
        }
        assertTrue(text.toString().contains("Application onCreate, protocol version: "));
    }

    @Test
    public void keepAliveServiceRunsOnlyInBackground() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Importance is set before pausing, so when the activity stops the process reads as
        // cached, that is, in the background.
        setProcessImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);

        main.pause().stop();
        // getNextStartedService removes the entry it returns, so this checks the first service
        // start since setup.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());

        // The shadow now reports KeepAliveService as running and the process as foreground before
        // start, the state in which a stop request is expected.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, KeepAliveService.class);
        activityManager.setServices(Collections.singletonList(running));
        setProcessImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        main.start();
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        main.destroy();
    }

    @Test
    public void keepAliveStaysOffWhileForegroundOrRestricted() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Foreground importance when stopping, so no service start is expected.
        setProcessImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        main.pause().stop();
        assertNull(shadowOf(app).getNextStartedService());

        main.start().resume();
        // The restriction is set while resumed, then the process turns cached. No start is
        // expected even in the background, and with nothing started the later start must stop
        // nothing.
        activityManager.setBackgroundRestricted(true);
        setProcessImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        main.pause().stop();
        assertNull(shadowOf(app).getNextStartedService());
        main.start();
        assertNull(shadowOf(app).getNextStoppedService());
        main.destroy();
    }

    @Test
    public void crashHandlerHandsUncaughtExceptionsOn() {
        // A one-slot array lets the lambda record the throwable it is handed.
        Throwable[] seen = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = (thread, throwable) -> seen[0] = throwable;
        // Set before init so CrashHandler finds it as the current default handler.
        Thread.setDefaultUncaughtExceptionHandler(previous);
        com.renvivex.swstclient.common.base.utils.CrashHandler.init(app);
        RuntimeException crash = new RuntimeException("crash");
        // Calls whatever default handler init left in place; assertSame proves the very same
        // exception reached the earlier handler.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, seen[0]);
    }

    /**
     * Replaces the shadow's process list with one entry for this package, so the app's own process
     * reads the given importance.
     */
    private void setProcessImportance(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = importance;
        activityManager.setProcesses(Collections.singletonList(process));
    }
}
