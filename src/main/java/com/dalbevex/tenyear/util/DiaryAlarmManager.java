/*
 * Schedules and cancels the single daily reminder broadcast. SetAlarm and RemoveAlarm both get
 * their PendingIntent from alarmIntent, which always uses the same receiver, request code 0 and no
 * extras. The system therefore treats them as the same alarm: calling SetAlarm again replaces the
 * earlier schedule rather than adding a second one, and RemoveAlarm cancels whichever schedule is
 * active.
 */
package com.dalbevex.tenyear.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dalbevex.tenyear.DiaryApplication;

import java.util.Calendar;

/**
 * Schedules the daily diary reminder: an AlarmManager broadcast to DiaryAlarmReceiver at the
 * chosen hour and minute, repeating every day.
 */
public class DiaryAlarmManager {

    /**
     * The first alarm is today at hour:minute, or tomorrow when that time has already passed.
     */
    public static void SetAlarm(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are cleared so the alarm fires at the start of the minute and
        // the comparison below ignores the current seconds.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // With <= a time equal to now also moves to tomorrow. For example, at 21:30 a request for
        // 21:00 gives tomorrow 21:00, while one for 22:00 gives today.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        AlarmManager alarmManager = (AlarmManager) DiaryApplication.getContext().getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device, and INTERVAL_DAY repeats the
        // broadcast every day after the first trigger.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, alarmIntent());
    }

    public static void RemoveAlarm() {
        AlarmManager alarmManager = (AlarmManager) DiaryApplication.getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent());
    }

    private static PendingIntent alarmIntent() {
        Context context = DiaryApplication.getContext();
        Intent intent = new Intent(context, DiaryAlarmReceiver.class);
        // FLAG_UPDATE_CURRENT reuses the existing PendingIntent with the same request code and
        // intent, which lets cancel find the scheduled one.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
