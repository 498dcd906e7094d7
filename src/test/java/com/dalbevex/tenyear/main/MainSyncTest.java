/*
 * Drives the sync that MainTabActivity runs when it opens, against the server
 * StandInServer.start() returns, after signing in with tokens alone. The test creates an account
 * through the login and token endpoints and hands the tokens to RijiCloudConnect. It then tells
 * the server to fail the next pull and records every non-loading local broadcast. The first
 * activity start must report that failure as a warning and a dialog without finishing. The second
 * start must succeed and set KEY_LAST_SYNC_TIME.
 */
package com.dalbevex.tenyear.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.StandInServer;
import com.dalbevex.tenyear.common.CommonNames;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.MainTabActivity;
import com.dalbevex.tenyear.model.FastSyncClient;
import com.dalbevex.tenyear.model.cloud.CloudManager;
import com.dalbevex.tenyear.model.cloud.RijiCloudConnect;
import com.dalbevex.tenyear.util.LocalMessageCenter;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The sync the main screen starts when it opens, signed in to the stand-in server: an error
 * reaches the user and leaves the app running, also with no CloudManager connect; a sync that
 * succeeds records its time.
 */
@RunWith(RobolectricTestRunner.class)
public class MainSyncTest {

    @Test
    public void aStartSyncErrorIsShownAndTheAppLivesOnASuccessfulOneRecordsItsTime() throws Exception {
        String server = StandInServer.start();
        RijiCloudConnect.getInstance().resetRijiClient();
        // A new account's tokens, as the sign-in screen gets them; no sync type, so no connect.
        OkHttpClient http = new OkHttpClient();
        // Redirects stay unfollowed so the Location header of the login answer can be read; the
        // auth code is whatever follows the redirect_uri prefix in it.
        http.setFollowRedirects(false);
        String code = http.newCall(new Request.Builder().url(server + "/login").post(new FormEncodingBuilder()
                .add("redirect_uri", "tenyeardiary://authcode/").add("mail", "main" + System.nanoTime() + "@mail.example")
                .add("password", "secret1").add("action", "create").build()).build()).execute().header("Location");
        JSONObject tokens = new JSONObject(http.newCall(new Request.Builder().url(server + "/accesstoken?authcode="
                + code.substring("tenyeardiary://authcode/".length())).build()).execute().body().string());
        RijiCloudConnect.getInstance().updateAccessToken(tokens.getString("accesstoken"), tokens.getString("refreshtoken"));
        // With tokens set and no sync type chosen, CloudManager has no connect; the start sync
        // below must still run and report its outcome.
        assertNull(CloudManager.getInstance().cloudConnect);
        List<Intent> ends = new ArrayList<>();
        DiaryApplication.getLocalBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Loading messages are skipped, so ends holds only the outcome of each sync, one
                // entry per activity start.
                if (!LocalMessageCenter.LOCAL_MESSAGE_TYPE_LOADING.equals(intent.getStringExtra(LocalMessageCenter.LOCAL_MESSAGE_TYPE_KEY))) {
                    ends.add(intent);
                }
            }
        }, new IntentFilter(LocalMessageCenter.BROADCAST_LOCAL_MESSAGE_KEY));
        // Makes the server answer /api/rsync_pull with 413; the second start below expects
        // success, so this failure has to cover the first pull only.
        http.newCall(new Request.Builder().url(server + "/test/fail").post(RequestBody.create(MediaType.parse("application/json"),
                "{\"path\":\"/api/rsync_pull\",\"status\":413}")).build()).execute();
        try {
            MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
            waitFor(() -> !ends.isEmpty());
            assertFalse(main.isFinishing());
            // The 413 arrives as a warning with its own text and the relogin action, while the
            // dialog shows the general sync_error message.
            assertEquals(LocalMessageCenter.LOCAL_MESSAGE_TYPE_WARNING, ends.get(0).getStringExtra(LocalMessageCenter.LOCAL_MESSAGE_TYPE_KEY));
            assertEquals(main.getString(R.string.sync_error_413), ends.get(0).getStringExtra(LocalMessageCenter.LOCAL_MESSAGE_TEXT_KEY));
            assertEquals(CommonNames.SCHEMA_SYNC_RELOGIN, ends.get(0).getStringExtra(LocalMessageCenter.LOCAL_MESSAGE_ACTION_KEY));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(main.getString(R.string.sync_error), shadowOf(dialog).getMessage().toString());

            // The next start syncs without error and records when.
            assertNull(Settings.getStringValue("KEY_LAST_SYNC_TIME"));
            // A second start runs its own sync; ends.size() > 1 waits for that outcome, and only
            // this success sets the last sync time.
            Robolectric.buildActivity(MainTabActivity.class).setup();
            waitFor(() -> ends.size() > 1);
            assertEquals(LocalMessageCenter.LOCAL_MESSAGE_TYPE_SUCCESS, ends.get(1).getStringExtra(LocalMessageCenter.LOCAL_MESSAGE_TYPE_KEY));
            assertNotNull(Settings.getStringValue("KEY_LAST_SYNC_TIME"));
        } finally {
            // Signs out even when an assertion fails, so the account doesn't carry into later
            // tests.
            FastSyncClient.getInstance().logout();
        }
    }

    /**
     * Polls the condition, moving the main looper 100 ms at a time so posted results are
     * delivered, and sleeping 10 ms so network threads get to run; it fails after 60 s of real
     * time.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
