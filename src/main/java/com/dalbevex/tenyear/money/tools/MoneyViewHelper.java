/*
 * Builds the list cells for the money screens: a month summary cell, and a day cell holding one
 * row per bill. Each method inflates its layout with no parent and sets a dark or light background
 * from Settings. It fills the text from the item's data and returns the view for the caller to
 * attach. The month cell can start MoneyInputActivity for income or expend once the cloud account
 * is authorized. The day cell passes taps on a bill row to a MoneyDayRowCallback.
 */
package com.dalbevex.tenyear.money.tools;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.model.cloud.RijiCloudConnect;
import com.dalbevex.tenyear.money.activity.MoneyInputActivity;
import com.dalbevex.tenyear.money.item.DiaryMoneyDayItem;
import com.dalbevex.tenyear.money.item.DiaryMoneyMonthItem;
import com.dalbevex.tenyear.money.model.MoneyBillModel;
import com.dalbevex.tenyear.util.BusinessUtil;
import com.dalbevex.tenyear.util.DateUtil;

import java.text.DecimalFormat;

public class MoneyViewHelper {

    /**
     * Fills the month header with year, month and the income and expend totals. The item's flags
     * decide whether the record buttons and the month-picker arrow are shown.
     */
    public static View InflateMonthView(DiaryMoneyMonthItem item, Context context) {
        // With a null parent the root's layout params are not applied until the caller adds the
        // view to a parent.
        View inflate = LayoutInflater.from(context).inflate(R.layout.layout_cell_money_month, null);

        // 设置背景颜色
        if (Settings.isDarkMode()) {
            inflate.findViewById(R.id.cell_wrapper).setBackground(context.getDrawable(R.drawable.diary_cell_wrapper_bak_light_dark));
        }
        else {
            inflate.findViewById(R.id.cell_wrapper).setBackground(context.getDrawable(R.drawable.diary_cell_wrapper_bak_light));
        }
        // 设置文字
        ((TextView)inflate.findViewById(R.id.yearTitle)).setTextColor(Settings.GetTertiaryTextColor());
        ((TextView)inflate.findViewById(R.id.incomeTitle)).setTextColor(Settings.GetTertiaryTextColor());
        ((TextView)inflate.findViewById(R.id.expendTitle)).setTextColor(Settings.GetTertiaryTextColor());

        // Amounts below use DecimalFormat "#.##": at most two decimals and no trailing zeros, so
        // 12.50 shows as 12.5, 3.0 as 3 and 2.456 as 2.46.
        Integer year = item.data.year;
        Integer month = item.data.month;
        // 给控件加内容
        ((TextView)inflate.findViewById(R.id.yearTitle)).setText( String.valueOf(year));
        ((TextView)inflate.findViewById(R.id.monthTitle)).setText( String.valueOf(month));

        ((TextView)inflate.findViewById(R.id.incomeValue)).setText( new DecimalFormat("#.##").format(item.data.income));
        ((TextView)inflate.findViewById(R.id.expendValue)).setText( new DecimalFormat("#.##").format(item.data.expend));


        // 是否显示记账按钮
        if (item.showButton) {
            // Each button acts only when the context is an Activity, because the input screen is
            // started from that Activity; with any other context a tap does nothing.
            inflate.findViewById(R.id.buttonArea).setVisibility(View.VISIBLE);
            inflate.findViewById(R.id.incomeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (context instanceof Activity) {
                        // Without cloud authorization an alert is shown instead of the input
                        // screen.
                        if (RijiCloudConnect.getInstance().isAuthorized()) {
                            MoneyInputActivity.StartWithDirection((Activity) context, MoneyBillModel.BILL_DIRECTION_INCOME);
                        } else {
                            BusinessUtil.alert(context.getString(R.string.menu_money), context.getString(R.string.money_auth_message), context);
                        }
                    }
                }
            });
            inflate.findViewById(R.id.expendButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (context instanceof Activity) {
                        if (RijiCloudConnect.getInstance().isAuthorized()) {
                            MoneyInputActivity.StartWithDirection((Activity) context, MoneyBillModel.BILL_DIRECTION_EXPEND);
                        } else {
                            BusinessUtil.alert(context.getString(R.string.menu_money), context.getString(R.string.money_auth_message), context);

                        }
                    }
                }
            });
        } else {
            // GONE rather than INVISIBLE, so the button area takes up no space in the cell.
            inflate.findViewById(R.id.buttonArea).setVisibility(View.GONE);
        }

        // 如果允许选择月份
        if (item.canSelectMonth) {
            // The arrow only marks the cell as selectable; no click handler is set on it here.
            inflate.findViewById(R.id.arrow_down).setVisibility(View.VISIBLE);
        }
        else {
            inflate.findViewById(R.id.arrow_down).setVisibility(View.GONE);
        }

        return inflate;
    }


    /**
     * Builds one day cell: date, weekday and day totals, then one row per bill in
     * item.data.detail, in list order.
     */
    public static View InflateMonthDayView(DiaryMoneyDayItem item, Context context, MoneyDayRowCallback callback) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.layout_cell_money_day, null);

        // 设置背景颜色
        if (Settings.isDarkMode()) {
            inflate.findViewById(R.id.cell_wrapper).setBackground(context.getDrawable(R.drawable.diary_cell_wrapper_bak_light_dark));
        }
        else {
            inflate.findViewById(R.id.cell_wrapper).setBackground(context.getDrawable(R.drawable.diary_cell_wrapper_bak_light));
        }

        // 设置内容
        String dateString = DateUtil.formatForMonthDay(item.data.year, item.data.month, item.data.day);
        ((TextView)inflate.findViewById(R.id.bill_date)).setText(dateString);

        // The weekday name comes from the same year, month and day as the date line above it.
        String weekString = DateUtil.weekNameForYearMonthDay(item.data.year, item.data.month, item.data.day);
        ((TextView)inflate.findViewById(R.id.bill_date_week)).setText(weekString);

        // The summary reads like "Income: 120  Expend: 35.5", with localized titles and two spaces
        // between the parts.
        String incomeTitle = context.getString(R.string.money_income);
        String incomeString = new DecimalFormat("#.##").format(item.data.income);

        String expendTitle = context.getString(R.string.money_expend);
        String expendString = new DecimalFormat("#.##").format(item.data.expend);

        ((TextView)inflate.findViewById(R.id.bill_summary)).setText(incomeTitle+": "+incomeString+"  "+expendTitle+": "+expendString );
        ((TextView)inflate.findViewById(R.id.bill_summary)).setTextColor(Settings.GetTertiaryTextColor());

        // 根据每条账单展示每条账单
        LinearLayout linearLayout = inflate.findViewById(R.id.moneyDayContainer);

        // An empty detail list leaves the row container with no rows, while the date and totals
        // are still shown.
        for (final MoneyBillModel billModel:item.data.detail) {

            View rowView = LayoutInflater.from(context).inflate(R.layout.layout_money_day_row, null);
            // The bill is kept as the row's tag so the click listener reads it back from the
            // tapped view.
            rowView.setTag( billModel );
            // 设置内容 1. 分类名称
            String categoryName;
            // A bill's own label takes priority; a null or empty label falls back to the name of
            // its category.
            if (!TextUtils.isEmpty(billModel.label)) {
                categoryName = billModel.label;
            }
            else {
                categoryName = MoneyCategoryUtil.NameWithCategory(billModel.bill_category);
            }
            ((TextView)rowView.findViewById(R.id.bill_label)).setText(categoryName);

            // 2. 金额

            StringBuilder amountString = new StringBuilder();
            // Any direction other than income gets a minus sign, so an expend of 35.5 reads as
            // -35.5 and an income of 20 as +20.
            if (billModel.direction == MoneyBillModel.BILL_DIRECTION_INCOME) {
                amountString.append("+");
            }
            else {
                amountString.append("-");
            }
            amountString.append(new DecimalFormat("#.##").format(billModel.amount) );
            ((TextView)rowView.findViewById(R.id.bill_amount)).setText(amountString.toString());

            // 3. 图标
            ImageView imageView = rowView.findViewById(R.id.bill_icon);
            // The icon is set first, and the color filter below then tints whatever drawable it
            // set.
            MoneyCategoryUtil.SetCategoryIcon(billModel.bill_category, imageView, context);
            linearLayout.addView(rowView);
            // 设置图标颜色
            imageView.setColorFilter(Settings.GetFirstTextColor());


            // Rows are made clickable only when a callback is given.
            if (callback != null) {
                rowView.setClickable(true);
                rowView.setOnClickListener(view -> {
                    if (null != callback) {
                        callback.didTapBill((MoneyBillModel) view.getTag());
                    }
                });
            }
            else {
                // Without a callback the row's foreground drawable is removed.
                rowView.setForeground(null);
            }

        }


        // The caller attaches the returned cell; it has no parent yet.
        return inflate;
    }

}
