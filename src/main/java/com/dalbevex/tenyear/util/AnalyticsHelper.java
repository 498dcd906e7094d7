/*
 * Sends app lifecycle events to one of two analytics SDKs, chosen once at startup.
 * registerAnalytics starts the chosen SDK and stores a matching adapter in a static field. The
 * four forwarding methods do nothing until that call has run. Each adapter handles only the hooks
 * its SDK uses, so callers can invoke all four and let the adapter decide.
 */
package com.dalbevex.tenyear.util;

import android.content.Context;
import android.util.Log;

import com.dalbevex.tenyear.common.CommonNames;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryPerformance;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

public class AnalyticsHelper {
    /**
     * Null until registerAnalytics runs, and replaced on each later call.
     */
    private static AnalyticsIF analytics;

    // "flurry" selects Flurry, anything else falls back to Umeng
    public static final void registerAnalytics(Context context, String provider) {
        // Comparing from the literal side means a null provider falls through to Umeng instead of
        // throwing.
        if ("flurry".equals(provider)) {
            new FlurryAgent.Builder()
                    .withDataSaleOptOut(false)
                    .withCaptureUncaughtExceptions(false)
                    .withIncludeBackgroundSessionsInMetrics(true)
                    .withLogLevel(Log.INFO)
                    .withPerformanceMetrics(FlurryPerformance.ALL)
                    .build(context, CommonNames.FLURRY_KEY);

            // The Flurry SDK is built before the adapter is assigned, so forwarded session calls
            // reach an SDK that is already set up.
            analytics = new AnalyticsFlurry();
        }else {
            analytics = new AnalyticsUmeng();
            // Uncaught exceptions are captured on the Umeng path, while the Flurry builder above
            // turns capture off.
            MobclickAgent.setCatchUncaughtExceptions(true);
            UMConfigure.init(context, UMConfigure.DEVICE_TYPE_PHONE, null);
        }
    }
    public static final void onStartSession(Context context) {
        if(analytics != null) {
            analytics.onStartSession(context);
        }
    }

    public static final void onEndSession(Context context) {
        if(analytics != null) {
            analytics.onEndSession(context);
        }
    }

    public static final void onResume(Context context) {
        if(analytics != null) {
            analytics.onResume(context);
        }
    }

    public static final void onPause(Context context) {
        if(analytics != null) {
            analytics.onPause(context);
        }
    }

    interface AnalyticsIF {
        void onStartSession(Context context);

        void onEndSession(Context context);

        void onResume(Context context);

        void onPause(Context context);

    }
    /**
     * Session start and end are empty here, so Umeng is driven only by resume and pause.
     */
    static class AnalyticsUmeng implements AnalyticsIF {
        @Override
        public void onResume(Context context) {
            MobclickAgent.onResume(context);
        }

        @Override
        public void onPause(Context context) {
            MobclickAgent.onPause(context);
        }

        @Override
        public void onEndSession(Context context) {

        }

        @Override
        public void onStartSession(Context context) {

        }

    }
    /**
     * The reverse of the Umeng adapter: only session start and end reach the SDK.
     */
    static class AnalyticsFlurry implements AnalyticsIF {
        @Override
        public void onStartSession(Context context) {
            FlurryAgent.onStartSession(context);
        }

        @Override
        public void onEndSession(Context context) {
            FlurryAgent.onEndSession(context);
        }

        @Override
        public void onPause(Context context) {

        }

        @Override
        public void onResume(Context context) {

        }
    }
}
