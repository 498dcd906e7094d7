/*
 * Each test opens DiarySettingActivity through Robolectric, taps a row or switch, and then checks
 * two things: the value that Settings now returns, and how the screen ended. Settings are read
 * back inside the same test, so a later step starts from what an earlier step saved. For example,
 * the reopened screen shows the font size chosen just before. The static helpers open,
 * assertRestart and tapForDialog keep every step in the same order: build, click, inspect the
 * newest dialog or result. The background reading and the main-screen restart check are borrowed
 * from SettingTabTest. reset runs after every test so premium status and the JVM default locale do
 * not carry over.
 */
package com.dalbevex.tenyear.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.model.cloud.RijiCloudConnect;
import com.dalbevex.tenyear.common.CommonNames;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.DiaryAlarmActivity;
import com.dalbevex.tenyear.controller.activity.DiarySettingActivity;
import com.dalbevex.tenyear.controller.activity.DiaryTemplateActivity;
import com.dalbevex.tenyear.controller.activity.FontSelectActivity;
import com.dalbevex.tenyear.controller.activity.MottoActivity;
import com.dalbevex.tenyear.controller.activity.NewSettingsActivity;
import com.dalbevex.tenyear.util.PrimeHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

/**
 * The diary settings screen as a user taps its rows; a change that alters the display closes it
 * with result 9 (the main screen restarts on it).
 */
@RunWith(RobolectricTestRunner.class)
public class DiarySettingTest {

    /**
     * Runs after every test. It drops the premium data that the thirty-years test installs and
     * puts the default locale back to Locale.US, so the next test does not start from a changed
     * language.
     */
    @After
    public void reset() throws Exception {
        PrimeHelper.getInstance().update(null);
        Locale.setDefault(Locale.US);
    }

    /**
     * setup() drives create, start and resume and makes the window visible, so every row is laid
     * out and answers performClick.
     */
    static DiarySettingActivity open() {
        return Robolectric.buildActivity(DiarySettingActivity.class).setup().get();
    }

    /**
     * Both conditions are needed. A result code only reaches the caller once the screen finishes,
     * and finishing without result 9 would not restart the main screen.
     */
    static void assertRestart(DiarySettingActivity activity) {
        assertEquals(CommonNames.RESULT_CODE_RESTART, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    /**
     * getLatestAlertDialog is global to the test, so this helper relies on the tapped row really
     * opening a dialog. Otherwise it would hand back an older dialog from an earlier step.
     */
    static ShadowAlertDialog tapForDialog(DiarySettingActivity activity, int row) {
        activity.findViewById(row).performClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void displayRowsSaveAndEndWithRestart() {
        DiarySettingActivity activity = open();
        // The list position is the stored value: item 2 is saved as "2", and the reopened screen
        // shows it with the font_size_big label.
        tapForDialog(activity, R.id.cell_font_size).clickOnItem(2);
        assertEquals("2", Settings.getFontSize());
        assertRestart(activity);

        activity = open();
        assertEquals(activity.getString(R.string.font_size_big),
                ((TextView) activity.findViewById(R.id.setting_value_font_size)).getText().toString());
        // Item 8 of the year list stores 2000, so this assertion pins the order in which the
        // dialog lists the years.
        tapForDialog(activity, R.id.cell_year).clickOnItem(8);
        assertEquals(2000, Settings.getStartYear());
        assertRestart(activity);

        activity = open();
        // The colour dialog has its own layout rather than a plain list, so the click goes to a
        // row inside getView() instead of through clickOnItem.
        tapForDialog(activity, R.id.cell_background_color).getView().findViewById(R.id.row_background_color_2).performClick();
        assertEquals(Settings.VALUE_BACKGROUND_COLOR_2, Settings.getBackgroundColor());
        assertRestart(activity);
        activity = open();
        // The colour is read from a freshly created screen, because the background of main_wrap is
        // set when a screen is built.
        assertEquals(activity.getColor(R.color.background_color_2), SettingTabTest.background(activity));

        // A chosen font comes back from the font picker (request 976).
        activity.findViewById(R.id.cell_font).performClick();
        // Unlike the other display rows, the font row opens no dialog. It starts
        // FontSelectActivity for a result.
        ShadowActivity.IntentForResult font = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CommonNames.INTENT_REQUEST_FONT, font.requestCode);
        assertEquals(FontSelectActivity.class.getName(), font.intent.getComponent().getClassName());
        // receiveResult delivers RESULT_CHANGE_FONT to onActivityResult as if the picker had
        // finished, and that alone makes the settings screen end with the restart result.
        shadowOf(activity).receiveResult(font.intent, FontSelectActivity.RESULT_CHANGE_FONT, null);
        assertRestart(activity);
    }

    @Test
    public void languageChangesTheAppLocale() {
        DiarySettingActivity activity = open();
        // Before any change, the application context resolves English resources and the cloud
        // client points at the international auth host.
        assertEquals("en", DiaryApplication.getContext().getString(R.string.local_name));
        assertEquals("https://auth.journal-intl.example", RijiCloudConnect.getInstance().getClient().getAuthURL());
        ShadowAlertDialog dialog = tapForDialog(activity, R.id.cell_language);
        assertEquals(activity.getString(R.string.chinese), dialog.getItems()[2].toString());
        // Item 2, checked just above to be the Chinese entry, stores KEY_LANGUAGE_ZH_CN. It also
        // re-resolves the application context's resources at once, so local_name changes before
        // any restart.
        dialog.clickOnItem(2);
        assertEquals(Settings.KEY_LANGUAGE_ZH_CN, Settings.getLocale());
        assertEquals("cn", DiaryApplication.getContext().getString(R.string.local_name));
        // The server hosts follow the language.
        assertEquals("https://auth.journal-cn.example", RijiCloudConnect.getInstance().getClient().getAuthURL());
        assertRestart(activity);

        // The restarted screens are in Chinese: the settings tab shows its "cn" rows.
        NewSettingsActivity settings = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        assertEquals(android.view.View.VISIBLE, settings.findViewById(R.id.cell_qq).getVisibility());
    }

    @Test
    public void mottoAndOtherRowsOpenTheirScreens() {
        DiarySettingActivity activity = open();
        activity.findViewById(R.id.cell_motto2).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CommonNames.INTENT_REQUEST_MOTTO, started.requestCode);
        // The motto screen is built from the very intent the settings screen started, so the
        // extras in that intent decide which key it edits (KEY_MOTTO2 here).
        MottoActivity motto = Robolectric.buildActivity(MottoActivity.class, started.intent).setup().get();
        ((EditText) motto.findViewById(R.id.diary_template_text)).setText("Carpe diem");
        motto.findViewById(R.id.done).performClick();
        assertTrue(motto.isFinishing());
        assertEquals("Carpe diem", Settings.getStringValue(Settings.KEY_MOTTO2));
        // Even a cancelled result makes the settings screen read the motto back from Settings. A
        // motto change does not restart anything.
        shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_CANCELED, null);
        assertEquals("Carpe diem", ((TextView) activity.findViewById(R.id.setting_value_motto2)).getText().toString());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.cell_alarm).performClick();
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DiaryAlarmActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(CommonNames.INTENT_REQUEST_ALARM, started.requestCode);
        activity.findViewById(R.id.cell_template).performClick();
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DiaryTemplateActivity.class.getName(), started.intent.getComponent().getClassName());
    }

    @Test
    public void switchesAndThePremiumThirtyYears() throws Exception {
        DiarySettingActivity activity = open();
        // The six ids and the six getters below are in the same order, so before[i] and after[i]
        // belong to switches[i].
        int[] switches = {R.id.auto_diary_describe_switch, R.id.link_url_switch, R.id.auto_save_location,
                R.id.random_diary_switch, R.id.default_mood_switch, R.id.load_calendar_switch};
        boolean[] before = {Settings.getAutoDiaryDescribe(), Settings.getAutoLink(), Settings.getAutoSaveLocation(),
                Settings.getShowRandomDiary(), Settings.getShowDefaultMood(), Settings.getLoadCalendar()};
        // Only inversion is asserted, so the loop holds whatever the stored defaults are.
        for (int id : switches) {
            activity.findViewById(id).performClick();
        }
        boolean[] after = {Settings.getAutoDiaryDescribe(), Settings.getAutoLink(), Settings.getAutoSaveLocation(),
                Settings.getShowRandomDiary(), Settings.getShowDefaultMood(), Settings.getLoadCalendar()};
        for (int i = 0; i < switches.length; i++) {
            assertEquals(!before[i], after[i]);
        }

        // Thirty years: refused without premium, kept with it and turned off again once premium ends.
        Switch years30 = activity.findViewById(R.id.years30_switch);
        TextView range = activity.findViewById(R.id.setting_value_year);
        int start = Settings.getStartYear();
        // Without premium, the click is undone: the switch goes back off, nothing is stored, and
        // an alert explains why.
        years30.performClick();
        assertFalse(years30.isChecked());
        assertFalse(Settings.getShowMoreYears());
        assertEquals(activity.getString(R.string.alert_vip_30years),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A JSON object with "vip" set to true is what PrimeHelper treats as premium here.
        PrimeHelper.getInstance().update(new JSONObject().put("vip", true));
        years30.performClick();
        assertTrue(Settings.getShowMoreYears());
        // With thirty years on, the range label spans the start year plus 29. For example, a start
        // of 2000 reads "2000 ~ 2029".
        assertEquals(start + " ~ " + (start + 29), range.getText().toString());
        PrimeHelper.getInstance().update(null);
        // Clearing the latest dialog lets the null check below prove that turning the switch off
        // shows no alert, even without premium.
        ShadowAlertDialog.reset();
        years30.performClick();
        assertFalse(Settings.getShowMoreYears());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Back to ten years: for a start of 2000 the label reads "2000 ~ 2009".
        assertEquals(start + " ~ " + (start + 9), range.getText().toString());

        // The switch's label names the hours that Settings applies.
        assertTrue(activity.getString(R.string.activity_diary_setting_auto_darkmode).contains("18:00–7:00"));
        // This switch does not use result 9 like the display rows. It starts the main screen
        // itself and finishes.
        activity.findViewById(R.id.auto_darkmode_switch).performClick();
        assertTrue(Settings.isAutoDarkmode());
        SettingTabTest.assertRestartsMainScreen(activity);
    }
}
