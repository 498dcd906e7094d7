/*
 * Drives the memorial list and editor screens under Robolectric as a user would, and reads the
 * results back from rendered rows, the ZMEMORIAL table and the DiaryInfo home counter. The helpers
 * share one pattern: a click opens a dialog or starts an activity, and the main looper is idled so
 * posted work runs. The intent the click started is then replayed into a freshly built activity,
 * since nothing starts it by itself. The first test follows one solar memorial through add,
 * reload, jump, edit and delete. The second adds a lunar one under a Chinese locale and checks its
 * row against the next matching lunar day, worked out here with LunaDateUtil.
 */
package com.dalbevex.tenyear.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.controller.activity.AddMemorialActivity;
import com.dalbevex.tenyear.controller.activity.MemorialListActivity;
import com.dalbevex.tenyear.model.DiaryInfo;
import com.dalbevex.tenyear.util.DateUtil;
import com.dalbevex.tenyear.util.LunaDateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * Memorial days as a user keeps them: add one through the list's add button, see it again in a
 * new list screen, jump to its day, edit it, delete it; and a lunar one, which lands on the
 * solar day of its next occurrence.
 */
@RunWith(RobolectricTestRunner.class)
public class MemorialsTest {

    @Test
    public void aMemorialIsAddedShownAgainJumpedToEditedAndDeleted() {
        ActivityController<MemorialListActivity> list = Robolectric.buildActivity(MemorialListActivity.class).setup();
        // The switch click that follows leaves the memorial saved as not yearly, which the edit
        // step later confirms by finding it unchecked.
        AddMemorialActivity add = add(list, "Wedding", 2015, 5, 20);
        ((Switch) add.findViewById(R.id.everyyear_switch)).performClick();
        // The picked day is shown in DateUtil's year-month-day format with false as the last
        // argument, the same text the list row shows.
        assertEquals(DateUtil.formatForYearMonthDay(2015, 5, 20, false), text(add, R.id.value_date));
        add.findViewById(R.id.toolbar_right).performClick();
        // Saving finishes the editor, but the list only reloads on pause and resume, so the next
        // line must run before the row is read.
        assertTrue(add.isFinishing());
        list.pause().resume();
        // Counted up to the real today, so the expected text changes daily; for example 2015-05-20
        // to 2025-05-20 is 3650 days plus the three leap days of 2016, 2020 and 2024, giving 3653.
        long ago = ChronoUnit.DAYS.between(LocalDate.of(2015, 5, 20), LocalDate.now());
        String row = "Wedding|" + DateUtil.formatForYearMonthDay(2015, 5, 20, false) + "|"
                + String.format(list.get().getString(R.string.past_days), ago);
        assertEquals(row, row(list.get(), 0));
        // The counter is kept as a string; one live memorial makes it "1".
        assertEquals("1", DiaryInfo.getInstance().getInfoItem(DiaryInfo.INFO_MEM).getInfo());

        // A new list screen (as after a restart) shows it again; jump hands its day back.
        MemorialListActivity again = Robolectric.buildActivity(MemorialListActivity.class).setup().get();
        // With memorials present the title carries their count in parentheses.
        assertEquals(list.get().getString(R.string.title_memorial) + "(1)", again.getTitle().toString());
        assertEquals(row, row(again, 0));
        choose(again, 0);
        assertTrue(again.isFinishing());
        // Jump finishes the list with result code 3 and only the month and day as extras; no year
        // is passed back.
        assertEquals(3, shadowOf(again).getResultCode());
        assertEquals(5, shadowOf(again).getResultIntent().getIntExtra("month", 0));
        assertEquals(20, shadowOf(again).getResultIntent().getIntExtra("day", 0));

        // Edit: the editor opens with the stored name and date; the change replaces the row.
        choose(list.get(), 1);
        // Edit starts the editor with the stored memorial in its intent; replaying that intent
        // shows what the editor loads from it.
        Intent editIntent = shadowOf(list.get()).getNextStartedActivity();
        AddMemorialActivity edit = Robolectric.buildActivity(AddMemorialActivity.class, editIntent).setup().get();
        assertEquals("Wedding", ((EditText) edit.findViewById(R.id.value_dayname)).getText().toString());
        assertFalse(((Switch) edit.findViewById(R.id.everyyear_switch)).isChecked());
        ((EditText) edit.findViewById(R.id.value_dayname)).setText("Anniversary");
        edit.findViewById(R.id.toolbar_right).performClick();
        list.pause().resume();
        // Still one row, so saving an edit replaces the memorial instead of adding one.
        assertEquals(1, list(list.get()).getAdapter().getCount());
        assertTrue(row(list.get(), 0).startsWith("Anniversary|"));

        // Delete asks first; its Delete button removes the memorial and the home count follows.
        choose(list.get(), 2);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm dialog's Delete is its negative button.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // With no memorials left the list has no adapter at all rather than an empty one, and the
        // title drops its count.
        assertEquals(null, list(list.get()).getAdapter());
        assertEquals(list.get().getString(R.string.title_memorial), list.get().getTitle().toString());
        assertEquals("0", DiaryInfo.getInstance().getInfoItem(DiaryInfo.INFO_MEM).getInfo());
        // Deleting only marks the record: it stays in ZMEMORIAL under its edited name with
        // ZDELFLAG 1, and it is the table's only row.
        try (Cursor c = DiaryApplication.getDbHelper().getReadableDatabase()
                .rawQuery("select ZDAYNAME, ZDELFLAG from ZMEMORIAL", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Anniversary", c.getString(0));
            assertEquals(1, c.getInt(1));
            assertFalse(c.moveToNext());
        }
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void aLunarMemorialLandsOnTheSolarDayOfItsNextOccurrence() {
        ActivityController<MemorialListActivity> list = Robolectric.buildActivity(MemorialListActivity.class).setup();
        // 2025-01-29 was the first day of the first lunar month.
        AddMemorialActivity add = add(list, "春节", 2025, 1, 29);
        // Under the zh-rCN qualifier the lunar option is shown, and its title names the picked
        // day's lunar date.
        assertEquals(View.VISIBLE, add.findViewById(R.id.lunaCell).getVisibility());
        assertEquals("使用农历正月初一", text(add, R.id.title_luna));
        ((Switch) add.findViewById(R.id.luna_switch)).performClick();
        // Choosing lunar disables the yearly switch; the edit step below finds it checked.
        assertFalse(add.findViewById(R.id.everyyear_switch).isEnabled());
        add.findViewById(R.id.toolbar_right).performClick();
        try (Cursor c = DiaryApplication.getDbHelper().getReadableDatabase()
                .rawQuery("select ZYEAR, ZMONTH, ZDAY, ZISLUNA from ZMEMORIAL", null)) {
            assertTrue(c.moveToFirst());
            // A lunar memorial is stored with year 0 and the lunar month and day, 1 and 1, with
            // ZISLUNA 1, not the solar date that was picked.
            assertEquals("0 1 1 1", c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2) + " " + c.getInt(3));
        }

        list.pause().resume();
        // The next first day of the first lunar month, today or later.
        LocalDate next = LocalDate.now().minusDays(1);
        int[] luna;
        // Starting a day early and stepping first makes today the first candidate; the loop stops
        // at the first non-leap first day of the first month, which comes within about a year.
        do {
            next = next.plusDays(1);
            luna = LunaDateUtil.getLunaMonthDay(next.getYear(), next.getMonthValue(), next.getDayOfMonth());
        } while (luna[0] != 1 || luna[1] != 1 || luna[3] != 0);
        long days = ChronoUnit.DAYS.between(LocalDate.now(), next);
        // Zero days shows the today text; otherwise the todays format fills in the count.
        String after = days == 0 ? list.get().getString(R.string.action_today)
                : String.format(list.get().getString(R.string.todays), days);
        // The date column shows the lunar name, not a solar date.
        assertEquals("春节|正月初一|" + after, row(list.get(), 0));

        // Editing keeps it lunar and yearly.
        choose(list.get(), 1);
        AddMemorialActivity edit = Robolectric.buildActivity(AddMemorialActivity.class,
                shadowOf(list.get()).getNextStartedActivity()).setup().get();
        assertTrue(((Switch) edit.findViewById(R.id.luna_switch)).isChecked());
        assertTrue(((Switch) edit.findViewById(R.id.everyyear_switch)).isChecked());
        assertEquals("使用农历正月初一", text(edit, R.id.title_luna));

        choose(list.get(), 0);
        // Jump hands back the solar month and day of that next occurrence, not the stored 1 and 1.
        assertEquals(3, shadowOf(list.get()).getResultCode());
        assertEquals(next.getMonthValue(), shadowOf(list.get()).getResultIntent().getIntExtra("month", 0));
        assertEquals(next.getDayOfMonth(), shadowOf(list.get()).getResultIntent().getIntExtra("day", 0));
    }

    /** Opens the editor through the list's add button, names it and picks the date. */
    private static AddMemorialActivity add(ActivityController<MemorialListActivity> list, String name, int y, int m, int d) {
        // The add button shares the toolbar_right id with the editor's save button.
        list.get().findViewById(R.id.toolbar_right).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(AddMemorialActivity.class.getName(), intent.getComponent().getClassName());
        AddMemorialActivity add = Robolectric.buildActivity(AddMemorialActivity.class, intent).setup().get();
        ((EditText) add.findViewById(R.id.value_dayname)).setText(name);
        add.findViewById(R.id.dateCell).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // DatePickerDialog months are zero-based, so May, given as 5, is passed as 4.
        picker.updateDate(y, m - 1, d);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the picker's callback update the editor before the caller reads its fields.
        idle();
        return add;
    }

    /** Taps the first row and picks an action: 0 jump, 1 edit, 2 delete. */
    private static void choose(MemorialListActivity activity, int action) {
        ListView listView = list(activity);
        // Clicking position 0 opens the action dialog; clickOnItem then picks the action by its
        // index.
        listView.performItemClick(null, 0, 0);
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
        idle();
    }

    private static ListView list(MemorialListActivity activity) {
        return activity.findViewById(R.id.listView);
    }

    /** A row as shown: name|date|days. */
    private static String row(MemorialListActivity activity, int position) {
        ListView listView = list(activity);
        // Builds a fresh row from the adapter instead of reading an on-screen view, so it reflects
        // the adapter's current data.
        View row = listView.getAdapter().getView(position, null, listView);
        return ((TextView) row.findViewById(R.id.name)).getText() + "|" + ((TextView) row.findViewById(R.id.date)).getText()
                + "|" + ((TextView) row.findViewById(R.id.after)).getText();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs everything posted to the main looper so far; dialogs and reloads show their effects
        // only after this.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
