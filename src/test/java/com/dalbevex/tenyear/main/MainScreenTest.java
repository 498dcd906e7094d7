/*
 * Exercises MainTabActivity under Robolectric: the launcher intent, its three tabs, the pager of
 * day pages, the home list, back handling, ShowDiary, background detection and sign-in. Static
 * helpers find fragments through the fragment managers and build rows straight from adapters.
 * idle() runs posted main-looper work after each action so views reflect it. Screens the main
 * activity starts never run on their own here; each test builds them from the started intent or
 * hands their result back with receiveResult. The sign-in test also talks HTTP to the server
 * StandInServer.start() returns, and logs the client out afterwards.
 */
package com.dalbevex.tenyear.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.StandInServer;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.EditDiaryActivity;
import com.dalbevex.tenyear.controller.activity.MainTabActivity;
import com.dalbevex.tenyear.controller.activity.SearchResultActivity;
import com.dalbevex.tenyear.controller.activity.lock.ValidateLockActivity;
import com.dalbevex.tenyear.controller.fragment.DiaryFragment;
import com.dalbevex.tenyear.controller.fragment.DiaryPagerFragment;
import com.dalbevex.tenyear.controller.fragment.HomeFragment;
import com.dalbevex.tenyear.model.FastSyncClient;
import com.dalbevex.tenyear.model.cloud.RijiCloudConnect;
import com.dalbevex.tenyear.model.manager.PhotoDataManager;
import com.dalbevex.tenyear.model.objects.DateObject;
import com.dalbevex.tenyear.model.objects.DayObject;
import com.dalbevex.tenyear.model.objects.DayObjectWrapper;
import com.dalbevex.tenyear.model.rijicloud.RijiAuthActivity;
import com.dalbevex.tenyear.util.DateUtil;
import com.dalbevex.tenyear.widgets.CustomTabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * The main screen as the launcher opens it: its three tabs, the diary pages, the home list, back,
 * ShowDiary, the background flag and the login started from the settings tab.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Saves through the model wrapper directly, without the editor, so screens built afterwards
     * load the text from storage.
     */
    static void saveDiary(int year, int month, int day, String text) {
        DayObjectWrapper wrapper = new DayObjectWrapper(new DayObject(new DateObject(year, month, day)));
        wrapper.setContent(text);
        wrapper.save();
    }

    static ActivityController<MainTabActivity> start() {
        // setup creates, starts and resumes the activity; idling afterwards lets posted fragment
        // and adapter work finish before tests read views.
        ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class).setup();
        idle();
        return controller;
    }

    /**
     * Returns the first DiaryPagerFragment attached to the activity, or null when there is none;
     * callers use the result without checking.
     */
    static DiaryPagerFragment diaryPager(MainTabActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DiaryPagerFragment) {
                return (DiaryPagerFragment) f;
            }
        }
        return null;
    }

    /** The list of the diary page with the given day number, as it is on screen. */
    static ListView page(MainTabActivity activity, int dayNum) {
        for (Fragment f : diaryPager(activity).getChildFragmentManager().getFragments()) {
            // The pager may hold more than the current page, so the page is picked by its
            // day-number argument.
            if (f instanceof DiaryFragment && f.getArguments().getInt(DiaryFragment.kArgDayNum) == dayNum) {
                return f.getView().findViewById(R.id.listView);
            }
        }
        return null;
    }

    static ListView homeList(MainTabActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) {
                return f.getView().findViewById(R.id.listView);
            }
        }
        return null;
    }

    /** The row the page's adapter builds for the given year. */
    static View rowOfYear(ListView list, int year) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are DayObjects, and a year can have no row for a day such as Feb 29, so the
            // row is found by its date's year rather than by position.
            if (((DayObject) list.getAdapter().getItem(i)).date.year == year) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        return null;
    }

    @Test
    public void opensOnTheDiaryTabAtTodayWithARowPerYear() {
        int year = DateUtil.currentYear();
        // Start year three back; the number of rows also depends on Settings.getEndYear.
        Settings.setStartYear(year - 3);
        DateObject today = DateObject.dateOfDayNum(DateUtil.todayNum());
        saveDiary(year - 2, today.month, today.day, "Two years ago today");
        PhotoDataManager photos = new PhotoDataManager(DiaryApplication.getDbHelper().getWritableDatabase());
        // A photo filed under last year's same month and day, a year with no diary, to check the
        // thumbnail strip.
        assertTrue(photos.addAsset(photos.getNewPhotoPathForYMD(year - 1, today.month, today.day, "jpg"), 0));

        // The app starts as the launcher starts it.
        Intent launch = DiaryApplication.getContext().getPackageManager()
                .getLaunchIntentForPackage(DiaryApplication.getContext().getPackageName());
        // The package's launcher intent resolves to MainTabActivity.
        assertEquals(MainTabActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class, launch).setup();
        MainTabActivity activity = controller.get();
        idle();
        CustomTabLayout tabs = activity.findViewById(R.id.tab);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Home", ((TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.tab_title)).getText().toString());
        assertEquals("Settings", ((TextView) tabs.getTabAt(2).getCustomView().findViewById(R.id.tab_title)).getText().toString());
        // The screen opens on pager item 1, the diary tab between Home and Settings, and the day
        // pager sits on today's day number.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(DateUtil.todayNum(), diaryPager(activity).getDiaryPager().getCurrentItem());

        ListView list = page(activity, DateUtil.todayNum());
        int rows = 0;
        for (int y = Settings.getStartYear(); y <= Settings.getEndYear(); y++) {
            // On Feb 29 only leap years get a row; every other day has a row for each year. For
            // example, years 2021 to 2030 on Feb 29 give 2, for 2024 and 2028.
            if (today.month != 2 || today.day != 29 || DateUtil.isRunnian(y)) {
                rows++;
            }
        }
        assertEquals(rows, list.getAdapter().getCount());
        assertEquals("Two years ago today",
                ((TextView) rowOfYear(list, year - 2).findViewById(R.id.content)).getText().toString());
        // A year without a diary has an empty row, with that day's photo as a thumbnail.
        assertEquals("", ((TextView) rowOfYear(list, year - 1).findViewById(R.id.content)).getText().toString());
        assertEquals(1, ((ViewGroup) rowOfYear(list, year - 1).findViewById(R.id.photos)).getChildCount());
        assertEquals(0, ((ViewGroup) rowOfYear(list, year - 2).findViewById(R.id.photos)).getChildCount());

        // Tapping the year's row opens the editor with that day, request 998.
        rowOfYear(list, year - 2).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EditDiaryActivity.class.getName(), started.intent.getComponent().getClassName());
        // A row click starts EditDiaryActivity for result 998, with that year's DayObject in the
        // "diary" extra.
        assertEquals(998, started.requestCode);
        DayObject diary = started.intent.getParcelableExtra("diary");
        assertEquals("Two years ago today", diary.content);
        assertEquals(year - 2, diary.date.year);

        // Written and saved there, the text shows in the row once the main screen is back on top.
        // The intent goes through a parcel, as between activities, so the editor has its own copy.
        Parcel parcel = Parcel.obtain();
        started.intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The editor is built from the copy read out of the parcel, not from the started intent
        // itself.
        EditDiaryActivity editor = Robolectric.buildActivity(EditDiaryActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup().get();
        idle();
        ((EditText) editor.findViewById(R.id.diary_text)).setText("Two years ago today, and more");
        editor.findViewById(R.id.save).performClick();
        idle();
        // The editor's result is passed to the main activity by hand, and pause and resume let it
        // reload before the page is read again.
        shadowOf(activity).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        controller.pause().resume();
        idle();
        // The page is looked up again, since the reload may have replaced the page's views.
        assertEquals("Two years ago today, and more", ((TextView) rowOfYear(page(activity, DateUtil.todayNum()), year - 2)
                .findViewById(R.id.content)).getText().toString());
    }

    @Test
    public void aDayChosenInAScreenItStartedOpensOnTheDiaryTab() {
        MainTabActivity activity = start().get();
        ViewPager tabs = activity.findViewById(R.id.pager);
        // Item 0 is the Home tab.
        tabs.setCurrentItem(0);
        // The home list's all-photos row, whose viewer can jump to a photo's day (result 3).
        ListView list = homeList(activity);
        // Item codes sit on odd positions, so the search starts at 1 and steps by 2 until it finds
        // the all-photos row's code 4.
        int row = 1;
        while (!Integer.valueOf(4).equals(list.getAdapter().getItem(row))) {
            row += 2;
        }
        list.performItemClick(null, row, row);
        ShadowActivity.IntentForResult photos = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(989, photos.requestCode);
        // Day number 100 unless that is today, then 101, so the day pager must really move to
        // pass.
        DateObject day = DateObject.dateOfDayNum(DateUtil.todayNum() == 100 ? 101 : 100);
        // Result 3 with a month and day switches the main screen to the diary tab at that day.
        shadowOf(activity).receiveResult(photos.intent, 3, new Intent().putExtra("month", day.month).putExtra("day", day.day));
        idle();
        assertEquals(1, tabs.getCurrentItem());
        assertEquals(DateUtil.dayNumWithMonthDay(day.month, day.day), diaryPager(activity).getDiaryPager().getCurrentItem());
    }

    @Test
    public void homeListShowsFreshCountsAndOpensItsTargets() {
        saveDiary(2020, 5, 1, "one");
        saveDiary(2021, 5, 1, "two");
        MainTabActivity activity = start().get();
        ListView list = homeList(activity);
        // position 1 is the panel, 5 the timeline (codes 1024, 128, 2, ... on odd positions)
        View panel = list.getAdapter().getView(1, null, list);
        // Two diaries saved, "one" and "two", make the diary count 2 and the character total 6.
        assertEquals("2", ((TextView) panel.findViewById(R.id.count_diary)).getText().toString());
        assertEquals("6", ((TextView) panel.findViewById(R.id.count_total)).getText().toString());
        assertEquals("Characters", ((TextView) panel.findViewById(R.id.label_total)).getText().toString());

        saveDiary(2022, 5, 1, "three");
        // Saving directly does not refresh the list; the diary-info update broadcast makes the
        // home list reload, and idling delivers it.
        DiaryApplication.getLocalBroadcastManager().sendBroadcast(new Intent("BROADCAST_DIARY_INFO_UPDATE"));
        idle();
        View timeline = list.getAdapter().getView(5, null, list);
        // The timeline row shows the new count, 3, and the text of the diary just saved.
        assertEquals("3", ((TextView) timeline.findViewById(R.id.info)).getText().toString());
        assertEquals("three", ((TextView) timeline.findViewById(R.id.content)).getText().toString());

        // Gap rows do nothing; the timeline row opens the timeline, request 995.
        list.performItemClick(null, 4, 4);
        // Position 4 is an even gap row, so clicking it starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        list.performItemClick(null, 5, 5);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SearchResultActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(995, started.requestCode);
    }

    @Test
    public void tabsSwitchAndBackReturnsToTodayThenAsksAgain() {
        MainTabActivity activity = start().get();
        CustomTabLayout tabs = activity.findViewById(R.id.tab);
        ViewPager pager = activity.findViewById(R.id.pager);
        tabs.getTabAt(0).select();
        idle();
        assertEquals(0, pager.getCurrentItem());
        TextView home = tabs.getTabAt(0).getCustomView().findViewById(R.id.tab_title);
        TextView diary = tabs.getTabAt(1).getCustomView().findViewById(R.id.tab_title);
        // The selected tab's title takes the theme colour; the others are gray.
        assertEquals(Settings.getTheamColor(), home.getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.gray), diary.getCurrentTextColor());
        tabs.getTabAt(1).select();
        idle();
        assertEquals(1, pager.getCurrentItem());

        ViewPager days = diaryPager(activity).getDiaryPager();
        // Moves off today, to day 2 if today is day 1, so the first back press has something to
        // undo.
        days.setCurrentItem(DateUtil.todayNum() == 1 ? 2 : 1, false);
        // The first back press returns the day pager to today instead of leaving.
        activity.onBackPressed();
        assertEquals(DateUtil.todayNum(), days.getCurrentItem());
        activity.onBackPressed();
        // The second press only shows the again_quit toast and does not finish the activity.
        assertEquals(activity.getString(R.string.again_quit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void showDiaryBringsTheDiaryTabToThatDay() {
        ActivityController<MainTabActivity> controller = start();
        MainTabActivity activity = controller.get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);

        // ShowDiary starts MainTabActivity again with exactly CLEAR_TOP and SINGLE_TOP, and that
        // intent is delivered to the running instance through newIntent.
        MainTabActivity.ShowDiary(activity, 3, 7);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());
        controller.newIntent(intent);
        idle();
        // Even from the settings tab, the intent switches to the diary tab at March 7.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(DateUtil.dayNumWithMonthDay(3, 7), diaryPager(activity).getDiaryPager().getCurrentItem());
    }

    @Test
    public void pagesWrapAndFeb29ShowsOnlyLeapYears() {
        Settings.setStartYear(2019);
        MainTabActivity activity = start().get();
        DiaryPagerFragment pagerFragment = diaryPager(activity);
        ViewPager days = pagerFragment.getDiaryPager();
        days.setCurrentItem(367, false);
        pagerFragment.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        // Once scrolling settles, the edge page 367 wraps to day 1 and page 0 wraps to day 366, so
        // the real days are 1 to 366.
        assertEquals(1, days.getCurrentItem());
        days.setCurrentItem(0, false);
        pagerFragment.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        assertEquals(366, days.getCurrentItem());

        // 2019..2028: Feb 29 only in 2020, 2024 and 2028; Feb 28 in all ten.
        days.setCurrentItem(60, false);
        // Day numbers follow a leap year, so 60 is Feb 29 (31 + 29) and 59 is Feb 28; idling
        // builds that page and its neighbour.
        idle();
        assertEquals(3, page(activity, 60).getAdapter().getCount());
        assertEquals(10, page(activity, 59).getAdapter().getCount());
    }

    @Test
    public void displaySettingsRestartTheMainScreenAndAutoDarkModeFollowsTheHour() {
        Settings.setAutoDarkmode(true);
        MainTabActivity activity = start().get();
        int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        // Dark mode follows the hour alone: on from 18:00 through 06:59. At 6:30 the hour is 6, so
        // it is dark; at 7:00 it is light.
        assertEquals(hour >= 18 || hour <= 6, Settings.isDarkMode());

        // The settings tab's diary-settings row ends with result 9 when the display changed.
        activity.findViewById(R.id.cell_diary_setting).performClick();
        // The settings tab's diary-settings row starts its screen for result 990.
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(990, settings.requestCode);
        // Result 9 makes the main screen start itself again with CLEAR_TOP and finish this
        // instance.
        shadow.receiveResult(settings.intent, 9, null);
        Intent restart = shadow.getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingSystemDialogsMarksTheAppInTheBackgroundAndLocksOnReturn() {
        ActivityController<MainTabActivity> controller = start();
        // The flag is cleared first so the assertion depends only on the broadcast.
        DiaryApplication.setBackground(false);
        DiaryApplication.getContext().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        idle();
        assertTrue(DiaryApplication.isBackground());

        // With a lock pattern set, resuming after the background flag was raised starts
        // ValidateLockActivity.
        Settings.setLockPattern("0124");
        controller.pause().resume();
        Intent lock = shadowOf(controller.get()).getNextStartedActivity();
        assertNotNull(lock);
        assertEquals(ValidateLockActivity.class.getName(), lock.getComponent().getClassName());
    }

    /** A request to the stand-in server: a redirect gives its Location, anything else its body. */
    static String http(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 302's Location header can be returned to the caller.
        c.setInstanceFollowRedirects(false);
        if (form != null) {
            c.setDoOutput(true);
            // setDoOutput turns the request into a POST, and the form is sent as UTF-8 bytes.
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (c.getResponseCode() == 302) {
            return c.getHeaderField("Location");
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void loginFromTheSettingsTabIsHandledByTheMainScreen() throws Exception {
        // start() returns the base URL that the requests below build on.
        String server = StandInServer.start();
        RijiCloudConnect.getInstance().resetRijiClient();
        MainTabActivity activity = start().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // The sync row starts RijiAuthActivity for its own REQUEST_CODE.
        activity.findViewById(R.id.cell_riji_sync).performClick();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RijiAuthActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(RijiAuthActivity.REQUEST_CODE, login.requestCode);

        // An error result only shows the login-error toast; the client stays unauthorized.
        shadowOf(activity).receiveResult(login.intent, RijiAuthActivity.RESULT_CODE_ERROR, new Intent());
        assertEquals(activity.getString(R.string.sync_state_login_error), ShadowToast.getTextOfLatestToast());
        assertFalse(RijiCloudConnect.getInstance().isAuthorized());

        // The reply the sign-in screen hands back: the server's token for a new account.
        String mail = "main" + System.nanoTime() + "@mail.example";
        // The address is new on each run through nanoTime, so action=create makes a fresh account.
        // The login answers with a redirect carrying the auth code after the redirect URI, and the
        // token endpoint trades that code for the reply.
        String redirect = http(server + "/login", "redirect_uri=tenyeardiary://authcode/&client_id=YOUR_CLIENT_ID"
                + "&mail=" + mail + "&password=secret1&action=create");
        String reply = http(server + "/accesstoken?client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET"
                + "&redirect_uri=tenyeardiary://authcode/&authcode=" + redirect.substring("tenyeardiary://authcode/".length()), null);
        // A success result carries the token reply in "riji_rep"; the main screen reads it, which
        // authorizes the client and stores the account's mail.
        shadowOf(activity).receiveResult(login.intent, RijiAuthActivity.RESULT_CODE_SUCCESS, new Intent().putExtra("riji_rep", reply));
        try {
            assertEquals(mail, RijiCloudConnect.getInstance().getMail());
            assertTrue(RijiCloudConnect.getInstance().isAuthorized());
            // The dashboard then shows the account's storage on the settings tab.
            TextView usage = activity.findViewById(R.id.subtitle_riji_sync);
            // The usage text arrives after network work, so the loop advances the main looper in
            // 100 ms steps and sleeps briefly between them, for at most 20 seconds.
            long end = System.currentTimeMillis() + 20000;
            while (!usage.getText().toString().contains("used") && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            assertEquals("Free (0K of 500M used)", usage.getText().toString());
        } finally {
            // Logging out in finally clears the signed-in state even when an assertion above
            // fails.
            FastSyncClient.getInstance().logout();
        }
    }
}
