/*
 * Shows at most one diary reminder notification per calendar day when an alarm broadcast arrives.
 * onReceive compares today's date string with the one kept in Settings under ALARM_FIRE_DATE_KEY.
 * If they differ, it posts a notification that opens MainTabActivity and then stores today's date,
 * so later broadcasts on the same day return at once.
 */
package com.dalbevex.tenyear.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.MainTabActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DiaryAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The date is formatted in the default locale's date style and compared as a plain string,
        // so the stored value must come from this same formatter.
        String todayString = SimpleDateFormat.getDateInstance().format(new Date());
        String fireDate = Settings.getStringValue(ALARM_FIRE_DATE_KEY);
        if (todayString.equals(fireDate)) {
            return;
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Returning here stores no date, so the next broadcast that day tries again.
        if (notificationManager == null) {
            return;
        }

        Intent notificationIntent = new Intent(context, MainTabActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for every reminder
        // instead of creating a new one each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, context.getPackageName())
                        .setSmallIcon(R.drawable.icon_small)
                        .setContentTitle(context.getString(R.string.diary_alarm_title))
                        .setContentText(context.getString(R.string.diary_alarm_content))
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(pendingIntent)
                        .setDefaults(Notification.DEFAULT_ALL);

        // On Android 8 and later a notification shows only on a channel; the channel id is the
        // package name, the same id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(context.getPackageName(), context.getString(R.string.diary_alarm_title), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The fixed id 1 replaces a reminder still on screen rather than stacking a second one.
        notificationManager.notify(DEFAULT_NOTIFICATION_ID, builder.build());
        // Stored only after the notification is posted, so a day counts as done only once it has
        // shown.
        Settings.setStringValue(ALARM_FIRE_DATE_KEY, todayString);
    }

    public static final int DEFAULT_NOTIFICATION_ID = 1;
    public static String ALARM_FIRE_DATE_KEY = "ALARM_FIRE_DATE_KEY";
}
