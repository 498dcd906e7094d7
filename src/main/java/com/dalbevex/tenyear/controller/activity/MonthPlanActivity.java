/*
 * Lists month plans year by year and scrolls to the current year each time the screen is shown.
 * onCreate only looks up the ListView, and onResume builds a new MonthPlanAdapter and then selects
 * the row for this year.
 */
package com.dalbevex.tenyear.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.controller.adapter.MonthPlanAdapter;
import com.dalbevex.tenyear.util.DateUtil;

import java.util.Date;

public class MonthPlanActivity extends BaseActivity {

    private ListView listView = null;
    private MonthPlanAdapter adapter;

    public static void Start(Activity activity) {
        Intent intent = new Intent(activity, MonthPlanActivity.class);
        activity.startActivityForResult(intent, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_month_plan);
        setTitle(R.string.title_monthplan);

        listView = findViewById(R.id.listView);
    }

    private void loadData() {
        // A fresh adapter on every resume picks up plans saved in MonthPlanDetailActivity.
        adapter = new MonthPlanAdapter(this);
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        loadData();
        // Rows start at Settings.getStartYear(); for example, a start year of 2015 and a current
        // year of 2020 give row 5.
        int row = DateUtil.yearWithDate(new Date()) - Settings.getStartYear();
        listView.setSelection(row);
    }
}
