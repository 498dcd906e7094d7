/*
 * Shows one year's money summary. The year comes from the launching intent, or the current year if
 * none was passed. loadYearData is the single refresh path: it queries MoneyBillManager for that
 * year, fills the list with one row per month, and writes the income, expense and balance totals.
 * The right bar button opens a year picker whose choice reruns loadYearData. Tapping a month row
 * ends the activity with that year and month packed into the result code, which
 * MonthlyBillActivity unpacks.
 */
package com.dalbevex.tenyear.money.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.model.objects.DiaryListBaseObject;
import com.dalbevex.tenyear.money.adapter.MoneySummaryAdapter;
import com.dalbevex.tenyear.money.item.DiaryMoneyMonthItem;
import com.dalbevex.tenyear.money.model.MoneyMonthModel;
import com.dalbevex.tenyear.money.model.MoneyYearModel;
import com.dalbevex.tenyear.money.tools.MoneyBillManager;
import com.dalbevex.tenyear.util.DateUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MoneySummaryActivity extends BaseActivity
{
    /**
     * Created empty in onCreate before loadYearData runs, because loadYearData calls reloadData on
     * it.
     */
    private MoneySummaryAdapter adapter;
    /**
     * Year currently shown; loadYearData uses it for the bar button label and didTapYear uses it
     * to preselect the dialog entry.
     */
    private Integer year;

    /**
     * Uses request code 0, so the caller's onActivityResult receives the month packed by
     * didSelectedMonthItem.
     */
    public static void Start(Activity activity, Integer year) {
        Intent intent = new Intent(activity, MoneySummaryActivity.class);
        intent.putExtra("year", year);
        activity.startActivityForResult(intent, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_summary);

        year = getIntent().getIntExtra("year", DateUtil.yearWithDate(new Date()));
        setTitle(R.string.money_year_summary);

        ListView listView = findViewById(R.id.listView);
        // Starts with an empty list and no callback; the rows come from loadYearData below.
        adapter = new MoneySummaryAdapter(this, new ArrayList<>(), null);
        listView.setAdapter(adapter);
        // Must come after setAdapter, since loadYearData reloads the adapter and reads the total
        // views.
        loadYearData(year);

        TextView incomeTitle = findViewById(R.id.incomeTitle);
        incomeTitle.setTextColor(Settings.GetSecondTextColor());

        TextView expendTitle = findViewById(R.id.expendTitle);
        expendTitle.setTextColor(Settings.GetSecondTextColor());

        TextView balanceTitle = findViewById(R.id.balanceTitle);
        balanceTitle.setTextColor(Settings.GetSecondTextColor());

        if (Settings.isDarkMode()) {
            findViewById(R.id.main_wrap).setBackgroundColor(getResources().getColor(R.color.background_color_light_dark, null));
            listView.setBackgroundColor(getResources().getColor(R.color.background_color_dark, null));
        }
        else {
            findViewById(R.id.main_wrap).setBackgroundColor(getResources().getColor(R.color.background_color_default, null));
            listView.setBackgroundColor(getResources().getColor(R.color.background_color_light_default, null));
        }

        // Only month rows react to a tap; rows of any other type are ignored.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DiaryListBaseObject item = adapter.itemForIndex(position);
                if (item instanceof DiaryMoneyMonthItem) {
                    didSelectedMonthItem((DiaryMoneyMonthItem) item);
                }
            }
        });

    }

    /**
     * For example, year 1234 and month 5 give 123405. The caller checks for codes above 100 and
     * splits them with /100 and %100, which holds only while month stays below 100.
     */
    private void didSelectedMonthItem(DiaryMoneyMonthItem item) {
        // Result code encodes the chosen month as yyyyMM
        setResult(item.data.year * 100 + item.data.month);

        // Closes the summary so the result reaches the caller straight away.
        finish();
    }

    private void didTapYear() {
        List<Integer> years = MoneyBillManager.getInstance().yearsList();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] yearNames = new String[years.size()];
        for (int i = 0; i<yearNames.length; i++) {
            yearNames[i] = DateUtil.formatForYear(years.get(i));
        }
        // indexOf returns -1 when the current year is not in the manager's list, and then no entry
        // is checked.
        builder.setSingleChoiceItems(yearNames, years.indexOf(year), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Shadows the field; didSelectedYear stores it so the button label and later
                // preselection follow the pick.
                Integer year = years.get(item);
                dialog.dismiss();
                didSelectedYear(year);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        builder.show();
    }

    private void didSelectedYear(Integer year) {
        this.year = year;
        loadYearData(year);
    }

    private void loadYearData(Integer year) {
        // Set again on every load so the button label tracks the shown year. The label reads the
        // field while the query uses the parameter; both callers keep them equal.
        setRightBarButton(DateUtil.formatForYear(this.year), v -> didTapYear());
        MoneyYearModel data = MoneyBillManager.getInstance().queryData(year);
        List<DiaryListBaseObject> dataList = new ArrayList<>();
        for (MoneyMonthModel monthModel : data.monthList) {
            DiaryMoneyMonthItem item = new DiaryMoneyMonthItem();
            item.data = monthModel;
            dataList.add(item);
        }
        adapter.reloadData(dataList);

        TextView income = findViewById(R.id.money_income_value);
        TextView expend = findViewById(R.id.money_expend_value);
        TextView balance = findViewById(R.id.money_balance_value);

        // "#.##" keeps at most two decimals and drops trailing zeros: 10.0 shows "10" and 3.456
        // shows "3.46".
        income.setText(new DecimalFormat("#.##").format(data.income));
        expend.setText(new DecimalFormat("#.##").format(data.expend));
        // Balance is derived here rather than stored, e.g. 120.5 income minus 80 expense shows
        // "40.5".
        balance.setText(new DecimalFormat("#.##").format(data.income - data.expend));

    }
}
