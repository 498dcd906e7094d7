/*
 * Exercises the bill book through its screens: bills go in through MoneyInputActivity's keypad and
 * come back as results to MonthlyBillActivity, which redraws its header, chart and day rows.
 * MoneySummaryActivity hands a chosen month back the same way. Helpers drive each screen the way a
 * user would: type maps characters to keys, pick taps a category cell, and tapBill taps a bill
 * row. openInput and returnResult pair each started screen with the result it sends back. Static
 * singletons are reset before every test and any sign-in is undone after it. The server and
 * sign-in come from CloudTestSupport, reached by reflection.
 */
package com.dalbevex.tenyear.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.RijiSyncActivity;
import com.dalbevex.tenyear.model.cloud.RijiCloudConnect;
import com.dalbevex.tenyear.money.activity.MoneyInputActivity;
import com.dalbevex.tenyear.money.activity.MoneySummaryActivity;
import com.dalbevex.tenyear.money.activity.MonthlyBillActivity;
import com.dalbevex.tenyear.money.item.MoneyCategoryItem;
import com.dalbevex.tenyear.money.model.MoneyBillModel;
import com.dalbevex.tenyear.money.tools.MoneyBillManager;
import com.dalbevex.tenyear.money.tools.MoneyCategoryUtil;
import com.dalbevex.tenyear.money.tools.MoneyDataHelper;
import com.dalbevex.tenyear.util.DateUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * The bill book against the stand-in server: bills entered on the keypad, the month screen (totals,
 * days, edit, delete, month picker), the year summary; the keypad's rules; the category pages.
 */
@RunWith(RobolectricTestRunner.class)
public class MoneyBillTest {

    @Before
    public void setUp() throws Exception {
        // The helper keeps its category lists for the process, the bill manager its database; each
        // test starts from this app's.
        for (Class<?> c : new Class<?>[]{MoneyDataHelper.class, MoneyBillManager.class}) {
            // Clearing the static INSTANCE fields makes the next getInstance() build fresh objects
            // for this test's application, instead of reusing category lists and a database from
            // an earlier test.
            Field instance = c.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @After
    public void tearDown() {
        // Only the first test signs in; logging out here keeps the next test from starting
        // authorized.
        if (RijiCloudConnect.getInstance().isAuthorized()) {
            RijiCloudConnect.getInstance().logout();
        }
    }

    @Test
    public void enterListEditDeleteAndYearSummary() throws Exception {
        cloud("startServer");
        RijiSyncActivity account = Robolectric.buildActivity(RijiSyncActivity.class).setup().get();
        account.findViewById(R.id.cell_account).performClick();
        // The trailing "create" makes the sign-in register a new account, and nanoTime keeps the
        // mail address unused.
        cloud("signIn", account, "money" + System.nanoTime() + "@mail.example", "secret9", "create");
        // The sync row reads sync_last_at once the first sync after sign-in has finished.
        waitFor(() -> text(account, R.id.setting_value_sync).startsWith(account.getString(R.string.sync_last_at)));

        // error starts as "pending" so the wait can tell a finished sync from one still running; a
        // null error after that means success.
        String[] error = {"pending"};
        MoneyDataHelper.getInstance().sync(e -> error[0] = e);
        waitFor(() -> !"pending".equals(error[0]));
        assertNull(error[0]);
        // The sync stored the server's categories under KEY_MONEY_CATEGORY: five income ones, and
        // every icon name must resolve to a drawable of this app.
        assertEquals(5, MoneyCategoryUtil.IncomeCategoryList().size());
        assertTrue(Settings.getStringValue("KEY_MONEY_CATEGORY").contains("\"money_salary\""));
        List<MoneyCategoryItem> categories = new ArrayList<>(MoneyCategoryUtil.ExpendCategoryList());
        categories.addAll(MoneyCategoryUtil.IncomeCategoryList());
        for (MoneyCategoryItem c : categories) {
            assertTrue(c.iconName, account.getResources().getIdentifier(c.iconName, "drawable", account.getPackageName()) != 0);
        }

        Intent start = new Intent(account, MonthlyBillActivity.class).putExtra("year", 2024).putExtra("month", 3);
        MonthlyBillActivity month = Robolectric.buildActivity(MonthlyBillActivity.class, start).setup().get();
        // Three bills: Lunch 12.5 and Transport 3+2=5 on the 5th, Salary 3000 on the 7th.
        enter(month, MoneyBillModel.BILL_DIRECTION_EXPEND, "Food", "12.5", "Lunch", 5);
        enter(month, MoneyBillModel.BILL_DIRECTION_EXPEND, "Transport", "3+2=", "", 5);
        enter(month, MoneyBillModel.BILL_DIRECTION_INCOME, "Salary", "3000", "March pay", 7);

        // Header: month 3, income 3000, expense 12.5 + 5 = 17.5. The four rows are the header, the
        // chart at position 1, then one row per day with the later day first.
        assertEquals("3|3000|17.5", header(month));
        assertEquals(4, rows(month).getCount());
        assertEquals(DateUtil.formatForMonthDay(2024, 3, 7) + "[March pay +3000]", day(month, 2));
        assertEquals(DateUtil.formatForMonthDay(2024, 3, 5) + "[Lunch -12.5, Transport -5]", day(month, 3));

        // Item 0 of the bill's dialog edits the bill, and the edit screen opens with its amount
        // and memo.
        tapBill(month, 3, "Lunch");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        MoneyInputActivity edit = openInput(month);
        assertEquals("12.5", text(edit, R.id.amountLabel));
        assertEquals("Lunch", text(edit, R.id.money_memo));
        // Three backs turn 12.5 into 1 and 8 makes it 18, so the expense becomes 18 + 5 = 23.
        type(edit, "<<<8");
        save(month, edit);
        assertEquals("3|3000|23", header(month));
        assertEquals(DateUtil.formatForMonthDay(2024, 3, 5) + "[Lunch -18, Transport -5]", day(month, 3));

        tapBill(month, 3, "Transport");
        // Item 1 asks to delete; the confirmation's negative button is the one that deletes,
        // leaving 18.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> header(month).equals("3|3000|18"));
        // After a change the month screen passes on result 19, the code the input screen sets on
        // save.
        assertEquals(19, shadowOf(month).getResultCode());
        // The deleted Transport row stays in the table with ZDELFLAG 1 and its empty label; both
        // expenses carry direction 2 and the salary direction 1 with category 101.
        try (Cursor c = DiaryApplication.getDbHelper().getReadableDatabase().rawQuery(
                "SELECT ZLABEL, ZAMOUNT, ZDIRECTION, ZBILL_CATEGORY, ZDELFLAG FROM ZMONEYBILL ORDER BY ZBILL_ID", null)) {
            List<String> stored = new ArrayList<>();
            while (c.moveToNext()) {
                stored.add(c.getString(0) + " " + c.getFloat(1) + " " + c.getInt(2) + " " + c.getInt(3) + " " + c.getInt(4));
            }
            assertEquals("[Lunch 18.0 2 1 0,  5.0 2 2 1, March pay 3000.0 1 101 0]", stored.toString());
        }

        // The month picker moves the screen to an empty April; the year summary brings March back.
        rows(month).getAdapter().getView(0, null, rows(month)).findViewById(R.id.monthArea).performClick();
        // Only the month is changed to 4, so the screen shows April 2024 with nothing but its
        // header and chart rows.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) picker.findViewById(R.id.monthPicker)).setValue(4);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4|0|0", header(month));
        assertEquals(2, rows(month).getCount());

        month.findViewById(R.id.toolbar_right).performClick();
        // toolbar_right starts the year summary for a result; its intent carries the year on
        // screen.
        Intent request = shadowOf(month).peekNextStartedActivityForResult().intent;
        assertEquals(2024, request.getIntExtra("year", 0));
        MoneySummaryActivity summary = Robolectric.buildActivity(MoneySummaryActivity.class, request).setup().get();
        // Year totals: 3000 in, 18 out, balance 3000 − 18 = 2982. Only March has bills, so there
        // is one month row.
        assertEquals("3000|18|2982", text(summary, R.id.money_income_value) + "|" + text(summary, R.id.money_expend_value)
                + "|" + text(summary, R.id.money_balance_value));
        ListView months = summary.findViewById(R.id.listView);
        assertEquals(1, months.getCount());
        View march = months.getAdapter().getView(0, null, months);
        assertEquals(DateUtil.formatForMonth(3) + " 3000 18 2982", text(march, R.id.month_name) + " " + text(march, R.id.month_income)
                + " " + text(march, R.id.month_expend) + " " + text(march, R.id.month_balance));
        // Tapping a month finishes the summary with result 202403 for March 2024, which the month
        // screen uses to switch back to March.
        months.performItemClick(march, 0, 0);
        assertTrue(summary.isFinishing());
        assertEquals(202403, shadowOf(summary).getResultCode());
        returnResult(month, summary);
        assertEquals("3|3000|18", header(month));
        assertEquals(DateUtil.formatForYearMonth(2024, 3), text(month, R.id.toolbar_title));
    }

    @Test
    public void keypadTakesOneOperatorTwoDecimalsAndBacksToZero() {
        seedCategories();
        MoneyInputActivity input = newInput(MoneyBillModel.BILL_DIRECTION_EXPEND);
        // The keypad stays hidden until a category is picked.
        assertEquals(View.GONE, input.findViewById(R.id.keyword).getVisibility());
        pick(input, "Food");
        assertEquals(View.VISIBLE, input.findViewById(R.id.keyword).getVisibility());

        // Leading zeros are dropped, so 0057 shows 57. A second dot is ignored and digits stop
        // after two decimals, so ..123 adds only .12.
        type(input, "0057");
        assertEquals("57", text(input, R.id.amountLabel));
        type(input, "..123");
        assertEquals("57.12", text(input, R.id.amountLabel));
        // An operator typed after another replaces it: +- leaves 57.12-.
        type(input, "+-");
        assertEquals("57.12-", text(input, R.id.amountLabel));
        type(input, "7");
        // While an expression is pending, the done key reads = instead of its done text.
        assertEquals("=", text(input, R.id.keybordDone));
        // A new operator first evaluates 57.12-7 to 50.12 and then appends +3; = gives 53.12 and
        // restores the done text.
        type(input, "+3");
        assertEquals("50.12+3", text(input, R.id.amountLabel));
        type(input, "=");
        assertEquals("53.12", text(input, R.id.amountLabel));
        assertEquals(input.getString(R.string.money_keybord_done), text(input, R.id.keybordDone));
        // Five backs remove all five characters of 53.12 and leave 0, not an empty label; done on
        // 0 saves nothing, so the screen stays open.
        type(input, "<<<<<");
        assertEquals("0", text(input, R.id.amountLabel));
        type(input, "=");
        assertFalse(input.isFinishing());
    }

    @Test
    public void amountsKeepTheirDotInACommaLocaleAndDigitsStayAscii() throws Exception {
        seedCategories();
        // The bill goes straight into the manager's database, so this test needs no server.
        MoneyBillManager.getInstance().insertBillModel(new JSONObject("{\"id\":1,\"year\":2024,\"month\":3,\"day\":5,"
                + "\"direction\":2,\"bill_category\":1,\"amount\":12.5,\"label\":\"Lunch\",\"mtime\":\"2024-03-05 10:00:00\"}"));
        Locale old = Locale.getDefault();
        try {
            // German formats decimals with a comma, yet the chart data and the edit screen must
            // keep 12.5, and 12.5 + 1 + 2 must show 15.5.
            Locale.setDefault(Locale.GERMANY);
            Intent start = new Intent(DiaryApplication.getContext(), MonthlyBillActivity.class).putExtra("year", 2024).putExtra("month", 3);
            MonthlyBillActivity month = Robolectric.buildActivity(MonthlyBillActivity.class, start).setup().get();
            WebView chart = rows(month).getAdapter().getView(1, null, rows(month)).findViewById(R.id.webView);
            assertTrue(shadowOf(chart).getLastLoadDataWithBaseURL().data.contains("[\"12.5\"]"));
            MoneyInputActivity edit = Robolectric.buildActivity(MoneyInputActivity.class,
                    new Intent(DiaryApplication.getContext(), MoneyInputActivity.class).putExtra("bill_id", 1)).setup().get();
            assertEquals("12.5", text(edit, R.id.amountLabel));
            type(edit, "+1+2=");
            assertEquals("15.5", text(edit, R.id.amountLabel));

            // Persian defaults to its own digits; the label must still show 12 in ASCII digits.
            Locale.setDefault(new Locale("fa"));
            MoneyInputActivity input = newInput(MoneyBillModel.BILL_DIRECTION_EXPEND);
            pick(input, "Food");
            type(input, "7+5=");
            assertEquals("12", text(input, R.id.amountLabel));
        } finally {
            Locale.setDefault(old);
        }
    }

    @Test
    public void theOtherCategoryPageDropsThePickedCategory() {
        seedCategories();
        MoneyInputActivity input = newInput(MoneyBillModel.BILL_DIRECTION_EXPEND);
        pick(input, "Food");
        type(input, "5");
        ViewPager pager = input.findViewById(R.id.categoryPager);
        // Page 1 holds the income categories, so turning to it drops Food while the typed 5 stays.
        pager.setCurrentItem(1);
        // No expense category may go with an income bill: the keypad waits for an income category.
        assertEquals(View.GONE, input.findViewById(R.id.keyword).getVisibility());
        assertEquals(-1, highlighted(input));
        pick(input, "Salary");
        assertEquals(View.VISIBLE, input.findViewById(R.id.keyword).getVisibility());
        assertEquals(101, highlighted(input));
        assertEquals("5", text(input, R.id.amountLabel));
        // switchExpend goes back to expenses, where nothing is picked yet.
        input.findViewById(R.id.switchExpend).performClick();
        assertEquals(View.GONE, input.findViewById(R.id.keyword).getVisibility());
        assertEquals(-1, highlighted(input));
    }

    // --- the screens as a user works them ---

    private static void enter(MonthlyBillActivity month, int direction, String category, String keys, String memo, int day) throws Exception {
        // The input screen is started for a result from the month screen; openInput builds it from
        // that pending intent.
        MoneyInputActivity.StartWithDirection(month, direction);
        MoneyInputActivity input = openInput(month);
        pick(input, category);
        type(input, keys);
        ((EditText) input.findViewById(R.id.money_memo)).setText(memo);
        input.findViewById(R.id.keybordDate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from 0, so 2 is March.
        date.updateDate(2024, 2, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving waits for the input screen and hands its result to the month screen, which then
        // redraws.
        save(month, input);
    }

    private static MoneyInputActivity openInput(Activity from) {
        // Peeks rather than takes the pending request, so returnResult can take it later and
        // deliver the result to it.
        Intent request = shadowOf(from).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(MoneyInputActivity.class, request).setup().get();
    }

    private static MoneyInputActivity newInput(int direction) {
        // Started without a parent activity, so no result is delivered anywhere.
        Intent intent = new Intent(DiaryApplication.getContext(), MoneyInputActivity.class).putExtra("direction", direction);
        return Robolectric.buildActivity(MoneyInputActivity.class, intent).setup().get();
    }

    /** Done, the server's answer, and the screen's result handed to the one that started it. */
    private static void save(Activity from, MoneyInputActivity input) throws Exception {
        // = with no expression pending saves. The screen finishes only after the server answers,
        // hence the wait, and its result must be 19.
        type(input, "=");
        waitFor(input::isFinishing);
        assertEquals(19, shadowOf(input).getResultCode());
        returnResult(from, input);
    }

    private static void returnResult(Activity from, Activity child) {
        // Takes the latest start-for-result of from and delivers the child's result code and
        // intent to it, then runs whatever that posts.
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(MoneyInputActivity input, String keys) {
        int[] digits = {R.id.number0, R.id.number1, R.id.number2, R.id.number3, R.id.number4,
                R.id.number5, R.id.number6, R.id.number7, R.id.number8, R.id.number9};
        for (char k : keys.toCharArray()) {
            // Digits, '.', '+', '-' and '<' map to their keys; any other character, usually '=',
            // presses the done key.
            int id = Character.isDigit(k) ? digits[k - '0'] : k == '.' ? R.id.keybordDot : k == '+' ? R.id.keybordPlus
                    : k == '-' ? R.id.keybordSub : k == '<' ? R.id.keybordBack : R.id.keybordDone;
            input.findViewById(id).performClick();
        }
    }

    /** Taps a category cell on the pager's pages. */
    private static void pick(MoneyInputActivity input, String name) {
        // Searches both pages and clicks with a fresh cell view from the adapter; fails when no
        // page has the name.
        for (GridView grid : grids(input)) {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if (name.equals(((MoneyCategoryItem) grid.getAdapter().getItem(i)).name)) {
                    grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                    return;
                }
            }
        }
        throw new AssertionError("no category " + name);
    }

    /** The category whose cell is drawn selected on either page, or -1. */
    private static int highlighted(MoneyInputActivity input) {
        // A cell counts as selected when its icon wrap's background was made from
        // circle_background_blue; if several match, the last one's categoryId wins.
        int found = -1;
        for (GridView grid : grids(input)) {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                View cell = grid.getAdapter().getView(i, null, grid);
                if (shadowOf(cell.findViewById(R.id.iconWrap).getBackground()).getCreatedFromResId() == R.drawable.circle_background_blue) {
                    found = ((MoneyCategoryItem) cell.getTag()).categoryId;
                }
            }
        }
        return found;
    }

    private static List<GridView> grids(MoneyInputActivity input) {
        // Idling first lets the pager build its pages; there must be exactly two, expense then
        // income.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = input.findViewById(R.id.categoryPager);
        List<GridView> grids = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            grids.add((GridView) pager.getChildAt(i));
        }
        assertEquals(2, grids.size());
        return grids;
    }

    private static void seedCategories() {
        // Food is id 1 with direction 2 (expense) and Salary is id 101 with direction 1 (income),
        // enough for both pager pages.
        Settings.setStringValue("KEY_MONEY_CATEGORY", "[{\"id\":1,\"direction\":2,\"icon_name\":\"money_food\",\"name\":\"Food\"},"
                + "{\"id\":101,\"direction\":1,\"icon_name\":\"money_salary\",\"name\":\"Salary\"}]");
    }

    private static ListView rows(MonthlyBillActivity month) {
        return month.findViewById(R.id.listView);
    }

    /** The month header as "month|income|expense". */
    private static String header(MonthlyBillActivity month) {
        // Row 0 of the month list is the header.
        View v = rows(month).getAdapter().getView(0, null, rows(month));
        return text(v, R.id.monthTitle) + "|" + text(v, R.id.incomeValue) + "|" + text(v, R.id.expendValue);
    }

    /** A day row as its date and its bills "label amount", in the order shown. */
    private static String day(MonthlyBillActivity month, int position) {
        View v = rows(month).getAdapter().getView(position, null, rows(month));
        ViewGroup bills = v.findViewById(R.id.moneyDayContainer);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < bills.getChildCount(); i++) {
            shown.add(text(bills.getChildAt(i), R.id.bill_label) + " " + text(bills.getChildAt(i), R.id.bill_amount));
        }
        // Sorting makes the comparison independent of the order the bills are drawn in.
        shown.sort(null);
        return text(v, R.id.bill_date) + shown;
    }

    private static void tapBill(MonthlyBillActivity month, int position, String label) {
        // Clicks the first bill in that day row whose label matches, which opens the edit/delete
        // dialog.
        ViewGroup bills = rows(month).getAdapter().getView(position, null, rows(month)).findViewById(R.id.moneyDayContainer);
        for (int i = 0; i < bills.getChildCount(); i++) {
            if (label.equals(text(bills.getChildAt(i), R.id.bill_label))) {
                bills.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no bill " + label);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Calls CloudTestSupport (package-private in cloud/): startServer, signIn. */
    private static void cloud(String name, Object... args) throws Exception {
        // Matches by name and argument count, first hit wins. The cause of an
        // InvocationTargetException is rethrown, so an assertion failing inside surfaces as
        // itself.
        for (Method m : Class.forName("com.dalbevex.tenyear.cloud.CloudTestSupport").getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    m.invoke(null, args);
                    return;
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof Error) {
                        throw (Error) e.getCause();
                    }
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Same polling as elsewhere: looper time advances in 100 ms steps with short real sleeps,
        // and the wait fails after 30 s of real time.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
