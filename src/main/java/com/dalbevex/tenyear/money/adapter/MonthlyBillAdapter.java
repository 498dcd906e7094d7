/*
 * Feeds a monthly bill list that mixes three row kinds: a month header, day rows listing bills,
 * and a category summary row with an expense/income toggle and a bar chart. Tapping the month
 * header opens a year and month picker, whose OK button reports through didSelectYearMonth.
 * Tapping a bill in a day row reports through didSelectBill. The category row's toggle writes the
 * chosen direction onto its item; summaryData totals that direction's bills per category,
 * loadCategorySummaryData keeps the ten largest as JSON arrays, and pageString puts them into an
 * HTML chart page shown in a WebView.
 */
package com.dalbevex.tenyear.money.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.model.objects.DiaryListBaseObject;
import com.dalbevex.tenyear.money.item.DiaryMoneyDayItem;
import com.dalbevex.tenyear.money.item.DiaryMoneyMonthItem;
import com.dalbevex.tenyear.money.item.MoneyCategorySummaryItem;
import com.dalbevex.tenyear.money.model.MoneyBillModel;
import com.dalbevex.tenyear.money.model.MoneyDayModel;
import com.dalbevex.tenyear.money.tools.MoneyCategoryUtil;
import com.dalbevex.tenyear.money.tools.MoneyDayRowCallback;
import com.dalbevex.tenyear.money.tools.MoneyViewHelper;
import com.dalbevex.tenyear.util.DateUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;

public class MonthlyBillAdapter extends ArrayAdapter<DiaryListBaseObject> {

    /**
     * The callback may be null, and every call site checks it first; didSelectYearMonth fires from
     * the picker's OK button and didSelectBill from a bill tapped in a day row.
     */
    public interface MonthlyBillAdapterCallback {
        void didSelectYearMonth(Integer year, Integer month);
        void didSelectBill(MoneyBillModel bill);
    }

    private List<DiaryListBaseObject> data;
    private MonthlyBillAdapterCallback callback;



    /**
     * ArrayAdapter keeps this same list as its items, so getItem and getCount reflect whatever
     * reloadData puts into it.
     */
    public MonthlyBillAdapter(Context context, List<DiaryListBaseObject> data, MonthlyBillAdapterCallback callback) {
        super(context, R.layout.layout_cell_money_day, data);
        this.data = data;
        this.callback = callback;
    }

    /**
     * Replaces the contents of the shared list in place instead of swapping the reference, because
     * the superclass holds that list; notifyDataSetChanged then makes the list view call getView
     * again.
     */
    public void reloadData(List<DiaryListBaseObject> data) {
        this.data.clear();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final DiaryListBaseObject item = getItem(position);
        if (item instanceof DiaryMoneyMonthItem) {
            // MoneyViewHelper builds the header; only its monthArea child opens the picker, which
            // starts at the item's own year and month.
            final View myView = MoneyViewHelper.InflateMonthView((DiaryMoneyMonthItem) item, getContext());

            myView.findViewById(R.id.monthArea).setOnClickListener((v)->{
                DiaryMoneyMonthItem monthItem = (DiaryMoneyMonthItem) item;
                showMonthPicker(monthItem.data.year, monthItem.data.month);
            });
            return myView;

        }

        if (item instanceof DiaryMoneyDayItem) {

            final View myConvertView = MoneyViewHelper.InflateMonthDayView((DiaryMoneyDayItem) item, getContext(), new MoneyDayRowCallback() {
                @Override
                public void didTapBill(MoneyBillModel bill) {
                    if (callback != null) {
                        callback.didSelectBill(bill);
                    }
                }
            });

            return myConvertView;
        }

        if (item instanceof MoneyCategorySummaryItem) {
            final View myConvertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_cell_money_month_category, null);


            if(Settings.isDarkMode()){
                myConvertView.findViewById(R.id.cell_wrapper).setBackground(getContext().getDrawable(R.drawable.diary_cell_wrapper_bak_light_dark));
            }else{
                myConvertView.findViewById(R.id.cell_wrapper).setBackground(getContext().getDrawable(R.drawable.diary_cell_wrapper_bak_light));
            }

            // Both toggle buttons pass this row's own view and item, so a tap restyles and
            // recharts only this row.
            myConvertView.findViewById(R.id.expendButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    didTapMoneyDirection(MoneyBillModel.BILL_DIRECTION_EXPEND, myConvertView,
                            (MoneyCategorySummaryItem) item);
                }
            });

            myConvertView.findViewById(R.id.incomeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    didTapMoneyDirection(MoneyBillModel.BILL_DIRECTION_INCOME, myConvertView,
                            (MoneyCategorySummaryItem) item);
                }
            });

            loadCategorySummaryData((MoneyCategorySummaryItem) item, myConvertView);

            return myConvertView;

        }

        return null;
    }

    /**
     * Stores the direction on the item before redrawing, because summaryData and
     * loadCategorySummaryData read it from the item and not from the buttons.
     */
    private void didTapMoneyDirection(Integer direction, View myConvertView, MoneyCategorySummaryItem item) {
        item.direction = direction;
        // The chosen button gets the filled background and the other gets the transparent one; any
        // direction other than income is styled as expense.
        if (direction == MoneyBillModel.BILL_DIRECTION_INCOME) {
            ((TextView) myConvertView.findViewById(R.id.expendButton)).setTextColor(Color.parseColor("#007aff"));
            ((TextView) myConvertView.findViewById(R.id.incomeButton)).setTextColor(Color.parseColor("#ffffff"));

            myConvertView.findViewById(R.id.expendButton).setBackgroundResource(R.drawable.btn_background_blue_transparent_left_round);
            myConvertView.findViewById(R.id.incomeButton).setBackgroundResource(R.drawable.btn_background_blue_fill_right_round);
        } else {
            ((TextView) myConvertView.findViewById(R.id.expendButton)).setTextColor(Color.parseColor("#ffffff"));
            ((TextView) myConvertView.findViewById(R.id.incomeButton)).setTextColor(Color.parseColor("#007aff"));

            myConvertView.findViewById(R.id.expendButton).setBackgroundResource(R.drawable.btn_background_blue_fill_left_round);
            myConvertView.findViewById(R.id.incomeButton).setBackgroundResource(R.drawable.btn_background_blue_transparent_right_round);
        }

        loadCategorySummaryData(item, myConvertView);
    }

    private void loadCategorySummaryData(MoneyCategorySummaryItem item, View myConvertView) {
        WebView webView = myConvertView.findViewById(R.id.webView);
        // The page builds its chart with script, so JavaScript has to be enabled for anything to
        // be drawn.
        webView.getSettings().setJavaScriptEnabled(true);
        Map<String, Float>[] values = summaryData(item);
        // Null means the item has no day data, and the chart is hidden. An empty array, which
        // happens when days exist but none has a bill of this direction, still shows the WebView,
        // with empty arrays charted.
        if (values != null) {
            webView.setVisibility(View.VISIBLE);
            JSONArray names = new JSONArray();
            JSONArray nums = new JSONArray();
            Integer count = 0;
            // Only the ten largest categories are charted
            for (Map<String, Float> m : values) {
                // The values array is sorted largest first, so breaking after ten entries drops
                // only the smaller totals; with fewer than ten categories the loop simply runs
                // out.
                if (count >= 10) {
                    break;
                }
                // The category id was stored as a float in the total map, so intValue turns it
                // back into the id that MoneyCategoryUtil names.
                names.put(MoneyCategoryUtil.NameWithCategory(m.get("category").intValue()));
                // US symbols keep a dot as the decimal separator whatever the device locale, so
                // the chart receives 1234.5 and not 1234,5; because strings are put, the JSON
                // entries come out quoted, as in ["1234.5","80"].
                nums.put(String.format(Locale.getDefault(), "%s", new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US)).format(m.get("total"))));
                count++;
            }
            // The series name is the localized expense label only for the expense direction; every
            // other value gets the income label.
            String direction = item.direction == MoneyBillModel.BILL_DIRECTION_EXPEND ?
                     getContext().getString(R.string.money_expend) :
                     getContext().getString(R.string.money_income);
            String html = pageString(names.toString(), nums.toString(), direction);
            // The page pulls the ECharts script from a remote address, so the chart depends on
            // network access.
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF8", null);
            webView.setNetworkAvailable(true);
        } else {
            webView.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog title shows the month being viewed; the pickers are bounded to years 2000 to 2099
     * and months 1 to 12, and they start at that same year and month.
     */
    private void showMonthPicker(Integer year, Integer month) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(DateUtil.formatForYearMonth(year, month));

        View myConvertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_month_picker, null);
        NumberPicker yearPicker = myConvertView.findViewById(R.id.yearPicker);
        yearPicker.setMaxValue(2099);
        yearPicker.setMinValue(2000);
        yearPicker.setValue(year);

        NumberPicker monthPicker = myConvertView.findViewById(R.id.monthPicker);
        monthPicker.setMaxValue(12);
        monthPicker.setMinValue(1);
        monthPicker.setValue(month);

        builder.setView(myConvertView);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // These locals hide the method parameters, so the year and month reported are the
                // picker values read at the moment OK is pressed.
                Integer year = yearPicker.getValue();
                Integer month = monthPicker.getValue();
                didSelectedDate(year, month);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void didSelectedDate(Integer year, Integer month) {
        if (callback != null) {
            callback.didSelectYearMonth(year, month);
        }
    }

    // Sums the bills of the item's direction per category, largest total first
    private Map<String, Float>[] summaryData(MoneyCategorySummaryItem item) {

        // Keyed by category id; each value map holds "category" (the id as a float) and a running
        // "total", which is the shape that loadCategorySummaryData and the comparator read.
        Map<Integer, Map<String, Float>> totals = new HashMap<>();
        // Totals are built only when the item has at least one day; otherwise the method returns
        // null.
        if(item.data != null && item.data.dayList != null && !item.data.dayList.isEmpty()){
            for(MoneyDayModel day: item.data.dayList){
                for(MoneyBillModel bill: day.detail){
                    // Bills of the other direction are skipped, so each call totals just one side.
                    if(item.direction != bill.direction){
                        continue;
                    }
                    // The first bill of a category seeds its map, and later bills add to its
                    // total: expense bills of 20 and 15.5 in category 3 and 50 in category 5 give
                    // totals of 35.5 and 50.
                    Map<String, Float> categoryTotal = totals.get(bill.bill_category);
                    if (categoryTotal == null) {
                        Map<String, Float> m = new HashMap<>();
                        m.put("category", Float.valueOf(bill.bill_category));
                        m.put("total", bill.amount);
                        totals.put(bill.bill_category, m);
                    } else {
                        categoryTotal.put("total", bill.amount + categoryTotal.get("total"));
                    }
                }
            }


            // A generic array cannot be created directly in Java, so the HashMap values are copied
            // into a raw Map array.
            Map<String, Float>[] values = totals.values().toArray(new Map[0]);
            Arrays.sort(values, new Comparator<Map<String, Float>>() {
                @Override
                public int compare(Map<String, Float> a, Map<String, Float> b) {
                    // Sorts ascending by total, and the reverse that follows puts the largest
                    // first: the example above becomes category 5 (50), then category 3 (35.5).
                    return a.get("total").compareTo(b.get("total"));
                }
            });
            ArrayUtils.reverse(values);
            return values;
        } else {
            Map<String, Float> m = new HashMap<>();
            m.put("category", Float.valueOf(item.direction));
            m.put("total", 0F);
            totals.put(item.direction, m);
            // Null tells loadCategorySummaryData to hide the WebView.
            return null;
        }

    }

    // Builds an ECharts bar chart page from the JSON names and values
    private String pageString(String names, String values, String direction) {
        // The template holds three placeholders. Names and values are dropped in as bare JSON
        // array literals for the axis labels and the bar data, while direction sits inside quotes
        // as the series name; x-axis labels are rotated 45 degrees.
        String s = "<!DOCTYPE html>\n" +
                "<html style=\"height:100%\">\n" +
                "<head>\n" +
                "<meta charset=\"utf-8\" />\n" +
                "<title>ECharts</title>\n" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\">\n" +
                "<!-- 引入刚刚下载的 ECharts 文件 -->\n" +
                "<script src=\"https://cdn.jsdelivr.net/npm/echarts@5.4.1/dist/echarts.min.js\"></script>\n" +
                "</head>\n" +
                "<body style=\"height:100%;margin:0;padding:0px\">\n" +
                "<div id=\"main\" style=\"width:100%;height:100%;\"></div>\n" +
                "<script type=\"text/javascript\">\n" +
                "  // 基于准备好的dom，初始化echarts实例\n" +
                "  var myChart = echarts.init(document.getElementById('main'));\n" +
                "\n" +
                "  // 指定图表的配置项和数据\n" +
                "  var option = {\n" +
                "    tooltip: {},\n" +
                "    grid:{left:'17%', top:'20px',bottom:'20%', right:'5%'},\n" +
                "    xAxis: {\n" +
                "      data: ${names},\n" +
                "      axisLabel: {\n" +
                "       rotate: 45\n" +
                "      }\n" +
                "    },\n" +
                "    color: [\n" +
                "        '#007aff'\n" +
                "      ],\n" +
                "    yAxis: {},\n" +
                "    series: [\n" +
                "      {\n" +
                "        name: '${direction}',\n" +
                "        type: 'bar',\n" +
                "      data: ${values}\n" +
                "      }\n" +
                "    ]\n" +
                "  };\n" +
                "  myChart.setOption(option);\n" +
                "</script>\n" +
                "</body>\n" +
                "</html>";

        // String.replace swaps each placeholder text literally, without regex, so the JSON
        // brackets and quotes pass through unchanged.
        s = s.replace("${values}", values);
        s = s.replace("${names}", names);
        s = s.replace("${direction}", direction);

        return s;
    }

}
