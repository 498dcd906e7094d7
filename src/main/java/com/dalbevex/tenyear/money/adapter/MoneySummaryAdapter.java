/*
 * Turns a list of diary money items into list rows, drawing a row only for month summary items:
 * each shows the month name, income, expense and their difference as the balance. The list passed
 * in is the same one ArrayAdapter keeps as its items. reloadData therefore swaps the contents of
 * that list in place and asks the list view to redraw, after which getItem and itemForIndex read
 * the new contents.
 */
package com.dalbevex.tenyear.money.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.model.objects.DiaryListBaseObject;
import com.dalbevex.tenyear.money.item.DiaryMoneyMonthItem;
import com.dalbevex.tenyear.util.DateUtil;

import java.text.DecimalFormat;
import java.util.List;

public class MoneySummaryAdapter extends ArrayAdapter<DiaryListBaseObject> {

    public interface MoneySummaryAdapterCallback {
        void didSelectYearMonth(Integer year, Integer month);
    }

    private List<DiaryListBaseObject> data;
    private MoneySummaryAdapterCallback callback;

    public MoneySummaryAdapter(Context context, List<DiaryListBaseObject> data, MoneySummaryAdapterCallback callback) {
        // ArrayAdapter keeps this same list object as its items, so getItem and getCount read
        // whatever is in data.
        super(context, R.layout.layout_cell_money_day, data);
        this.data = data;
        this.callback = callback;
    }

    public void reloadData(List<DiaryListBaseObject> data) {
        this.data.clear();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Reads the backing list directly, the same way getItem does; an index outside 0 to size-1
     * throws IndexOutOfBoundsException, and a null index fails on unboxing.
     */
    public DiaryListBaseObject itemForIndex(Integer index) {
        return data.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final DiaryListBaseObject item = getItem(position);
        if (item instanceof DiaryMoneyMonthItem) {
           // Inflated with no parent, so every call builds a fresh row view.
           View myConvertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_money_month_summary,null);
            TextView month = myConvertView.findViewById(R.id.month_name);
            TextView income = myConvertView.findViewById(R.id.month_income);
            TextView expend = myConvertView.findViewById(R.id.month_expend);
            TextView balance = myConvertView.findViewById(R.id.month_balance);

            DiaryMoneyMonthItem monthItem = (DiaryMoneyMonthItem) item;
            month.setText(DateUtil.formatForMonth(monthItem.data.month));
            // The "#.##" pattern keeps at most two decimals and drops trailing zeros, so 12.5
            // shows as "12.5", 7.0 as "7" and 3.14159 as "3.14".
            income.setText(new DecimalFormat("#.##").format(monthItem.data.income));
            expend.setText(new DecimalFormat("#.##").format(monthItem.data.expend));
            // Balance is computed here and not stored: income 100 and expense 140.5 show as
            // "-40.5".
            balance.setText(new DecimalFormat("#.##").format(monthItem.data.income - monthItem.data.expend));
            return myConvertView;
        }
        return null;
    }
}
