/*
 * A single test follows one reminder through the whole flow. DiaryAlarmActivity asks for
 * notification permission and stores the picked hour in Settings. It schedules one daily repeating
 * alarm, which ShadowAlarmManager fires by hand. The broadcast is delivered on the main looper and
 * posts a notification that opens MainTabActivity. Removing the reminder cancels the alarm and
 * clears the stored hour.
 */
package com.dalbevex.tenyear.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TimePicker;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.DiaryAlarmActivity;
import com.dalbevex.tenyear.controller.activity.MainTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Calendar;

/**
 * The daily reminder: set on the reminder screen, the notification arrives at the set time and
 * opens the main screen; removing it stops the alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    @Test
    public void notificationAtTheSetTime() {
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The target is two whole minutes ahead with seconds and milliseconds zeroed, because the
        // TimePicker holds only hour and minute. The scheduled trigger can then equal this instant
        // exactly.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 2);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // The permission request is made while the screen is created, before anything is tapped.
        DiaryAlarmActivity screen = Robolectric.buildActivity(DiaryAlarmActivity.class).setup().get();
        // Android 13 and later show the notification only with this permission.
        assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
        TimePicker picker = screen.findViewById(R.id.timePicker);
        picker.setHour(at.get(Calendar.HOUR_OF_DAY));
        picker.setMinute(at.get(Calendar.MINUTE));
        screen.findViewById(R.id.setalarm).performClick();
        assertEquals(screen.getString(R.string.alarm_setted),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The hour is stored as a decimal string: a reminder at 14:05 stores "14".
        assertEquals(String.valueOf(at.get(Calendar.HOUR_OF_DAY)), Settings.getStringValue(Settings.KEY_ALARM_HOUR));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The first trigger is the picked minute today, and the alarm repeats every
        // AlarmManager.INTERVAL_DAY.
        assertEquals(at.getTimeInMillis(), alarm.triggerAtTime);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(0, shadowOf(notifications).size());

        // Firing the alarm sends its broadcast. Idling the main looper runs the receiver that
        // posts the notification.
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(context.getString(R.string.diary_alarm_title), notification.extras.getString(Notification.EXTRA_TITLE));
        // The saved intent of the content PendingIntent shows which screen a tap on the
        // notification opens.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainTabActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(shadowOf(notification.contentIntent).isActivity());
        // Android 12 and later refuse a PendingIntent that is neither mutable nor immutable.
        assertTrue((shadowOf(notification.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);

        // Removing it cancels the alarm and forgets the time.
        screen.findViewById(R.id.removealarm).performClick();
        // After removal, no alarm is scheduled and getStringValue returns null for the hour.
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertNull(Settings.getStringValue(Settings.KEY_ALARM_HOUR));
        assertEquals(screen.getString(R.string.alarm_removed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
