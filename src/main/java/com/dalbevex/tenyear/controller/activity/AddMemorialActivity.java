/*
 * Lets the user create a memorial, or edit the one whose key arrives as the "PK" extra, by picking
 * a name, a date, whether the date repeats every year and whether it follows the lunar calendar.
 * onCreate loads the record, or today's date, into the shared year, month and day fields, wires
 * the date cell and two switches, then calls updateDate. Every later change goes through
 * updateDate, which redraws the date labels and resyncs both switches. didTapSave writes through
 * MemorialDataManager, storing a repeating date with year 0 and a lunar one as lunar month and
 * day, then refreshes DiaryInfo's memorial data and closes.
 */
package com.dalbevex.tenyear.controller.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.model.DiaryInfo;
import com.dalbevex.tenyear.model.manager.MemorialDataManager;
import com.dalbevex.tenyear.util.BusinessUtil;
import com.dalbevex.tenyear.util.DateUtil;
import com.dalbevex.tenyear.util.LocalUtil;
import com.dalbevex.tenyear.util.LunaDateUtil;
import com.dalbevex.tenyear.util.StringUtil;
import com.dalbevex.tenyear.view.TextViewEx;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class AddMemorialActivity extends BaseActivity {

    /**
     * Opens the screen with no "PK" extra, so onCreate starts from today's date and a save adds a
     * new memorial.
     */
    public static void Start(Activity activity) {
        Intent intent = new Intent(activity, AddMemorialActivity.class);
        activity.startActivity(intent);
    }

    /**
     * The key travels in the "PK" extra; onCreate loads that record, and didTapSave then updates
     * it instead of adding a new row.
     */
    public static void StartWithMemorialPK(Activity activity, String memorialPK) {
        Intent intent = new Intent(activity, AddMemorialActivity.class);
        intent.putExtra("PK", memorialPK);
        activity.startActivity(intent);
    }

    /**
     * Shared state for the form. isEveryYear marks a repeating date, saved as year 0; isLuna marks
     * a date stored as lunar month and day. year, month and day always hold a concrete solar date,
     * with month 1-based, once onCreate has run. pk stays null when a save should add a new row.
     */
    private boolean isEveryYear = true;
    private boolean isLuna = false;
    private int year = 0;
    private int month = 0;
    private int day = 0;
    private String pk = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_memorial);

        pk = getIntent().getStringExtra("PK");
        if (!TextUtils.isEmpty(pk)) {
            MemorialDataManager memorialDataManager = new MemorialDataManager(DiaryApplication.getDbHelper().getWritableDatabase());
            Map<String, String> memorial = memorialDataManager.getMemorialForPK(pk);
            // A record that lacks any of the three date fields is treated as not found: pk is
            // cleared so saving adds a new memorial, and the form starts from today.
            if (memorial.get("year") == null || memorial.get("month") == null || memorial.get("day") == null) {
                pk = null;
                Date date = new Date();
                this.year = DateUtil.yearWithDate(date);
                this.month = DateUtil.monthWithDate(date);
                this.day = DateUtil.dayWithDate(date);
            } else {
                isLuna = "1".equals(memorial.get("luna"));
                if (isLuna) {
                    // Lunar records keep only a lunar month and day; convertYearMonthDay turns
                    // them into a solar year, month and day for the picker and the labels.
                    int[] ymd = LunaDateUtil.convertYearMonthDay(BusinessUtil.parseInt(memorial.get("month")), BusinessUtil.parseInt(memorial.get("day")));
                    this.year = ymd[0];
                    this.month = ymd[1];
                    this.day = ymd[2];
                } else {
                    this.year = Integer.parseInt(memorial.get("year"));
                    this.month = Integer.parseInt(memorial.get("month"));
                    this.day = Integer.parseInt(memorial.get("day"));
                }
                // This is read before the year-0 substitution below, so a stored year of 0 keeps
                // every-year mode on. A lunar memorial comes back every year too, though the
                // conversion above gave it a real year.
                isEveryYear = isLuna || this.year == 0;
                EditText dayname = findViewById(R.id.value_dayname);
                dayname.setText(memorial.get("name"));
            }
        } else {
            Date date = new Date();
            this.year = DateUtil.yearWithDate(date);
            this.month = DateUtil.monthWithDate(date);
            this.day = DateUtil.dayWithDate(date);
        }

        // A repeating record was stored with year 0, but the picker and the lunar lookup need a
        // real year, so the current year is used here. isEveryYear was already set above, so the
        // label still shows the date as repeating.
        if (this.year == 0) {
            this.year = DateUtil.currentYear();
        }

        findViewById(R.id.dateCell).setClickable(true);
        findViewById(R.id.dateCell).setOnClickListener((v) -> showDatePicker());

        // The lunar option is shown only when LocalUtil reports the "cn" locale name; otherwise
        // the cell is hidden and isLuna keeps whatever value was loaded.
        if ("cn".equals(LocalUtil.getLocaleName(this))) {
            findViewById(R.id.lunaCell).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.lunaCell).setVisibility(View.GONE);
        }

        // Both listeners are attached before the first updateDate. If updateDate moves a switch to
        // a new state, its listener fires, stores the same value back and runs updateDate once
        // more.
        Switch everyyearSwitch = findViewById(R.id.everyyear_switch);
        everyyearSwitch.setOnCheckedChangeListener((view, isChecked) -> {
            isEveryYear = isChecked;
            updateDate();
        });

        Switch lunaSwitch = findViewById(R.id.luna_switch);
        lunaSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                isLuna = isChecked;
                updateDate();
            }
        });

        String buttonTitle = getString(R.string.button_save);
        setRightBarButton(buttonTitle, (view) -> didTapSave());

        updateDate();
    }

    /**
     * An empty name writes nothing, yet the memorial info is still refreshed and the screen still
     * closes. For a lunar date, getLunaMonthDay turns the chosen solar date back into a lunar
     * month and day, saved with year 0; a null result skips the write. Otherwise the year is 0
     * when repeating. For example, 2020-05-17 saves as (0, 5, 17) when repeating and as (2020, 5,
     * 17) when not.
     */
    private void didTapSave() {
        EditText dayname = findViewById(R.id.value_dayname);
        String name = dayname.getText().toString();
        MemorialDataManager memorialDataManager = new MemorialDataManager(DiaryApplication.getDbHelper().getWritableDatabase());
        if (!StringUtil.isEmpty(name)) {
            if (TextUtils.isEmpty(pk)) {
                if (isLuna) {
                    int[] lunaYmd = LunaDateUtil.getLunaMonthDay(this.year, this.month, this.day);
                    if (lunaYmd != null) {
                        memorialDataManager.addMemorial(name, 0, lunaYmd[0], lunaYmd[1], true);
                    }
                } else {
                    memorialDataManager.addMemorial(name, isEveryYear ? 0 : this.year, this.month, this.day, false);
                }
            } else {
                if (isLuna) {
                    int[] lunaYmd = LunaDateUtil.getLunaMonthDay(this.year, this.month, this.day);
                    if (lunaYmd != null) {
                        memorialDataManager.updateMemorialByPK(pk, name, 0, lunaYmd[0], lunaYmd[1], true);
                    }
                } else {
                    memorialDataManager.updateMemorialByPK(pk, name, isEveryYear ? 0 : this.year, this.month, this.day, false);
                }
            }
        }
        DiaryInfo.getInstance().updateMemorialInfo();
        finish();
    }

    /**
     * The local year shadows the field and is 0 for a repeating date, matching how it is saved.
     * The lunar name uses the real year, since the lunar day depends on it.
     */
    private void updateDate() {
        int year = isEveryYear ? 0 : this.year;
        TextViewEx tv = findViewById(R.id.value_date);
        tv.setText(DateUtil.formatForYearMonthDay(year, this.month, this.day, false));

        String lunaDayName = LunaDateUtil.getLunaDayName(this.year, this.month, this.day);
        TextViewEx value = findViewById(R.id.title_luna);
        value.setText(String.format("使用%s", lunaDayName));

        // A lunar date is always saved as repeating, so that switch is disabled while isLuna is
        // on. setChecked calls a listener only when the state actually changes, which stops the
        // listener, updateDate and setChecked from looping.
        Switch everyyearSwitch = findViewById(R.id.everyyear_switch);
        everyyearSwitch.setEnabled(!isLuna);

        Switch lunaSwitch = findViewById(R.id.luna_switch);
        lunaSwitch.setChecked(isLuna);

        everyyearSwitch = findViewById(R.id.everyyear_switch);
        everyyearSwitch.setChecked(isEveryYear);

    }

    private void showDatePicker() {
        // The Date from dateWithYmd feeds a Calendar, whose 0-based month is what the picker
        // expects as its start value.
        Date date = DateUtil.dateWithYmd(this.year, this.month, this.day);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Calendar.MONTH is 0-based. The callback adds 1 to month so the fields stay 1-based; for
        // example, picker month 0 is stored as 1.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, (datePicker, year, month, dayofMonth) -> {
            didSelectedDate(year, month + 1, dayofMonth);
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.getDatePicker().setCalendarViewShown(false);
        datePickerDialog.show();
    }

    /**
     * Stores the picked date, with month already 1-based, and redraws. The year is kept even in
     * repeating mode, so it comes back into use if repeating is turned off.
     */
    private void didSelectedDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        updateDate();
    }

}
