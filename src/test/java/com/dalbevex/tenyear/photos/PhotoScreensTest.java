/*
 * Seeds three diary days with photos, a video and a recording, plus one more photo in another
 * year, then drives the photo screens over them: the all-assets grid, the viewer and audio player,
 * trash and restore, today's photos across years, and the cover picker. The seed step runs before
 * each test. It resets static state that would otherwise outlive the application Robolectric
 * creates for each test: the photo folder paths, the sync queue, and FileProvider's cache of
 * roots. The helpers add assets the way the app does, through PhotoDataManager on the app's
 * writable database, and read the screens back as lists of names.
 */
package com.dalbevex.tenyear.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.AudioPlayerActivity;
import com.dalbevex.tenyear.controller.activity.DiarySettingActivity;
import com.dalbevex.tenyear.controller.activity.MainTabActivity;
import com.dalbevex.tenyear.controller.activity.PhotoListActivity;
import com.dalbevex.tenyear.controller.activity.PhotoTrashActivity;
import com.dalbevex.tenyear.controller.activity.PhotoViewActivity;
import com.dalbevex.tenyear.controller.activity.TodayPhotosActivity;
import com.dalbevex.tenyear.model.DiaryInfo;
import com.dalbevex.tenyear.model.asset.DiaryAsset;
import com.dalbevex.tenyear.model.asset.DiaryAssetAudio;
import com.dalbevex.tenyear.model.manager.PhotoDataManager;
import com.dalbevex.tenyear.model.manager.SyncPhotoManager;
import com.dalbevex.tenyear.model.objects.DateObject;
import com.dalbevex.tenyear.model.objects.DayObject;
import com.dalbevex.tenyear.model.objects.DayObjectWrapper;
import com.dalbevex.tenyear.util.DateUtil;
import com.dalbevex.tenyear.weiget.DiaryNineGridLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Photos, a video and a recording in diaries of three days, as the all-photos grid, the viewer,
 * the players, today's photos across the years, the cover choice and the trash show and handle
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoScreensTest {

    /**
     * Names follow year_month_day-number, and the number counts up within a day across all kinds.
     * The order of adds in seed therefore decides them: photo 1, video 2 and photo 3 on the same
     * day.
     */
    private static final String PHOTO_2023 = "2023_3_7-1.jpg";
    private static final String AUDIO = "2021_5_1-1.mp3";
    private static final String PHOTO_A = "2021_3_7-1.jpg";
    private static final String VIDEO = "2021_3_7-2.mp4";
    private static final String PHOTO_B = "2021_3_7-3.jpg";

    /**
     * Used for cache files and for the package name inside file-provider URIs.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void seed() throws Exception {
        // The photo folders are fixed when PhotoDataManager loads: point them at this test's app.
        PhotoDataManager.PHOTO_PATH = Settings.getDiaryDataDir() + "/photo/";
        PhotoDataManager.TRASH_PATH = Settings.getDiaryDataDir() + "/trash/";
        PhotoDataManager.THUM_PATH = Settings.getDiaryDataDir() + "/thum/";
        // So are the sync queues, whose deleted names count in the next photo number.
        SyncPhotoManager.getInstance().resetForNewId(null);
        // FileProvider keeps each authority's folders from its first use, an earlier test's app.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so reflection is needed to reach it and clear it.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Each add checks the name it got, so numbering shifted by leftover state fails here
        // rather than deep inside a test.
        assertEquals(PHOTO_A, addPhoto(2021, 3, 7));
        assertEquals(VIDEO, addVideo(2021, 3, 7));
        assertEquals(PHOTO_B, addPhoto(2021, 3, 7));
        assertEquals(AUDIO, addAudio(2021, 5, 1));
        assertEquals(PHOTO_2023, addPhoto(2023, 3, 7));
    }

    @Test
    public void allPhotosUnderDayHeadersOpenTheViewerWhichJumpsToTheDay() throws Exception {
        String aug = addPhoto(2022, 8, 15);
        PhotoListActivity list = Robolectric.buildActivity(PhotoListActivity.class).setup().get();
        // The grid has four columns. A header row is the date followed by three blanks, and each
        // day's assets are padded with blanks to a full row. With the extra 2022 photo, position
        // 12 is that photo, 20 the recording and 29 the video.
        GridView grid = loadedGrid(list);

        // Newest day first; a header row with the date over each day's cells; blanks fill rows.
        assertEquals(Arrays.asList(
                date(2023, 3, 7), "", "", "", PHOTO_2023, "", "", "",
                date(2022, 8, 15), "", "", "", aug, "", "", "",
                date(2021, 5, 1), "", "", "", AUDIO, "", "", "",
                date(2021, 3, 7), "", "", "", PHOTO_B, VIDEO, PHOTO_A, ""), cells(grid));

        // A header does nothing; a photo opens the viewer on all photos at its index among them.
        grid.performItemClick(null, 0, 0);
        // Header and blank positions are disabled items, so clicking one starts nothing.
        assertNull(shadowOf(list).getNextStartedActivity());
        grid.performItemClick(null, 12, 12);
        Intent view = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(PhotoViewActivity.class.getName(), view.getComponent().getClassName());
        // The index counts photos only, newest first. Only the 2023 photo comes before this one,
        // so it is 1.
        assertEquals(1, view.getIntExtra("selected", -1));
        // Apart from the int extra selected, the viewer's extras are strings, month and day
        // included.
        assertEquals("1", view.getStringExtra("isall"));
        assertEquals("8", view.getStringExtra("month"));
        assertEquals("15", view.getStringExtra("day"));
        assertEquals(date(2022, 8, 15), view.getStringExtra("title"));

        // The viewer's jump lands on the photo's day: result 3 with month and day, passed on.
        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class, view).setup().get();
        viewer.findViewById(R.id.toolbar_right).performClick();
        assertEquals(3, shadowOf(viewer).getResultCode());
        // Forwarding the viewer's result makes the list finish with the same code and extras,
        // which is how the jump travels back to whoever opened the list.
        shadowOf(list).receiveResult(view, 3, shadowOf(viewer).getResultIntent());
        assertEquals(3, shadowOf(list).getResultCode());
        assertEquals(8, shadowOf(list).getResultIntent().getIntExtra("month", 0));
        assertEquals(15, shadowOf(list).getResultIntent().getIntExtra("day", 0));
        assertTrue(list.isFinishing());

        // A video plays in the device's player through the app's file provider.
        list = Robolectric.buildActivity(PhotoListActivity.class).setup().get();
        grid = loadedGrid(list);
        grid.performItemClick(null, 29, 29);
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        // The path is photo/year/month/day/name under an authority of the package name plus
        // .mis.fileprovider. This is why seed clears FileProvider's cached roots.
        assertEquals(Uri.parse("content://" + app.getPackageName() + ".mis.fileprovider/photo/2021/3/7/" + VIDEO), play.getData());
        // Without the read grant, the outside player could not open the content URI.
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void daysReadInANativeDigitLocaleAndAFailedRestoreStaysInTheTrash() throws Exception {
        // A Persian default locale, whose digits are not ASCII, checks that day lookups still
        // match the stored names. The finally block puts the old default back for the other tests.
        Locale old = Locale.getDefault();
        Locale.setDefault(new Locale("fa"));
        try {
            assertEquals(PHOTO_A, new PhotoDataManager(db()).getAssets(2021, 3, 7).get(0).getAssetPath());
        } finally {
            Locale.setDefault(old);
        }
        // A file where the day's folder goes makes the copy back fail.
        new PhotoDataManager(db()).deletePhoto(PhotoDataManager.localPathForName(PHOTO_2023));
        // The trash held nothing before this, so its only entry is the file just moved.
        String trashed = new PhotoDataManager(db()).getPhotoTrashList().get(0);
        File day = new File(PhotoDataManager.localPathForName(PHOTO_2023)).getParentFile();
        // delete succeeds only if the day folder is empty after the move. createNewFile then puts
        // a plain file in its place.
        assertTrue(day.delete() && day.createNewFile());
        new PhotoDataManager(db()).restorePhoto(trashed);
        // A failed restore leaves the trashed file where it was and adds no record back.
        assertTrue(new File(trashed).exists());
        assertNull(new PhotoDataManager(db()).getAssets(2023, 3, 7));
    }

    @Test
    public void recordingAndVideoGoToTheTrashAndAreRestoredToTheirDays() throws Exception {
        PhotoListActivity list = Robolectric.buildActivity(PhotoListActivity.class).setup().get();
        GridView grid = loadedGrid(list);
        // Without the 2022 photo, position 12 is the recording. It opens the audio player for a
        // result, with its path as an extra.
        grid.performItemClick(null, 12, 12);
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        String path = open.getStringExtra("path");
        assertEquals(PhotoDataManager.localPathForName(AUDIO), path);

        // Gives the shadow player a 65000 ms duration for this file, which shows as 1:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(65000, 0));
        // A recording that cannot be read only says why.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/gone.mp3"), new IOException("gone.mp3 cannot be read"));
        // The registered exception makes loading the source fail, and its message is what the
        // toast must show.
        Robolectric.buildActivity(AudioPlayerActivity.class, new Intent(app, AudioPlayerActivity.class).putExtra("path", "/gone.mp3")).setup();
        assertEquals("gone.mp3 cannot be read", ShadowToast.getTextOfLatestToast());
        ActivityController<AudioPlayerActivity> shown = Robolectric.buildActivity(AudioPlayerActivity.class, open).setup();
        AudioPlayerActivity player = shown.get();
        // Idling lets the prepare callback run, which fills in the total time and enables play.
        idle();
        assertEquals("1:05", text(player, R.id.time_total));
        assertTrue(player.findViewById(R.id.play).isEnabled());
        player.findViewById(R.id.play).performClick();
        // 2500 ms of looper time after play must read 0:02. A further 2000 ms after pause must
        // still read 0:02, showing the clock stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("0:02", text(player, R.id.time_current));
        player.findViewById(R.id.pause).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("0:02", text(player, R.id.time_current));

        // Delete, confirmed: the file goes to the trash, the row goes, result 2 names it.
        player.findViewById(R.id.toolbar_right).performClick();
        // Deleting asks first; the positive button confirms.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, shadowOf(player).getResultCode());
        assertEquals(AUDIO, shadowOf(player).getResultIntent().getStringExtra("photo"));
        assertFalse(new File(path).exists());
        assertNull(new PhotoDataManager(db()).getAssets(2021, 5, 1));
        // Destroying the activity must leave its player in the END state.
        shown.destroy();
        // The player field is private, so it is read by reflection.
        Field media = AudioPlayerActivity.class.getDeclaredField("player");
        media.setAccessible(true);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) media.get(player)).getState());

        // The grid reloads without it.
        ListAdapter before = grid.getAdapter();
        // Result 2 makes the list reload on its thread and install a new adapter. The test
        // therefore waits for the adapter instance to change.
        shadowOf(list).receiveResult(open, 2, shadowOf(player).getResultIntent());
        waitFor(() -> grid.getAdapter() != before);
        assertFalse(cells(grid).contains(AUDIO));

        // A video goes with its preview picture.
        new PhotoDataManager(db()).deletePhoto(PhotoDataManager.localPathForName(VIDEO));

        // The settings' trash row opens the trash: one row each, under its day; restore brings
        // each back to its day, the recording as an mp3, the video with its preview.
        DiarySettingActivity settings = Robolectric.buildActivity(DiarySettingActivity.class).setup().get();
        settings.findViewById(R.id.cell_trash).performClick();
        PhotoTrashActivity trash = Robolectric.buildActivity(PhotoTrashActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        ListView rows = trash.findViewById(R.id.trash_list);
        // Titles go into a set because row order is not asserted.
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            titles.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.title)).getText().toString());
        }
        assertEquals(new HashSet<>(Arrays.asList(date(2021, 5, 1), date(2021, 3, 7))), titles);
        // Three files make two rows, because the video and its preview count as one entry.
        assertEquals(2, rows.getAdapter().getCount());
        // Each restore removes its row, and the later rows shift up. Clicking row 0 twice
        // therefore restores both, with a fresh row view made from the adapter each time.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.restore).performClick();
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.restore).performClick();
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals(View.VISIBLE, trash.findViewById(R.id.trash_empty).getVisibility());

        List<DiaryAsset> day = new PhotoDataManager(db()).getAssets(2021, 5, 1);
        assertEquals(1, day.size());
        assertTrue(day.get(0) instanceof DiaryAssetAudio);
        // Restore takes the next free number for the day. Number 1 is still counted as used, so
        // the recording comes back as 2.
        assertEquals("2021_5_1-2.mp3", day.get(0).getAssetPath());
        assertTrue(day.get(0).isAssetFileExists());
        // Exactly one row must exist for the day, and its ZCOMMENT column must read mp3.
        try (Cursor c = db().rawQuery("select ZCOMMENT from ZPHOTO where ZYEAR=2021 and ZMONTH=5 and ZDAY=1", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("mp3", c.getString(0));
        }
        List<String> march = new ArrayList<>();
        for (DiaryAsset asset : new PhotoDataManager(db()).getAssets(2021, 3, 7)) {
            march.add(asset.getAssetPath());
        }
        // Numbers 1 to 3 were already used that day, so the video returns as 4.
        assertEquals(Arrays.asList(PHOTO_A, PHOTO_B, "2021_3_7-4.mp4"), march);
        // The folder must hold only the three assets and the preview jpg renamed to match, with no
        // leftover name 2.
        assertEquals(new HashSet<>(Arrays.asList(PHOTO_A, PHOTO_B, "2021_3_7-4.mp4", "2021_3_7-4.jpg")),
                new HashSet<>(Arrays.asList(new File(PhotoDataManager.localPathForName(PHOTO_A)).getParentFile().list())));
        // A thumbnail must also exist under the new number.
        assertTrue(new File(PhotoDataManager.localThumPathForName("2021_3_7-4.jpg")).exists());
    }

    @Test
    public void todaysPhotosShowEachYearFromTheEndYearDown() {
        // Only 2021 and 2023 have assets on this day. Each gives a date title and a grid, newest
        // first, so the layout has four children.
        Settings.setStartYear(2020);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // Start opens the screen for a result. The intent it started is used to build the real
        // activity.
        TodayPhotosActivity.Start(home, 3, 7);
        Intent start = shadowOf(home).getNextStartedActivityForResult().intent;
        TodayPhotosActivity today = Robolectric.buildActivity(TodayPhotosActivity.class, start).setup().get();

        LinearLayout years = today.findViewById(R.id.today_photos);
        assertEquals(4, years.getChildCount());
        assertEquals(date(2023, 3, 7), ((TextView) years.getChildAt(0)).getText().toString());
        assertEquals(1, ((DiaryNineGridLayout) years.getChildAt(1)).getChildCount());
        assertEquals(date(2021, 3, 7), ((TextView) years.getChildAt(2)).getText().toString());
        DiaryNineGridLayout day = (DiaryNineGridLayout) years.getChildAt(3);
        assertEquals(3, day.getChildCount());

        // Cells in number order: photo, video, photo. A photo opens the day's photos at its own.
        day.getChildAt(2).performClick();
        // Cell 2 is PHOTO_B. The viewer receives only the day's photos, skipping the video, so
        // selected is 1.
        Intent view = shadowOf(today).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(Arrays.asList(PHOTO_A, PHOTO_B), view.getStringArrayListExtra("photos"));
        assertEquals(1, view.getIntExtra("selected", -1));
        assertEquals(date(2021, 3, 7), view.getStringExtra("title"));
        // A video plays.
        day.getChildAt(1).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(today).getNextStartedActivity().getAction());
    }

    @Test
    public void coverChoiceReturnsThePhotoOrTheVideosPictureToTheHomeCover() throws Exception {
        // Clears any cover so that the home image starts empty.
        DiaryInfo.getInstance().removeCoverImage();
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        idle();
        // Each call pops one intent; the empty body repeats until the queue returns null, leaving
        // the cover request as the next one.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            // what the main screen opened by itself
        }
        // select_cover puts the list into picking mode.
        main.startActivityForResult(new Intent(main, PhotoListActivity.class).putExtra("select_cover", true), 989);
        Intent cover = shadowOf(main).getNextStartedActivityForResult().intent;
        // Also empties the plain started-activity queue, so the null checks below see only what
        // the list starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the started list is shared by all activities
        }
        PhotoListActivity list = Robolectric.buildActivity(PhotoListActivity.class, cover).setup().get();
        GridView grid = loadedGrid(list);
        // A recording cannot be a cover.
        grid.performItemClick(null, 12, 12);
        assertFalse(list.isFinishing());
        assertNull(shadowOf(list).getNextStartedActivity());
        // Position 21 is the video. Its result names the preview jpg with the same number, not the
        // mp4.
        grid.performItemClick(null, 21, 21);
        assertEquals(5, shadowOf(list).getResultCode());
        assertEquals("2021_3_7-2.jpg", shadowOf(list).getResultIntent().getStringExtra("selectedCover"));
        // The main screen makes it the home cover, and the home tab, without one so far, shows it.
        assertNull(((ImageView) main.findViewById(R.id.cover)).getDrawable());
        shadowOf(main).receiveResult(cover, 5, shadowOf(list).getResultIntent());
        idle();
        assertEquals("2021_3_7-2.jpg", DiaryInfo.getInstance().getCoverImage());
        // The home image appears after the looper runs, so it is polled.
        waitFor(() -> ((ImageView) main.findViewById(R.id.cover)).getDrawable() != null);

        list = Robolectric.buildActivity(PhotoListActivity.class, cover).setup().get();
        // Position 4 is the 2023 photo. A photo returns its own name and starts no viewer.
        loadedGrid(list).performItemClick(null, 4, 4);
        assertEquals(5, shadowOf(list).getResultCode());
        assertEquals(PHOTO_2023, shadowOf(list).getResultIntent().getStringExtra("selectedCover"));
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    // --- seeding, as the app adds files to a day's diary ---

    private String addPhoto(int y, int m, int d) throws Exception {
        // Each add first saves text for that day's diary.
        diary(y, m, d);
        PhotoDataManager manager = new PhotoDataManager(db());
        // The path carries the next free number for the day; only its base name is returned.
        String path = manager.getNewPhotoPathForYMD(y, m, d, "jpg");
        // Copies the green JPEG into the path. A null return fails the seeding.
        assertNotNull(manager.saveDevicePhotoToPath(app, Uri.fromFile(picture(Color.GREEN)), 0, path, 0));
        return new File(path).getName();
    }

    private String addVideo(int y, int m, int d) throws Exception {
        diary(y, m, d);
        PhotoDataManager manager = new PhotoDataManager(db());
        String path = manager.getNewPhotoPathForYMD(y, m, d, "mp4");
        File camera = bytes("camera.mp4");
        // A blank 40×30 bitmap is saved beside the video as a jpg with the same number.
        Bitmap preview = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        assertNotNull(manager.saveVideoToPath(camera.getPath(), preview, path, path.replace(".mp4", ".jpg"), 0));
        return new File(path).getName();
    }

    private String addAudio(int y, int m, int d) throws Exception {
        diary(y, m, d);
        PhotoDataManager manager = new PhotoDataManager(db());
        String path = manager.getNewPhotoPathForYMD(y, m, d, "mp3");
        // The day folder must exist before the rename moves the file into it. addAsset then
        // records it.
        manager.createPhotoDir(path);
        assertTrue(bytes("rec.mp3").renameTo(new File(path)));
        assertTrue(manager.addAsset(path, 0));
        return new File(path).getName();
    }

    private void diary(int y, int m, int d) {
        DayObjectWrapper wrapper = new DayObjectWrapper(new DayObject(new DateObject(y, m, d)));
        wrapper.setContent("A day.");
        wrapper.save();
    }

    private File picture(int color) throws Exception {
        // Always the same cache file, overwritten on every call.
        File file = new File(app.getCacheDir(), "picked.jpg");
        Bitmap bmp = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private File bytes(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Four arbitrary bytes; only the file's presence matters to the seeding.
            out.write(new byte[]{1, 2, 3, 4});
        }
        return file;
    }

    // --- reading the screens ---

    /** The grid once the list's loading thread has handed it its adapter. */
    private static GridView loadedGrid(PhotoListActivity list) throws InterruptedException {
        GridView grid = list.findViewById(R.id.photo_grid);
        waitFor(() -> grid.getAdapter() != null);
        return grid;
    }

    /** Each grid position: the asset name, or the header's text ("" for a blank). */
    private static List<String> cells(GridView grid) {
        // Enabled positions are assets. Disabled ones are headers or blanks, told apart by whether
        // the built view has a photo_grid_date TextView.
        ListAdapter adapter = grid.getAdapter();
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.isEnabled(i)) {
                cells.add(((DiaryAsset) adapter.getItem(i)).getAssetName());
            } else {
                TextView date = adapter.getView(i, null, grid).findViewById(R.id.photo_grid_date);
                cells.add(date == null ? "" : date.getText().toString());
            }
        }
        return cells;
    }

    /**
     * Idles before every check, so a condition met by pending work returns at once. It polls every
     * 10 ms and fails after 5 real seconds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    /**
     * Runs the tasks due now on the paused main looper without moving its clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Uses the same formatter as the screens, so expected titles follow the current locale.
     */
    private static String date(int y, int m, int d) {
        return DateUtil.formatForYearMonthDay(y, m, d);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The same database the app's screens read.
     */
    private static SQLiteDatabase db() {
        return DiaryApplication.getDbHelper().getWritableDatabase();
    }
}
