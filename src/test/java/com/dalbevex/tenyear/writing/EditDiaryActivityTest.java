/*
 * Drives EditDiaryActivity and PhotoViewActivity the way a user would, always opening the editor
 * with a DayObject in the "diary" extra, as the main screen's day row does. Data is seeded through
 * the model classes DayObjectWrapper, PhotoDataManager and TagDataManager. Results are checked in
 * the ZDIARY table and by reading the day back through DiaryDataManager's search, so each write is
 * seen the way the day row sees it. Location comes from ShadowLocationManager or LocationClient's
 * test hook, places come from a shadowed Geocoder, and weather comes from a local HTTP server.
 * Dialogs and results are posted, so nearly every click is followed by idling the main looper.
 * tearDown resets the static hooks and the locale that the tests change.
 */
package com.dalbevex.tenyear.writing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.baidu.location.LocationClient;
import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.StandInServer;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.EditDiaryActivity;
import com.dalbevex.tenyear.controller.activity.PhotoViewActivity;
import com.dalbevex.tenyear.model.DiarySearchContext;
import com.dalbevex.tenyear.model.asset.DiaryAsset;
import com.dalbevex.tenyear.model.manager.DiaryDataManager;
import com.dalbevex.tenyear.model.manager.PhotoDataManager;
import com.dalbevex.tenyear.model.manager.TagDataManager;
import com.dalbevex.tenyear.model.objects.DateObject;
import com.dalbevex.tenyear.model.objects.DayObject;
import com.dalbevex.tenyear.model.objects.DayObjectWrapper;
import com.dalbevex.tenyear.util.LocalUtil;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/**
 * The diary editor as a user drives it from a day row: write and save, edit, back with changes,
 * delete a photo in the viewer, delete the diary; and the viewer's jump to a photo's day.
 */
@RunWith(RobolectricTestRunner.class)
public class EditDiaryActivityTest {

    /** Geocoder that names every place "Downtown, Springfield". */
    @Implements(Geocoder.class)
    public static class SpringfieldGeocoder {
        /**
         * The coordinates and maxResults are ignored, and every lookup yields the same single US
         * address, so the place reads "Downtown Springfield" wherever the fix is.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setLocality("Springfield");
            address.setSubLocality("Downtown");
            return Collections.singletonList(address);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        MultiImageSelectorActivity.setTestDirectory(null);
        LocationClient.resetTestLocation();
        Locale.setDefault(Locale.US);
    }

    /**
     * The Geocoder shadow names the place, and native graphics let the picked JPEGs decode into
     * real thumbnails.
     */
    @Test
    @Config(shadows = SpringfieldGeocoder.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as README's start command runs
    public void writeDiaryWithWeatherMoodTagPlaceAndTwoPhotos() throws Exception {
        // A new diary should open with this template as its text, as the assertion on diary_text
        // checks.
        Settings.setDiaryTemplate("Dear diary,");
        // The tag has to exist before the editor opens, so that the tag dialog lists it first.
        new TagDataManager(db()).addTag("travel");
        // With both location permissions granted and the network provider on, holding a fix
        // stamped now, the editor can find a place for today.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(39.8);
        here.setLongitude(-89.6);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        // The server's URL is the base for the weather query here, and the editor is expected to
        // get the same answer for Springfield.
        String server = StandInServer.start();
        JSONObject weather = new JSONObject(get(server + "/weather?city=Springfield"));
        // The Fahrenheit high is converted to whole Celsius by truncation, the way the subtitle
        // shows it: 68 gives (68 - 32) * 5 / 9 = 20.0, which becomes 20, and 70 gives 21.1, which
        // becomes 21.
        int maxC = (int) ((weather.getInt("high_f") - 32) * 5.0f / 9);

        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from zero, so one is added to get the 1-based month that
        // DateObject is given everywhere else here.
        DateObject today = new DateObject(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        DayObject row = new DayObject(today);
        // Today's assets are read as the day row would read them, so the editor starts from the
        // same list the main screen would pass.
        row.assets = new PhotoDataManager(db()).getAssets(today.year, today.month, today.day);
        ActivityController<EditDiaryActivity> editor = open(row);
        EditDiaryActivity a = editor.get();

        // The title bar shows the day in the custom view; the shared bar's own title steps aside.
        assertEquals(today.dateString(), text(a, R.id.title));
        assertEquals(View.GONE, ((View) a.findViewById(R.id.toolbar_title).getParent()).getVisibility());
        assertEquals("Dear diary,", text(a, R.id.diary_text));

        // Today with no place: the place comes from the location, the high from the weather service.
        waitFor(() -> text(a, R.id.subtitle).startsWith(maxC + "℃"));
        assertEquals(maxC + "℃ Downtown Springfield", text(a, R.id.subtitle));

        // Weather keeps two conditions: 3 then 5 is 35. Mood 4.
        a.findViewById(R.id.weather).performClick();
        // Clearing first means the two picks below form exactly the combined 35, whatever weather
        // the new diary started with.
        clickInDialog(R.id.clear);
        a.findViewById(R.id.weather).performClick();
        clickInDialog(R.id.weather3);
        a.findViewById(R.id.weather).performClick();
        clickInDialog(R.id.weather5);
        // The drawable id is looked up by its name, weather35, and compared with the resource the
        // weather view's background was made from.
        assertEquals(a.getResources().getIdentifier("weather35", "drawable", a.getPackageName()),
                shadowOf(a.findViewById(R.id.weather).getBackground()).getCreatedFromResId());
        a.findViewById(R.id.mood).performClick();
        clickInDialog(R.id.mood4);

        // A tag from the list and a new one typed in.
        a.findViewById(R.id.tag).performClick();
        idle();
        AlertDialog tagDialog = ShadowAlertDialog.getLatestAlertDialog();
        FlowLayout all = tagDialog.findViewById(R.id.tagFlowLayout);
        // Each listed tag carries a trailing "、" separator in its label.
        assertEquals("travel、", ((TextView) all.getChildAt(0)).getText().toString());
        // Tapping the listed tag selects travel, and the typed family joins it when finish is
        // pressed; the tag label then turns blue.
        all.getChildAt(0).performClick();
        ((EditText) tagDialog.findViewById(R.id.new_tag_text)).setText("family");
        clickInDialog(R.id.finish);
        assertEquals(a.getColor(R.color.blue), ((TextView) a.findViewById(R.id.tag)).getCurrentTextColor());

        // Picking two photos adds two thumbnails ahead of the trailing add tile, hence three
        // children.
        addPhotosThroughPicker(editor, 2);
        assertEquals(3, ((LinearLayout) a.findViewById(R.id.photosLinear)).getChildCount());

        ((EditText) a.findViewById(R.id.diary_text)).setText("Dear diary, a walk in the park.");
        // Save hands RESULT_FIRST_USER back to the caller and finishes the editor.
        a.findViewById(R.id.save).performClick();
        idle();
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());

        // One row per day: the count of 1 shows the save created the day's row rather than a
        // second copy.
        try (Cursor c = db().rawQuery("select ZCONTENT, ZWEATHER, ZMOOD, ZTAGS, ZGEOCODE, ZMAXC, ZMINC, ZDELFLAG from ZDIARY where ZYEAR=? and ZMONTH=? and ZDAY=?",
                ymd(today))) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Dear diary, a walk in the park.", c.getString(0));
            assertEquals(35, c.getInt(1));
            assertEquals(4, c.getInt(2));
            // All tags are kept in one column, joined by "#,#" in the order they were chosen.
            assertEquals("travel#,#family", c.getString(3));
            assertEquals("Downtown Springfield", c.getString(4));
            assertEquals(maxC, c.getInt(5));
            // The stored low is expected one degree under the high, so a high of 20 pairs with 19.
            assertEquals(maxC - 1, c.getInt(6));
            // 0 marks a live row; the deletion test below shows it set to 1.
            assertEquals(0, c.getInt(7));
        }
        // The typed tag is also added to the tag table, so the next tag dialog will list it.
        assertTrue(new TagDataManager(db()).isTagExists("family"));
        // What the day row reads back: the text and both photos, their files on disk.
        DayObject saved = rowFor(today);
        assertEquals("Dear diary, a walk in the park.", saved.content);
        assertEquals(2, saved.assets.size());
        assertTrue(saved.assets.get(1).isAssetFileExists());
    }

    @Test
    public void editAsksBeforeLeavingWithChangesAndSavesInPlace() throws Exception {
        DateObject date = new DateObject(2003, 4, 5);
        // The diary is seeded as already saved, so opening it is an edit and not a new day.
        seed(date, "First words.", 0);
        // The template is set only to show that a saved diary opens with its own text and not the
        // template.
        Settings.setDiaryTemplate("Dear diary,");
        EditDiaryActivity a = open(rowFor(date)).get();
        assertEquals("First words.", text(a, R.id.diary_text));

        // The up arrow without a change closes at once, with no result.
        Toolbar bar = a.findViewById(R.id.toolbar);
        // The up arrow is the toolbar's ImageButton child; clicking it with nothing changed
        // finishes at once.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());

        // Each reopen builds a fresh activity from a row read again, so it starts with what is now
        // stored.
        a = open(rowFor(date)).get();
        ((EditText) a.findViewById(R.id.diary_text)).setText("First words. And more.");
        // Back with edited text shows the title_alert_cancel dialog instead of finishing.
        a.onBackPressed();
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertEquals(a.getString(R.string.title_alert_cancel), shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "No": stay
        idle();
        assertFalse(a.isFinishing());

        // Saving after staying overwrites the same day's row, leaving one row with the new text.
        a.findViewById(R.id.save).performClick();
        idle();
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(a).getResultCode());
        try (Cursor c = db().rawQuery("select ZCONTENT from ZDIARY where ZYEAR=? and ZMONTH=? and ZDAY=?", ymd(date))) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("First words. And more.", c.getString(0));
        }

        // "Yes" discards the typing: nothing is written.
        a = open(rowFor(date)).get();
        ((EditText) a.findViewById(R.id.diary_text)).setText("Thrown away.");
        a.onBackPressed();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
        // The row still holds the text saved earlier, so the discarded typing never reached the
        // database.
        assertEquals("First words. And more.", rowFor(date).content);
    }

    @Test
    public void deletePhotoInViewerThenDeleteDiary() throws Exception {
        DateObject date = new DateObject(2004, 6, 7);
        // Two photos make two thumbnails plus the add tile; the returned names are used to check
        // the viewer's extras.
        List<String> names = seed(date, "With two photos.", 2);
        ActivityController<EditDiaryActivity> editor = open(rowFor(date));
        EditDiaryActivity a = editor.get();
        LinearLayout strip = a.findViewById(R.id.photosLinear);
        assertEquals(3, strip.getChildCount());

        // Tapping the second thumbnail opens the viewer on it, with delete.
        strip.getChildAt(1).performClick();
        Intent viewIntent = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), viewIntent.getComponent().getClassName());
        // The viewer gets every photo name of the day and the index of the tapped one, here 1 for
        // the second thumbnail.
        assertEquals(names, viewIntent.getStringArrayListExtra("photos"));
        assertEquals(1, viewIntent.getIntExtra("selected", -1));
        // The viewer is built from the intent the editor started, so it sees exactly what the
        // editor sent.
        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class, viewIntent).setup().get();
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.photo_pager)).getCurrentItem());
        // The viewer's title shows the day as month and day only.
        assertEquals(date.monthDayString(), text(viewer, R.id.toolbar_title));
        TextView right = viewer.findViewById(R.id.toolbar_right);
        assertEquals(viewer.getString(R.string.delete), right.getText().toString());
        right.performClick();
        idle();
        // In the viewer's dialog the positive button confirms the deletion, unlike the editor's
        // dialogs, where the negative one does.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Result code 2 reports a deletion, and the result intent names the deleted photo.
        assertEquals(2, shadowOf(viewer).getResultCode());
        assertEquals(names.get(1), shadowOf(viewer).getResultIntent().getStringExtra("photo"));
        // The deletion removes both the file and the asset record, leaving one of the two.
        assertFalse(new File(PhotoDataManager.localPathForName(names.get(1))).exists());
        assertEquals(1, new PhotoDataManager(db()).getAssets(date.year, date.month, date.day).size());

        // Handing the viewer's result back makes the editor drop that thumbnail: one photo plus
        // the add tile gives two children.
        shadowOf(a).receiveResult(viewIntent, 2, shadowOf(viewer).getResultIntent());
        idle();
        assertEquals(2, strip.getChildCount());
        // A photo change alone also asks on back, and "Yes" still reports the change.
        a.onBackPressed();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(a).getResultCode());

        // Delete the diary from the title's menu: the row is emptied and marked deleted.
        a = open(rowFor(date)).get();
        // The title opens a menu; item 2 deletes the diary, and item 0 updates the location, as
        // the Chinese-locale test uses it.
        a.findViewById(R.id.title).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.alert_delete_diary), shadowOf(confirm).getTitle().toString());
        // The negative button confirms the diary deletion.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        // Deletion keeps the row but blanks ZCONTENT and sets ZDELFLAG to 1, and the day-row
        // search then skips it, so rowFor returns null.
        try (Cursor c = db().rawQuery("select ZCONTENT, ZDELFLAG from ZDIARY where ZYEAR=? and ZMONTH=? and ZDAY=?", ymd(date))) {
            c.moveToFirst();
            assertEquals("", c.getString(0));
            assertEquals(1, c.getInt(1));
        }
        assertNull(rowFor(date));
    }

    @Test
    public void viewerOfAllPhotosJumpsToTheShownPhotosDay() throws Exception {
        DateObject date = new DateObject(1999, 11, 12);
        String name = seed(date, "Old photo.", 1).get(0);
        List<String> all = new ArrayList<>();
        // The index is the photo's place in the all-photos list as PhotoDataManager orders it, so
        // the viewer opens on this photo.
        for (DiaryAsset asset : new PhotoDataManager(db()).getAllAssetList()) {
            all.add(asset.getAssetPath());
        }
        Intent intent = new Intent(app, PhotoViewActivity.class);
        // Month and day go in as strings; "isall" set to "1" turns the right toolbar button into
        // the jump to the diary.
        intent.putExtra("title", "Nov 12");
        intent.putExtra("selected", all.indexOf(name));
        intent.putExtra("month", "11");
        intent.putExtra("day", "12");
        intent.putExtra("isall", "1");
        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
        TextView right = viewer.findViewById(R.id.toolbar_right);
        assertEquals(viewer.getString(R.string.jump_to_diary), right.getText().toString());
        right.performClick();
        // Result code 3 asks the caller to jump, with month and day as ints: the strings "11" and
        // "12" come back as 11 and 12.
        assertEquals(3, shadowOf(viewer).getResultCode());
        assertEquals(11, shadowOf(viewer).getResultIntent().getIntExtra("month", 0));
        assertEquals(12, shadowOf(viewer).getResultIntent().getIntExtra("day", 0));
    }

    @Test
    public void inSimplifiedChineseThePlaceComesFromBaidu() throws Exception {
        // Local setting 1, applied by setLocaleLanguage, switches the app to simplified Chinese,
        // where location_helper reads "baidu".
        Settings.saveLocal(1);
        LocalUtil.setLocaleLanguage(app);
        // LocationClient's test location hands back fixed coordinates with city and district
        // names; the subtitle shows the district, a space, then the city.
        LocationClient.setTestLocation(39.98, 116.31, "北京市", "海淀区");
        DateObject date = new DateObject(2005, 8, 9);
        seed(date, "A day in Beijing.", 0);
        EditDiaryActivity a = open(rowFor(date)).get();
        assertEquals("baidu", a.getString(R.string.location_helper));
        // The title's menu: update the location.
        a.findViewById(R.id.title).performClick();
        idle();
        // Item 0 of the title menu updates the location from the location helper.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals("海淀区 北京市", text(a, R.id.subtitle));
    }

    @Test
    public void todayWithoutALocationShowsTheLocationError() {
        LocationManager lm = app.getSystemService(LocationManager.class);
        // With both providers off the editor gets no location, so today's subtitle shows the
        // location error instead of a place.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Calendar now = Calendar.getInstance();
        DayObject today = new DayObject(new DateObject(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH)));
        EditDiaryActivity a = open(today).get();
        idle();
        assertEquals(a.getString(R.string.message_error_location), text(a, R.id.subtitle));
        // With the diary settings' automatic place off, today's diary asks for no place at all.
        Settings.setAutoSaveLocation(false);
        assertEquals(View.GONE, open(today).get().findViewById(R.id.subtitle).getVisibility());
    }

    // --- helpers ---

    private void addPhotosThroughPicker(ActivityController<EditDiaryActivity> editor, int count) throws Exception {
        // Writes count small JPEGs, the first red and the rest blue, into a cache folder that the
        // picker lists through setTestDirectory. It then taps the add tile (the strip's last
        // child), picks the first count list items, confirms with button1, and hands the picker's
        // result to the editor.
        File dir = new File(app.getCacheDir(), "picked");
        dir.mkdirs();
        for (int i = 0; i < count; i++) {
            Bitmap bmp = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(i == 0 ? Color.RED : Color.BLUE);
            try (FileOutputStream out = new FileOutputStream(new File(dir, "picked" + i + ".jpg"))) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        MultiImageSelectorActivity.setTestDirectory(dir);
        LinearLayout strip = editor.get().findViewById(R.id.photosLinear);
        strip.getChildAt(strip.getChildCount() - 1).performClick();
        Intent pick = shadowOf(editor.get()).getNextStartedActivity();
        MultiImageSelectorActivity picker = Robolectric.buildActivity(MultiImageSelectorActivity.class, pick).setup().get();
        ListView list = picker.findViewById(android.R.id.list);
        for (int i = 0; i < count; i++) {
            // No view is passed, so only the position and id drive the selection.
            list.performItemClick(null, i, i);
        }
        picker.findViewById(android.R.id.button1).performClick();
        shadowOf(editor.get()).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    /** A saved diary with photos, written through the model; returns the photo names. */
    private List<String> seed(DateObject date, String content, int photos) throws Exception {
        // The diary row is saved through DayObjectWrapper first, as the app saves it, before any
        // photos are attached to the day.
        DayObjectWrapper wrapper = new DayObjectWrapper(new DayObject(date));
        wrapper.setContent(content);
        wrapper.save();
        PhotoDataManager manager = new PhotoDataManager(db());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < photos; i++) {
            // Every photo is copied from the same green source file, rewritten each round; only
            // the target path, asked of getNewPhotoPathForYMD each time, changes.
            File src = new File(app.getCacheDir(), "seed.jpg");
            Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(Color.GREEN);
            try (FileOutputStream out = new FileOutputStream(src)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            String path = manager.getNewPhotoPathForYMD(date.year, date.month, date.day, "jpg");
            assertNotNull(manager.saveDevicePhotoToPath(app, Uri.fromFile(src), 0, path, 0));
            // Only the file name is kept, the form used in the viewer's "photos" extra and by
            // PhotoDataManager.localPathForName.
            names.add(new File(path).getName());
        }
        return names;
    }

    /** The day's diary as the main screen's day row gets it, or null when there is none. */
    private DayObject rowFor(DateObject date) {
        // The search matches month and day across all years, so the loop keeps the entry for the
        // wanted year and returns null if none, or only a deleted one, is found.
        DiarySearchContext context = new DiarySearchContext();
        context.month = date.month;
        context.day = date.day;
        for (DayObject day : new DiaryDataManager(db()).dayObjectsForSearchContext(context)) {
            if (day.date.year == date.year) {
                return day;
            }
        }
        return null;
    }

    private ActivityController<EditDiaryActivity> open(DayObject day) {
        Intent intent = new Intent(app, EditDiaryActivity.class);
        intent.putExtra("diary", day);
        ActivityController<EditDiaryActivity> controller = Robolectric.buildActivity(EditDiaryActivity.class, intent).setup();
        // Idling after setup lets work the editor posts during creation finish before the caller
        // looks at its views.
        idle();
        return controller;
    }

    private void clickInDialog(int id) {
        // Idle first so the dialog opened by the last click is the latest one, then idle again so
        // the click's effects land before the next assertion.
        idle();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(id).performClick();
        idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String[] ymd(DateObject d) {
        // The arguments for ZYEAR, ZMONTH and ZDAY, in that order, as decimal strings for
        // rawQuery.
        return new String[]{String.valueOf(d.year), String.valueOf(d.month), String.valueOf(d.day)};
    }

    private static SQLiteDatabase db() {
        return DiaryApplication.getDbHelper().getWritableDatabase();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds, idling the main looper each round so that
        // results posted from other threads can land; the final assert fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
            // The \A delimiter makes next() return the whole body as one token; an empty body
            // makes it throw NoSuchElementException.
            return s.useDelimiter("\\A").next();
        }
    }
}
