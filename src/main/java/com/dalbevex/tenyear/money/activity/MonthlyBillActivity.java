/*
 * Shows the bills of one month as a list: a month header, an expense-by-category row, then one row
 * per day. The year and month fields hold the month shown, and loadData is the refresh path that
 * updates them, the title and the adapter. It runs when the header picks a month, when the year
 * summary returns a month, when an edit returns code 19, and after a delete succeeds. Tapping a
 * bill opens an edit/delete menu; a confirmed delete runs through MoneyBillManager with a loading
 * dialog, and its callback is posted back through mHandler. After a change, result 19 is set so
 * this activity's own caller can refresh.
 */
package com.dalbevex.tenyear.money.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ListView;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.LoadingDialog;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.model.objects.DiaryListBaseObject;
import com.dalbevex.tenyear.money.adapter.MonthlyBillAdapter;
import com.dalbevex.tenyear.money.item.DiaryMoneyDayItem;
import com.dalbevex.tenyear.money.item.DiaryMoneyMonthItem;
import com.dalbevex.tenyear.money.item.MoneyCategorySummaryItem;
import com.dalbevex.tenyear.money.model.MoneyBillModel;
import com.dalbevex.tenyear.money.model.MoneyDayModel;
import com.dalbevex.tenyear.money.model.MoneyMonthModel;
import com.dalbevex.tenyear.money.tools.MoneyBillManager;
import com.dalbevex.tenyear.money.tools.MoneyCategoryUtil;
import com.dalbevex.tenyear.util.DateUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MonthlyBillActivity extends BaseActivity {
    private MonthlyBillAdapter adapter = null;
    private Integer year;
    private Integer month;

    /**
     * Built during activity construction, so posted work runs on the main thread, where dialogs
     * and the list may be touched.
     */
    private final Handler mHandler = new Handler();
    public static void Start(Activity activity, Integer year, Integer month) {
        Intent intent = new Intent(activity, MonthlyBillActivity.class);
        intent.putExtra("year", year);
        intent.putExtra("month", month);
        activity.startActivityForResult(intent, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monthly_bill);

        Date date = new Date();
        year = getIntent().getIntExtra("year", DateUtil.yearWithDate(date));
        month = getIntent().getIntExtra("month", DateUtil.monthWithDate(date));

        setTitle(DateUtil.formatForYearMonth(year, month));

        // The lambda reads the year field when tapped, so the summary opens on the year currently
        // shown.
        setRightBarButton(getString(R.string.money_year_summary), view -> MoneySummaryActivity.Start(MonthlyBillActivity.this, year));

        // Rows are built before the adapter exists; later refreshes go through loadData and
        // reloadData instead.
        List<DiaryListBaseObject> list = queryMonthData(year, month);
        adapter = new MonthlyBillAdapter(
                this, list,
                new MonthlyBillAdapter.MonthlyBillAdapterCallback() {
                    @Override
                    public void didSelectYearMonth(Integer year, Integer month) {
                        loadData(year, month);
                    }

                    @Override
                    public void didSelectBill(MoneyBillModel model) {
                        MonthlyBillActivity.this.didSelectBill(model);
                    }
                });
        ListView listView = this.findViewById(R.id.listView);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 19 means bills changed in a child. It is passed up through setResult and the same
        // month is reloaded. Codes above 100 come from the year summary: 123405 reloads year 1234,
        // month 5. RESULT_OK (-1) and RESULT_CANCELED (0) match neither branch, so nothing
        // reloads.
        if (resultCode == 19) {
            setResult(19);
            loadData(year, month);
        }
        else if (resultCode > 100) {
            // Result code encodes a selected month as yyyyMM
            loadData(resultCode / 100, resultCode % 100);
        }
    }

    private void didSelectBill(MoneyBillModel model) {
        String title = model.label;
        // TextUtils.isEmpty covers both null and "", so a bill without a label is titled by its
        // category name.
        if (TextUtils.isEmpty(title)) {
            title = MoneyCategoryUtil.NameWithCategory(model.bill_category);
        }
        // Gives "name:amount" with the amount trimmed to at most two decimals, e.g. "Food:12.5".
        title = String.format(Locale.getDefault(), "%s:%s", title, new DecimalFormat("#.##").format(model.amount));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);

        builder.setItems(
            new String[]{
                    getString(R.string.edit),
                    getString(R.string.delete)
            },
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Indexes follow the array order above: 0 is edit, 1 is delete.
                    if (which == 0) {
                        didTapEditBillModel(model);
                    }
                    else if (which == 1) {
                        didTapDeleteBillModel(model);
                    }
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

    private void didTapEditBillModel(MoneyBillModel model) {
        // Only the bill id is passed; a code 19 result from the edit screen reaches
        // onActivityResult and reloads this month.
        MoneyInputActivity.StartWithModel(this, model.bill_id);
    }

    private void didTapDeleteBillModel(MoneyBillModel model) {
        // Same title as the action menu, so the confirmation names the bill being deleted.
        String title = model.label;
        if (TextUtils.isEmpty(title)) {
            title = MoneyCategoryUtil.NameWithCategory(model.bill_category);
        }
        title = String.format(Locale.getDefault(), "%s:%s", title, new DecimalFormat("#.##").format(model.amount));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);

        builder.setMessage(R.string.money_delete_message);
        // Cancel sits in the positive slot and delete in the negative slot, so the delete action
        // is the negative button.
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                deleteBill(model);
            }
        });

        builder.show();
    }

    /**
     * The loading dialog stays up until the manager's callback. Its body is posted to mHandler so
     * the dialog and list updates run on the main thread. On error the dialog shows the error, and
     * neither the list nor the result changes.
     */
    private void deleteBill(MoneyBillModel model) {
        final LoadingDialog loadingDialog = new LoadingDialog(this, getString(R.string.message_loading));
        loadingDialog.show();
        MoneyBillManager.getInstance().deleteBill(model, error -> mHandler.post(() -> {
            if (error != null) {
                loadingDialog.dismissError(error);
            } else {
                loadingDialog.dismiss();
                loadData(year, month);
                // Tells whoever started this activity that bills changed, matching the code
                // handled in onActivityResult.
                setResult(19);
            }
        }));
    }

    /**
     * Fields are updated first so the title, later refreshes after code 19, and the summary button
     * all use the new month.
     */
    private void loadData(Integer year, Integer month) {
        this.year = year;
        this.month = month;
        setTitle(DateUtil.formatForYearMonth(this.year, this.month));
        List<DiaryListBaseObject> list = queryMonthData(year, month);
        adapter.reloadData(list);
    }


    /**
     * Row order is the month header, then the category summary, then the day rows. Day rows are
     * skipped when dayList is null or empty, so the list has at least two rows.
     */
    private List<DiaryListBaseObject> queryMonthData(Integer year, Integer month) {
        List<DiaryListBaseObject> dataList = new ArrayList<>();
        MoneyMonthModel data = MoneyBillManager.getInstance().queryData(year, month);
        DiaryMoneyMonthItem item = new DiaryMoneyMonthItem();
        // Lets the header offer month switching, which comes back through didSelectYearMonth;
        // showButton false hides its button here.
        item.canSelectMonth = true;
        item.data = data;
        item.showButton = false;
        dataList.add(item);

        MoneyCategorySummaryItem categoryItem = new MoneyCategorySummaryItem();
        // The category breakdown covers only expense bills for the month.
        categoryItem.direction = MoneyBillModel.BILL_DIRECTION_EXPEND;
        categoryItem.data = data;
        dataList.add(categoryItem);

        if (item.data.dayList != null && !item.data.dayList.isEmpty()) {
            for (MoneyDayModel dayModel : item.data.dayList) {
                DiaryMoneyDayItem dayItem = new DiaryMoneyDayItem();
                dayItem.data = dayModel;
                dataList.add(dayItem);
            }
        }
        return dataList;
    }
}
