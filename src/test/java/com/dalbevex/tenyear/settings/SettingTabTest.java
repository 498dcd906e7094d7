/*
 * Each test opens NewSettingsActivity, whose settings tab holds the rows, and taps rows the way a
 * user would. It then checks the started intent, the dialog, the toast or the Settings value. Dark
 * mode is stored in Settings and read by every screen created afterwards, so a newly built
 * MottoActivity shows the effect through the background of main_wrap. Changes that alter the
 * display start MainTabActivity with CLEAR_TOP and finish the tab; assertRestartsMainScreen checks
 * exactly that, and DiarySettingTest uses it too. The QQ and privacy rows exist only under the
 * Chinese qualifier, so they get a test of their own.
 */
package com.dalbevex.tenyear.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.CommonNames;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.AccordActivity;
import com.dalbevex.tenyear.controller.activity.DiarySettingActivity;
import com.dalbevex.tenyear.controller.activity.MainTabActivity;
import com.dalbevex.tenyear.controller.activity.MottoActivity;
import com.dalbevex.tenyear.controller.activity.NewSettingsActivity;
import com.dalbevex.tenyear.util.SNSystemInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * The rows of the settings tab (SettingFragment in NewSettingsActivity) as a user taps them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingTabTest {

    static NewSettingsActivity open() {
        return Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
    }

    /**
     * Takes the next started intent and requires MainTabActivity with CLEAR_TOP, plus a finishing
     * tab. The main screen below it is replaced rather than stacked.
     */
    static void assertRestartsMainScreen(android.app.Activity activity) {
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    /**
     * The cast holds only while the screen sets a plain colour as the background of main_wrap.
     */
    static int background(android.app.Activity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.main_wrap).getBackground()).getColor();
    }

    @Test
    public void darkModeIconTogglesTheModeAndRestartsTheMainScreen() {
        NewSettingsActivity settings = open();
        // The root tab has no back control: its word goes with its arrow.
        ArrayList<View> back = new ArrayList<>();
        // Searches the toolbar for any view whose text is the back label. An empty result means
        // the root tab shows no back word.
        settings.findViewById(R.id.toolbar).findViewsWithText(back, settings.getString(R.string.toolbar_back), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(back.isEmpty());
        ImageView icon = settings.findViewById(R.id.toolbar_right_icon);
        // getCreatedFromResId tells which drawable resource the icon was loaded from: night_off
        // while dark mode is off.
        assertEquals(R.drawable.night_off, shadowOf(icon.getDrawable()).getCreatedFromResId());
        icon.performClick();
        assertTrue(Settings.isDarkMode());
        assertRestartsMainScreen(settings);

        // The screens opened afterwards are dark: black background, white first text colour.
        MottoActivity motto = Robolectric.buildActivity(MottoActivity.class,
                new Intent().putExtra(MottoActivity.KEY_NAME, "KEY_MOTTO1")).setup().get();
        assertEquals(Color.BLACK, background(motto));
        assertEquals(Color.WHITE, Settings.GetFirstTextColor());
        settings = open();
        icon = settings.findViewById(R.id.toolbar_right_icon);
        assertEquals(R.drawable.night_on, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // With automatic mode on, a tap asks first: cancel keeps everything, change switches to
        // manual mode and toggles.
        Settings.setAutoDarkmode(true);
        icon.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.msg_set_darkmode_manual), shadowOf(dialog).getMessage().toString());
        // In this dialog the positive button is the one that keeps everything. Idling lets the
        // dismissal run, and the assertions show that nothing changed and nothing restarted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Settings.isDarkMode());
        assertTrue(Settings.isAutoDarkmode());
        assertFalse(settings.isFinishing());
        icon.performClick();
        // The negative button turns automatic mode off and toggles dark mode, here from on to off,
        // then restarts the main screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Settings.isAutoDarkmode());
        assertFalse(Settings.isDarkMode());
        assertRestartsMainScreen(settings);
        motto = Robolectric.buildActivity(MottoActivity.class,
                new Intent().putExtra(MottoActivity.KEY_NAME, "KEY_MOTTO1")).setup().get();
        // After leaving dark mode, new screens go back to the default background colour.
        assertEquals(settings.getColor(R.color.background_color_default), background(motto));
    }

    @Test
    public void diarySettingsMailAndVersionRows() {
        NewSettingsActivity settings = open();

        // The diary settings are started by the host, so its onActivityResult gets 990 and 9.
        settings.findViewById(R.id.cell_diary_setting).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(DiarySettingActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(CommonNames.INTENT_REQUEST_SETTINGS, started.requestCode);

        settings.findViewById(R.id.cell_mail).performClick();
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The subject ends with the app version and the body carries the full system info text
        // from SNSystemInfo.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(SNSystemInfo.getInstance().getAppVersion()));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(SNSystemInfo.getInstance().toString()));

        // No mail app on the device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        settings.findViewById(R.id.cell_mail).performClick();
        assertEquals(settings.getString(R.string.message_no_mailapplication), ShadowToast.getTextOfLatestToast());

        // The version row shows the app's version name.
        assertEquals("1.0", ((TextView) settings.findViewById(R.id.version)).getText().toString());
        // Under the default English configuration, the QQ and privacy rows are hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.cell_qq).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.cell_privacy).getVisibility());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void qqAndPrivacyRowsForChinese() {
        NewSettingsActivity settings = open();
        settings.findViewById(R.id.cell_qq).performClick();
        ClipboardManager clipboard = (ClipboardManager) settings.getSystemService(Context.CLIPBOARD_SERVICE);
        // The QQ row puts a number on the clipboard and confirms it with a dialog.
        assertEquals("123456789", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("QQ号已经复制到剪切板", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        settings.findViewById(R.id.cell_privacy).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(CommonNames.INTENT_REQUEST_PRIVACY, started.requestCode);
        // The agreement screen is built from the intent the tab started. It is built once for each
        // answer, because the first one finishes after its click.
        AccordActivity accord = Robolectric.buildActivity(AccordActivity.class, started.intent).setup().get();
        accord.findViewById(R.id.agree).performClick();
        assertEquals(CommonNames.RESULT_CODE_AGREE, shadowOf(accord).getResultCode());
        assertTrue(accord.isFinishing());
        accord = Robolectric.buildActivity(AccordActivity.class, started.intent).setup().get();
        accord.findViewById(R.id.disagree).performClick();
        assertEquals(CommonNames.RESULT_CODE_NOT_AGREE, shadowOf(accord).getResultCode());
    }
}
