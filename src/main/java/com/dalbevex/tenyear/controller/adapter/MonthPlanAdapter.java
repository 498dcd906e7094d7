/*
 * Lists one row per year in Settings' inclusive year range, and each row holds twelve month cells
 * filled from that year's stored plans. Year rows are computed from the position rather than
 * stored. Each bind reads the year's plans from the database again, so edits appear once the list
 * is redrawn.
 */
package com.dalbevex.tenyear.controller.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.CommonNames;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.MonthPlanDetailActivity;
import com.dalbevex.tenyear.model.manager.MonthPlanDataManager;
import com.dalbevex.tenyear.model.objects.MonthPlanObject;
import com.dalbevex.tenyear.util.DateUtil;

import java.util.Map;

/**
 * The month plans (MonthPlanActivity): one cell_month_plan row per year from the start year to
 * the end year, each showing its twelve months with the start of their plans. Tapping a month
 * opens MonthPlanDetailActivity for it (extra "yearmonth" = year*100+month, request 979).
 */
public class MonthPlanAdapter extends BaseAdapter {

    /**
     * Index i holds the cell for month i+1, which the loop in getView relies on, so the order must
     * run from month one to month twelve.
     */
    private static final int[] MONTH_IDS = {R.id.month1, R.id.month2, R.id.month3, R.id.month4,
            R.id.month5, R.id.month6, R.id.month7, R.id.month8, R.id.month9, R.id.month10,
            R.id.month11, R.id.month12};

    private Activity activity;

    public MonthPlanAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // Both ends count: equal start and end years give one row, and a start of S with an end of
        // S+9 gives ten rows.
        return Settings.getEndYear() - Settings.getStartYear() + 1;
    }

    @Override
    public MonthPlanObject getItem(int position) {
        // A fresh object is built on each call, so nothing is cached per position.
        return new MonthPlanObject(Settings.getStartYear() + position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.cell_month_plan, parent, false);
        }
        final int year = getItem(position).year;
        TextView yearView = view.findViewById(R.id.year);
        yearView.setText(DateUtil.formatForYear(year));
        Settings.UpdateFirstTextColor(yearView);

        Map<Integer, String> plans = new MonthPlanDataManager(DiaryApplication.getDbHelper().getReadableDatabase())
                .getMonthPlans(year);
        for (int i = 0; i < 12; i++) {
            final int month = i + 1;
            View cell = view.findViewById(MONTH_IDS[i]);
            // Set on every bind so that a recycled row follows the current dark-mode setting.
            cell.setBackgroundResource(Settings.isDarkMode()
                    ? R.drawable.diary_cell_wrapper_bak_light_dark : R.drawable.diary_cell_wrapper_bak_light);
            ((TextView) cell.findViewById(R.id.month_name)).setText(DateUtil.formatForMonth(month));
            TextView text = cell.findViewById(R.id.month_text);
            // A month with no plan gets null from the map, which clears any text left by a
            // recycled row.
            text.setText(plans.get(month));
            Settings.UpdateFirstTextColor(text);
            // The listener is replaced on each bind, so a recycled cell opens the month it now
            // shows; year and month are captured per cell.
            cell.setOnClickListener(v -> {
                Intent intent = new Intent(activity, MonthPlanDetailActivity.class);
                // Year Y with month 3 gives Y*100+3, which splits back into year and month by
                // integer division and remainder by 100.
                intent.putExtra("yearmonth", year * 100 + month);
                activity.startActivityForResult(intent, CommonNames.INTENT_REQUEST_MONTHPLAY_DETAIL);
            });
        }
        return view;
    }
}
