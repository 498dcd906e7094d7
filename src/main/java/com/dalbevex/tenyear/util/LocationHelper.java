/*
 * Base class for location lookups that report a place name and coordinates through
 * LocationListener. instanceForClassName chooses the subclass and calls setContext at once, so
 * subclasses set up their client there before getCityName or stopRequestLocation is called.
 */
package com.dalbevex.tenyear.util;

import android.content.Context;
import android.os.Handler;

public abstract class LocationHelper {
    public static LocationHelper instanceForClassName(Context context, String className) {
        LocationHelper helper;
        // Only the exact string "baidu" selects LocationHelperBaidu; any other value, null
        // included, gives LocationHelperGoogle.
        if ("baidu".equals(className)) {
            helper = new LocationHelperBaidu();
        } else {
            helper = new LocationHelperGoogle();
        }
        helper.setContext(context);
        return helper;
    }

    protected Context context;
    /**
     * Bound to the creating thread's looper; subclasses post their results through it.
     */
    protected Handler handler = new Handler();
    protected String city;
    public String getCity(){
        return city;
    };

    public interface LocationListener {
        void didLoadedLocation(String address, String latitude, String longitude);

        void didError();
    }

    public abstract void setContext(Context context);
    public abstract void stopRequestLocation();
    public abstract void getCityName(final LocationListener listener);
}
