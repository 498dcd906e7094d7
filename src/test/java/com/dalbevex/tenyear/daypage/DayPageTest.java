/*
 * Exercises the day page and the screens it leads to, on a database seeded relative to the current
 * month with live, deleted, next-month and last-year diaries. Screens are built with Robolectric
 * and chained by taking each started intent off the queue (follow, mainScreenAt) instead of
 * letting the system launch them. idle advances the main looper so posted work and animations
 * settle. Calendar positions come from a probe CalendarView of the same size (cells), and the
 * marks on days are read back from drawn bitmaps, so the checks look at what is drawn rather than
 * at internal state. The pull-to-refresh test runs real syncs against StandInServer, first signed
 * out and then with tokens fetched over OkHttp.
 */
package com.dalbevex.tenyear.daypage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.StandInServer;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.CalendarActivity;
import com.dalbevex.tenyear.controller.activity.DiarySingleDayActivity;
import com.dalbevex.tenyear.controller.activity.DiaryWeekActivity;
import com.dalbevex.tenyear.controller.activity.MainTabActivity;
import com.dalbevex.tenyear.controller.fragment.DiaryFragment;
import com.dalbevex.tenyear.controller.fragment.DiaryPagerFragment;
import com.dalbevex.tenyear.model.cloud.RijiCloudConnect;
import com.dalbevex.tenyear.model.objects.DateObject;
import com.dalbevex.tenyear.model.objects.DayObject;
import com.dalbevex.tenyear.model.objects.DayObjectWrapper;
import com.dalbevex.tenyear.util.DateUtil;
import com.dalbevex.tenyear.util.LocalMessageCenter;
import com.dalbevex.tenyear.view.CalendarView;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The day page's jobs on a database with diaries in several months, from the main screen's day
 * page where they start there: the calendar drop-down and the week screen, the "more" menu and the
 * calendar screen; the single-day screen with its reloads and pull to sync.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DayPageTest {

    /**
     * The current year and month and the month after them are computed before each test, so the
     * seeded rows and the screens opened on today refer to the same months.
     */
    private int year;
    private int month;
    private int nextYear;
    private int nextMonth;

    @Before
    public void diariesInSeveralMonths() {
        Calendar now = Calendar.getInstance();
        year = now.get(Calendar.YEAR);
        month = now.get(Calendar.MONTH) + 1;
        // December rolls over to January of the next year.
        nextYear = month == 12 ? year + 1 : year;
        nextMonth = month == 12 ? 1 : month + 1;
        // Moving the start year one back puts last year's diary inside the app's range of years.
        // The calendar screen's list also begins in January of that year, which is why its current
        // month sits at index 12 + month - 1.
        Settings.setStartYear(year - 1);
        save(year, month, 3, "alpha");
        save(year, month, 10, "bravo");
        save(year, month, 21, "charlie");
        // The diary is saved, then flagged deleted and saved again, so the 15th keeps a row marked
        // deleted that the screens must treat as no diary.
        DayObjectWrapper deleted = save(year, month, 15, "deleted words");
        deleted.setDelflag(true);
        deleted.save();
        save(nextYear, nextMonth, 2, "echo");
        // Same month and day as bravo, one year earlier, so the single-day page for the 10th shows
        // both.
        save(year - 1, month, 10, "last year");
    }

    private static DayObjectWrapper save(int y, int m, int d, String content) {
        DayObjectWrapper diary = new DayObjectWrapper(new DayObject(new DateObject(y, m, d)));
        diary.setContent(content);
        diary.save();
        return diary;
    }

    private static void idle() {
        // 500 ms of virtual time lets delayed posts and short animations finish; no real time
        // passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The activity the last one started, built from the intent it started it with. */
    private static <T extends Activity> T follow(Activity from, Class<T> screen) {
        // getNextStartedActivity removes the intent from the queue, so consecutive calls see
        // consecutive starts.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    private static DiarySingleDayActivity openDay(int month, int day) {
        // A bare activity serves as the context for the static starter, and follow then takes the
        // intent that starter queued.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DiarySingleDayActivity.ShowDiarySingleDayActivity(host, month, day);
        return follow(host, DiarySingleDayActivity.class);
    }

    /** The main screen, moved to a day the way the app jumps there (ShowDiary). */
    private static ActivityController<MainTabActivity> mainScreenAt(int month, int day) {
        Context context = DiaryApplication.getContext();
        ActivityController<MainTabActivity> main = Robolectric.buildActivity(MainTabActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        MainTabActivity.ShowDiary(main.get(), month, day);
        // ShowDiary starts the main screen again; delivering that intent to the existing instance
        // through newIntent is what moves its page to the day.
        main.newIntent(shadowOf(main.get()).getNextStartedActivity());
        idle();
        return main;
    }

    /** The main screen's day page on show. */
    private static View currentPage(MainTabActivity main) {
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            if (tab instanceof DiaryPagerFragment) {
                DiaryPagerFragment pager = (DiaryPagerFragment) tab;
                for (Fragment page : pager.getChildFragmentManager().getFragments()) {
                    // The pager keeps neighbouring pages alive as well; the page on show is the
                    // one whose kArgDayNum equals the pager's current item.
                    if (page.getArguments().getInt(DiaryFragment.kArgDayNum) == pager.getDiaryPager().getCurrentItem()) {
                        return page.getView();
                    }
                }
            }
        }
        throw new AssertionError("no day page on show");
    }

    /** day -> {x, y, cellWidth, cellHeight} of that month's cells at that size. */
    private static Map<Integer, int[]> cells(int year, int month, int width, int height, boolean vertical) {
        CalendarViewTest.Recorder recorder = new CalendarViewTest.Recorder();
        // A separate probe of the same size and orientation is drawn, so its recorded cells give
        // the positions in the view under test without replacing that view's delegate.
        CalendarView probe = new CalendarView(DiaryApplication.getContext(), null, year, month);
        if (vertical) {
            probe.setOrientation(CalendarView.CALENDAR_VERTICAL);
        }
        probe.setDelegate(recorder);
        probe.layout(0, 0, width, height);
        probe.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
        Map<Integer, int[]> cells = new TreeMap<>();
        for (int[] cell : recorder.cells) {
            // The map is keyed by day; the weekday position is dropped.
            cells.put(cell[0], new int[]{cell[2], cell[3], cell[4], cell[5]});
        }
        return cells;
    }

    private static Bitmap snapshot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The days drawn with a mark around their number (above it, inside the highlight circle). */
    private static Set<Integer> highlighted(CalendarView view, int year, int month) {
        Bitmap bitmap = snapshot(view);
        // The pixel near the bottom-left corner is taken as the plain background colour.
        int background = bitmap.getPixel(2, bitmap.getHeight() - 2);
        Set<Integer> days = new TreeSet<>();
        for (Map.Entry<Integer, int[]> cell : cells(year, month, view.getWidth(), view.getHeight(), false).entrySet()) {
            int[] c = cell.getValue();
            // Samples a quarter of the cell's smaller side above its centre, where the highlight
            // circle sits; any colour other than the background counts as a mark. The cells are
            // always computed in horizontal orientation here.
            if (bitmap.getPixel(c[0], c[1] - Math.min(c[2], c[3]) / 4) != background) {
                days.add(cell.getKey());
            }
        }
        return days;
    }

    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Unlike CalendarViewTest.tap, this does not check whether the down event is consumed.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void tapDay(CalendarView view, int year, int month, int day, boolean vertical) {
        int[] cell = cells(year, month, view.getWidth(), view.getHeight(), vertical).get(day);
        tap(view, cell[0], cell[1]);
    }

    private static List<Integer> ymd(Intent intent) {
        // Missing extras read as 0, so an intent without them fails the list comparison.
        return Arrays.asList(intent.getIntExtra("year", 0), intent.getIntExtra("month", 0), intent.getIntExtra("day", 0));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> rowContents(ListView list) {
        List<String> contents = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, so rows outside the visible area are read
            // too.
            contents.add(text(list.getAdapter().getView(i, null, list), R.id.content));
        }
        return contents;
    }

    private static void chooseMoreItem(View page, int id, int which) {
        page.findViewById(id).performClick();
        // The menu opens as an AlertDialog; which is the item's position in the dialog's list.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, which, which);
        idle();
    }

    @Test
    public void mainScreenDateOpensTheMonthWithItsDiaryDaysArrowsAndAWeekThatLeadsBack() {
        ActivityController<MainTabActivity> controller = mainScreenAt(month, 10);
        MainTabActivity main = controller.get();
        View page = currentPage(main);
        RelativeLayout container = page.findViewById(R.id.calendar);
        View triangle = page.findViewById(R.id.downTrianble);

        // Tapping the date opens the calendar drop-down. The triangle's animation is kept so it
        // can be compared after closing.
        page.findViewById(R.id.diaryDate).performClick();
        idle();
        assertEquals(View.VISIBLE, container.getVisibility());
        // The drop-down's CalendarView is the first child of the container.
        CalendarView calendar = (CalendarView) container.getChildAt(0);
        assertTrue(calendar.isShowing());
        Animation up = triangle.getAnimation();
        assertNotNull(up);
        // the deleted diary of the 15th is no diary day
        assertEquals(Set.of(3, 10, 21), highlighted(calendar, year, month));

        // the arrow on the right moves to the next month with its own diary days
        tap(calendar, calendar.getWidth() - 10, 20);
        // Only the 2nd of next month has a diary.
        assertEquals(Set.of(2), highlighted(calendar, nextYear, nextMonth));
        tapDay(calendar, nextYear, nextMonth, 2, false);
        // This start is taken off the queue but never opened, so the later follow gets the week
        // started from the current month.
        Intent week = shadowOf(main).getNextStartedActivity();
        assertEquals(DiaryWeekActivity.class.getName(), week.getComponent().getClassName());
        assertEquals(Arrays.asList(nextYear, nextMonth, 2), ymd(week));

        // back on this month, a day opens its week, whose diary row leads back to that day
        tap(calendar, 10, 20);
        tapDay(calendar, year, month, 21, false);
        DiaryWeekActivity weekScreen = follow(main, DiaryWeekActivity.class);
        LinearLayout rows = weekScreen.findViewById(R.id.week_diarys);
        View charlie = null;
        // Rows are searched by content, since the order of rows is not what this test checks.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if ("charlie".equals(text(rows.getChildAt(i), R.id.content))) {
                charlie = rows.getChildAt(i);
            }
        }
        charlie.performClick();
        // The row starts the main screen; passing that intent to newIntent moves the page to the
        // 21st.
        controller.newIntent(shadowOf(weekScreen).getNextStartedActivity());
        idle();
        assertEquals(DateUtil.formatForMonthDay(month, 21, false), text(currentPage(main), R.id.diaryDate));

        // a tap beside the calendar closes it and turns the triangle back
        container.performClick();
        assertEquals(View.GONE, container.getVisibility());
        assertFalse(calendar.isShowing());
        // Closing starts a new triangle animation, so the one kept on opening is no longer the one
        // set.
        assertNotSame(up, triangle.getAnimation());
    }

    @Test
    public void weekScreenShowsEachDayOfTheWeekWithItsDiariesAndOpensTheDay() {
        // Wednesday 2023-03-01: the week runs from Sunday Feb 26 to Saturday Mar 4
        save(2023, 2, 25, "before");
        save(2023, 2, 27, "monday");
        save(2023, 3, 1, "wednesday");
        save(2023, 3, 1, "wednesday again");
        // Saved, then deleted: the 2nd shows as a row with empty content.
        save(2023, 3, 2, "removed").delete();
        save(2023, 3, 4, "saturday");
        // The 25th and the 5th lie outside the week and must not appear.
        save(2023, 3, 5, "after");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DiaryWeekActivity.StartActivity(host, 2023, 3, 1);
        DiaryWeekActivity week = follow(host, DiaryWeekActivity.class);

        LinearLayout rows = week.findViewById(R.id.week_diarys);
        // One row per day of the week, plus a second row for the day with two diaries; days
        // without a live diary show empty content.
        int[][] days = {{2, 26}, {2, 27}, {2, 28}, {3, 1}, {3, 1}, {3, 2}, {3, 3}, {3, 4}};
        String[] contents = {"", "monday", "", "wednesday", "wednesday again", "", "", "saturday"};
        List<String> expected = new ArrayList<>();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < days.length; i++) {
            int m = days[i][0];
            int d = days[i][1];
            expected.add(DateUtil.formatForYearMonthDay(2023, m, d) + " " + DateUtil.weekNameForYearMonthDay(2023, m, d)
                    + " | " + contents[i]);
        }
        for (int i = 0; i < rows.getChildCount(); i++) {
            shown.add(text(rows.getChildAt(i), R.id.date) + " | " + text(rows.getChildAt(i), R.id.content));
        }
        // two diaries of one day may come in either order
        if (shown.size() == days.length && shown.get(3).endsWith("again")) {
            // Moving index 4 to index 3 puts the two diaries of that day into the expected order.
            shown.add(3, shown.remove(4));
        }
        assertEquals(expected, shown);

        // Row 7 is the Saturday, whose tap starts the main screen with month 3 and day 4.
        rows.getChildAt(7).performClick();
        Intent main = shadowOf(week).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(3, main.getIntExtra("month", 0));
        assertEquals(4, main.getIntExtra("day", 0));
    }

    @Test
    public void singleDayShowsItsYearsAndReloadsOnAJumpAndAnEdit() {
        DiarySingleDayActivity page = openDay(month, 10);
        ListView list = page.findViewById(R.id.listView);
        // Ten rows for the 10th of this month, one for each year shown; bravo and last year's
        // diary must both be among them.
        assertEquals(10, list.getAdapter().getCount());
        List<String> contents = rowContents(list);
        assertTrue(contents.toString(), contents.contains("bravo") && contents.contains("last year"));

        // search from the "more" menu, whose result 3 jumps to another day
        chooseMoreItem(page.findViewById(R.id.fragment_container), R.id.diaryMoreAction, 5);
        // The search screen is not opened; its result is handed straight back, with code 3 plus a
        // month and a day.
        ShadowActivity.IntentForResult search = shadowOf(page).getNextStartedActivityForResult();
        shadowOf(page).receiveResult(search.intent, 3, new Intent().putExtra("month", nextMonth).putExtra("day", 2));
        idle();
        // The page now shows next month's 2nd, whose list holds echo.
        assertEquals(DateUtil.formatForMonthDay(nextMonth, 2, false), text(page.findViewById(R.id.fragment_container), R.id.diaryDate));
        list = page.findViewById(R.id.listView);
        assertTrue(rowContents(list).contains("echo"));

        // an edit (request 998, result 1) reloads the page
        list.getAdapter().getView(0, null, list).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(998, edit.requestCode);
        // This row is added while the editor is open, so it shows only if the edit result makes
        // the page reload from the database.
        save(year - 1, nextMonth, 2, "written meanwhile");
        shadowOf(page).receiveResult(edit.intent, 1, null);
        idle();
        assertTrue(rowContents((ListView) page.findViewById(R.id.listView)).contains("written meanwhile"));
    }

    @Test
    public void singleDayKeepsOneDayPageWhenRecreated() {
        // The screen is built directly from an explicit intent that carries month and day extras.
        ActivityController<DiarySingleDayActivity> page = Robolectric.buildActivity(DiarySingleDayActivity.class,
                new Intent(DiaryApplication.getContext(), DiarySingleDayActivity.class).putExtra("month", month).putExtra("day", 10)).setup();
        // recreate restores fragments from saved state; the activity must not add a second
        // DiaryFragment on top of the restored one.
        page.recreate();
        idle();
        assertEquals(1, page.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof DiaryFragment).count());
        assertTrue(rowContents((ListView) page.get().findViewById(R.id.listView)).contains("bravo"));
    }

    @Test
    public void moreMenuOpensItsSixScreens() {
        MainTabActivity main = mainScreenAt(month, 10).get();
        View page = currentPage(main);
        // The screens in the order of the menu's items, at indexes 0 to 5.
        String[] screens = {"TodayPhotosActivity", "CalendarActivity", "MemorialListActivity", "MonthPlanActivity",
                "MemoListActivity", "SearchResultActivity"};
        for (int i = 0; i < screens.length; i++) {
            // the info line opens the same menu as the more button
            chooseMoreItem(page, i % 2 == 0 ? R.id.diaryMoreAction : R.id.info, i);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals("com.dalbevex.tenyear.controller.activity." + screens[i], started.getComponent().getClassName());
        }
    }

    @Test
    public void pullToRefreshSyncsAndStopsWithTheNotLoggedInMessageOrOnSuccess() throws Exception {
        // signed out, with the app's client pointed at the stand-in server, as after a language change
        String server = StandInServer.start();
        // resetRijiClient points the client at the server just started; logout makes the first
        // pull run signed out.
        RijiCloudConnect.getInstance().resetRijiClient();
        RijiCloudConnect.getInstance().logout();
        List<String> messages = new ArrayList<>();
        // Every message text is collected, so the not-logged-in message can be found and the whole
        // list shown when an assertion fails.
        DiaryApplication.getLocalBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra(LocalMessageCenter.LOCAL_MESSAGE_TEXT_KEY));
            }
        }, new IntentFilter(LocalMessageCenter.BROADCAST_LOCAL_MESSAGE_KEY));
        DiarySingleDayActivity page = openDay(month, 10);
        SwipeRefreshLayout refresh = page.findViewById(R.id.main_srl);

        for (boolean signedIn : new boolean[]{false, true}) {
            if (signedIn) {
                // The signed-out pull must have reported the not-logged-in message before the
                // tokens are set.
                assertTrue(messages.toString(), messages.contains(page.getString(R.string.msg_sync_error_not_login)));
                // the tokens of the stand-in's account, as the sign-in screen gets them
                OkHttpClient http = new OkHttpClient();
                http.setFollowRedirects(false);
                // Redirects are off so the Location can be read; the auth code is whatever follows
                // the redirect_uri prefix in it.
                String code = http.newCall(new Request.Builder().url(server + "/login").post(new FormEncodingBuilder()
                        .add("redirect_uri", "tenyeardiary://authcode/").add("mail", "user@mail.example")
                        .add("password", "secret1").add("action", "signin").build()).build()).execute().header("Location");
                JSONObject tokens = new JSONObject(http.newCall(new Request.Builder().url(server + "/accesstoken?authcode="
                        + code.substring("tenyeardiary://authcode/".length())).build()).execute().body().string());
                // Storing the tokens signs the app in without going through the sign-in screen.
                RijiCloudConnect.getInstance().updateAccessToken(tokens.getString("accesstoken"), tokens.getString("refreshtoken"));
            }
            long t = SystemClock.uptimeMillis();
            float x = refresh.getWidth() / 2f;
            // A drag from y 10 to 400 in 30-pixel steps, far enough for the widget to be
            // refreshing after the release.
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
            for (int y = 30; y <= 400; y += 30) {
                refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
            }
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, 400, 0));
            assertTrue(refresh.isRefreshing());
            // Robolectric draws no frames, so the spinner's move animation is ended by hand; its end
            // is where the widget calls the page's refresh listener.
            Field spinnerMoved = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
            spinnerMoved.setAccessible(true);
            ((Animation.AnimationListener) spinnerMoved.get(refresh)).onAnimationEnd(null);

            // Waits up to 20 seconds of real time while idling the main looper, so the sync's
            // background work can post its end. The assertion below fails if refreshing never
            // stopped.
            long end = System.currentTimeMillis() + 20000;
            while (refresh.isRefreshing() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertFalse(messages.toString(), refresh.isRefreshing());
        }
        // the sync ran to its end (only a successful one records its time)
        assertNotNull(Settings.getStringValue("KEY_LAST_SYNC_TIME"));
        // Sign out so the tokens set here do not carry into other tests.
        RijiCloudConnect.getInstance().logout();
    }

    @Test
    public void calendarScreenListsEveryMonthDrawsDiaryDaysAndOpensAWeek() {
        MainTabActivity main = mainScreenAt(month, 10).get();
        // Item 1 of the more menu is the calendar screen.
        chooseMoreItem(currentPage(main), R.id.diaryMoreAction, 1);
        CalendarActivity screen = follow(main, CalendarActivity.class);

        ListView list = screen.findViewById(R.id.listView);
        // 120 rows, one per month over ten years, starting in January of the start year.
        assertEquals(120, list.getAdapter().getCount());
        // it opens at the current month
        assertEquals(12 + month - 1, list.getFirstVisiblePosition());
        // The first child on screen is the current month's row, and its CalendarView is the row's
        // first child.
        CalendarView calendar = (CalendarView) ((ViewGroup) list.getChildAt(0)).getChildAt(0);

        // days with a diary's text get a red dot under their number; not the deleted one
        Bitmap bitmap = snapshot(calendar);
        // The dot is sampled 5 dp below each cell's centre, converted to pixels with the display
        // density.
        int offset = (int) (screen.getResources().getDisplayMetrics().density * 5);
        Set<Integer> dotted = new TreeSet<>();
        for (Map.Entry<Integer, int[]> cell : cells(year, month, calendar.getWidth(), calendar.getHeight(), true).entrySet()) {
            // The pixel must equal that exact colour, alpha included; a blended edge pixel would
            // not count.
            if (bitmap.getPixel(cell.getValue()[0], cell.getValue()[1] + offset) == 0xFFFF3063) {
                dotted.add(cell.getKey());
            }
        }
        assertEquals(Set.of(3, 10, 21), dotted);

        // The tap uses cells computed in vertical orientation, matching this screen's calendar.
        tapDay(calendar, year, month, 10, true);
        Intent week = shadowOf(screen).getNextStartedActivity();
        assertEquals(DiaryWeekActivity.class.getName(), week.getComponent().getClassName());
        assertEquals(Arrays.asList(year, month, 10), ymd(week));
    }
}
