/*
 * Builds system notifications with the app's label as title and its icon, or a stock icon when the
 * app has none. showNotification registers the fixed channel on Android O and later and then
 * posts, using notifyType as the id. A later post with the same type therefore replaces the
 * earlier one. The setters change the id and the tap action for the calls after them.
 * createForegroundNotification posts nothing: it returns an ongoing notification, on a channel
 * named after the importance, for a service to show.
 */
package com.renvivex.swstclient.module.base.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Posts the app's system notifications on its own channel.
 */
public class Notifier {

    /**
     * Channel used by showNotification. Creating a channel that already exists does not add a
     * second one, so each post can register it again.
     */
    private static final String CHANNEL_ID = "device_request";

    private final Context context;
    /**
     * Which notification is shown (its id): a new one replaces the one of the same type.
     */
    private int notifyType = 1;
    /**
     * What tapping it does: 2 brings the app to the front.
     */
    private int notifyAction = 2;

    public Notifier(Context context) {
        this.context = context;
    }

    public void showNotification(String content) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O (API 26); on older versions the builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.stat_notify_more)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(content)
                .setAutoCancel(true);
        // Any other action value leaves the notification without a tap intent, so tapping only
        // dismisses it through auto-cancel.
        if (notifyAction == 2) {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        // The id is notifyType: two posts with type 1 show a single notification holding the
        // second text.
        manager.notify(notifyType, builder.build());
    }

    public void setNotifyType(int notifyType) {
        this.notifyType = notifyType;
    }

    public void setNotifyAction(int notifyAction) {
        this.notifyAction = notifyAction;
    }

    /**
     * The notification a foreground service shows while it runs, on a channel of this importance.
     */
    public Notification createForegroundNotification(String content, int importance) {
        // One channel per importance, for example "foreground_2" for IMPORTANCE_LOW, because a
        // channel's importance cannot be changed once it is created.
        String channelId = "foreground_" + importance;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(new NotificationChannel(channelId,
                            context.getApplicationInfo().loadLabel(context.getPackageManager()), importance));
        }
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.stat_notify_more)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(content)
                .setOngoing(true)
                .build();
    }
}
