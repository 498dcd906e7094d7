/*
 * Reads the app's label and versionName from the PackageManager, and the device maker, model,
 * Android release, API level and current locale from Build and the app configuration. Everything
 * goes through the application context, so any caller can ask without a context of its own.
 * toString joins these values into a short block for feedback mails.
 */
package com.dalbevex.tenyear.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dalbevex.tenyear.DiaryApplication;

import java.util.Locale;

/**
 * Names and versions of the app and the device, for requests and feedback mails.
 */
public class SNSystemInfo {

    private static SNSystemInfo instance;

    public static synchronized SNSystemInfo getInstance() {
        if (instance == null) {
            instance = new SNSystemInfo();
        }
        return instance;
    }

    private SNSystemInfo() {
    }

    /**
     * The app's versionName, or "" when it cannot be read.
     */
    public String getAppVersion() {
        Context context = DiaryApplication.getContext();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName can be null when the manifest sets none, so it is turned into "".
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The app's label, as shown under its icon.
     */
    public String getAppName() {
        Context context = DiaryApplication.getContext();
        ApplicationInfo info = context.getApplicationInfo();
        return info.loadLabel(context.getPackageManager()).toString();
    }

    /**
     * App and device details, one per line, for the body of a feedback mail.
     */
    @Override
    public String toString() {
        // Locale.US keeps the API level in ASCII digits. The last line shows the locale in
        // language_COUNTRY form, such as en_US.
        return String.format(Locale.US, "App: %s %s\nDevice: %s %s\nAndroid: %s (API %d)\nLanguage: %s",
                getAppName(), getAppVersion(), Build.MANUFACTURER, Build.MODEL,
                Build.VERSION.RELEASE, Build.VERSION.SDK_INT,
                DiaryApplication.getContext().getResources().getConfiguration().locale);
    }
}
