/*
 * Settings screen for the diary: it shows the stored preferences and writes each change straight
 * back to Settings. onCreate wires each cell either to a sub-screen or to a dialog in this class.
 * It calls loadData to fill the labels and switches before it attaches the switch listeners, then
 * attaches them and paints the background swatch. Changes that alter the look (background colour,
 * font size, start year, language, a font change reported back) end the screen with
 * RESULT_CODE_RESTART. Turning on auto dark mode instead relaunches MainTabActivity.
 * onActivityResult runs loadData again whenever a child screen returns, so edits made there show
 * up here.
 */
package com.dalbevex.tenyear.controller.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.CommonNames;
import com.dalbevex.tenyear.common.LoadingDialog;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.model.cloud.RijiCloudConnect;
import com.dalbevex.tenyear.util.BusinessUtil;
import com.dalbevex.tenyear.util.CommonCallback;
import com.dalbevex.tenyear.util.DateUtil;
import com.dalbevex.tenyear.util.LocalUtil;
import com.dalbevex.tenyear.util.PrimeHelper;
import com.dalbevex.tenyear.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DiarySettingActivity extends BaseActivity {

    /**
     * Label showing the year range as "start ~ end"; onYears30Changed, loadData and the year
     * dialog all rewrite it.
     */
    private TextView startYearText;
    /**
     * Label that only says whether a diary template is stored, not its content.
     */
    private TextView template;
    /**
     * Label with the display name of the saved language, kept in step with getLanguageString.
     */
    private TextView currentLanguage;
    /**
     * Created with the activity, so it binds to the main thread's looper; the cloud callback in
     * didSelectedStartYear posts its UI work through it.
     */
    private Handler mHandler = new Handler();



    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_diary_setting);
        setTitle(R.string.title_diary_settings);
        setToolbarTitle(getString(R.string.title_diary_settings));

        // The three motto cells open the same editor and differ only in the Settings key they
        // pass, which loadData reads back for the labels.
        findViewById(R.id.cell_motto1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MottoActivity.StartForKey(DiarySettingActivity.this,"KEY_MOTTO1");
            }
        });

        findViewById(R.id.cell_motto2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MottoActivity.StartForKey(DiarySettingActivity.this,"KEY_MOTTO2");
            }
        });

        findViewById(R.id.cell_motto3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MottoActivity.StartForKey(DiarySettingActivity.this,"KEY_MOTTO3");
            }
        });

        findViewById(R.id.cell_font).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FontSelectActivity.Start(DiarySettingActivity.this);
            }
        });

        // The font cell is hidden when the FONT_API_URL string resource is empty; its click
        // listener stays attached but cannot be reached.
        if (TextUtils.isEmpty(getString(R.string.FONT_API_URL)))
            findViewById(R.id.cell_font).setVisibility(View.GONE);

        findViewById(R.id.cell_font_size).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapFontSize();
            }
        });

        // Alarm settings are offered only from Android M (API 23) upward; on older releases the
        // cell is hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            findViewById(R.id.cell_alarm).setVisibility(View.GONE);
        }

        findViewById(R.id.cell_alarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DiaryAlarmActivity.Start(DiarySettingActivity.this);
            }
        });

        startYearText = findViewById(R.id.setting_value_year);
        template = findViewById(R.id.setting_value_template);

        findViewById(R.id.cell_template).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapTemplate();
            }
        });

        findViewById(R.id.cell_year).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapYear();
            }
        });

        findViewById(R.id.cell_trash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoTrashActivity.Start(DiarySettingActivity.this);
            }
        });

        currentLanguage = findViewById(R.id.setting_value_language);

        // loadData runs before any switch listener exists, so its setChecked calls cannot write
        // back to Settings or trigger the dark-mode relaunch.
        loadData();

        Switch load30Years = findViewById(R.id.years30_switch);

        load30Years.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                onYears30Changed(isChecked);
            }
        });

        Switch autoDarkmode = findViewById(R.id.auto_darkmode_switch);
        autoDarkmode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                onAutoDarkmodeChanged(isChecked);
                // Only enabling dark mode relaunches: MainTabActivity is started with CLEAR_TOP,
                // which drops the activities above it, and this screen finishes. Turning it off
                // only saves the flag.
                if (isChecked){
                    Intent intent = new Intent(DiarySettingActivity.this,MainTabActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        });

        Switch autoDescribe = findViewById(R.id.auto_diary_describe_switch);
        autoDescribe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                onAutoDiaryDescribeChanged(isChecked);
            }
        });

        Switch linkUrl = findViewById(R.id.link_url_switch);
        linkUrl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                onAutoLinkChanged(isChecked);
            }
        });

        Switch autoLocation = findViewById(R.id.auto_save_location);
        autoLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                onAutoSaveLocationChanged(isChecked);
            }
        });

        Switch randomDiary = findViewById(R.id.random_diary_switch);
        randomDiary.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                onRandomDiaryChanged(isChecked);
            }
        });

        Switch defaultMood = findViewById(R.id.default_mood_switch);
        defaultMood.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                onDefaultMoodChanged(isChecked);
            }
        });

        Switch loadCalendar = findViewById(R.id.load_calendar_switch);
        loadCalendar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Saved with no further action; nothing else on this screen depends on the
                // calendar flag.
                Settings.setLoadCalendar(isChecked);
            }
        });

        findViewById(R.id.cell_background_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choseBackgroundColor();
            }
        });

        // Run once here and again after a colour row is picked, so the swatch matches the stored
        // colour.
        updateBackgroundSetting();
    }

    /**
     * Maps the stored colour value to a swatch drawable. Any value other than the two literals
     * below, including an unset one, shows the default black border. Comparing
     * literal.equals(value) keeps a null value from throwing.
     */
    private void updateBackgroundSetting(){
        View bgBlock = findViewById(R.id.cell_background_color_block);
        if ("VALUE_BACKGROUND_COLOR_2".equals(Settings.getBackgroundColor())){
            bgBlock.setBackgroundResource(R.drawable.rectangle_border_black_background2);
        }else if (("VALUE_BACKGROUND_COLOR_3".equals(Settings.getBackgroundColor()))){
            bgBlock.setBackgroundResource(R.drawable.rectangle_border_black_background3);
        }else{
            bgBlock.setBackgroundResource(R.drawable.rectangle_border_black);
        }
    }

    /**
     * Builds a dialog from background_color_layout, marks the current colour and lets the user
     * pick one of three. The row listeners are attached after show() because they need the dialog
     * instance that show() returns.
     */
    private void choseBackgroundColor(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.settings_background_color);

        LayoutInflater lf = LayoutInflater.from(DiarySettingActivity.this);
        View lfView = lf.inflate(R.layout.background_color_layout, null);

        // The same three-way test as updateBackgroundSetting, so the check mark and the swatch
        // agree; unknown values mark row 1.
        if ("VALUE_BACKGROUND_COLOR_2".equals(Settings.getBackgroundColor())){
            lfView.findViewById(R.id.background_check2).setVisibility(View.VISIBLE);
        }else if ("VALUE_BACKGROUND_COLOR_3".equals(Settings.getBackgroundColor())){
            lfView.findViewById(R.id.background_check3).setVisibility(View.VISIBLE);
        }else{
            lfView.findViewById(R.id.background_check1).setVisibility(View.VISIBLE);
        }


        builder.setView(lfView);

        builder.setNegativeButton(R.string.cancel , new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // show() returns the created AlertDialog; it is kept final so the row listeners below can
        // dismiss it.
        final AlertDialog dialog = builder.show();

        lfView.findViewById(R.id.row_background_color_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row saves its value, refreshes the swatch and closes this screen with
                // RESULT_CODE_RESTART, even when the picked colour is already the stored one.
                Settings.setBackgroundColor("VALUE_BACKGROUND_COLOR_1");
                updateBackgroundSetting();
                setResult(CommonNames.RESULT_CODE_RESTART);
                finish();
                dialog.dismiss();
            }
        });

        lfView.findViewById(R.id.row_background_color_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.setBackgroundColor("VALUE_BACKGROUND_COLOR_2");
                updateBackgroundSetting();
                setResult(CommonNames.RESULT_CODE_RESTART);
                finish();
                dialog.dismiss();
            }
        });

        lfView.findViewById(R.id.row_background_color_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.setBackgroundColor("VALUE_BACKGROUND_COLOR_3");
                updateBackgroundSetting();
                setResult(CommonNames.RESULT_CODE_RESTART);
                finish();
                dialog.dismiss();
            }
        });


    }

    /**
     * Only persists the flag; the relaunch on enabling is done by the switch listener in onCreate.
     */
    private void onAutoDarkmodeChanged(boolean isChecked){
        Settings.setAutoDarkmode(isChecked);
    }

    /**
     * Turning thirty-year display on needs an active prime period. Without it, the switch is
     * forced back off and nothing is saved; turning it off is always saved. The year range label
     * is refreshed because the end year depends on this flag.
     */
    private void onYears30Changed(boolean isChecked){
        if (isChecked && ! PrimeHelper.getInstance().isPrimeInDate()){
            // Unchecking here fires the listener again with false, which takes the else branch,
            // stores false and rewrites the year label.
            Switch load30Years = findViewById(R.id.years30_switch);
            load30Years.setChecked(false);
            BusinessUtil.alert(getString(R.string.title_diary_30year),getString(R.string.alert_vip_30years),this);
        }else{
            Settings.setShowMoreYears(isChecked);
            startYearText.setText(String.format(Locale.getDefault(),"%d ~ %d",Settings.getStartYear(),Settings.getEndYear()));
        }
    }

    /**
     * The random-diary, describe, location, link and default-mood handlers each store the flag and
     * nothing more.
     */
    private void onRandomDiaryChanged(boolean isChecked){
        Settings.setShowRandomDiary(isChecked);
    }

    private void onAutoDiaryDescribeChanged(boolean check){
        Settings.setAutoDiaryDescribe(check);
    }

    private void onAutoSaveLocationChanged(boolean check){
        Settings.setAutoSaveLocation(check);
    }

    private void onAutoLinkChanged(boolean check){
        Settings.setAutoLink(check);
    }

    private void onDefaultMoodChanged(boolean check){
        Settings.setShowDefaultMood(check);
    }

    /**
     * Copies every stored preference into the views. It runs from onCreate and again from
     * onActivityResult. On the second pass the listeners are already attached, but setChecked only
     * notifies them when the state actually changes.
     */
    private void loadData(){
        startYearText.setText(String.format(Locale.getDefault(),"%d ~ %d",Settings.getStartYear(),Settings.getEndYear()));

        Switch load30Years = findViewById(R.id.years30_switch);
        load30Years.setChecked(Settings.getShowMoreYears());

        Switch autoDarkmode = findViewById(R.id.auto_darkmode_switch);
        autoDarkmode.setChecked(Settings.isAutoDarkmode());

        Switch autoDescribe = findViewById(R.id.auto_diary_describe_switch);
        autoDescribe.setChecked(Settings.getAutoDiaryDescribe());

        Switch autoLocation = findViewById(R.id.auto_save_location);
        autoLocation.setChecked(Settings.getAutoSaveLocation());

        Switch randomDiary = findViewById(R.id.random_diary_switch);
        randomDiary.setChecked(Settings.getShowRandomDiary());

        Switch defaultMood = findViewById(R.id.default_mood_switch);
        defaultMood.setChecked(Settings.getShowDefaultMood());

        Switch loadCalendar = findViewById(R.id.load_calendar_switch);
        loadCalendar.setChecked(Settings.getLoadCalendar());

        Switch linkUrl = findViewById(R.id.link_url_switch);
        linkUrl.setChecked(Settings.getAutoLink());

        TextView motto1 = findViewById(R.id.setting_value_motto1);
        motto1.setText(Settings.getStringValue("KEY_MOTTO1"));

        TextView motto2 = findViewById(R.id.setting_value_motto2);
        motto2.setText(Settings.getStringValue("KEY_MOTTO2"));

        TextView motto3 = findViewById(R.id.setting_value_motto3);
        motto3.setText(Settings.getStringValue("KEY_MOTTO3"));


        // Any non-empty template shows the "have" text, otherwise "none".
        if (!StringUtil.isEmpty(Settings.getDiaryTemplate())){
            template.setText(R.string.setting_value_have);
        }
        else{
            template.setText(R.string.setting_value_none);
        }

        currentLanguage.setText(getLanguageString());



        // Attached here rather than in onCreate, so each call of loadData replaces the listener
        // with an equal one.
        findViewById(R.id.cell_language).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapLanguage();
            }
        });

        // The alarm label is written only when an hour is stored, otherwise the layout's own text
        // stays. The minute is zero-padded and the hour is not: hour 7, minute 5 gives "7:05".
        if (! TextUtils.isEmpty(Settings.getStringValue("KEY_ALARM_HOUR"))) {
            int hour = Integer.parseInt(Settings.getStringValue("KEY_ALARM_HOUR"));
            int minute = Integer.parseInt(Settings.getStringValue("KEY_ALARM_MINUTE"));
            TextView alarmText = findViewById(R.id.setting_value_alarm);
            String alarmString = String.format(Locale.getDefault(),"%d:%02d",hour,minute);
            alarmText.setText(alarmString);
        }

        updateFontSize();
    }

    /**
     * The four items are listed from small to larger, so the index the dialog passes back is the
     * value stored as the font size.
     */
    private void didTapFontSize(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_fontsize);
        final String[] fontsizeItems = new String[]{getString(R.string.font_size_small),getString(R.string.font_size_middle),getString(R.string.font_size_big),getString(R.string.font_size_larger)};
        builder.setItems(fontsizeItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                didSelectFontSize(which);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * The index is saved as its string form and compared with the stored string. With "1" stored,
     * picking the middle size (index 1) does nothing beyond the dialog closing; picking big (index
     * 2) stores "2" and finishes with RESULT_CODE_RESTART.
     */
    private void didSelectFontSize(int which){
        if (! String.valueOf(which).equals(Settings.getFontSize())) {
            Settings.setFontSize(String.valueOf(which));
            updateFontSize();
            setResult(CommonNames.RESULT_CODE_RESTART);
            this.finish();
        }
    }

    /**
     * The label text comes from Settings.getFontSizeName, so it follows whatever value setFontSize
     * stored.
     */
    private void updateFontSize(){
        TextView fontSizeName = findViewById(R.id.setting_value_font_size);
        fontSizeName.setText(Settings.getFontSizeName(this));
    }

    /**
     * Started for a result so that onActivityResult reloads and the template label reflects the
     * edit.
     */
    private void didTapTemplate(){
        Intent intent = new Intent(this,DiaryTemplateActivity.class);
        startActivityForResult(intent,CommonNames.INTENT_REQUEST_TEMPLATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads for every request code, whatever the result, which also refreshes the motto and
        // alarm labels after their editors return.
        loadData();

        // Only a font screen answering INTENT_REQUEST_FONT with RESULT_CHANGE_FONT ends this
        // screen for a restart.
        if (requestCode == CommonNames.INTENT_REQUEST_FONT && resultCode == FontSelectActivity.RESULT_CHANGE_FONT) {
            setResult(CommonNames.RESULT_CODE_RESTART);
            finish();
        }
    }

    /**
     * Offers start years from 1992 through the current year. Each row shows "year ~ year +
     * getYearsPlusCount()", and row i stands for year 1992 + i.
     */
    private void didTapYear(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_diary_start_year);
        // Index of the stored start year in the list: a stored 2000 gives 8, so that row is
        // preselected.
        int currentYearIndex = Settings.getStartYear() - 1992;
        // Counts both ends: a current year of 1992 would give a single row.
        int length = DateUtil.currentYear() - 1992 + 1;

        String[] years = new String[length];
        for (int index = 0; index < length; index++){
            int year = 1992 + index;
            // If getYearsPlusCount() returned 9, the 2000 row would read "2000 ~ 2009".
            years[index] = String.format(Locale.getDefault(),"%d ~ %d",year,year + Settings.getYearsPlusCount());
        }

        builder.setSingleChoiceItems(years, currentYearIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int selectYear = 1992 + which;
                // The label is updated from the picked row before the year is saved, so it shows
                // the new range while any sync is running.
                startYearText.setText(String.format(Locale.getDefault(),"%d ~ %d",selectYear,selectYear + Settings.getYearsPlusCount()));
                dialog.dismiss();
                didSelectedStartYear(selectYear);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();

    }

    /**
     * The start year is always saved locally. Without cloud authorization the screen finishes at
     * once with RESULT_CODE_RESTART. Otherwise the year is also posted to the server behind a
     * loading dialog, and the screen finishes when the reply arrives.
     */
    private void didSelectedStartYear(int year){
        if(!RijiCloudConnect.getInstance().isAuthorized()){
            Settings.setStartYear(year);
            setResult(CommonNames.RESULT_CODE_RESTART);
            finish();
            return;
        }

        //sync to server
        Settings.setStartYear(year);
        JSONObject params = new JSONObject();
        try {
            // The year is sent as a string, e.g. "2000", under the key "startyear".
            params.put("startyear",String.valueOf(year));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The reply may come after the activity is gone; the weak reference lets the callback
        // detect that and return without touching it.
        final WeakReference<DiarySettingActivity> weakSelf = new WeakReference<>(this);

        final LoadingDialog loadingDialog = new LoadingDialog(this,getString(R.string.message_loading));

        loadingDialog.show();

        RijiCloudConnect connect = RijiCloudConnect.getInstance();
        connect.getClient().post("client_startyear", params, new CommonCallback.JSONCallback() {
            @Override
            public void handler(JSONObject result, final String error) {
                if (weakSelf.get() == null)
                    return;

                DiarySettingActivity diarySettingActivity = weakSelf.get();
                // UI work is posted through mHandler so the dialog dismissal and finish run on the
                // main thread.
                diarySettingActivity.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A sync error only changes how the loading dialog closes. The locally
                        // saved year is kept and the screen still restarts.
                        if (error != null) {
                            loadingDialog.dismiss(weakSelf.get().getString(R.string.sync_error_retry_after),null);
                        }else{
                            loadingDialog.dismiss();
                        }

                        setResult(CommonNames.RESULT_CODE_RESTART);
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Shows the four language names with the current one moved to the top and preselected.
     * Choosing a different one saves its locale key, applies it, resets the cloud client and
     * restarts.
     */
    private void didTapLanguage(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.language);

        final ArrayList<String> lanList = new ArrayList<>();
        lanList.add(getString(R.string.english));
        lanList.add(getString(R.string.japanese));
        lanList.add(getString(R.string.chinese));
        lanList.add(getString(R.string.chinesefanti));
        // getLanguageString returns one of the same four strings used in the list, so the loop
        // below finds it.
        final String language = getLanguageString();


        int index = 0;
        // Moves the matching name to position 0. With Japanese current, the order becomes
        // Japanese, English, Chinese, chinesefanti, and index 0 is the checked row.
        for ( ; index < lanList.size(); index++){
            String item = lanList.get(index);
            if (item.equals(language)){
                 lanList.remove(index);
                 lanList.add(0,language);
                break;
            }
        }

        // toArray allocates a new array when the given one is too small, so all four names are
        // shown.
        builder.setSingleChoiceItems(lanList.toArray(new CharSequence[3]), 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String select = lanList.get(which);

                // Picking the language already in use only closes the dialog; nothing is saved or
                // restarted.
                if (! language.equals(select)) {

                    currentLanguage.setText(lanList.get(which));

                    // The displayed name is matched back to its key by comparing with the same
                    // resources, so names and keys must stay paired in this order.
                    if (select.equals(getString(R.string.english))){
                        Settings.saveLocal(Settings.KEY_LANGUAGE_EN);
                    }
                    else if (select.equals(getString(R.string.japanese))){
                        Settings.saveLocal(Settings.KEY_LANGUAGE_JP);
                    }
                    else if (select.equals(getString(R.string.chinese))){
                        Settings.saveLocal(Settings.KEY_LANGUAGE_ZH_CN);
                    }
                    else if (select.equals(getString(R.string.chinesefanti))){
                        Settings.saveLocal(Settings.KEY_LANGUAGE_ZH_CNF);
                    }

                    // The locale is applied and the cloud client rebuilt before finishing, so the
                    // restarted screens and later requests use the new language.
                    LocalUtil.setLocaleLanguage(DiarySettingActivity.this);
                    RijiCloudConnect.getInstance().resetRijiClient();
                    setResult(CommonNames.RESULT_CODE_RESTART);
                    finish();
                }

                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();

    }

    /**
     * Maps the stored locale key to its display name; any unrecognised key falls back to English,
     * as does English itself.
     */
    public String getLanguageString(){
        int lang = Settings.getLocale();
        if (lang == Settings.KEY_LANGUAGE_ZH_CN){
            return getString(R.string.chinese);
        }else if (lang == Settings.KEY_LANGUAGE_JP){
            return getString(R.string.japanese);
        }else if (lang == Settings.KEY_LANGUAGE_EN){
            return getString(R.string.english);
        }else if (lang == Settings.KEY_LANGUAGE_ZH_CNF){
            return getString(R.string.chinesefanti);
        }

        return getString(R.string.english);
    }

}
