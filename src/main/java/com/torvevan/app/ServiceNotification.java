/*
 * Builds the ongoing, low-priority notification that ScreenCaptureService shows while in the
 * foreground. Every build registers the channel again, then fills a builder with the static title
 * and text and a pending intent that opens TorvevanActivity.
 */
package com.torvevan.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class ServiceNotification {
    /**
     * ID under which ScreenCaptureService passes this notification to startForeground.
     */
    public static final int DEFAULT_NOTIFICATION_ID = 101;
    /**
     * Read at each build, so changes affect only notifications built afterwards; both fields start
     * empty.
     */
    public static String NOTIFICATION_TITLE = "";
    public static String NOTIFICATION_TEXT = "";
    /**
     * Used by every builder from newBuilder and registered by createNotificationChannel.
     */
    private final String CHANNEL_ID = "torvevan_service_channelid";

    public Notification createDefaultNotification(Context context) {
        final Intent notificationIntent = new Intent(context, TorvevanActivity.class);
        // From API 31 on the pending intent is marked immutable.
        int flag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_IMMUTABLE;
        } else {
            flag = 0;
        }

        // Request code 1 with FLAG_UPDATE_CURRENT makes repeated builds reuse one pending intent
        // and refresh it instead of adding another.
        final PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 1, notificationIntent, flag | PendingIntent.FLAG_UPDATE_CURRENT);

        return newBuilder(context)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(NOTIFICATION_TITLE)
                .setContentText(NOTIFICATION_TEXT)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(pendingIntent)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE) // foreground service notifications are always shown immediately
                .build();
    }

    /**
     * Registers the channel before returning a builder, since from API 26 on a notification naming
     * an unregistered channel is not shown.
     */
    public NotificationCompat.Builder newBuilder(Context context) {
        createNotificationChannel(context);
        return new NotificationCompat.Builder(context, CHANNEL_ID);
    }

    private void createNotificationChannel(Context context) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        final NotificationChannel serviceChannel = new NotificationChannel(CHANNEL_ID, "torvevan", NotificationManager.IMPORTANCE_HIGH);
        // The channel is registered with importance NONE, the value set last, not the HIGH passed
        // to the constructor.
        serviceChannel.setImportance(NotificationManager.IMPORTANCE_NONE);
        serviceChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        // Registering an existing channel ID again doesn't create a second channel.
        notificationManager.createNotificationChannel(serviceChannel);
    }
}
