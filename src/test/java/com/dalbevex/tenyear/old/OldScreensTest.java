/*
 * Drives the older screens through Robolectric, each activity built and set up on its own, and
 * checks what they show and what they start. Two static helpers serve the tests. waitFor keeps
 * running the paused main looper until a condition holds, which covers work done on background
 * threads. findText searches a view tree for a TextView with an exact text. Both version-check
 * tests point the tenyear.server system property at a local HTTP server they start, then restore
 * the earlier value in a finally block so later tests see the property unchanged.
 */
package com.dalbevex.tenyear.old;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.MainActivity;
import com.dalbevex.tenyear.controller.activity.MainTabActivity;
import com.dalbevex.tenyear.controller.activity.NewDiaryActivity;
import com.dalbevex.tenyear.controller.activity.NewHomeActivity;
import com.dalbevex.tenyear.controller.activity.RequestPermissionActivity;
import com.dalbevex.tenyear.controller.activity.RijiSyncActivity;
import com.dalbevex.tenyear.controller.activity.SearchResultActivity;
import com.dalbevex.tenyear.controller.activity.SettingActivity;
import com.dalbevex.tenyear.controller.activity.lock.CancelLockActivity;
import com.dalbevex.tenyear.controller.activity.lock.SetLockActivity;
import com.dalbevex.tenyear.controller.fragment.DiaryPagerFragment;
import com.dalbevex.tenyear.controller.fragment.SettingFragment;
import com.dalbevex.tenyear.model.cloud.DiaryCloudContext;
import com.dalbevex.tenyear.model.cloud.LocalDataManager;
import com.dalbevex.tenyear.model.manager.PhotoDataManager;
import com.dalbevex.tenyear.util.DateUtil;
import com.dalbevex.tenyear.widgets.CustomTabLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The screens of older versions, each started directly: MainActivity's tabs, NewHomeActivity's
 * list and day jump, NewDiaryActivity's pager, unsynced alert and missing-photo dialog,
 * SettingActivity's rows with the version check, and RequestPermissionActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

    /**
     * Between checks it sleeps 50 ms of real time and advances the main looper by 500 ms of
     * simulated time, so posted callbacks and delayed messages from background threads get
     * delivered. It fails with "timed out" once 15 real seconds have passed. A condition that is
     * already true returns without idling at all.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /**
     * Searches depth-first in child order and returns the first TextView whose whole text equals
     * the argument, or null. Subclasses of TextView, such as buttons, match too.
     */
    static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void mainActivityShowsItsThreeTabs() {
        // setup() runs the activity through create, start, resume and visible. The idle afterwards
        // lets fragment work posted during that sequence finish before the tabs are read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        CustomTabLayout tabs = activity.findViewById(R.id.tab);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Diary", tabs.getTabAt(1).getText().toString());
        ViewPager pager = activity.findViewById(R.id.pager);
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        // get() throws if no DiaryPagerFragment was attached, which fails the test.
        DiaryPagerFragment diary = (DiaryPagerFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DiaryPagerFragment).findFirst().get();
        assertEquals(1, pager.getCurrentItem());
        // The diary pager opens on the page numbered by DateUtil.todayNum().
        assertEquals(DateUtil.todayNum(), diary.getDiaryPager().getCurrentItem());
        tabs.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        // Requires a SettingFragment whose view has been created, not only an instance held by the
        // fragment manager.
        assertTrue(activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof SettingFragment && f.getView() != null));
    }

    @Test
    public void newHomeActivityListAndDayJump() {
        NewHomeActivity activity = Robolectric.buildActivity(NewHomeActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // Checks only odd positions 1, 3, 5 and so on, until an item equals 2, and clicks that
        // row. If no such item exists, getItem runs past the end and the test errors.
        int timeline = 1;
        while ((Integer) list.getAdapter().getItem(timeline) != 2) timeline += 2;
        // performItemClick with a null view still reaches the list's item-click listener at that
        // position.
        list.performItemClick(null, timeline, 0);
        ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SearchResultActivity.class.getName(), search.intent.getComponent().getClassName());

        // A day picked there (result 3) opens the main screen on that day.
        shadowOf(activity).receiveResult(search.intent, 3, new Intent().putExtra("month", 4).putExtra("day", 9));
        // The month and day extras must come through unchanged, so 4 and 9 go in and 4 and 9 come
        // out of the started intent.
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(4, main.getIntExtra("month", 0));
        assertEquals(9, main.getIntExtra("day", 0));
    }

    @Test
    public void newDiaryActivityPagerAlertAndMissingPhoto() {
        DiaryCloudContext context = new DiaryCloudContext();
        // Local version 12 against last synced version 5 gives 12 − 5 = 7 pending changes, the
        // count the alert must show. Both are written before the activity is built, because the
        // alert text is checked right after setup.
        LocalDataManager.UpdateLocalVersion(context, 12);
        LocalDataManager.UpdateLastUpdateVersion(context, 5);
        NewDiaryActivity activity = Robolectric.buildActivity(NewDiaryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The cast fails the test if the fragment in R.id.fragment is anything other than the
        // diary pager.
        DiaryPagerFragment diary = (DiaryPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        assertEquals(DateUtil.todayNum(), diary.getDiaryPager().getCurrentItem());
        assertNotNull(findText(activity.getWindow().getDecorView(), "7 changes have not been synced yet"));

        // The photo is recorded in the app's own database, so the activity's handler can find it
        // by path.
        PhotoDataManager photos = new PhotoDataManager(DiaryApplication.getDbHelper().getWritableDatabase());
        String path = photos.getNewPhotoPathForYMD(2020, 3, 5, "jpg");
        // Only a path is reserved and recorded here; no file is written at it, so the record
        // points to a missing file.
        assertTrue(photos.addAsset(path, 0));
        // Delivery from the local broadcast manager is posted to the main looper, hence the idle
        // that follows.
        DiaryApplication.getLocalBroadcastManager().sendBroadcast(
                new Intent("BROADCAST_SYNC_ASSET_NOTFOUND").putExtra("path", path));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Photo not found", shadowOf(dialog).getTitle().toString());
        // The message names the file by its base name only, not the full path.
        String name = new File(path).getName();
        assertEquals("The file " + name + " cannot be found on this device.",
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // Confirming removes the record, so the day's asset lookup then returns null rather than
        // an empty list.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(photos.getAssets(2020, 3, 5));

        // Without a path the event goes on as a sync error, which shows the sync error alert.
        DiaryApplication.getLocalBroadcastManager().sendBroadcast(new Intent("BROADCAST_SYNC_ASSET_NOTFOUND"));
        shadowOf(Looper.getMainLooper()).idle();
        // String.valueOf turns a null message into the text "null", so a missing message fails the
        // comparison instead of throwing.
        assertEquals(activity.getString(R.string.sync_error), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void settingActivityRowsAndVersionCheck() throws Exception {
        // A stand-in server of its own that reports a version newer than the manifest's 1.0.
        Process server = new ProcessBuilder("python3", new File("stubs/server/server.py").getAbsolutePath(),
                "--port", "0", "--app-version", "9.0:9").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Saved so the finally block can restore or clear the property whatever the outcome.
        String before = System.getProperty("tenyear.server");
        try {
            // Port 0 lets the OS choose a port. The script's first stdout line is LISTENING
            // followed by that port, and readLine blocks until the line arrives.
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            // Must be set before the activity is built, because setup starts the background
            // version check against this base URL.
            System.setProperty("tenyear.server", "http://127.0.0.1:" + line.substring("LISTENING ".length()).trim());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Stored before setup, since the sync row is filled in when the screen is built.
            Settings.setStringValue("KEY_LAST_SYNC", "2024-05-01 10:00");
            SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
            ShadowActivity shadow = shadowOf(activity);
            assertEquals("2024-05-01 10:00", ((TextView) activity.findViewById(R.id.setting_value_sync)).getText().toString());
            activity.findViewById(R.id.cell_data_sync).performClick();
            // getNextStartedActivity pops from the shadow's queue, so each check consumes the
            // intent that the click just before it started.
            assertEquals(RijiSyncActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

            // Start year: the list runs up to the current year.
            int year = DateUtil.currentYear();
            activity.findViewById(R.id.cell_year).performClick();
            AlertDialog years = ShadowAlertDialog.getLatestAlertDialog();
            // There is one item per year from 2005 through the current year inclusive, so the
            // count is year − 2005 + 1 and the checked position year − 2005 is the last item.
            // Clicking item 2 picks 2005 + 2 = 2007, and the label shows a ten-year span ending
            // 2016.
            assertEquals(year - 2005 + 1, years.getListView().getAdapter().getCount());
            assertEquals(year - 2005, years.getListView().getCheckedItemPosition());
            shadowOf(years).clickOnItem(2);
            assertEquals(2007, Settings.getStartYear());
            assertEquals("2007 ~ 2016", ((TextView) activity.findViewById(R.id.setting_value_year)).getText().toString());

            // The feedback row starts a composer with ACTION_SENDTO and a mailto URI rather than a
            // chooser for sending.
            activity.findViewById(R.id.cell_mail).performClick();
            Intent mail = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto:feedback@diary.example", mail.getDataString());
            // This row starts nothing; it only puts a fixed number on the clipboard.
            activity.findViewById(R.id.cell_qq).performClick();
            ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
            assertEquals("100000000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

            // Lock: on sets a pattern; off goes through the cancel screen and removes it.
            Switch lock = activity.findViewById(R.id.setting_value_password);
            // With no pattern stored, switching on starts SetLockActivity.
            lock.performClick();
            assertEquals(SetLockActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
            // A stored pattern makes the next click take the cancel path, started for a result.
            Settings.setLockPattern("0123");
            lock.performClick();
            ShadowActivity.IntentForResult cancel = shadow.getNextStartedActivityForResult();
            assertEquals(CancelLockActivity.class.getName(), cancel.intent.getComponent().getClassName());
            // Result code 2 from the cancel screen clears the pattern and unchecks the switch.
            shadow.receiveResult(cancel.intent, 2, null);
            assertNull(Settings.getLockPattern());
            assertFalse(lock.isChecked());

            // Version check: the background check finds 9.0; tapping asks to download, and the
            // download lands in Downloads/diary.apk.
            TextView label = activity.findViewById(R.id.label_check_version);
            // The check started at setup runs off the main thread. waitFor keeps idling the looper
            // until its result reaches the label.
            waitFor(() -> "A new version is available".equals(label.getText().toString()));
            activity.findViewById(R.id.cell_check_version).performClick();
            // The tap shows a dialog while it fetches. Waiting for that dialog to close ensures
            // the fetch has ended before the confirmation is read.
            Dialog loading = ShadowDialog.getLatestDialog();
            waitFor(() -> !loading.isShowing());
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Download the new version now?", shadowOf(ask).getMessage().toString());
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The download also runs in the background, so the label is polled again.
            waitFor(() -> "Download finished".equals(label.getText().toString()));
            File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "diary.apk");
            // The whole body the server sent, 22 bytes, must be on disk.
            assertEquals(22, apk.length());
            // Tapping again hands the package to the installer through the file provider.
            activity.findViewById(R.id.cell_check_version).performClick();
            Intent install = shadow.getNextStartedActivity();
            assertEquals("content", install.getData().getScheme());

            // Language: Japanese is saved and the screen restarts itself in it.
            activity.findViewById(R.id.cell_language).performClick();
            // Item 1 of the language list stores locale value 2 in Settings.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            assertEquals(2, Settings.getLocale());
            Intent restart = shadow.getNextStartedActivity();
            assertEquals(SettingActivity.class.getName(), restart.getComponent().getClassName());
            assertTrue(restart.getBooleanExtra("language_is_changed", false));
            // After starting the fresh copy with language_is_changed set, the activity finishes
            // itself.
            assertTrue(activity.isFinishing());
        } finally {
            // Stops the Python process even when an assertion above failed.
            server.destroy();
            if (before == null) System.clearProperty("tenyear.server");
            else System.setProperty("tenyear.server", before);
        }
    }

    @Test
    public void settingActivityDownloadCutShortIsDroppedAndOneWithoutLengthCompletes() throws Exception {
        // A server of its own: no JSON for the check; the update cut short of its length, or sent
        // without one (chunked).
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // For a path ending in cut.apk, the response declares 100 bytes but sends only 22
            // before closing, so the body ends early. Any other path declares length 0, which
            // means chunked, and its 22 bytes end normally.
            exchange.sendResponseHeaders(200, exchange.getRequestURI().getPath().endsWith("cut.apk") ? 100 : 0);
            // Every path, including the version check, gets 22 zero bytes. These are not JSON, so
            // the check reports failure.
            exchange.getResponseBody().write(new byte[22]);
            exchange.getResponseBody().flush();
            exchange.close();
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        String before = System.getProperty("tenyear.server");
        try {
            System.setProperty("tenyear.server", base);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
            TextView label = activity.findViewById(R.id.label_check_version);
            // The startup check must finish first, so that its label change is not among the texts
            // recorded below.
            waitFor(() -> "Could not check for updates".equals(label.getText().toString()));
            List<String> shown = new ArrayList<>();
            // Records every text the label takes from here on, to show that no progress text
            // containing a hyphen appeared during either download.
            label.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                public void afterTextChanged(Editable s) { shown.add(s.toString()); }
            });
            File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "diary.apk");
            // Called directly with a URL, which skips both the check and the confirmation dialog.
            activity.downloadNewVersion(base + "/cut.apk");
            waitFor(() -> "Download failed".equals(label.getText().toString()));
            // A body cut short must leave no partial diary.apk behind.
            assertFalse(apk.exists());
            activity.downloadNewVersion(base + "/diary.apk");
            waitFor(() -> "Download finished".equals(label.getText().toString()));
            assertEquals(22, apk.length());
            // Passing the recorded list as the message prints every text the label took if this
            // fails.
            assertTrue(shown.toString(), shown.stream().noneMatch(text -> text.contains("-")));
        } finally {
            // stop(0) closes the server at once, without waiting for exchanges still running.
            http.stop(0);
            if (before == null) System.clearProperty("tenyear.server");
            else System.setProperty("tenyear.server", before);
        }
    }

    @Test
    public void requestPermissionActivityAsksAndClosesOnceGranted() {
        String[] camera = {Manifest.permission.CAMERA};
        // The permissions and the message arrive as extras under PERMISSIONS_KEY and MESSAGE_KEY.
        Intent intent = new Intent(DiaryApplication.getContext(), RequestPermissionActivity.class)
                .putExtra("PERMISSIONS_KEY", camera).putExtra("MESSAGE_KEY", "Photos need the camera");
        ActivityController<RequestPermissionActivity> controller =
                Robolectric.buildActivity(RequestPermissionActivity.class, intent).setup();
        RequestPermissionActivity activity = controller.get();
        assertEquals("Photos need the camera", ((TextView) activity.findViewById(R.id.message_text)).getText().toString());
        // Setup requests exactly the permissions passed in the extra.
        assertEquals(Arrays.asList(camera), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // Outside the cn locale the caller asks for the photo permissions itself.
        RequestPermissionActivity.RequestRunTimePermission(activity, camera, "x");
        // Passed camera, the static helper requests READ_MEDIA_IMAGES first instead.
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Asking again does not close the screen; only a granted permission does.
        assertFalse(activity.isFinishing());

        // Once the permission is granted, a pause followed by a resume makes the activity check
        // again and finish.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller.pause().resume();
        assertTrue(activity.isFinishing());
    }
}
