/*
 * Posts a notification that opens the given intent when tapped; on Android O and later it creates
 * the notification channel first.
 */
package com.melberen.burgtheaterapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

// Benachrichtigungen der App; ein Tippen öffnet contentIntent.
public class NotifyUtil {
    static final String KANAL = "karten";
    static int nummer = 1;

    public static void makeNotification(Context ctx, Intent contentIntent, String titel, String text) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists leaves it unchanged, so this runs on every
            // call.
            nm.createNotificationChannel(new NotificationChannel(KANAL, ctx.getString(R.string.meineKarten), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(ctx, KANAL);
        } else {
            builder = new Notification.Builder(ctx);
        }
        // The intent is started from outside an activity, which needs FLAG_ACTIVITY_NEW_TASK.
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setSmallIcon(android.R.drawable.stat_notify_error).setContentTitle(titel).setContentText(text).setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(ctx, nummer, contentIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        nm.notify(nummer++, builder.build());
    }
}
