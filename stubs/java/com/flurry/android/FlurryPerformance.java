package com.flurry.android;

/**
 * Stand-in for the Flurry analytics SDK's performance-metric flags (com.flurry.android), written
 * from AnalyticsHelper.
 */
public class FlurryPerformance {

    public static final int ALL = 0xFF;
}
