/*
 * Keeps the diary app's user preferences in one private SharedPreferences file named "Diary",
 * reached through the application-wide context, and turns some of them into colors, sizes and
 * paths for the UI. Most flags are stored as ints 1 or 0 and read back with a default of either on
 * or off, chosen per key. Dark mode and the review flag use booleans, and language uses an int
 * code. The dark-mode flag is shared state: toggleDarkMode and initDarkMode write it, and the
 * background and text-color helpers read it on each call, so views must be updated again after it
 * changes. Writes go through apply, so the in-memory value changes at once and the disk write
 * happens later. Apart from the few methods that check for it, every call needs
 * DiaryApplication.getContext() to be non-null.
 */
package com.dalbevex.tenyear.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.util.DateUtil;
import com.dalbevex.tenyear.view.EditTextEx;

import java.io.File;
import java.util.Calendar;

public class Settings {
    /**
     * The lock pattern is kept as a string under this key in the same preferences file; the getter
     * returns null when no pattern has been stored, because it goes through getStringValue.
     */
    private static final String KEY_LOCK_PATTERN_V33 = "KEY_LOCK_PATTERN_V33";

    public static String getLockPattern() {
        return getStringValue(KEY_LOCK_PATTERN_V33);
    }

    /**
     * Overwrites any earlier pattern; passing null removes the key, as setStringValue does for any
     * key.
     */
    public static void setLockPattern(String lockPattern) {
        setStringValue(KEY_LOCK_PATTERN_V33, lockPattern);
    }

    /**
     * Deleting the key, rather than storing an empty string, makes getLockPattern return null
     * again.
     */
    public static void removeLockPattern() {
        removeStringValue(KEY_LOCK_PATTERN_V33);
    }

    /**
     * Channel cached for the life of the process; null means it has not been found yet.
     */
    private static String channel;

    /**
     * GetApplicationChannel
     *
     * @param context context
     * @return Application Channel
     */
    public static String getApplicationChannel(Context context) {
        // Only a non-null cached value short-circuits. If the manifest meta-data exists but lacks
        // the channel entry, getString yields null, so channel stays null and the package manager
        // is queried again on the next call.
        if (channel != null) return channel;

        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data at all; that case and a
            // missing package both fall back to "default".
            if (applicationInfo.metaData != null) {
                channel = applicationInfo.metaData.getString("UMENG_CHANNEL");
            } else {
                channel = "default";
            }
        } catch (PackageManager.NameNotFoundException e) {
            channel = "default";
        }
        return channel;
    }


    private static final String KEY_DIARY_YEAR = "KEY_DIARY_YEAR";

    /**
     * Returns the stored start year only when it is present and positive; an absent key, or a
     * stored value of zero or less, falls back to the current year.
     */
    public static int getStartYear() {
        // getSharedPreferences returns the same instance for a given name within the process, so
        // opening the file by name in every method does not reload it.
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        if (!setting.contains(KEY_DIARY_YEAR) || setting.getInt(KEY_DIARY_YEAR, 0) <= 0) {
            return DateUtil.currentYear();
        }
        return setting.getInt(KEY_DIARY_YEAR, 0);
    }

    private static final String KEY_DIARY_MORE_YEAR = "KEY_DIARY_MORE_YEAR";

    /**
     * Off by default: the result is true only when an int greater than zero is stored, so a
     * missing key, 0 or a negative value all read as false.
     */
    public static boolean getShowMoreYears() {
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        if (!setting.contains(KEY_DIARY_MORE_YEAR) || setting.getInt(KEY_DIARY_MORE_YEAR, 0) <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Flags are written as 1 or 0 rather than as booleans, to match the int reads in the getters;
     * reading this key with getBoolean would throw ClassCastException.
     */
    public static void setShowMoreYears(boolean flag) {
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putInt(KEY_DIARY_MORE_YEAR, flag ? 1 : 0);
        editor.apply();
    }

    private static final String KEY_AUTO_DARK_MODE = "KEY_AUTO_DARK_MODE";

    /**
     * Unlike most getters here, this one tolerates a missing context or preferences object by
     * reporting false; otherwise it follows the same off-by-default int rule as getShowMoreYears.
     */
    public static boolean isAutoDarkmode() {
        if(DiaryApplication.getContext() == null) return false;
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        if(setting == null) return false;

        if (!setting.contains(KEY_AUTO_DARK_MODE)) {
            return false;
        }
        if (!setting.contains(KEY_AUTO_DARK_MODE) || setting.getInt(KEY_AUTO_DARK_MODE, 0) <= 0) {
            return false;
        }
        return true;
    }

    public static void setAutoDarkmode(boolean flag) {
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putInt(KEY_AUTO_DARK_MODE, flag ? 1 : 0);
        editor.apply();
    }


    /**
     * The value is the number of years added to the start year, not the span itself: 9 gives ten
     * years counted inclusively and 29 gives thirty.
     */
    public static int getYearsPlusCount() {
        if (getShowMoreYears()) {
            // 展示 30 年
            return 29;
        }

        // 10年展示
        return 9;
    }

    private static final String KEY_RANDOM_DIARY = "KEY_RANDOM_DIARY";

    /**
     * On by default: the test returns true when the key is absent or holds a value above zero, so
     * only an explicit 0 or a negative value turns it off. The describe, location, link, mood and
     * calendar flags below follow the same pattern.
     */
    public static boolean getShowRandomDiary() {
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        if (!setting.contains(KEY_RANDOM_DIARY) || setting.getInt(KEY_RANDOM_DIARY, 0) > 0) {
            return true;
        }
        return false;
    }

    public static void setShowRandomDiary(boolean flag) {
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putInt(KEY_RANDOM_DIARY, flag ? 1 : 0);
        editor.apply();
    }

    private static final String KEY_AUTO_DIARY_DESCRIBE = "KEY_AUTO_DIARY_DESCRIBE";

    public static boolean getAutoDiaryDescribe() {
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        if (!setting.contains(KEY_AUTO_DIARY_DESCRIBE) || setting.getInt(KEY_AUTO_DIARY_DESCRIBE, 0) > 0) {
            return true;
        }
        return false;
    }

    public static void setAutoDiaryDescribe(boolean flag) {
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putInt(KEY_AUTO_DIARY_DESCRIBE, flag ? 1 : 0);
        editor.apply();
    }

    private static final String KEY_AUTO_SAVE_LOCATION = "KEY_AUTO_SAVE_LOCATION";

    public static boolean getAutoSaveLocation() {
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        if (!setting.contains(KEY_AUTO_SAVE_LOCATION) || setting.getInt(KEY_AUTO_SAVE_LOCATION, 0) > 0) {
            return true;
        }
        return false;
    }

    public static void setAutoSaveLocation(boolean flag) {
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putInt(KEY_AUTO_SAVE_LOCATION, flag ? 1 : 0);
        editor.apply();
    }

    /**
     * This is not the negation of getAutoSaveLocation. An absent key gives false here, and only a
     * stored value of exactly 0 gives true, so a negative stored value makes both methods return
     * false.
     */
    public static boolean isSaveLocationDisabled() {
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        if (!setting.contains(KEY_AUTO_SAVE_LOCATION)) {
            return false;
        }
        // The -1 default is not reached, because the key was checked to exist just above.
        int locationFlag = setting.getInt(KEY_AUTO_SAVE_LOCATION, -1);
        if (locationFlag == 0) {
            return true;
        }
        return false;
    }

    /**
     * The key text differs in case from the constant name; stored values live under this exact
     * string, so changing it would make them unreadable and the flag would fall back to its
     * default.
     */
    private static final String KEY_AUTO_LINK = "KEY_AUTO_Link";

    public static boolean getAutoLink() {
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        if (!setting.contains(KEY_AUTO_LINK) || setting.getInt(KEY_AUTO_LINK, 0) > 0) {
            return true;
        }
        return false;
    }

    public static void setAutoLink(boolean flag) {
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putInt(KEY_AUTO_LINK, flag ? 1 : 0);
        editor.apply();
    }

    private static final String KEY_DEFAULT_MOOD = "KEY_DEFAULT_MOOD";

    public static boolean getShowDefaultMood() {
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        if (!setting.contains(KEY_DEFAULT_MOOD) || setting.getInt(KEY_DEFAULT_MOOD, 0) > 0) {
            return true;
        }
        return false;
    }

    public static void setShowDefaultMood(boolean flag) {
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putInt(KEY_DEFAULT_MOOD, flag ? 1 : 0);
        editor.apply();
    }

    private static final String KEY_LOAD_CALENDAR = "KEY_LOAD_CALENDAR";

    public static boolean getLoadCalendar() {
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        if (!setting.contains(KEY_LOAD_CALENDAR) || setting.getInt(KEY_LOAD_CALENDAR, 0) > 0) {
            return true;
        }
        return false;
    }

    public static void setLoadCalendar(boolean flag) {
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putInt(KEY_LOAD_CALENDAR, flag ? 1 : 0);
        editor.apply();
    }

    /**
     * Last year shown, inclusive: with start year Y and more years off the result is Y + 9, and
     * with more years on it is Y + 29. It uses the same fallback as getStartYear, so an unset
     * start year gives a range that begins at the current year.
     */
    public static int getEndYear() {
        return getStartYear() + getYearsPlusCount();
    }

    /**
     * Uses the same present-and-positive test as getStartYear, so it returns true exactly when
     * getStartYear would return the stored value instead of the current year.
     */
    public static boolean startYearIsSetted() {
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        if (!setting.contains(KEY_DIARY_YEAR) || setting.getInt(KEY_DIARY_YEAR, 0) <= 0) {
            // 未设置起始年
            return false;
        }
        // 已设置起始年
        return true;
    }

    /**
     * Any int is written as given; storing zero or a negative year makes the getters treat the
     * start year as unset.
     */
    public static void setStartYear(int year) {
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putInt(KEY_DIARY_YEAR, year);
        editor.apply();
    }

    private static final String KEY_DIARY_THEAM_COLOR = "KEY_DIARY_THEAM_COLOR";

    /**
     * The stored string goes straight to Color.parseColor, which throws IllegalArgumentException
     * for text it cannot parse, so setTheamColor must be given a string that parseColor accepts.
     * The same literal serves both as the fallback for an absent key and as the getString default.
     */
    public static int getTheamColor() {

        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        if (setting.contains(KEY_DIARY_THEAM_COLOR)) {
            return Color.parseColor(setting.getString(KEY_DIARY_THEAM_COLOR, "#ffff4444"));
        }

        return Color.parseColor("#ffff4444");
    }

    public static void setTheamColor(String color) {
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putString(KEY_DIARY_THEAM_COLOR, color);
        editor.apply();
    }

    private static final String KEY_DARK_MODE = "KEY_DARK_MODE";

    /**
     * Reads, inverts and writes the boolean, then returns the new value; because apply updates the
     * in-memory map at once, an immediate isDarkMode call already sees it. When auto dark mode is
     * on, initDarkMode overwrites whatever this set.
     */
    public static boolean toggleDarkMode() {
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        boolean diaryDarkMode = setting.getBoolean(KEY_DARK_MODE, false);
        diaryDarkMode = !diaryDarkMode;
        SharedPreferences.Editor editor = setting.edit();
        editor.putBoolean(KEY_DARK_MODE, diaryDarkMode);
        editor.apply();
        return diaryDarkMode;
    }

    public static boolean isDarkMode() {
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        return setting.getBoolean(KEY_DARK_MODE, false);
    }

    private static final String KEY_APP_REVIEW_YES = "KEY_APP_REVIEW_YES";

    public static boolean isClickReviewYes() {
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        return setting.getBoolean(KEY_APP_REVIEW_YES, false);
    }

    /**
     * Only ever writes true; this class has no method that sets the flag back to false.
     */
    public static void setClickReviewYes() {
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putBoolean(KEY_APP_REVIEW_YES, true);
        editor.apply();
    }

    private static final String KEY_DIARY_TEMPLATE = "KEY_DIARY_TEMPLATE";

    public static void setDiaryTemplate(String template) {
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putString(KEY_DIARY_TEMPLATE, template);
        editor.apply();
    }


    public static String getDiaryTemplate() {
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        return setting.getString(KEY_DIARY_TEMPLATE, "");
    }

    /**
     * The font size is stored as a string code that getFontSizeName and getFontSizeSP interpret;
     * the background color stores one of the VALUE_BACKGROUND_COLOR_ names below.
     */
    public static final String KEY_FONT_SIZE = "KEY_FONT_SIZE";
    public static final String KEY_BACKGROUND_COLOR = "KEY_BACKGROUND_COLOR";

    public static void setFontSize(String font) {
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putString(KEY_FONT_SIZE, font);
        editor.apply();
    }

    public static String getFontSize() {
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        return setting.getString(KEY_FONT_SIZE, "");
    }

    public static void setBackgroundColor(String color) {
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putString(KEY_BACKGROUND_COLOR, color);
        editor.apply();
    }

    public static String getBackgroundColor() {
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        return setting.getString(KEY_BACKGROUND_COLOR, "");
    }


    public static final String VALUE_BACKGROUND_COLOR_1 = "VALUE_BACKGROUND_COLOR_1";
    public static final String VALUE_BACKGROUND_COLOR_2 = "VALUE_BACKGROUND_COLOR_2";
    public static final String VALUE_BACKGROUND_COLOR_3 = "VALUE_BACKGROUND_COLOR_3";

    /**
     * Dark mode wins over the chosen background: when it is on, the view is painted black whatever
     * was stored. Otherwise the stored name picks one of two colors, and any other value,
     * including the empty default, selects the default background resource.
     */
    public static void UpdateBackgroundColor(View view) {
        if (view == null) return;
        //更新全局背景
        if (Settings.isDarkMode()) {
            view.setBackgroundResource(R.color.black);
        } else {
            String backgroundColor = getBackgroundColor();
            if (VALUE_BACKGROUND_COLOR_2.equals(backgroundColor)) {
                view.setBackgroundResource(R.color.background_color_2);
            } else if (VALUE_BACKGROUND_COLOR_3.equals(backgroundColor)) {
                view.setBackgroundResource(R.color.background_color_3);
            } else {
                view.setBackgroundResource(R.color.background_color_default);
            }
        }
    }

    /**
     * Canvas counterpart of the View method, using literal colors instead of resources. In light
     * mode with no recognised stored name it draws defaultColor, and when that is null it draws
     * nothing, leaving the canvas as it was.
     */
    public static void UpdateBackgroundColor(Canvas canvas, String defaultColor) {
        if (canvas == null) return;

        //更新全局背景
        if (Settings.isDarkMode()) {
            canvas.drawColor(Color.parseColor("#000000"));
        } else {
            String backgroundColor = getBackgroundColor();
            if (VALUE_BACKGROUND_COLOR_2.equals(backgroundColor)) {
                canvas.drawColor(Color.parseColor("#FAEFD9"));
            } else if (VALUE_BACKGROUND_COLOR_3.equals(backgroundColor)) {
                canvas.drawColor(Color.parseColor("#C4E7CD"));
            } else {
                if (defaultColor != null) {
                    canvas.drawColor(Color.parseColor(defaultColor));
                }
            }
        }
    }

    /**
     * The color is chosen fresh from the dark-mode flag on every call and is not remembered, so
     * text set earlier keeps its old color until it is updated again.
     */
    public static int GetFirstTextColor(){
        //更新全局字体颜色
        if (Settings.isDarkMode()) {
            return Color.parseColor("#ffffff");
        } else {
            return Color.parseColor("#000000");
        }
    }
    /**
     * Null views are skipped, so callers can pass views that may be absent without checking first.
     */
    public static void UpdateFirstTextColor(TextView textView) {
        if (textView == null) return;
        textView.setTextColor(GetFirstTextColor());
    }

    public static void UpdateFirstTextColor(EditTextEx editText) {
        if (editText == null) return;
        editText.setTextColor(GetFirstTextColor());
    }

    public static int GetSecondTextColor(){
        //更新全局字体颜色
        if (Settings.isDarkMode()) {
            return Color.parseColor("#adadad");
        } else {
            return Color.parseColor("#555555");
        }
    }

    public static int GetTertiaryTextColor(){
        if (Settings.isDarkMode()) {
            return Color.parseColor("#999999");
        } else {
            return Color.parseColor("#777777");
        }
    }

    public static void UpdateSecondTextColor(TextView textView) {
        if (textView == null) return;
        textView.setTextColor(GetSecondTextColor());
    }
    public static void UpdateTertiaryTextColor(TextView textView) {
        if (textView == null) return;
        textView.setTextColor(GetTertiaryTextColor());
    }

    /**
     * 获取字体大小名称
     *
     * @return fontName
     */
    public static String getFontSizeName(Context context) {
        // Starts from the middle label and replaces it for the codes "0", "2" and "3"; any other
        // code, including "1" and the empty default, keeps the middle label. The "3" test is a
        // separate if rather than an else branch, which gives the same result because the codes
        // cannot match at once.
        String fontName = context.getString(R.string.font_size_middle);
        String fontSize = getFontSize();
        if ("0".equals(fontSize)) {
            fontName = context.getString(R.string.font_size_small);
        } else if ("2".equals(fontSize)) {
            fontName = context.getString(R.string.font_size_big);
        }
        if ("3".equals(fontSize)) {
            fontName = context.getString(R.string.font_size_larger);
        }
        return fontName;
    }

    /**
     * 获取字体尺寸
     *
     * @return fontSize
     */
    public static int getFontSizeSP() {
        // Maps the same codes to sp sizes: "0" gives 15, "2" gives 20, "3" gives 23, and anything
        // else, such as an unset size, gives 18.
        String fontSize = getFontSize();
        int fontSP = 18;
        if ("0".equals(fontSize)) {
            fontSP = 15;
        } else if ("2".equals(fontSize)) {
            fontSP = 20;
        }
        if ("3".equals(fontSize)) {
            fontSP = 23;
        }
        return fontSP;
    }

    /**
     * Returns null when the key is absent, so callers can tell an unset value apart from a stored
     * empty string; the getString default is not reached after the contains check.
     */
    public static String getStringValue(String key) {
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        if (setting.contains(key)) {
            return setting.getString(key, "");
        }
        return null;
    }

    /**
     * Passing null as the value removes the key in SharedPreferences, after which getStringValue
     * returns null.
     */
    public static void setStringValue(String key, String value) {
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void removeStringValue(String key) {
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Picks a base directory for diary data as an absolute path string and returns it without
     * creating anything beneath it.
     */
    public static String getDiaryDataDir() {
        // Prefer external storage, fall back to internal storage.
        String path = null;
        // The external files directory is tried when external storage is mounted or built in;
        // getExternalFilesDir can still return null, and then the internal files directory is
        // used. In this branch the result is null only if both directories are null.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            File externalFilesDir = DiaryApplication.getContext().getExternalFilesDir(null);
            if (externalFilesDir != null) {
                path = externalFilesDir.getAbsolutePath();
            } else {
                File filesDir = DiaryApplication.getContext().getFilesDir();
                if (filesDir != null) {
                    path = filesDir.getAbsolutePath();
                }
            }
        } else {
            path = DiaryApplication.getContext().getFilesDir().getAbsolutePath();
        }
        return path;
    }

    /**
     * Makes the same choice as getDiaryDataDir but for cache directories. Both branches null-check
     * the internal cache, so the result is null only when no cache directory is returned.
     */
    public static String getDiaryDataTempDir() {
        // Prefer the external cache, fall back to the internal cache.
        String path = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            File externalCacheDir = DiaryApplication.getContext().getExternalCacheDir();
            if (externalCacheDir != null) {
                path = externalCacheDir.getAbsolutePath();
            } else {
                File cacheDir = DiaryApplication.getContext().getCacheDir();
                if (cacheDir != null) {
                    path = cacheDir.getAbsolutePath();
                }
            }
        } else {
            File cacheDir = DiaryApplication.getContext().getCacheDir();
            if (cacheDir != null) {
                path = cacheDir.getAbsolutePath();
            }
        }
        return path;
    }



    // 运行次数
    public static final String KEY_RUN_COUNT = "KEY_RUN_COUNT";

    // 最后全量更新数据时间
    public static final String KEY_LAST_SYNC_CHECKALL = "KEY_LAST_SYNC_CHECKALL";

    // 语言
    private static final String KEY_LANGUAGE = "KEY_LOCAL";



    /**
     * Language codes stored under the "KEY_LOCAL" key. -1 is also what getLocale reports when
     * nothing is stored or the context is unavailable.
     */
    public static final int KEY_LANGUAGE_OTHER = -1;
    public static final int KEY_LANGUAGE_EN = 0;
    public static final int KEY_LANGUAGE_ZH_CN = 1;
    public static final int KEY_LANGUAGE_JP = 2;
    public static final int KEY_LANGUAGE_ZH_CNF = 3;


    /**
     * 保存语言
     */
    public static void saveLocal(int index) {
        // Returns silently without a context, so a save attempted before the application context
        // exists is dropped.
        Context ctx = DiaryApplication.getContext();
        if (ctx == null) {
            return;
        }
        SharedPreferences setting = ctx.getSharedPreferences("Diary", Context.MODE_PRIVATE);
        if (setting == null) {
            return;
        }
        setting.edit().putInt(KEY_LANGUAGE, index).apply();

    }

    /**
     * 获取语言
     */
    public static int getLocale() {
        Context ctx = DiaryApplication.getContext();
        if (ctx == null) {
            return KEY_LANGUAGE_OTHER;
        }
        SharedPreferences setting = ctx.getSharedPreferences("Diary", Context.MODE_PRIVATE);
        if (setting == null) {
            return KEY_LANGUAGE_OTHER;
        }
        // An absent key yields KEY_LANGUAGE_OTHER, the same value as the failure paths above, so
        // callers cannot tell these cases apart.
        return setting.getInt(KEY_LANGUAGE,KEY_LANGUAGE_OTHER);
    }


    public static final String KEY_UUID = "KEY_UUID";
    public static final String KEY_FONT_FILE = "KEY_FONT_FILE";

    public static final String KEY_ALARM_HOUR = "KEY_ALARM_HOUR";
    public static final String KEY_ALARM_MINUTE = "KEY_ALARM_MINUTE";

    public static final String KEY_MOTTO1 = "KEY_MOTTO1";
    public static final String KEY_MOTTO2 = "KEY_MOTTO2";
    public static final String KEY_MOTTO3 = "KEY_MOTTO3";

    /**
     * 初始化主题下 黑暗模式初始化
     */
    public static void initDarkMode() {
        // Acts only when auto dark mode is on; otherwise the stored dark-mode flag, including any
        // manual toggle, is left alone.
        if (Settings.isAutoDarkmode()) {
            //使用时间,18点 ~ 次日6点使用黑暗模式
            Calendar now = Calendar.getInstance();
            int hour = now.get(Calendar.HOUR_OF_DAY);
            Boolean isDarkMode = false;
            // Hours 18 to 23 and 0 to 6 inclusive count as dark, so at 6:30 the result is dark and
            // at 7:00 it is light. The decision is made once per call, not on a timer.
            if (hour >= 18 || hour <= 6) {
                isDarkMode = true;
            }

            // Writes KEY_DARK_MODE directly, the same key that isDarkMode and toggleDarkMode use,
            // so the color helpers pick up the new value on their next call.
            SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = setting.edit();
            editor.putBoolean(KEY_DARK_MODE, isDarkMode);
            editor.apply();
        }
    }

    /**
     * GetRunCount
     *
     * @return RunCount
     */
    public static int GetRunCount() {
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        if (setting.contains(KEY_RUN_COUNT)) {
            return setting.getInt(KEY_RUN_COUNT, 0);
        }
        return 0;
    }

    /**
     * UpdateRunCount
     */
    public static void UpdateRunCount() {
        // Read-then-write increment: with a stored count of 4 the value written is 5, and with no
        // key the count starts at 1. apply updates memory at once, so back-to-back calls on one
        // thread each see the previous increment.
        int count = GetRunCount() + 1;
        SharedPreferences setting = DiaryApplication.getContext().getSharedPreferences("Diary", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putInt(KEY_RUN_COUNT, count);
        editor.apply();
    }


    /**
     * The one setting that points every server the app talks to at another machine: the system
     * property "tenyear.server" (such as http://127.0.0.1:8765). When it is set, the scheme, host
     * and port of the given address are replaced by it and the path is kept; otherwise the address
     * is returned as it is.
     */
    public static String serverURL(String url) {
        String server = System.getProperty("tenyear.server");
        if (server == null || server.isEmpty() || url == null) return url;
        // Without "://" in the address, start is negative and so is path, and the result is the
        // server base alone, with the whole address dropped.
        int start = url.indexOf("://");
        // The path starts at the first slash after the scheme separator, so any query or fragment
        // after it is kept. An address with no slash after the host and port also yields only the
        // base.
        int path = start < 0 ? -1 : url.indexOf('/', start + 3);
        // A trailing slash on the server value is trimmed, so joining it to a path that begins
        // with a slash gives one slash, not two.
        String base = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
        return base + (path < 0 ? "" : url.substring(path));
    }
}
