/*
 * Takes a 1-based year, month and day as intent extras, rebuilds that date in a Calendar, steps
 * back to its Sunday and collects seven DateObjects. Each date is queried through DiaryDataManager
 * on the readable database and becomes one or more rows built by DiaryCellHelper. Each row's click
 * hands its month and day to MainTabActivity.ShowDiary.
 */
package com.dalbevex.tenyear.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.controller.adapter.DiaryCellHelper;
import com.dalbevex.tenyear.model.DiarySearchContext;
import com.dalbevex.tenyear.model.manager.DiaryDataManager;
import com.dalbevex.tenyear.model.objects.DateObject;
import com.dalbevex.tenyear.model.objects.DayObject;
import com.dalbevex.tenyear.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The week, Sunday to Saturday, around a day tapped in a calendar: one row per day with its diary
 * (a day with several diaries gets a row for each). Tapping a row shows that day on the main
 * screen.
 */
public class DiaryWeekActivity extends BaseActivity {

    public static void StartActivity(Activity activity, int year, int month, int day) {
        Intent intent = new Intent(activity, DiaryWeekActivity.class);
        intent.putExtra("year", year);
        intent.putExtra("month", month);
        intent.putExtra("day", day);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diary_week);

        Calendar calendar = Calendar.getInstance();
        // clear() wipes the current time of day and other fields, so only the date set next is
        // used.
        calendar.clear();
        // Missing extras fall back to the current year, January and day 1. The month extra is
        // turned into Calendar's 0-based month.
        calendar.set(getIntent().getIntExtra("year", DateUtil.currentYear()),
                getIntent().getIntExtra("month", 1) - 1,
                getIntent().getIntExtra("day", 1));
        // Moves back to Sunday. SUNDAY is 1, so a Wednesday (4) adds -3 days. add() rolls across
        // month and year ends, so one week can span two months or two years.
        calendar.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - calendar.get(Calendar.DAY_OF_WEEK));

        List<DateObject> week = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            // The month goes back to 1-based for DateObject, matching the extras.
            week.add(new DateObject(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH)));
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        DateObject first = week.get(0);
        DateObject last = week.get(6);
        setTitle(getString(R.string.title_diary_week,
                DateUtil.formatForMonthDay(first.year, first.month, first.day),
                DateUtil.formatForMonthDay(last.year, last.month, last.day)));

        DiaryDataManager manager = new DiaryDataManager(DiaryApplication.getDbHelper().getReadableDatabase());
        LinearLayout layout = findViewById(R.id.week_diarys);
        for (DateObject date : week) {
            DiarySearchContext context = new DiarySearchContext();
            context.year = date.year;
            context.month = date.month;
            context.day = date.day;
            List<DayObject> dayDiarys = manager.dayObjectsForSearchContext(context);
            // A day without diaries still gets one row, built from a blank DayObject for that
            // date, so all seven days always appear.
            if (dayDiarys.isEmpty()) {
                dayDiarys.add(new DayObject(date));
            }
            for (DayObject diary : dayDiarys) {
                layout.addView(dayRow(diary));
            }
        }
    }

    private View dayRow(DayObject diary) {
        int y = diary.date.year;
        int m = diary.date.month;
        int d = diary.date.day;
        View row = DiaryCellHelper.generateConvertView(this);
        // The row label is the full formatted date followed by its weekday name.
        DiaryCellHelper.layout((DiaryCellHelper.ViewHolder) row.getTag(), this, diary,
                DateUtil.formatForYearMonthDay(y, m, d) + " " + DateUtil.weekNameForYearMonthDay(y, m, d), false, null);
        // m and d are captured per row, so each row jumps to its own day.
        row.setOnClickListener(view -> MainTabActivity.ShowDiary(DiaryWeekActivity.this, m, d));
        return row;
    }
}
