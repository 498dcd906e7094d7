package com.dalbevex.tenyear.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.StandInServer;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.model.cloud.CloudConnect;
import com.dalbevex.tenyear.model.cloud.CloudManager;
import com.dalbevex.tenyear.model.cloud.GoogleCloudConnect;
import com.dalbevex.tenyear.model.google.GoogleAuthActivity;
import com.dalbevex.tenyear.model.google.GoogleDriveClient;
import com.dalbevex.tenyear.model.google.GoogleUtil;
import com.dalbevex.tenyear.model.manager.MemoDataManager;
import com.dalbevex.tenyear.model.manager.MemorialDataManager;
import com.dalbevex.tenyear.model.manager.MonthPlanDataManager;
import com.dalbevex.tenyear.model.manager.PhotoDataManager;
import com.dalbevex.tenyear.model.manager.SyncPhotoManager;
import com.dalbevex.tenyear.model.manager.TagDataManager;
import com.dalbevex.tenyear.model.objects.DateObject;
import com.dalbevex.tenyear.model.objects.DayObject;
import com.dalbevex.tenyear.model.objects.DayObjectWrapper;
import com.dalbevex.tenyear.util.FileUtil;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * CloudManager's file sync through GoogleCloudConnect against the Drive stand-in: upload from one
 * install, download and merge into a second one, token refresh after a 401, the sign-in screen
 * and the sync types that end without a connect. Each test signs in a Google account of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleSyncTest {

    /**
     * Counts sign-ins across the run; together with nanoTime it makes each test's mail address
     * differ from every earlier one.
     */
    private static int accounts;
    private final OkHttpClient http = new OkHttpClient();
    private String server;
    private String mail;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        mail = "drive" + (++accounts) + "-" + System.nanoTime() + "@mail.example";
        // CloudManager lives for the whole process, while each test runs a new app with a new
        // database: start every test as a fresh process would.
        CloudManager manager = CloudManager.getInstance();
        manager.cloudConnect = null;
        manager.syncStatus = CloudManager.SyncStatusEnum.SyncStatusStop;
        // photoDataManager is set by reflection, unlike the two fields above, and is rebuilt on
        // this test's database.
        Field photos = CloudManager.class.getDeclaredField("photoDataManager");
        photos.setAccessible(true);
        photos.set(manager, new PhotoDataManager(db()));
        // The photo sync singleton is reset too, with a null id.
        SyncPhotoManager.getInstance().resetForNewId(null);
    }

    @Test
    public void autoSyncUploadsAndASecondInstallDownloadsAndMerges() throws Exception {
        // First install: one of each synced kind, and a photo.
        saveDiary(2024, 3, 5, "A day at the sea");
        new MemorialDataManager(db()).addMemorial("Wedding", 2015, 6, 1, false);
        new TagDataManager(db()).addTag("sea");
        new MemoDataManager(db()).updateForData(new JSONObject()
                .put("addtime", "1700000000").put("version", 1).put("title", "Shopping")
                .put("content", "milk").put("lastmodified", "1700000000"));
        new MonthPlanDataManager(db()).addAndUpdteMonthPlan(2024, 3, "1700000000", "1700000000", "Swim every week");
        // The photo must exist as a real JPEG file at its local path before addAsset registers it,
        // since the sync uploads that file.
        String photo = PhotoDataManager.localPathForName("2024_3_5-1.jpg");
        new File(photo).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertTrue(new PhotoDataManager(db()).addAsset(photo, 0));

        // A plain Activity is the host for AutoSync and its toasts; the same one is reused for the
        // second install.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String token = signInGoogle();
        syncAndWait(activity);

        // After the first sync, info.json on Drive holds version "1" for each kind saved above.
        JSONObject info = new JSONObject(driveText(token, "info.json"));
        for (String entity : new String[]{"Diary", "Memorial", "DiaryTag", "Memo", "MonthPlan"}) {
            assertEquals(entity, "1", info.getJSONObject("version").getString(entity));
        }
        // Only one JPEG was saved, so the first image item listed is the uploaded photo.
        assertEquals("2024_3_5-1.jpg", driveFiles(token, "mimeType = 'image/jpeg'").getJSONObject(0).getString("title"));

        // Second install: empty tables, settings and photos, one diary of its own, same account.
        DiaryApplication.getDbHelper().deleteAllData();
        DiaryApplication.getContext().getSharedPreferences("Diary", 0).edit().clear().commit();
        FileUtil.DelDir(new File(PhotoDataManager.PHOTO_PATH));
        FileUtil.DelDir(new File(PhotoDataManager.THUM_PATH));
        SyncPhotoManager.getInstance().resetForNewId(null);
        // The connect is dropped so that the second sync builds a new one from the tokens that
        // signInGoogle stores next.
        CloudManager.getInstance().cloudConnect = null;
        saveDiary(2024, 3, 6, "Home again");

        // Signing in again with the same mail gives a fresh token for the account whose files the
        // first install left on Drive.
        token = signInGoogle();
        syncAndWait(activity);

        // The cloud rows came down; the local diary was moved above the cloud version (1) and
        // went up as version 2.
        assertEquals("1", query("select ZVERSION from ZDIARY where ZCONTENT = ?", "A day at the sea"));
        assertEquals("2", query("select ZVERSION from ZDIARY where ZCONTENT = ?", "Home again"));
        assertEquals("Wedding", query("select ZDAYNAME from ZMEMORIAL"));
        assertEquals("sea", query("select ZTAGNAME from ZDIARYTAG"));
        assertEquals("milk", query("select ZCONTENT from ZMEMO where ZTITLE = ?", "Shopping"));
        assertEquals("Swim every week", query("select ZTEXT1 from ZMONTHPLAN where ZYEAR = 2024 and ZMONTH = 3"));
        assertTrue(new PhotoDataManager(db()).isPhotoExistsWithFileName("2024_3_5-1.jpg"));
        // PHOTO_PATH and THUM_PATH were deleted before the second sync, so a file at the photo's
        // local path shows it came back down.
        assertTrue(new File(photo).exists());
        info = new JSONObject(driveText(token, "info.json"));
        // Only Diary moved on to 2, from the local diary uploaded on top; Memorial stays at 1
        // because the second install added none.
        assertEquals("2", info.getJSONObject("version").getString("Diary"));
        assertEquals("1", info.getJSONObject("version").getString("Memorial"));
    }

    @Test
    public void aRejectedTokenIsRefreshedAndTheSyncRestarts() throws Exception {
        saveDiary(2024, 4, 1, "Rainy");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // What the main screen's SyncErrorReceiver does on BROADCAST_INVALID_CREDENTIALS.
        List<String> refreshes = new ArrayList<>();
        DiaryApplication.getLocalBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                CloudConnect connect = CloudManager.getInstance().cloudConnect;
                // The failed sync is stopped before refreshing, so didAuthSuccess starts a new
                // AutoSync on a stopped manager.
                CloudManager.getInstance().stop();
                connect.refreshToken(new CloudConnect.AuthCallback() {
                    @Override
                    public void didAuthSuccess() {
                        refreshes.add("ok");
                        // The restarted sync with the new token is the one whose finished toast
                        // syncAndWait waits for.
                        CloudManager.AutoSync(activity);
                    }

                    @Override
                    public void didAuthFailure(String e) {
                        refreshes.add(e);
                    }
                });
            }
        }, new IntentFilter(CloudConnect.BROADCAST_INVALID_CREDENTIALS));
        signInGoogle();
        // An access token Drive no longer knows (as an expired one): the first call gets 401.
        Settings.setStringValue("google_token", "ya29.expired");

        syncAndWait(activity);

        // Exactly one entry: a second 401, or a refresh failure, would add another.
        assertEquals(Collections.singletonList("ok"), refreshes);
        String token = Settings.getStringValue("google_token");
        // The refresh replaced the stored access token, and the Drive read below uses the new one.
        assertNotEquals("ya29.expired", token);
        assertEquals("1", new JSONObject(driveText(token, "info.json")).getJSONObject("version").getString("Diary"));
    }

    @Test
    public void aSnapshotThatCannotBeZippedIsLeftAndTheSyncGoesOnWithoutError() throws Exception {
        saveDiary(2024, 5, 1, "Sunny");
        // A folder where the Diary snapshot zip is written makes zipping fail.
        File zip = new File(DiaryApplication.getContext().getExternalCacheDir(), "Diary.zip");
        assertTrue(zip.mkdirs());
        List<String> errors = new ArrayList<>();
        DiaryApplication.getLocalBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every received action is recorded, so the list stays empty only if no sync error
                // was broadcast.
                errors.add(intent.getAction());
            }
        }, new IntentFilter("BROADCAST_SYNC_ERROR"));
        String token = signInGoogle();
        syncAndWait(Robolectric.buildActivity(Activity.class).setup().get());
        // One more idle delivers any broadcast still queued on the main looper after the finished
        // toast, before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), errors);
        // Diary still reached Drive at version 1, so the failed zip did not stop the rows from
        // going up.
        assertEquals("1", new JSONObject(driveText(token, "info.json")).getJSONObject("version").getString("Diary"));
        zip.delete();
    }

    @Test
    public void driveCallsOnPlainPathsAnswer() throws Exception {
        String token = signInGoogle();
        GoogleCloudConnect connect = new GoogleCloudConnect(Robolectric.buildActivity(Activity.class).setup().get());
        // Callbacks may add from the connect's worker threads while waitFor reads the list on the
        // test thread, hence a thread-safe list.
        List<Object> answers = new CopyOnWriteArrayList<>();
        String path = "DiaryCloudData/Memo/version.json";
        // Each call's callback adds exactly one answer, so waiting for the list size is waiting
        // for that call.
        connect.uploadFile(path, "1", answers::add);
        waitFor(() -> answers.size() == 1);
        // The uploaded file's Drive id and createdDate are taken from the listing for the checks
        // below.
        JSONObject file = driveFiles(token, "title = 'version.json'").getJSONObject(0);
        // Drive lists the file but cannot fetch it once (404): it is uploaded anew.
        http.newCall(new Request.Builder().url(server + "/test/fail").post(RequestBody.create(MediaType.parse("application/json"),
                "{\"path\":\"/drive/v2/files/" + file.getString("id") + "\",\"status\":404}")).build()).execute().body().close();
        connect.uploadFile(path, "2", answers::add);
        waitFor(() -> answers.size() == 2);
        // The second upload still reports the path it was given: the 404 led to a new upload
        // instead of a failure.
        assertEquals(path, answers.get(1));
        // A path that is not on Drive gives no file.
        connect.getFileData("DiaryCloudData/none.zip", answers::add);
        waitFor(() -> answers.size() == 3);
        // A path with no file on Drive gives a null answer, not an error.
        assertNull(answers.get(2));

        // The file's metadata carries its creation time; a delete (204) is a success.
        GoogleDriveClient drive = new GoogleDriveClient();
        // This client gets the test's bearer token directly, without going through
        // GoogleCloudConnect.
        drive.setAccessToken(token);
        drive.getDriveFile(file.getString("id"), (driveFile, e) -> answers.add(driveFile.getCreatedDate()));
        waitFor(() -> answers.size() == 4);
        assertEquals(file.getString("createdDate"), answers.get(3));
        drive.deleteFile(file.getString("id"), e -> answers.add(String.valueOf(e)));
        waitFor(() -> answers.size() == 5);
        // String.valueOf(null) is "null", so this checks that the delete callback got no error.
        assertEquals("null", answers.get(4));

        // With a snapshot's rows pushed, a folder lists only its own command's versions.
        connect.pushRemoteData(new JSONArray("[{\"version\":\"1\"},{\"version\":\"2\"}]"), "Diary");
        connect.pushRemoteData(new JSONArray("[{\"version\":\"3\"}]"), "Memo");
        connect.getAllData("DiaryCloudData/Memo", answers::add);
        // This is checked without waitFor, so it relies on getAllData answering before it returns.
        // Only Memo's single pushed row is listed, as 3.json; Diary's two rows are not.
        assertEquals(Collections.singletonList(Collections.singletonMap("fileName", "3.json")), answers.get(5));
    }

    @Test
    public void theConsentPagesCodeGivenToGoogleAuthActivityStoresTheToken() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GoogleCloudConnect connect = new GoogleCloudConnect(activity);
        CloudManager.getInstance().cloudConnect = connect;
        List<String> results = new ArrayList<>();
        connect.author(new CloudConnect.AuthCallback() {
            @Override
            public void didAuthSuccess() {
                results.add("ok");
            }

            @Override
            public void didAuthFailure(String e) {
                results.add(e);
            }
        });
        // author starts GoogleAuthActivity for a result; that intent is taken from the shadow and
        // used to build the real activity.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        GoogleAuthActivity auth = Robolectric.buildActivity(GoogleAuthActivity.class, request).setup().get();
        // The screen's WebView is the first child of the content view.
        WebView webView = (WebView) ((ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);

        // The user allows on the consent page the screen loaded; its redirect goes to the WebViewClient.
        Uri page = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        FormEncodingBuilder form = new FormEncodingBuilder().add("email", mail);
        for (String name : page.getQueryParameterNames()) {
            form.add(name, page.getQueryParameter(name));
        }
        // Redirects are not followed, so the Location header that carries the code can be handed
        // to the WebViewClient.
        OkHttpClient noRedirect = http.clone();
        noRedirect.setFollowRedirects(false);
        Response consent = noRedirect.newCall(new Request.Builder().url(server + page.getPath()).post(form.build()).build()).execute();
        // true means the client took over the redirect; the auth result then comes through the
        // callback, hence the waitFor below.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, consent.header("Location")));

        waitFor(() -> !results.isEmpty());
        assertEquals(Collections.singletonList("ok"), results);
        assertTrue(auth.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        // Drive takes the stored token.
        assertEquals(0, driveFiles(Settings.getStringValue("google_token"), "title = 'none'").length());
    }

    @Test
    public void withoutAConnectBaiduShowsItsNoticeAndStopDoesNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Baidu is chosen as the sync type without signing in to anything.
        Settings.setStringValue(CloudManager.SYNC_TYPE, CloudManager.SYNC_TYPE_BAIDU);

        CloudManager.AutoSync(activity);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The notice text is compared exactly, so changing it in the app means changing it here
        // too.
        assertEquals("当前版本已经不再支持百度云同步，如有需要，请在设定中联系作者。", shadowOf(dialog).getMessage().toString());
        // AutoSync made no connect for this type.
        assertNull(CloudManager.getInstance().cloudConnect);

        // The main screen calls stop() on every sync error, also when no sync type made a connect.
        CloudManager.getInstance().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CloudManager.SyncStatusEnum.SyncStatusStop, CloudManager.getInstance().syncStatus);
    }

    /**
     * Signs in through the stand-in's consent page and token endpoint, as GoogleAuthActivity and
     * GoogleCloudConnect.requestAccessToken do, stores the tokens where GoogleCloudConnect keeps
     * them and chooses Google sync. Returns the access token.
     */
    private String signInGoogle() throws Exception {
        OkHttpClient noRedirect = http.clone();
        noRedirect.setFollowRedirects(false);
        Response consent = noRedirect.newCall(new Request.Builder().url(server + "/o/oauth2/auth")
                .post(new FormEncodingBuilder().add("email", mail).add("client_id", GoogleUtil.GoogleClientID)
                        .add("redirect_uri", GoogleUtil.GOOGLE_REDIRECT_URI).add("response_type", "code").build())
                .build()).execute();
        assertEquals(302, consent.code());
        String location = consent.header("Location");
        // Takes the text after "code=" up to the next &, e.g. "...?code=abc&state=x" gives "abc".
        String code = location.substring(location.indexOf("code=") + 5).split("&")[0];
        JSONObject tokens = new JSONObject(http.newCall(new Request.Builder().url(server + "/o/oauth2/token")
                .post(new FormEncodingBuilder().add("grant_type", "authorization_code").add("code", code)
                        .add("client_id", GoogleUtil.GoogleClientID).add("client_secret", GoogleUtil.GoogleSecretKey)
                        .add("redirect_uri", GoogleUtil.GOOGLE_REDIRECT_URI).build())
                .build()).execute().body().string());
        Settings.setStringValue("google_token", tokens.getString("access_token"));
        Settings.setStringValue("google_refresh_token", tokens.getString("refresh_token"));
        Settings.setStringValue(CloudManager.SYNC_TYPE, CloudManager.SYNC_TYPE_GOOGLE);
        return tokens.getString("access_token");
    }

    /** Starts CloudManager.AutoSync and waits for its "finished" toast. */
    private void syncAndWait(Activity activity) throws InterruptedException {
        // Counting the toasts before starting keeps a finished toast left over from an earlier
        // sync from ending the wait.
        int toasts = ShadowToast.shownToastCount();
        CloudManager.AutoSync(activity);
        String finished = activity.getString(R.string.sync_status_finished);
        waitFor(() -> ShadowToast.shownToastCount() > toasts && finished.equals(ShadowToast.getTextOfLatestToast()));
        // By the time the finished toast shows, the manager must already be back to stopped.
        assertEquals(CloudManager.SyncStatusEnum.SyncStatusStop, CloudManager.getInstance().syncStatus);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the deadline, so it passes at once if already true. Each
        // round idles the main looper so posted callbacks and toasts run, then sleeps 2 ms so
        // worker threads can move on.
        long end = System.currentTimeMillis() + 180000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
    }

    private JSONArray driveFiles(String token, String q) throws Exception {
        Request request = new Request.Builder().header("Authorization", "Bearer " + token)
                .url(server + "/drive/v2/files?q=" + URLEncoder.encode(q, "UTF-8")).build();
        return new JSONObject(http.newCall(request).execute().body().string()).getJSONArray("items");
    }

    private String driveText(String token, String title) throws Exception {
        // Takes the first item with that title; if there is none, getJSONObject(0) throws.
        String id = driveFiles(token, "title = '" + title + "'").getJSONObject(0).getString("id");
        Request request = new Request.Builder().header("Authorization", "Bearer " + token)
                .url(server + "/drive/v2/files/" + id + "?alt=media").build();
        return http.newCall(request).execute().body().string();
    }

    private static void saveDiary(int year, int month, int day, String content) {
        DayObjectWrapper diary = new DayObjectWrapper(new DayObject(new DateObject(year, month, day)));
        diary.setContent(content);
        // save() writes the diary through the app's own model, as the editor would.
        diary.save();
    }

    private static SQLiteDatabase db() {
        return DiaryApplication.getDbHelper().getWritableDatabase();
    }

    private static String query(String sql, String... args) {
        try (Cursor c = db().rawQuery(sql, args)) {
            // First column of the first row, or null when no row matches.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
