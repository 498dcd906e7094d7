package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics SDK's agent (com.flurry.android), written from
 * AnalyticsHelper. A no-op: nothing is recorded or sent.
 */
public class FlurryAgent {

    public static void onStartSession(Context context) {
    }

    public static void onEndSession(Context context) {
    }

    public static class Builder {

        public Builder withDataSaleOptOut(boolean optOut) {
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        public Builder withIncludeBackgroundSessionsInMetrics(boolean include) {
            return this;
        }

        public Builder withLogLevel(int logLevel) {
            return this;
        }

        public Builder withPerformanceMetrics(int metrics) {
            return this;
        }

        public void build(Context context, String apiKey) {
        }
    }
}
