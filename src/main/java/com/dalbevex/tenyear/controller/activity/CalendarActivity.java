/*
 * Launched for a result with INTENT_REQUEST_CALENDAR. onCreate fills the list from CalendarAdapter
 * and scrolls it to the current month.
 */
package com.dalbevex.tenyear.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.CommonNames;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.controller.adapter.CalendarAdapter;
import com.dalbevex.tenyear.util.DateUtil;

import java.util.Date;

/**
 * Every month from the start year to the end year, one calendar per row (CalendarAdapter),
 * opened at the current month. Tapping a day opens its week (DiaryWeekActivity).
 */
public class CalendarActivity extends BaseActivity {

    public static void Start(Activity activity) {
        Intent intent = new Intent(activity, CalendarActivity.class);
        activity.startActivityForResult(intent, CommonNames.INTENT_REQUEST_CALENDAR);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        setTitle(R.string.action_calendar);

        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(new CalendarAdapter(this));
        Date now = new Date();
        // Row index is whole years since the start year times 12, plus the zero-based month,
        // assuming row 0 is January of the start year and months count from 1. For example, March
        // of start year + 2 gives 2 * 12 + 3 - 1 = 26.
        listView.setSelection((DateUtil.yearWithDate(now) - Settings.getStartYear()) * 12
                + DateUtil.monthWithDate(now) - 1);
    }
}
