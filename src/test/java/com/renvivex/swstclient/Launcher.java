package com.renvivex.swstclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.FileWriter;

/**
 * Starts the app as the system would, from its launcher intent, follows the activities it starts,
 * and writes the screen it reaches to target/launch.png and its view tree to target/launch.txt.
 * Run with the README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    /**
     * Starts the launcher activity and each activity it hands on to, destroying those that finish
     * as the system would; returns the controller of the last one.
     */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This is the same intent the home screen would start.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<? extends Activity> controller = null;
        while (intent != null) {
            // Each started intent must name its component explicitly; the class is loaded by that
            // name.
            Class<? extends Activity> clazz = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            controller = Robolectric.buildActivity(clazz, intent).setup();
            // Idle so that work posted during setup, including any startActivity, has run before
            // the next started activity is read.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // Null when the activity started nothing, which ends the chain.
            intent = shadowOf(controller.get()).getNextStartedActivity();
            // Only finishing activities are torn down; one that stays open keeps running, as it
            // would on a device.
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
            }
        }
        return controller;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        View root = activity.getWindow().getDecorView();
        // The root must already be laid out; NATIVE graphics mode makes this draw produce real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target must already exist.
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder dump = new StringBuilder(activity.getClass().getName()).append('\n');
        dumpViews(root, "", dump);
        try (FileWriter out = new FileWriter("target/launch.txt")) {
            out.write(dump.toString());
        }
        System.out.println(dump);
    }

    private static void dumpViews(View view, String indent, StringBuilder dump) {
        dump.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                dump.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Exception ignored) {
                dump.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView) {
            dump.append(" \"").append(((TextView) view).getText()).append('"');
        }
        dump.append(view.getVisibility() == View.VISIBLE ? "" : " (hidden)").append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dumpViews(group.getChildAt(i), indent + "  ", dump);
            }
        }
    }
}
