/*
 * Shows the stored memorial days as a list sorted by how soon each one falls. From each row the
 * user can open the matching diary day, edit the entry or delete it. loadData reads rows from
 * MemorialDataManager as string maps, adds the display keys "after", "date" and "order" to each
 * map, sorts by "order" and hands the list to MemorialAdapter. Jumping to the diary returns a
 * month and day to the caller through setResult and closes the screen. Deleting writes to the
 * database, reloads the list and refreshes DiaryInfo.
 */
package com.dalbevex.tenyear.controller.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ListView;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.CommonNames;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.controller.adapter.MemorialAdapter;
import com.dalbevex.tenyear.model.DiaryInfo;
import com.dalbevex.tenyear.model.manager.MemorialDataManager;
import com.dalbevex.tenyear.util.BusinessUtil;
import com.dalbevex.tenyear.util.DateUtil;
import com.dalbevex.tenyear.util.LunaDateUtil;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MemorialListActivity extends BaseActivity {

    /**
     * Rebuilt on every loadData call and kept only as the list's current adapter.
     */
    private MemorialAdapter adapter = null;
    /**
     * Starts the list with REQUEST_CODE_MEMORIAL so the caller can receive the
     * RESULT_CODE_SHOW_DIARY result that jumpToDiary sets.
     */
    public static void Start(Activity activity) {
        Intent intent = new Intent(activity, MemorialListActivity.class);
        activity.startActivityForResult(intent, CommonNames.REQUEST_CODE_MEMORIAL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memorial_list);
        setTitle(R.string.title_memorial);
        // The add button opens AddMemorialActivity, and the new memorial appears once onResume
        // reloads the list.
        setRightBarButton(getString(R.string.add), v -> didTapAdd());

        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the screen comes back to the front, so memorials added or edited in
        // AddMemorialActivity show without a manual refresh.
        loadData();
    }

    private void didTapAdd() {
        AddMemorialActivity.Start(this);
    }

    private void loadData() {
        ListView listView = findViewById(R.id.listView);

        // A new manager is built from the shared database helper on each call. The returned maps
        // are changed in place below, and those same objects are what the adapter and the click
        // handler later read.
        MemorialDataManager dataManager = new MemorialDataManager(DiaryApplication.getDbHelper().getWritableDatabase());
        final List<Map<String, String>> memorialList = dataManager.getMemorialList();

        // An empty result clears the adapter and drops the count from the title.
        if (memorialList == null || memorialList.isEmpty()) {
            listView.setAdapter(null);
            setTitle(R.string.title_memorial);
        } else {
            // The title carries the count; for example, three memorials give the title text
            // followed by "(3)".
            setTitle(String.format(Locale.getDefault(), "%s(%d)", getString(R.string.title_memorial), memorialList.size()));

            for (Map<String, String> memorial : memorialList) {
                int year = BusinessUtil.parseInt(memorial.get("year"));
                int month = BusinessUtil.parseInt(memorial.get("month"));
                int day = BusinessUtil.parseInt(memorial.get("day"));
                int luna = BusinessUtil.parseInt(memorial.get("luna"));

                // The luna flag is stored as a string, and only a value that parses to 1 formats
                // the date as lunar.
                String date = DateUtil.formatForYearMonthDay(year, month, day, luna == 1);
                int days = BusinessUtil.parseInt(memorial.get("days"));

                // Negative days are already past and positive ones are still ahead. For example,
                // days = -4 gives the past_days text with 4, days = 7 gives the todays text with
                // 7, and 0 gives the today label.
                if (days < 0) {
                    memorial.put("after", String.format(Locale.getDefault(),
                            DiaryApplication.getContext().getString(R.string.past_days), 0 - days));
                } else if (days > 0) {
                    memorial.put("after", String.format(Locale.getDefault(),
                            DiaryApplication.getContext().getString(R.string.todays), days));
                } else {
                    memorial.put("after", getString(R.string.action_today));
                }

                // Dates passed more than 15 days ago sort after the upcoming ones
                if (days < -15) {
                    // Example: days = -20 becomes order 386, which places it after dates that are
                    // still ahead. days = -10 keeps -10, so it sorts before today's entry and the
                    // upcoming ones.
                    days = 366 + (-days);
                }

                memorial.put("date", date);
                // order is stored as a string and parsed back by the comparator below.
                memorial.put("order", String.valueOf(days));
            }

            //按照order从小到大排序
            Collections.sort(memorialList, (o1, o2) -> BusinessUtil.parseInt(o1.get("order")).compareTo(BusinessUtil.parseInt(o2.get("order"))));

            adapter = new MemorialAdapter(this, memorialList);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener((parent, view, position, id) -> {

                // position indexes the sorted list captured by this closure, which is the same
                // list the adapter shows.
                final Map<String, String> memorial = memorialList.get(position);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(memorial.get("name"));

                // Item indices 0, 1 and 2 follow the order of the labels in this array, so
                // reordering the labels requires changing the which checks too.
                builder.setItems(new String[]{getString(R.string.jump_to_diary), getString(R.string.edit), getString(R.string.delete)}, (dialog, which) -> {
                    if (which == 0) {
                        jumpToDiary(memorial);
                    } else if (which == 1) {
                        editMemorial(memorial);
                    } else if (which == 2) {
                        confirmToDelete(memorial);
                    }
                });

                builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
                builder.show();
            });
        }
    }

    /**
     * For a lunar memorial, the stored month and day are first converted by LunaDateUtil, and
     * elements 1 and 2 of the returned array become the month and day. If that conversion returns
     * null, no result is set and the screen stays open. A solar memorial passes its stored month
     * and day through unchanged.
     */
    private void jumpToDiary(Map<String, String> memorial) {
        if ("1".equals(memorial.get("luna"))) {
            int month = BusinessUtil.parseInt(memorial.get("month"));
            int day = BusinessUtil.parseInt(memorial.get("day"));
            int[] luna = LunaDateUtil.convertYearMonthDay(month, day);

            if (luna != null) {
                Intent intent = new Intent();
                intent.putExtra("month", luna[1]);
                intent.putExtra("day", luna[2]);
                setResult(CommonNames.RESULT_CODE_SHOW_DIARY, intent);

                finish();
            }
        } else {
            Intent intent = new Intent();
            intent.putExtra("month", BusinessUtil.parseInt(memorial.get("month")));
            intent.putExtra("day", BusinessUtil.parseInt(memorial.get("day")));
            setResult(CommonNames.RESULT_CODE_SHOW_DIARY, intent);

            finish();
        }
    }

    private void confirmToDelete(Map<String, String> memorial) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_memorial);
        builder.setMessage(R.string.message_del_memorial);
        builder.setPositiveButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        // The delete action sits on the negative button and cancel on the positive one. Deleting
        // by pk and then reloading rebuilds the list and title from the database, and
        // updateMemorialInfo refreshes the shared DiaryInfo copy.
        builder.setNegativeButton(R.string.delete, (dialog, which) -> {

            MemorialDataManager dbManager = new MemorialDataManager(DiaryApplication.getDbHelper().getWritableDatabase());
            dbManager.deleteMemorialByPK(memorial.get("pk"));

            // 屏幕数据
            loadData();

            // 全局变量
            DiaryInfo.getInstance().updateMemorialInfo();

            dialog.dismiss();
        });

        builder.show();
    }

    private void editMemorial(Map<String, String> memorial) {
        AddMemorialActivity.StartWithMemorialPK(this, memorial.get("pk"));
    }

    /**
     * Returns true without adding any items, so the menu has no entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
