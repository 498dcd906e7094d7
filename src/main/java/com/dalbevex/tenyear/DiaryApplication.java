/*
 * Sets up process-wide state at launch: it settles the UI language, creates or upgrades the diary
 * database, and keeps the application context, the default display's pixel width and a
 * LocalBroadcastManager in static fields that the static getters hand out. Those getters return
 * null or 0 until onCreate has finished. A lifecycle callback counts started activities and marks
 * the app as backgrounded when the count reaches zero. Within this class the flag is only ever set
 * to true, so clearing it is up to callers of setBackground.
 */
package com.dalbevex.tenyear;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.model.DiaryDbHelper;
import com.dalbevex.tenyear.util.LocalUtil;

import java.util.Locale;
import java.util.Properties;

public class DiaryApplication extends MultiDexApplication {
    private static Properties lunaProperties;
    private static Context context;
    private static int windowWidth;
    private static DiaryDbHelper dbHelper;
    private static LocalBroadcastManager localBroadcastManager;
    private static boolean isBackground = true;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set first, because the database helper and the getContext() call below both read
        // it.
        context = getApplicationContext();
        initLanguage();
        dbHelper = new DiaryDbHelper(context);
        // The database must exist before checkDatabaseUpdate runs, so these two calls keep this
        // order.
        dbHelper.createDataBase();
        dbHelper.checkDatabaseUpdate();
        loadLunaProperties();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE) ;
        // If there is no default display the width stays 0. It is read only once, so a later
        // rotation or resize does not change it.
        if (wm.getDefaultDisplay() != null) {
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            windowWidth = dm.widthPixels ;
        }

        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
        }
    }

    // Number of started activities; the app is in the background when it drops to zero
    private int activityCount = 0;

    /**
     * This is a field initializer, so it is built during construction and is already non-null when
     * onCreate registers it.
     */
    Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            activityCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            // When one activity opens another, the new one starts before the old one stops, so the
            // count goes 1, 2, 1 and never reaches zero. Only the last stop, from 1 to 0, sets the
            // flag.
            if (--activityCount == 0) {
                setBackground(true);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    private void initLanguage() {
        if(Settings.getLocale() == Settings.KEY_LANGUAGE_OTHER) {
            Locale locale = getResources().getConfiguration().locale;
            String language = locale.getLanguage();
            // Matches on the language alone, so zh_TW and zh_CN both map to KEY_LANGUAGE_ZH_CN.
            // Any language other than zh or ja, such as fr, falls back to KEY_LANGUAGE_EN.
            if ("zh".equals(language)) {
                Settings.saveLocal(Settings.KEY_LANGUAGE_ZH_CN);
            } else if ("ja".equals(language)) {
                Settings.saveLocal(Settings.KEY_LANGUAGE_JP);
            } else {
                Settings.saveLocal(Settings.KEY_LANGUAGE_EN);
            }
        }
        // Runs whether or not a language was just saved, so a language chosen earlier is also
        // applied.
        LocalUtil.setLocaleLanguage(this);
    }


    public static LocalBroadcastManager getLocalBroadcastManager() {
        return localBroadcastManager;
    }

    private void loadLunaProperties() {
    }



    public static Context getContext() {
        return context;
    }

    public static DiaryDbHelper getDbHelper() {
        return dbHelper;
    }

    public static int getWindowWidth() {
        return windowWidth;
    }

    public static boolean isBackground() {
        return isBackground;
    }

    public static void setBackground(boolean isBackground) {
        DiaryApplication.isBackground = isBackground;
    }
}
