/*
 * Maps the saved language key from Settings to a Locale and pushes it into the default locale and
 * into the resources of both the given context and the application. Activities call
 * setLocaleLanguage before showing text, and getLocaleName reads back a per-language string
 * resource to tell which language the resources actually resolved to.
 */
package com.dalbevex.tenyear.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;

import java.util.Locale;

/**
 * The app's own language setting, which can differ from the system's.
 */
public class LocalUtil {

    /**
     * Applies the language saved with Settings.saveLocal (0 English, 1 simplified Chinese,
     * 2 Japanese, 3 traditional Chinese) to the resources of the context and of the application,
     * and makes it the default locale. Nothing changes while no language is saved.
     */
    public static void setLocaleLanguage(Context context) {
        Locale locale;
        // Any other value, including no saved choice, hits default and returns before anything is
        // changed, leaving the system language in effect.
        switch (Settings.getLocale()) {
            case Settings.KEY_LANGUAGE_EN:
                locale = Locale.ENGLISH;
                break;
            case Settings.KEY_LANGUAGE_ZH_CN:
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case Settings.KEY_LANGUAGE_JP:
                locale = Locale.JAPAN;
                break;
            case Settings.KEY_LANGUAGE_ZH_CNF:
                locale = Locale.TRADITIONAL_CHINESE;
                break;
            default:
                return;
        }
        Locale.setDefault(locale);
        updateResources(context.getResources(), locale);
        Context app = context.getApplicationContext();
        // The identity check skips a second update when the context's resources are the
        // application's own. The null check covers a context without an application context.
        if (app != null && app.getResources() != context.getResources()) {
            updateResources(app.getResources(), locale);
        }
    }

    /**
     * The language name of the context's resources: "en", "cn" (simplified Chinese), "cnf"
     * (traditional Chinese) or "jp".
     */
    public static String getLocaleName(Context context) {
        // The result depends on which values folder R.string.local_name resolves from, so it
        // reflects the resources' current configuration and not the saved setting.
        return context.getString(R.string.local_name);
    }

    private static void updateResources(Resources resources, Locale locale) {
        // The current configuration is copied so only the locale changes. Other settings such as
        // screen size and orientation are kept when updateConfiguration applies it.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
