package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu location SDK's client (com.baidu.location), written from
 * LocationHelperBaidu. start() reports one location to the registered listeners: by default
 * latitude 0, longitude 0 and no address, or what a test set with setTestLocation. The report runs
 * at once on the main thread, or is posted to it from any other thread, and is dropped if stop()
 * came first. requestLocation() reports nothing more.
 */
public class LocationClient {

    private static double testLatitude;
    private static double testLongitude;
    private static Address testAddress;

    /**
     * Test hook: the location the next start() reports. With city and district both null the
     * location has no address.
     */
    public static synchronized void setTestLocation(double latitude, double longitude, String city, String district) {
        testLatitude = latitude;
        testLongitude = longitude;
        testAddress = (city == null && district == null) ? null : new Address(city, district);
    }

    /**
     * Test hook: back to latitude 0, longitude 0 and no address.
     */
    public static synchronized void resetTestLocation() {
        setTestLocation(0, 0, null, null);
    }

    private static synchronized BDLocation currentLocation() {
        return new BDLocation(testLatitude, testLongitude, testAddress);
    }

    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private boolean started = false;

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    /**
     * Accepted and ignored.
     */
    public void setLocOption(LocationClientOption option) {
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        final BDLocation location = currentLocation();
        Runnable report = () -> {
            if (!started) {
                return;
            }
            for (BDAbstractLocationListener l : new ArrayList<>(listeners)) {
                l.onReceiveLocation(location);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            report.run();
        } else {
            new Handler(Looper.getMainLooper()).post(report);
        }
    }

    public void requestLocation() {
    }

    public void stop() {
        started = false;
    }
}
