/*
 * Checks the month-plan grid and the memo list through their activities under Robolectric. The
 * first test opens a month cell in the current year's row and writes a plan in the detail screen.
 * It reads the plan back from the rebuilt row and from a second detail screen built with the same
 * intent. The second test writes two memos straight through MemoDataManager, as a sync would, then
 * opens the memo list through MemoListActivity.Start and checks their order, empty-title handling,
 * check state and the home count.
 */
package com.dalbevex.tenyear.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.MemoListActivity;
import com.dalbevex.tenyear.controller.activity.MonthPlanActivity;
import com.dalbevex.tenyear.controller.activity.MonthPlanDetailActivity;
import com.dalbevex.tenyear.model.DiaryInfo;
import com.dalbevex.tenyear.model.manager.MemoDataManager;
import com.dalbevex.tenyear.util.DateUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Month plans written through a year's month and shown again, and the memos that sync brought
 * in, as the home rows open them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlansAndMemosTest {

    @Test
    public void aMonthPlanIsSavedAndShownAgain() {
        ActivityController<MonthPlanActivity> plans = Robolectric.buildActivity(MonthPlanActivity.class).setup();
        ListView listView = plans.get().findViewById(R.id.listView);
        int year = DateUtil.currentYear();
        // One row per year from the start year to the end year inclusive; for example 2015 to 2024
        // gives 10 rows.
        assertEquals(Settings.getEndYear() - Settings.getStartYear() + 1, listView.getAdapter().getCount());
        // Rows begin at the start year, so the current year's row index is its offset from it.
        int row = year - Settings.getStartYear();
        View yearRow = listView.getAdapter().getView(row, null, listView);
        assertEquals(DateUtil.formatForYear(year), ((TextView) yearRow.findViewById(R.id.year)).getText().toString());

        yearRow.findViewById(R.id.month3).performClick();
        ShadowActivity.IntentForResult open = shadowOf(plans.get()).getNextStartedActivityForResult();
        // The month cell starts the detail screen for a result with request 979 and packs year and
        // month as year*100+month; March 2024 gives 202403.
        assertEquals(979, open.requestCode);
        assertEquals(year * 100 + 3, open.intent.getIntExtra("yearmonth", 0));
        MonthPlanDetailActivity detail = Robolectric.buildActivity(MonthPlanDetailActivity.class, open.intent).setup().get();
        // The detail title is the year and month in DateUtil's format.
        assertEquals(DateUtil.formatForYearMonth(year, 3), detail.getTitle().toString());
        ((EditText) detail.findViewById(R.id.content)).setText("Run a half marathon");
        detail.findViewById(R.id.toolbar_right).performClick();
        assertTrue(detail.isFinishing());

        // The grid only shows the saved plan after the activity reloads on pause and resume, and
        // the row must then be rebuilt from the adapter.
        plans.pause().resume();
        yearRow = listView.getAdapter().getView(row, null, listView);
        assertEquals("Run a half marathon", ((TextView) yearRow.findViewById(R.id.month3).findViewById(R.id.month_text)).getText().toString());
        // A month without a plan shows empty text, so the plan went only to March.
        assertEquals("", ((TextView) yearRow.findViewById(R.id.month4).findViewById(R.id.month_text)).getText().toString());
        // The reused intent carries no plan text, so the content here is loaded from storage.
        MonthPlanDetailActivity again = Robolectric.buildActivity(MonthPlanDetailActivity.class, open.intent).setup().get();
        assertEquals("Run a half marathon", ((EditText) again.findViewById(R.id.content)).getText().toString());
    }

    @Test
    public void theSyncedMemosAreListedWithTheirCheckState() throws Exception {
        // updateForData takes one synced record as JSON with the fields given here; the check
        // state is a string.
        MemoDataManager memos = new MemoDataManager(DiaryApplication.getDbHelper().getWritableDatabase());
        memos.updateForData(new JSONObject().put("addtime", 100).put("updatetime", 200).put("title", "Shopping")
                .put("content", "milk, eggs").put("checkstate", "1").put("version", 1).put("lastmodified", 200));
        // The second memo has an empty title and a later add time, update time and version.
        memos.updateForData(new JSONObject().put("addtime", 101).put("updatetime", 300).put("title", "")
                .put("content", "call mum").put("checkstate", "0").put("version", 2).put("lastmodified", 300));

        // A plain Activity serves as the caller so the intent Start sends can be read from its
        // shadow, with request 982.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        MemoListActivity.Start(home);
        ShadowActivity.IntentForResult open = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(982, open.requestCode);
        MemoListActivity list = Robolectric.buildActivity(MemoListActivity.class, open.intent).setup().get();
        ListView listView = list.findViewById(R.id.listView);
        assertEquals(2, listView.getAdapter().getCount());

        // The second memo written comes first, and its empty title hides the title view rather
        // than showing a blank line.
        View first = listView.getAdapter().getView(0, null, listView);
        assertEquals(View.GONE, first.findViewById(R.id.title).getVisibility());
        assertEquals("call mum", ((TextView) first.findViewById(R.id.content)).getText().toString());
        // Check state "0" shows unchecked and "1" checked.
        assertFalse(((CheckBox) first.findViewById(R.id.check)).isChecked());
        View second = listView.getAdapter().getView(1, null, listView);
        assertEquals("Shopping", ((TextView) second.findViewById(R.id.title)).getText().toString());
        assertEquals("milk, eggs", ((TextView) second.findViewById(R.id.content)).getText().toString());
        assertTrue(((CheckBox) second.findViewById(R.id.check)).isChecked());
        // DiaryInfo's memo count reads "2", one for each record written.
        assertEquals("2", DiaryInfo.getInstance().getInfoItem(DiaryInfo.INFO_MEMO).getInfo());
    }
}
