/*
 * Drives the premium screens and the store helpers end to end against the server started by
 * StandInServer, with each test signing in an account of its own. Requests to the server go
 * through http(); playSells pairs a server-side sale record with BillingClient's test purchase.
 * Outcomes arrive as local broadcasts: purchase messages are collected in order, and dashboard
 * loads are counted. Tests snapshot the dashboard count before acting and then use waitFor until
 * it rises or the screen finishes. tearDown destroys every opened screen, clears the test purchase
 * and unregisters both receivers.
 */
package com.dalbevex.tenyear.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.StandInServer;
import com.dalbevex.tenyear.controller.activity.PrimeActivity;
import com.dalbevex.tenyear.controller.activity.PrimeUserActivity;
import com.dalbevex.tenyear.model.DiaryDashboard;
import com.dalbevex.tenyear.model.cloud.RijiCloudConnect;
import com.dalbevex.tenyear.model.rijicloud.RijiResponse;
import com.dalbevex.tenyear.util.LocalMessageCenter;
import com.dalbevex.tenyear.util.PrimeHelper;
import com.dalbevex.tenyear.util.StoreWechatHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The premium screens and stores against the stand-in server: status, purchase with the billing
 * stand-in, restore and WeChat pay. Each test signs in a new account of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /**
     * Static, so the count keeps growing across tests in one JVM; together with System.nanoTime it
     * makes each sign-in mail unique.
     */
    private static int accounts;
    private String server;
    /**
     * Every purchase broadcast in arrival order; lastPurchaseText reads the newest, and the WeChat
     * test indexes the first and third.
     */
    private final List<Intent> purchaseMessages = new ArrayList<>();
    /**
     * Counts dashboard broadcasts. Callers read it before acting and wait for it to rise, which
     * marks the end of a flow that reloads the dashboard.
     */
    private int dashboards;
    /**
     * Every controller opened through open() or added by hand, so tearDown can pause, stop and
     * destroy it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            purchaseMessages.add(intent);
        }
    };
    private final BroadcastReceiver dashboardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dashboards++;
        }
    };

    @Before
    public void setUp() {
        // The server starts and both receivers are registered before any test acts, so no early
        // broadcast is missed.
        server = StandInServer.start();
        DiaryApplication.getLocalBroadcastManager().registerReceiver(purchaseReceiver, new IntentFilter(LocalMessageCenter.BROADCAST_PURCHASE_KEY));
        DiaryApplication.getLocalBroadcastManager().registerReceiver(dashboardReceiver, new IntentFilter("BROADCAST_LOAD_DASHBOARD"));
    }

    @After
    public void tearDown() {
        // Clears any sale set by playSells, so a later test does not start with a purchase waiting
        // in the billing client.
        BillingClient.resetTestPurchase();
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        DiaryApplication.getLocalBroadcastManager().unregisterReceiver(purchaseReceiver);
        DiaryApplication.getLocalBroadcastManager().unregisterReceiver(dashboardReceiver);
    }

    /**
     * setup() takes the activity through create, start and resume; recording the controller ties
     * the screen to tearDown.
     */
    private <T extends android.app.Activity> T open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        screens.add(controller);
        return controller.get();
    }

    // --- the test's own calls to the stand-in server ---

    private String http(String method, String path, String contentType, String body) throws Exception {
        // Returns the Location header on a 302 and the body otherwise. An error status makes
        // getInputStream throw, which fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(server + path).openConnection();
        // Redirects are not followed because the sign-in's 302 carries the auth code in its
        // Location, which would be lost if it were followed.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (c.getResponseCode() == 302) {
            return c.getHeaderField("Location");
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Makes a new account on the sign-in page and signs the app in as RijiSyncActivity does. */
    private void signInNewAccount() throws Exception {
        String mail = "premium" + (++accounts) + "-" + System.nanoTime() + "@mail.example";
        String redirect = "tenyeardiary://authcode/";
        String location = http("POST", "/login", "application/x-www-form-urlencoded",
                "client_id=YOUR_CLIENT_ID&language=en&c=1&redirect_uri=" + URLEncoder.encode(redirect, "UTF-8")
                        + "&mail=" + URLEncoder.encode(mail, "UTF-8") + "&password=secret9&action=create");
        String code = location.substring(redirect.length());
        // Trades the auth code for tokens, whose accesstoken, refreshtoken and mail fields fill
        // the response that the app receives on a successful sign-in.
        JSONObject tokens = new JSONObject(http("GET", "/accesstoken?authcode=" + code
                + "&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&redirect_uri=" + URLEncoder.encode(redirect, "UTF-8"), null, null));
        RijiResponse response = new RijiResponse();
        response.setAccessToken(tokens.getString("accesstoken"));
        response.setRefreshToken(tokens.getString("refreshtoken"));
        response.setMail(tokens.getString("mail"));
        RijiCloudConnect.getInstance().onAuthSuccess(response);
        // Waiting for the dashboard broadcast makes sure the new account's dashboard has loaded
        // before the test goes on.
        int before = dashboards;
        DiaryDashboard.getInstance().dashboard(DiaryApplication.getContext(), null);
        waitFor(() -> dashboards > before);
    }

    /** Google Play sells a purchase of sku: the billing stand-in holds it and Play's record has it. */
    private void playSells(String sku) throws Exception {
        // The server records the sale and returns its token; the billing client is given the same
        // sku and token, so a later purchase or restore finds a matching record.
        JSONObject rec = new JSONObject(http("POST", "/play/purchases", "application/json", new JSONObject().put("sku", sku).toString()));
        BillingClient.setTestPurchase(sku, rec.getString("token"));
    }

    /**
     * Fails after ten seconds of wall time. Each round advances the main looper by 100 ms so that
     * posted callbacks run, then sleeps for 10 ms of real time so that background work can
     * progress.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    private String lastPurchaseText() {
        // Throws if no purchase message has arrived yet, so callers wait first.
        return purchaseMessages.get(purchaseMessages.size() - 1).getStringExtra(LocalMessageCenter.LOCAL_MESSAGE_TEXT_KEY);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the plan screen and waits until the store's products fill its rows. */
    private PrimeUserActivity openPlans() throws InterruptedException {
        PrimeUserActivity activity = open(PrimeUserActivity.class);
        // Products arrive asynchronously, and the current plan's price field stays empty until
        // they fill the rows.
        waitFor(() -> !text(activity, R.id.cur_plan_price).isEmpty());
        return activity;
    }

    // --- the tests ---

    @Test
    public void statusAsksForLoginAndShowsNeverBoughtWithPrice() throws Exception {
        // Signs out first, because a sign-in from an earlier test can persist in the singleton.
        RijiCloudConnect.getInstance().logout();
        ActivityController<PrimeActivity> controller = Robolectric.buildActivity(PrimeActivity.class).setup();
        screens.add(controller);
        PrimeActivity activity = controller.get();
        activity.findViewById(R.id.buy_now).performClick();
        assertEquals(activity.getString(R.string.msg_buy_vip_after_login),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(activity.getString(R.string.str_not_login), text(activity, R.id.subtitle_riji_sync));

        signInNewAccount();
        // Pausing and resuming makes the screen read the signed-in state again; idle() runs the
        // work it posts.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RijiCloudConnect.getInstance().getMail(), text(activity, R.id.title_riji_sync));
        assertTrue(text(activity, R.id.subtitle_riji_sync).startsWith(activity.getString(R.string.normal_user)));
        assertEquals(activity.getString(R.string.desc_have_not_buy), text(activity, R.id.vip_subtitle));
        assertEquals("1.00, renews automatically", text(activity, R.id.vip_fee_desc));
    }

    @Test
    public void unpaidStoreEndsInItsMessageWithoutPremium() throws Exception {
        signInNewAccount();
        PrimeUserActivity activity = openPlans();
        assertEquals("5G", text(activity, R.id.cur_storage_label));
        assertEquals("50G", text(activity, R.id.upd1_storage_label));
        assertEquals("200G", text(activity, R.id.upd2_storage_label));
        // Each row shows its own plan's price (the store's first, second and third sku).
        assertEquals("1.00 per month, renews automatically", text(activity, R.id.cur_plan_price));
        assertEquals("2.00 per month, renews automatically", text(activity, R.id.upd1_plan_price));
        assertEquals("3.00 per month, renews automatically", text(activity, R.id.upd2_plan_price));

        // No sale has been set up, so selecting the third plan and confirming leads to the
        // canceled message. The dashboard broadcast marks the end of the flow.
        activity.findViewById(R.id.cell_vip_plan_upd2).performClick();
        int before = dashboards;
        activity.findViewById(R.id.toolbar_right).performClick();
        waitFor(() -> dashboards > before);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.msg_buy_vip_canceled), lastPurchaseText());
        assertFalse(PrimeHelper.getInstance().isPrimeInDate());
        assertFalse(PrimeHelper.getInstance().isHaveBoughtPrime());
        // A failed or canceled purchase leaves the plan screen open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void purchaseVerifiedByServerTurnsPremium() throws Exception {
        signInNewAccount();
        // Only plan2 is sold, so confirming with the second row selected completes the purchase,
        // and finishing the screen is the sign of success.
        playSells("inapp.diary.prime.plan2");
        PrimeUserActivity plans = openPlans();
        // Ticking plan 2 buys plan 2: the store completes a flow for the sold sku only.
        plans.findViewById(R.id.cell_vip_plan_upd1).performClick();
        plans.findViewById(R.id.toolbar_right).performClick();
        waitFor(plans::isFinishing);

        assertEquals(plans.getString(R.string.msg_buy_vip_success), lastPurchaseText());
        assertTrue(PrimeHelper.getInstance().isPrimeInDate());
        assertEquals("inapp.diary.prime.plan2", PrimeHelper.getInstance().getVipplan());
        // The storage limit follows the bought plan as the server's dashboard reports it.
        assertEquals(50000, PrimeHelper.getInstance().getStorageLimit());

        PrimeActivity status = open(PrimeActivity.class);
        // The expected expiry is a year from today, formatted with the same pattern as the status
        // screen.
        Calendar inAYear = Calendar.getInstance();
        inAYear.add(Calendar.DAY_OF_YEAR, 365);
        assertEquals("Valid until " + new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(inAYear.getTime()),
                text(status, R.id.vip_subtitle));
        assertEquals(status.getString(R.string.have_bought_vip), text(status, R.id.buy_now));
    }

    @Test
    public void restoreReportsItsResult() throws Exception {
        signInNewAccount();
        PrimeUserActivity activity = openPlans();
        // With nothing sold, the restore fails and the screen stays open; the dashboard reload
        // marks when the restore has finished.
        activity.findViewById(R.id.cell_restore).performClick();
        int before = dashboards;
        waitFor(() -> dashboards > before);
        assertEquals(activity.getString(R.string.msg_restore_vip_failed), lastPurchaseText());
        assertFalse(PrimeHelper.getInstance().isPrimeInDate());
        assertFalse(activity.isFinishing());

        // After a sale of the base sku, the same restore succeeds and closes the screen.
        playSells("inapp.diary.prime");
        activity.findViewById(R.id.cell_restore).performClick();
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.msg_restore_vip_success), lastPurchaseText());
        assertTrue(PrimeHelper.getInstance().isPrimeInDate());
        assertEquals("inapp.diary.prime", PrimeHelper.getInstance().getVipplan());
    }

    @Test
    public void wechatPayTellsWhenTheOrderFailsOrWechatIsMissing() throws Exception {
        signInNewAccount();
        StoreWechatHelper store = StoreWechatHelper.getInstance();
        // A one-element array, because the listener can only set a value held by an effectively
        // final reference.
        boolean[] queried = new boolean[1];
        store.queryProducts(new StoreWechatHelper.StoreQueryProductsListener() {
            public void onQueryFinished() {
                queried[0] = true;
            }

            public void onQueryError(String message) {
            }
        });
        // Products must be loaded before getProductVipPlan3 can return the third plan's data.
        waitFor(() -> queried[0]);
        PrimeUserActivity activity = open(PrimeUserActivity.class);
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());

        // An order the server refuses is an error, not a finished purchase.
        store.buyProduct(new HashMap<>(), activity, handler);
        // The empty product map gets a refused order, and its message is the first one collected.
        waitFor(() -> !purchaseMessages.isEmpty());
        assertEquals(0, purchaseMessages.get(0).getIntExtra(LocalMessageCenter.LOCAL_MESSAGE_HIDE_DELAY, -1));

        // Without the WeChat app the SDK sends nothing and the user is told.
        Map<String, String> plan3 = store.getProductVipPlan3();
        store.buyProduct(plan3, activity, handler);
        // Waits for at least three messages in all, counting the one from the refused order,
        // before checking the third.
        waitFor(() -> purchaseMessages.size() >= 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, purchaseMessages.get(2).getIntExtra(LocalMessageCenter.LOCAL_MESSAGE_HIDE_DELAY, -1));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("微信"));

        // Neither WeChat attempt grants premium.
        assertFalse(PrimeHelper.getInstance().isPrimeInDate());
    }
}
