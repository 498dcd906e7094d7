/*
 * Edits the free-text plan for one month, reading it from and writing it to MonthPlanDataManager.
 * onCreate decodes the month from the intent, loads any existing text into the editor with the
 * cursor at its end, and sets the title. The save button writes the text back and closes the
 * screen.
 */
package com.dalbevex.tenyear.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.model.manager.MonthPlanDataManager;
import com.dalbevex.tenyear.util.DateUtil;
import com.dalbevex.tenyear.util.FontManager;

import java.util.Date;
import java.util.Map;

public class MonthPlanDetailActivity extends BaseActivity {

    private EditText content;

    private int year;
    private int month;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_month_plan_detail);
        content = findViewById(R.id.content);
        content.setTypeface(FontManager.DefaultFont(this));

        Intent intent = getIntent();
        // The extra packs year and month as year * 100 + month; for example, 202403 splits into
        // year 2024 and month 3. A missing extra gives 0 for both.
        int yearMonth = intent.getIntExtra("yearmonth", 0);
        year = yearMonth / 100;
        month = yearMonth % 100;

        MonthPlanDataManager dataManager = new MonthPlanDataManager(DiaryApplication.getDbHelper().getReadableDatabase());
        Map<String, String> monthPlan = dataManager.getMonthPlan(year, month);
        // With no saved plan, the editor starts empty.
        if (monthPlan != null) {
            String text = monthPlan.get("text1");
            content.setText(text);
            content.setSelection(text != null ? text.length() : 0);
        }

        setTitle(DateUtil.formatForYearMonth(year, month));
        setRightBarButton(getString(R.string.button_save), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapSave(v);
            }
        });
    }

    public void didTapSave(View sender) {
        String text = content.getText().toString();
        MonthPlanDataManager dataManager = new MonthPlanDataManager(DiaryApplication.getDbHelper().getWritableDatabase());
        // The same current timestamp is passed for both timestamp arguments.
        long now = DateUtil.timestampFromDate(new Date());
        dataManager.addAndUpdteMonthPlan(year, month, String.valueOf(now), String.valueOf(now), text);

        finish();
    }
}
