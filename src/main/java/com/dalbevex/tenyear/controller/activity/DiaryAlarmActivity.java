/*
 * Lets the user pick a daily diary reminder time. The set button replaces any scheduled alarm
 * through DiaryAlarmManager, and the remove button clears it. The chosen hour and minute are kept
 * as strings under "KEY_ALARM_HOUR" and "KEY_ALARM_MINUTE", and onCreate uses them to restore the
 * picker. The alarm and notification permissions are requested each time the screen opens.
 */
package com.dalbevex.tenyear.controller.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TimePicker;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.CommonNames;
import com.dalbevex.tenyear.common.PermissionListener;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.util.BusinessUtil;
import com.dalbevex.tenyear.util.DiaryAlarmManager;

import java.util.List;

public class DiaryAlarmActivity extends BaseActivity {
    /**
     * Starts for a result under INTENT_REQUEST_ALARM.
     */
    public static void Start(Activity activity) {
        Intent intent = new Intent(activity, DiaryAlarmActivity.class);
        activity.startActivityForResult(intent, CommonNames.INTENT_REQUEST_ALARM);
    }

    private TimePicker timePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diary_alarm);
        setTitle(R.string.diary_alarm);
        setToolbarTitle(getString(R.string.diary_alarm));

        timePicker = findViewById(R.id.timePicker);

        findViewById(R.id.setalarm).setOnClickListener((view) -> {
            // The picker reports the hour in 24-hour form, 0 to 23, together with the minute.
            setAlarm(timePicker.getHour(), timePicker.getMinute());
        });

        findViewById(R.id.removealarm).setOnClickListener((view) -> {
            removeAlarm();
        });

        requestPermission();

        // Hour and minute are always written and removed together, so a stored hour implies a
        // stored minute. Without a stored hour the picker keeps its own default time.
        if (!TextUtils.isEmpty(Settings.getStringValue("KEY_ALARM_HOUR"))) {
            int hour = Integer.parseInt(Settings.getStringValue("KEY_ALARM_HOUR"));
            int minute = Integer.parseInt(Settings.getStringValue("KEY_ALARM_MINUTE"));

            timePicker.setHour(hour);
            timePicker.setMinute(minute);
        }

    }

    /**
     * The existing alarm is removed before the new one is set, and only then is the new time
     * saved.
     */
    private void setAlarm(int hour, int minute) {
        DiaryAlarmManager.RemoveAlarm();
        DiaryAlarmManager.SetAlarm(hour, minute);

        Settings.setStringValue("KEY_ALARM_HOUR", String.valueOf(hour));
        Settings.setStringValue("KEY_ALARM_MINUTE", String.valueOf(minute));

        BusinessUtil.alert(getString(R.string.diary_alarm), getString(R.string.alarm_setted), this);
    }

    /**
     * Clearing both keys means the next onCreate leaves the picker at its default time.
     */
    private void removeAlarm() {
        DiaryAlarmManager.RemoveAlarm();
        Settings.removeStringValue("KEY_ALARM_HOUR");
        Settings.removeStringValue("KEY_ALARM_MINUTE");

        BusinessUtil.alert(getString(R.string.diary_alarm), getString(R.string.alarm_removed), this);
    }

    private void requestPermission() {
        // All callbacks are empty, so the buttons behave the same whether or not the permission is
        // granted.
        // From Android 13 the reminder notification shows only with the notification permission.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{Manifest.permission.SET_ALARM, Manifest.permission.POST_NOTIFICATIONS}
                : new String[]{Manifest.permission.SET_ALARM};
        requestRunTimePermission(permissions, new PermissionListener() {
            @Override
            public void onGranted() {

            }

            @Override
            public void onGranted(List<String> grantedPermission) {

            }

            @Override
            public void onDenied(List<String> deniedPermission) {

            }
        });
    }
}
