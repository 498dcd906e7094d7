/*
 * Runs whole sync rounds through RijiSyncActivity against the server that StandInServer starts,
 * then checks the local SQLite tables, photo files and settings. Each test starts from newInstall,
 * signs in through signInAndSync, changes rows through the app's own managers and syncs again with
 * tapSync. A later newInstall on the same mail then acts as another device of that account. Both
 * waits rely on the counter ends, which endReceiver raises for every non-loading message. setUp
 * starts the server, resets the MoneyBillManager singleton and registers the receiver; tearDown
 * unregisters it and signs out. The file-sync test drives CloudManager.AutoSync through
 * rijiAutoSync instead and waits on settings and syncStatus.
 */
package com.dalbevex.tenyear.cloud;

import static com.dalbevex.tenyear.cloud.CloudTestSupport.http;
import static com.dalbevex.tenyear.cloud.CloudTestSupport.newMail;
import static com.dalbevex.tenyear.cloud.CloudTestSupport.signIn;
import static com.dalbevex.tenyear.cloud.CloudTestSupport.text;
import static com.dalbevex.tenyear.cloud.CloudTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.RijiSyncActivity;
import com.dalbevex.tenyear.model.cloud.CloudManager;
import com.dalbevex.tenyear.model.cloud.RijiCloudConnect;
import com.dalbevex.tenyear.model.manager.MemorialDataManager;
import com.dalbevex.tenyear.model.manager.MonthPlanDataManager;
import com.dalbevex.tenyear.model.manager.PhotoDataManager;
import com.dalbevex.tenyear.model.manager.SyncPhotoManager;
import com.dalbevex.tenyear.money.model.MoneyBillModel;
import com.dalbevex.tenyear.money.tools.MoneyBillManager;
import com.dalbevex.tenyear.model.manager.TagDataManager;
import com.dalbevex.tenyear.model.objects.DateObject;
import com.dalbevex.tenyear.model.objects.DayObject;
import com.dalbevex.tenyear.model.objects.DayObjectWrapper;
import com.dalbevex.tenyear.util.LocalMessageCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * The sync against the stand-in server, started from the sync screen's row: two installs of one
 * account (the app's tables, files and settings cleared between them) exchange diaries, an edit, a
 * delete, a memorial, a tag, a month plan and a photo; a server error shows and the next sync runs;
 * CloudManager's file sync of type "riji" carries a diary and a photo to a second install.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    /**
     * A freshly allocated 8x8 RGB image, all zero pixels, encoded once as JPEG by ImageIO. Every
     * photo file the tests write is these bytes, and every photo file an install receives is
     * compared against them byte for byte.
     */
    private static final byte[] PHOTO = jpeg();

    private static byte[] jpeg() {
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            // An encoding failure surfaces as an error while the class initialises, before any
            // test can run.
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void setUp() throws Exception {
        // The server is started and the app's client rebuilt for every test, so each test's client
        // points at the server started for it.
        CloudTestSupport.startServer();
        // MoneyBillManager keeps the database of the first app that used it; each test has its own.
        Field bills = MoneyBillManager.class.getDeclaredField("INSTANCE");
        bills.setAccessible(true);
        bills.set(null, null);
        // The receiver is registered before any screen exists, so the end message of the very
        // first sync, run during sign-in, is counted too.
        DiaryApplication.getLocalBroadcastManager().registerReceiver(endReceiver, new IntentFilter(LocalMessageCenter.BROADCAST_LOCAL_MESSAGE_KEY));
    }

    @After
    public void tearDown() {
        DiaryApplication.getLocalBroadcastManager().unregisterReceiver(endReceiver);
        // Signing out after every test means the next test starts signed out.
        RijiCloudConnect.getInstance().logout();
    }

    private static SQLiteDatabase db() {
        // Every helper reads and writes through the same database helper the app itself uses, so
        // assertions see exactly what the screens and sync saw.
        return DiaryApplication.getDbHelper().getWritableDatabase();
    }

    /** A new install: no rows, no photo files, no settings, signed out. */
    private static void newInstall() {
        // The steps run in this order: sign out, drop every table's rows, delete the photo files,
        // wipe the Diary preferences (tokens, sync times), then drop the tag cache.
        RijiCloudConnect.getInstance().logout();
        DiaryApplication.getDbHelper().deleteAllData();
        new PhotoDataManager(db()).deleteAllPhoto();
        DiaryApplication.getContext().getSharedPreferences("Diary", 0).edit().clear().commit();
        // Without this the tag cache could still answer isTagExists from an earlier install, and
        // assertSharedRows would pass without any sync.
        TagDataManager.ClearCache();
    }

    /** Sync outcomes the screens are told (LocalMessageCenter's success and warning messages). */
    private int ends;
    private final BroadcastReceiver endReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Loading messages arrive while a sync is still running. Only the other kinds are
            // counted, so waiting for ends to grow returns only after a sync has reported how it
            // ended, whether it succeeded or failed.
            if (!LocalMessageCenter.LOCAL_MESSAGE_TYPE_LOADING.equals(intent.getStringExtra(LocalMessageCenter.LOCAL_MESSAGE_TYPE_KEY))) {
                ends++;
            }
        }
    };

    /** Signs in from the sync screen, which starts a sync, and waits for it to end. */
    private RijiSyncActivity signInAndSync(String mail, String action) throws Exception {
        RijiSyncActivity screen = Robolectric.buildActivity(RijiSyncActivity.class).setup().get();
        // The count is read before the tap, so an end reported at any time during the sign-in
        // still satisfies the wait below.
        int before = ends;
        // The account row starts RijiAuthActivity for a result; signIn completes that sign-in and
        // hands the result back to this screen, which then starts the sync.
        screen.findViewById(R.id.cell_account).performClick();
        signIn(screen, mail, "pw1234", action);
        waitFor(() -> ends > before);
        return screen;
    }

    private void tapSync(RijiSyncActivity screen) throws InterruptedException {
        // Same snapshot-then-wait pattern as signInAndSync: the test continues only after this
        // sync has reported its end.
        int before = ends;
        screen.findViewById(R.id.cell_sync).performClick();
        waitFor(() -> ends > before);
    }

    private static String query(String sql, String... args) {
        try (Cursor c = db().rawQuery(sql, args)) {
            // Only the first column of the first row is read; with no matching row the result is
            // null, which diary, writeDiary and the count checks rely on.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static String diary(int day) {
        // Deleted rows are filtered out, so a day whose diary was deleted reads as null here even
        // though its row still exists.
        return query("select ZCONTENT from ZDIARY where ZYEAR=2023 and ZMONTH=5 and ZDAY=? and ZDELFLAG=0", String.valueOf(day));
    }

    private static void writeDiary(int day, String content) {
        DayObject object = new DayObject(new DateObject(2023, 5, day));
        // The pk lookup ignores ZDELFLAG, so the wrapper is tied to the day's existing row,
        // deleted or not, instead of starting a second row for the same day.
        String pk = query("select Z_PK from ZDIARY where ZYEAR=2023 and ZMONTH=5 and ZDAY=?", String.valueOf(day));
        if (pk != null) {
            object.pk = Integer.parseInt(pk);
        }
        DayObjectWrapper wrapper = new DayObjectWrapper(object);
        wrapper.setContent(content);
        wrapper.save();
    }

    private static DayObjectWrapper existingDiary(int day) {
        DayObject object = new DayObject(new DateObject(2023, 5, day));
        // Integer.parseInt(null) throws NumberFormatException, so calling this for a day with no
        // row fails the test immediately.
        object.pk = Integer.parseInt(query("select Z_PK from ZDIARY where ZYEAR=2023 and ZMONTH=5 and ZDAY=?", String.valueOf(day)));
        return new DayObjectWrapper(object);
    }

    private static void assertSharedRows() throws Exception {
        // query reads only the first live memorial row, so this check holds while the install has
        // exactly the one memorial written on install A.
        assertEquals("Birthday", query("select ZDAYNAME from ZMEMORIAL where ZDELFLAG=0"));
        assertTrue(new TagDataManager(db()).isTagExists("travel"));
        assertEquals("plan for May", new MonthPlanDataManager(db()).getMonthPlan(2023, 5).get("text1"));
        assertNotNull(new PhotoDataManager(db()).getAssets(2023, 5, 1));
        // The received photo is looked up by file name under this install's own photo directory
        // and must match PHOTO byte for byte.
        File photo = new File(PhotoDataManager.localPathForName("2023_5_1-1.jpg"));
        assertArrayEquals(PHOTO, Files.readAllBytes(photo.toPath()));
    }

    @Test
    public void twoInstallsOfOneAccountExchangeRowsEditsDeletesAndPhotos() throws Exception {
        String mail = newMail();
        // Install A: a new account is created, and the first sync runs as part of the sign-in
        // while the tables are still empty.
        newInstall();
        RijiSyncActivity screen = signInAndSync(mail, "create");
        writeDiary(1, "first");
        writeDiary(2, "second");
        new MemorialDataManager(db()).addMemorial("Birthday", 1990, 3, 4, false);
        new TagDataManager(db()).addTag("travel");
        new MonthPlanDataManager(db()).addAndUpdteMonthPlan(2023, 5, "1683000000", "1683000000", "plan for May");
        PhotoDataManager photos = new PhotoDataManager(db());
        String path = photos.getNewPhotoPathForYMD(2023, 5, 1, "jpg");
        photos.createPhotoDir(path);
        Files.write(new File(path).toPath(), PHOTO);
        photos.addAsset(path, 0);
        java.util.concurrent.atomic.AtomicBoolean billSaved = new java.util.concurrent.atomic.AtomicBoolean();
        // addBill reports the save through its callback. The flag is awaited so the bill is in the
        // table before the sync that must carry it to install B.
        MoneyBillManager.getInstance().addBill(12.5f, new java.util.Date(), "lunch", MoneyBillModel.BILL_DIRECTION_EXPEND, 1,
                message -> billSaved.set(true));
        waitFor(billSaved::get);
        tapSync(screen);
        assertEquals(screen.getString(R.string.msg_sync_finish), text(screen, R.id.info));
        // After a finished sync, no diary row may still be marked dirty.
        assertEquals("0", query("select count(1) from ZDIARY where dirty=1"));

        // Install B gets everything, then edits one diary and deletes the other.
        newInstall();
        // Install B signs in to the same mail, and the sync started by that sign-in pulls
        // everything A pushed.
        screen = signInAndSync(mail, "signin");
        assertEquals(screen.getString(R.string.msg_sync_finish), text(screen, R.id.info));
        assertEquals("first", diary(1));
        assertEquals("second", diary(2));
        assertSharedRows();
        // The bill amount is read back as text from ZMONEYBILL.
        assertEquals("12.5", query("select ZAMOUNT from ZMONEYBILL where ZLABEL='lunch'"));
        // A positive KEY_LAST_SYNC_TIME shows that B's first sync got far enough to record its
        // time.
        assertTrue(Long.parseLong(Settings.getStringValue("KEY_LAST_SYNC_TIME")) > 0);
        // Pauses past a full second so that the edit's lastmodified, which these tables keep in
        // seconds, comes after the sync that just ran.
        Thread.sleep(1100);
        DayObjectWrapper edit = existingDiary(1);
        edit.setContent("edited on B");
        edit.save();
        // The deletion is expected to travel to other installs as a row kept with ZDELFLAG 1, as
        // the checks on A' show.
        existingDiary(2).delete();
        tapSync(screen);
        assertEquals(screen.getString(R.string.msg_sync_finish), text(screen, R.id.info));

        // Install A' holds an older version of the first diary, not synced: the newer one wins.
        newInstall();
        writeDiary(1, "older on A");
        // The update has no where clause, so every ZDIARY row gets a lastmodified far below the
        // time of B's edit. Here that is only the unsynced diary of day 1.
        db().execSQL("update ZDIARY set lastmodified = 1000000000");
        // Signing in syncs this dirty, older row against the server's newer version of the same
        // day.
        screen = signInAndSync(mail, "signin");
        assertEquals(screen.getString(R.string.msg_sync_finish), text(screen, R.id.info));
        assertEquals("edited on B", diary(1));
        assertEquals(null, diary(2));
        // diary(2) read null above because the row exists with ZDELFLAG 1, not because it is
        // missing.
        assertEquals("1", query("select ZDELFLAG from ZDIARY where ZYEAR=2023 and ZMONTH=5 and ZDAY=2"));
        assertSharedRows();
    }

    /** CloudManager's file sync of sync type "riji" (the app keeps CloudManager for the process). */
    private static void rijiAutoSync(RijiSyncActivity screen) throws Exception {
        // CloudManager lives for the whole process, so its photoDataManager is replaced through
        // reflection with one on this test's database before every run.
        Field photos = CloudManager.class.getDeclaredField("photoDataManager");
        photos.setAccessible(true);
        photos.set(CloudManager.getInstance(), new PhotoDataManager(db()));
        // Clearing cloudConnect and resetting SyncPhotoManager drops connection and photo state
        // kept from any earlier run in the same process.
        CloudManager.getInstance().cloudConnect = null;
        SyncPhotoManager.getInstance().resetForNewId(null);
        Settings.setStringValue(CloudManager.SYNC_TYPE, CloudManager.SYNC_TYPE_RIJI);
        // KEY_LAST_SYNC is removed so that its reappearance, together with SyncStatusStop, marks
        // the end of this AutoSync run rather than an earlier one.
        Settings.removeStringValue("KEY_LAST_SYNC");
        CloudManager.AutoSync(screen);
        waitFor(() -> Settings.getStringValue("KEY_LAST_SYNC") != null
                && CloudManager.getInstance().syncStatus == CloudManager.SyncStatusEnum.SyncStatusStop);
    }

    @Test
    public void rijiFileSyncTypeFinishesAndASecondInstallGetsTheDiaryAndPhoto() throws Exception {
        newInstall();
        RijiSyncActivity screen = signInAndSync(newMail(), "create");
        // The diary and the photo are written after the sign-in's sync has finished, so only the
        // file sync below can carry them to the server.
        writeDiary(1, "by file sync");
        PhotoDataManager photos = new PhotoDataManager(db());
        String path = photos.getNewPhotoPathForYMD(2023, 5, 1, "jpg");
        photos.createPhotoDir(path);
        Files.write(new File(path).toPath(), PHOTO);
        photos.addAsset(path, 0);
        rijiAutoSync(screen);

        // The second install keeps the account's tokens, so no sync of the app's own kind runs.
        String access = Settings.getStringValue(RijiCloudConnect.TOKEN_KEY);
        // Both tokens are read before the preferences are wiped and then put back with
        // updateAccessToken. The emptied install is therefore signed in without going through
        // RijiSyncActivity.
        String refresh = Settings.getStringValue(RijiCloudConnect.REF_TOKEN_KEY);
        DiaryApplication.getDbHelper().deleteAllData();
        new PhotoDataManager(db()).deleteAllPhoto();
        DiaryApplication.getContext().getSharedPreferences("Diary", 0).edit().clear().commit();
        RijiCloudConnect.getInstance().updateAccessToken(access, refresh);
        rijiAutoSync(screen);
        assertEquals("by file sync", diary(1));
        // The same path as on the first install is read: the file sync must recreate the photo at
        // that place with the same bytes and register it in the photo table.
        assertArrayEquals(PHOTO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(new PhotoDataManager(db()).isPhotoExistsWithFileName("2023_5_1-1.jpg"));
    }

    @Test
    public void serverErrorShowsItsCodeAndTheNextSyncRunsAndClearsOddRows() throws Exception {
        newInstall();
        RijiSyncActivity screen = signInAndSync(newMail(), "create");
        // Tells the server to answer /api/rsync_pull with status 500 and code SERVER_BUSY. The
        // sync after the next one is expected to finish, so this failure must not outlast the next
        // sync.
        http("POST", "/test/fail", "{\"path\":\"/api/rsync_pull\",\"status\":500,\"code\":\"SERVER_BUSY\",\"message\":\"busy\"}");
        tapSync(screen);
        // The info line shows the code from the server's JSON error answer, not a generic message.
        assertEquals("SERVER_BUSY", text(screen, R.id.info));

        // Rows whose lastmodified is fractional (older data) must not stay dirty, even a full
        // batch of them.
        TagDataManager tags = new TagDataManager(db());
        // Each addTag leaves a dirty row; 121 of them make up the large batch the comment above
        // refers to.
        for (int i = 0; i < 121; i++) {
            tags.addTag("tag" + i);
        }
        // ZADDTIME and lastmodified both follow Z_PK, so every row gets a distinct value, and
        // every lastmodified has a .5 fraction.
        db().execSQL("update ZDIARYTAG set ZADDTIME = Z_PK, lastmodified = 1600000000.5 + Z_PK");
        tapSync(screen);
        assertEquals(screen.getString(R.string.msg_sync_finish), text(screen, R.id.info));
        // No tag row may stay dirty once the sync has finished.
        assertEquals("0", query("select count(1) from ZDIARYTAG where dirty = 1"));
    }
}
