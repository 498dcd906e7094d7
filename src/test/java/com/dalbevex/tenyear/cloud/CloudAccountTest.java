/*
 * Drives the app's account screens end to end against the local test server, through the
 * CloudTestSupport helpers. Every test begins and ends signed out, so the shared RijiCloudConnect
 * singleton carries no session from one test to the next. Sign-in runs through the
 * RijiAuthActivity page and back to the sync screen. The tests then check stored settings, screen
 * texts and whether the server still accepts the tokens. Waits cover work that finishes on its
 * own, such as the sync that follows sign-in and the dashboard calls.
 */
package com.dalbevex.tenyear.cloud;

import static com.dalbevex.tenyear.cloud.CloudTestSupport.followRedirect;
import static com.dalbevex.tenyear.cloud.CloudTestSupport.http;
import static com.dalbevex.tenyear.cloud.CloudTestSupport.newMail;
import static com.dalbevex.tenyear.cloud.CloudTestSupport.openAuth;
import static com.dalbevex.tenyear.cloud.CloudTestSupport.postLoginForm;
import static com.dalbevex.tenyear.cloud.CloudTestSupport.returnResult;
import static com.dalbevex.tenyear.cloud.CloudTestSupport.signIn;
import static com.dalbevex.tenyear.cloud.CloudTestSupport.text;
import static com.dalbevex.tenyear.cloud.CloudTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.ChangeAccountNameActivity;
import com.dalbevex.tenyear.controller.activity.ChangePasswordActivity;
import com.dalbevex.tenyear.controller.activity.DiarySettingActivity;
import com.dalbevex.tenyear.controller.activity.DiaryTemplateActivity;
import com.dalbevex.tenyear.controller.activity.RijiSyncActivity;
import com.dalbevex.tenyear.controller.activity.UserInfoActivity;
import com.dalbevex.tenyear.model.DiaryDashboard;
import com.dalbevex.tenyear.model.cloud.RijiCloudConnect;
import com.dalbevex.tenyear.model.rijicloud.RijiAuthActivity;
import com.dalbevex.tenyear.util.PrimeHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The cloud account against the stand-in server: sign-in from the sync screen (tokens, mail,
 * dashboard, the account shown), a wrong password, the account screen (password and mail changes,
 * template upload, logout) and the client a language change makes.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {

    @Before
    public void setUp() {
        CloudTestSupport.startServer();
        // Logging out first clears any session an earlier test left in settings.
        RijiCloudConnect.getInstance().logout();
    }

    @After
    public void tearDown() {
        // Runs after a failed test too, so the next test never starts signed in.
        RijiCloudConnect.getInstance().logout();
    }

    /**
     * setup() takes the sync screen through create, start and resume, so its rows already show the
     * current sign-in state.
     */
    private static ActivityController<RijiSyncActivity> openSyncScreen() {
        return Robolectric.buildActivity(RijiSyncActivity.class).setup();
    }

    /**
     * The logout confirmation is the latest dialog and its negative button logs out; idling the
     * main looper runs what the tap posted before the test checks the result.
     */
    private static void tapLogoutInDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signInStoresTokensLoadsDashboardAndShowsAccountThenLogsOut() throws Exception {
        RijiSyncActivity screen = openSyncScreen().get();
        // While signed out, the account row offers the sign-in action.
        assertEquals(screen.getString(R.string.sync_action_login), text(screen, R.id.setting_value_account));

        screen.findViewById(R.id.cell_account).performClick();
        // The tap on the account row starts the auth page that signIn then completes with the
        // first account.
        signIn(screen, "user@mail.example", "secret1", "signin");

        // Success leaves an access token, a refresh token and the mail in settings, and the
        // account row shows the mail.
        assertTrue(RijiCloudConnect.getInstance().isAuthorized());
        assertFalse(Settings.getStringValue(RijiCloudConnect.TOKEN_KEY).isEmpty());
        assertFalse(Settings.getStringValue(RijiCloudConnect.REF_TOKEN_KEY).isEmpty());
        assertEquals("user@mail.example", Settings.getStringValue(RijiCloudConnect.MAIL_KEY));
        assertEquals("user@mail.example", text(screen, R.id.setting_value_account));
        assertEquals(screen.getString(R.string.sync_state_logined), text(screen, R.id.setting_title_account));
        // The dashboard loads after sign-in without the test asking; its data must belong to this
        // account and include s_used.
        waitFor(() -> DiaryDashboard.getInstance().getData() != null
                && "user@mail.example".equals(DiaryDashboard.getInstance().getData().optString("mail")));
        assertTrue(DiaryDashboard.getInstance().getData().has("s_used"));
        // Signing in starts a sync; when it ends the sync row shows its time.
        waitFor(() -> text(screen, R.id.setting_value_sync).startsWith(screen.getString(R.string.sync_last_at)));
        assertEquals(screen.getString(R.string.msg_sync_finish), text(screen, R.id.info));

        // After a language change the new client keeps the session.
        RijiCloudConnect.getInstance().resetRijiClient();
        // The error starts as pending, so an answer with a null error, which means success, can be
        // told apart from no answer yet.
        AtomicReference<String> error = new AtomicReference<>("pending");
        DiaryDashboard.getInstance().dashboard(screen, (data, e) -> error.set(e));
        waitFor(() -> !"pending".equals(error.get()));
        assertNull(error.get());

        // A premium account's dashboard (the stand-in grants premium only after a purchase).
        PrimeHelper.getInstance().update(new JSONObject("{\"vip\":true,\"vip_expire\":\"2999-01-01 00:00:00\"}"));
        assertTrue(PrimeHelper.getInstance().isPrimeInDate());
        // The token is kept to ask the server afterwards whether it still accepts it.
        String token = Settings.getStringValue(RijiCloudConnect.TOKEN_KEY);
        screen.findViewById(R.id.toolbar_right).performClick();
        tapLogoutInDialog();
        assertFalse(RijiCloudConnect.getInstance().isAuthorized());
        // Logout removes the token from settings, the premium state and the cached dashboard, and
        // the screen returns to its signed-out texts.
        assertNull(Settings.getStringValue(RijiCloudConnect.TOKEN_KEY));
        // Premium ends with the session, also after a restart (no cached dashboard).
        assertFalse(PrimeHelper.getInstance().isPrimeInDate());
        assertNull(Settings.getStringValue(PrimeHelper.CACHE_DASHBOARD));
        assertEquals(screen.getString(R.string.sync_state_logout), text(screen, R.id.info));
        assertEquals(screen.getString(R.string.sync_action_login), text(screen, R.id.setting_value_account));
        // The server forgets the token (the logout call is not waited for).
        waitFor(() -> "403".equals(http("POST", "/api/dashboard", "{}", token)[0]));

        // Signed out, the client's calls still go out and answer: a refused file, the open version check.
        List<Object> answers = new CopyOnWriteArrayList<>();
        // Answers go into a thread-safe list because callbacks add them while the wait reads its
        // size; the refused file gives null, and the version check, which needs no account, gives
        // 1.0.
        RijiCloudConnect.getInstance().getFileContent("DiaryCloudData/default/info.json", answers::add);
        RijiCloudConnect.getInstance().getClient().get("checkversion/?channel=test", (result, e) -> answers.add(result.optString("appversion")));
        waitFor(() -> answers.size() == 2);
        assertTrue(answers.contains(null));
        assertTrue(answers.contains("1.0"));
    }

    @Test
    public void wrongPasswordOrBadCodeIsRefusedWithItsMessage() throws Exception {
        RijiSyncActivity screen = openSyncScreen().get();
        screen.findViewById(R.id.cell_account).performClick();
        ActivityController<RijiAuthActivity> auth = openAuth(screen);
        // A wrong password gets a 401 page with the server's message and no redirect, so the auth
        // page stays open.
        String[] answer = postLoginForm(auth, "user@mail.example", "wrong", "signin");
        assertEquals("401", answer[0]);
        assertTrue(answer[1].contains("Wrong mail or password."));
        // The page stays; the user goes back.
        auth.get().onBackPressed();
        // Going back hands a result to the sync screen, which then shows the login error and stays
        // signed out.
        returnResult(screen, auth);
        assertEquals(screen.getString(R.string.sync_state_login_error), text(screen, R.id.info));
        assertFalse(RijiCloudConnect.getInstance().isAuthorized());

        // A code the server does not know: its error reply holds no tokens.
        screen.findViewById(R.id.cell_account).performClick();
        auth = openAuth(screen);
        // A redirect carrying a code the server does not know: the page still reports success, but
        // the code yields no tokens, so the sync screen shows the login error.
        followRedirect(screen, auth, "tenyeardiary://authcode/unknown");
        assertEquals(RijiAuthActivity.RESULT_CODE_SUCCESS, shadowOf(auth.get()).getResultCode());
        assertEquals(screen.getString(R.string.sync_state_login_error), text(screen, R.id.info));
        assertFalse(RijiCloudConnect.getInstance().isAuthorized());
    }

    @Test
    public void accountScreenChangesPasswordAndMailUploadsTemplateAndLogsOut() throws Exception {
        String mail = newMail();
        RijiSyncActivity sync = openSyncScreen().get();
        sync.findViewById(R.id.cell_account).performClick();
        // Signs up with the mail from newMail in create mode; the wait below lets the sync that
        // sign-in starts finish.
        signIn(sync, mail, "first1", "create");
        assertEquals(mail, Settings.getStringValue(RijiCloudConnect.MAIL_KEY));
        waitFor(() -> text(sync, R.id.setting_value_sync).startsWith(sync.getString(R.string.sync_last_at)));

        // The account screen shows the signed-in mail.
        ActivityController<UserInfoActivity> infoController = Robolectric.buildActivity(UserInfoActivity.class).setup();
        UserInfoActivity info = infoController.get();
        assertEquals(mail, text(info, R.id.user_mail));

        // Change password: the screen sends it and takes the new tokens.
        String oldToken = Settings.getStringValue(RijiCloudConnect.TOKEN_KEY);
        info.findViewById(R.id.cell_change_password).performClick();
        // The account screen starts the change screen for a result, and the test builds that
        // screen from the same intent.
        Intent next = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(ChangePasswordActivity.class.getName(), next.getComponent().getClassName());
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, next).setup().get();
        ((EditText) change.findViewById(R.id.value_password)).setText("first1");
        ((EditText) change.findViewById(R.id.value_new_password)).setText("second2");
        ((EditText) change.findViewById(R.id.value_new_password_confirm)).setText("second2");
        change.findViewById(R.id.btn_change).performClick();
        waitFor(change::isFinishing);
        // A password change hands out new tokens, so the stored access token differs from the old
        // one.
        assertFalse(oldToken.equals(Settings.getStringValue(RijiCloudConnect.TOKEN_KEY)));

        // Change mail: needs the (new) password; the screen stores the mail the server answers.
        String newMail = newMail();
        info.findViewById(R.id.cell_change_account_name).performClick();
        next = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(ChangeAccountNameActivity.class.getName(), next.getComponent().getClassName());
        ChangeAccountNameActivity rename = Robolectric.buildActivity(ChangeAccountNameActivity.class, next).setup().get();
        ((EditText) rename.findViewById(R.id.value_new_account)).setText(newMail);
        ((EditText) rename.findViewById(R.id.value_password)).setText("second2");
        rename.findViewById(R.id.btn_change).performClick();
        waitFor(rename::isFinishing);
        // Pausing and resuming the account screen makes it show the new mail.
        infoController.pause().resume();
        assertEquals(newMail, text(info, R.id.user_mail));
        assertEquals(newMail, RijiCloudConnect.getInstance().getMail());

        // The template goes up while signed in and comes back in the dashboard's settings.
        DiaryTemplateActivity template = Robolectric.buildActivity(DiaryTemplateActivity.class).setup().get();
        ((EditText) template.findViewById(R.id.diary_template_text)).setText("Mood:\nPlan:");
        template.findViewById(R.id.done).performClick();
        // The test waits for the screen to finish before reading the dashboard.
        waitFor(template::isFinishing);
        // So does the start year chosen on the settings screen's row (row 8: 1992 + 8).
        DiarySettingActivity settings = Robolectric.buildActivity(DiarySettingActivity.class).setup().get();
        settings.findViewById(R.id.cell_year).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(8);
        waitFor(settings::isFinishing);
        // A fresh dashboard call shows what the server now holds: the new mail, the template and
        // the start year as text.
        AtomicReference<JSONObject> dashboard = new AtomicReference<>();
        DiaryDashboard.getInstance().dashboard(info, (data, e) -> dashboard.set(data));
        waitFor(() -> dashboard.get() != null);
        assertEquals(newMail, dashboard.get().getString("mail"));
        assertEquals("Mood:\nPlan:", dashboard.get().getJSONObject("settings").getString("template"));
        assertEquals("2000", dashboard.get().getJSONObject("settings").getString("startyear"));

        info.findViewById(R.id.cell_logout).performClick();
        tapLogoutInDialog();
        // Logging out from the account screen also closes that screen.
        assertTrue(info.isFinishing());
        assertFalse(RijiCloudConnect.getInstance().isAuthorized());

        // Only the new mail and password sign in now.
        RijiSyncActivity again = openSyncScreen().get();
        again.findViewById(R.id.cell_account).performClick();
        ActivityController<RijiAuthActivity> auth = openAuth(again);
        // Each half of the old credentials fails with 401; only the new pair gets a 302, whose
        // redirect followRedirect follows back into the app to finish sign-in.
        assertEquals("401", postLoginForm(auth, newMail, "first1", "signin")[0]);
        assertEquals("401", postLoginForm(auth, mail, "second2", "signin")[0]);
        String[] answer = postLoginForm(auth, newMail, "second2", "signin");
        assertEquals("302", answer[0]);
        followRedirect(again, auth, answer[1]);
        assertTrue(RijiCloudConnect.getInstance().isAuthorized());
        // Signed in again, the sync screen and settings carry the new mail, and a sync runs to its
        // end.
        assertEquals(newMail, text(again, R.id.setting_value_account));
        assertEquals(newMail, Settings.getStringValue(RijiCloudConnect.MAIL_KEY));
        waitFor(() -> text(again, R.id.setting_value_sync).startsWith(again.getString(R.string.sync_last_at)));
    }
}
