package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the Umeng analytics SDK's agent (com.umeng.analytics), written from
 * AnalyticsHelper. A no-op: nothing is recorded or sent.
 */
public class MobclickAgent {

    public static void setCatchUncaughtExceptions(boolean enable) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
