/*
 * Groups small helpers that screens call directly; each stands alone, with no shared state. They
 * show toasts and one-button alerts and pick the photo permissions for the running Android
 * release. They also save a bitmap to the shared Pictures folder through MediaStore or the file
 * system, and compare a version string with the app's own. The rest give the Japanese era name of
 * a year and the weekday and solar-term line of a diary page, which uses the current year and the
 * app's language.
 */
package com.dalbevex.tenyear.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.model.objects.DateObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * App-level helpers for screens: toasts and alerts, permissions, saving a picture, version checks
 * and the info line of a day page.
 */
public class BusinessUtil {

    public static void showToast(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(int resId, Context context) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * A message box with one OK button. An empty title shows no title.
     */
    public static void alert(String title, String message, Context context) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Tells the user that an operation failed for a reason they cannot act on.
     */
    public static void alertSystemError(Activity activity) {
        alert("", activity.getString(R.string.system_error), activity);
    }

    /**
     * The number in the string, or 0 for null or anything that is not an integer.
     */
    public static Integer parseInt(String s) {
        if (s == null) {
            return 0;
        }
        try {
            // The string is trimmed first, so " 42 " gives 42; "4.2", "" or a number past the int
            // range gives 0.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The permissions needed to read the user's photos: READ_MEDIA_IMAGES from Android 13, the
     * storage permissions before it.
     */
    public static String[] GetPhotoPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    /**
     * Android 7.0 (API 24) or later.
     */
    public static boolean isAndroid7() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Whether the app's external files directory is available.
     */
    public static boolean checkExternalFilesDir(Context context) {
        return context.getExternalFilesDir(null) != null;
    }

    /**
     * Saves the bitmap as a PNG named fileName in the shared Pictures/dirName folder, where the
     * gallery shows it.
     */
    public static void saveImageToExternal(String dirName, String fileName, Bitmap bitmap, Context context)
            throws IOException {
        // From Android 10 the entry is created and written through the content resolver. Earlier
        // releases write the file directly into the public Pictures directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + dirName);
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("cannot create " + fileName);
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                // A null stream or a failed compress is treated as a write error, the same as an
                // exception.
                if (out == null || !bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new IOException("cannot write " + fileName);
                }
            } catch (IOException e) {
                // Removes the entry just inserted, so a failed save leaves no empty picture
                // behind; the error is then rethrown.
                resolver.delete(uri, null, null);
                throw e;
            }
        } else {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), dirName);
            // mkdirs also creates the Pictures folder itself if it is missing.
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            File file = new File(dir, fileName);
            try (OutputStream out = new FileOutputStream(file)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new IOException("cannot write " + file);
                }
            }
            // Without a scan, the gallery would not list a file written straight to disk; the
            // MediaStore branch creates its entry directly and needs no scan.
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/png"}, null);
        }
    }

    /**
     * Compares a version such as "3.2.10" with this app's version, part by part as numbers.
     * Positive when the given version is newer, 0 when equal, negative when older; null or empty
     * counts as older.
     */
    public static int compareVersions(String version) {
        if (StringUtil.isEmpty(version)) {
            return -1;
        }
        // Parts are compared as numbers, so "3.10" is newer than "3.9". A shorter version is
        // padded with 0, so "3.2" equals "3.2.0", and a part that is not a number counts as 0.
        String[] other = version.trim().split("\\.");
        String[] mine = StringUtil.toString(SNSystemInfo.getInstance().getAppVersion()).trim().split("\\.");
        int length = Math.max(other.length, mine.length);
        for (int i = 0; i < length; i++) {
            int o = i < other.length ? parseInt(other[i]) : 0;
            int m = i < mine.length ? parseInt(mine[i]) : 0;
            if (o != m) {
                return o > m ? 1 : -1;
            }
        }
        return 0;
    }

    /**
     * Deletes the update package that SettingActivity downloads (Downloads/diary.apk in the app's
     * external files).
     */
    public static void deleteVersionUpdateApk(Context context) {
        // Uses the same folder and name as the download. A missing file is ignored, and a failed
        // delete is not reported.
        File apk = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "diary.apk");
        if (apk.exists()) {
            apk.delete();
        }
    }

    /**
     * The Japanese era year, such as "令和3年", for a Gregorian year and month. Each era is taken
     * to start with the month in which it began.
     */
    public static String JapanNengo(int year, int month) {
        // year*100+month gives one sortable number. For example, April 2019 is 201904, which is
        // below 201905 and so still gives 平成31年, while May 2019 gives 令和1年.
        int ym = year * 100 + month;
        if (ym >= 201905) {
            return "令和" + (year - 2018) + "年";
        }
        if (ym >= 198901) {
            return "平成" + (year - 1988) + "年";
        }
        if (ym >= 192612) {
            return "昭和" + (year - 1925) + "年";
        }
        if (ym >= 191207) {
            return "大正" + (year - 1911) + "年";
        }
        return "明治" + (year - 1867) + "年";
    }

    /**
     * The info line under a day page's title: the weekday of that month and day in the current
     * year, followed in Chinese by the solar term starting that day, if any. Empty for Feb 29 in
     * a common year.
     */
    public static CharSequence getDiaryPageInfo(Context context, DateObject date) {
        int year = DateUtil.currentYear();
        // Without this check, Calendar's lenient rollover would turn Feb 29 into Mar 1 and show
        // that day's weekday.
        if (date.month == 2 && date.day == 29 && !DateUtil.isRunnian(year)) {
            return "";
        }
        // Uses the current year rather than date.year, so every page shows this year's weekday for
        // its month and day.
        String info = DateUtil.weekNameForYearMonthDay(year, date.month, date.day);
        String localeName = LocalUtil.getLocaleName(context);
        // Solar terms are added only for the locale names cn and cnf as LocalUtil returns them.
        if ("cn".equals(localeName) || "cnf".equals(localeName)) {
            String term = SolarTermHelper.SolarTerm(year, date.month, date.day);
            if (term != null) {
                info = info + " " + term;
            }
        }
        return info;
    }
}
