/*
 * Finds the user's position and turns it into a place name through the LocationHelper callbacks.
 * getCityName first tries the newest last known location over all enabled providers. If there is
 * none, it asks the network provider, or else GPS, for one fix through updateListener. Either way
 * geocode resolves the name on a worker thread and posts the answer through the inherited handler.
 * setContext must come first, because locationManager stays null until then. The locationListener
 * field holds the pending caller, and clearing it (stopRequestLocation, an error, or a delivered
 * answer) makes any later result be dropped.
 */
package com.dalbevex.tenyear.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

/**
 * LocationHelper on Android's own LocationManager and Geocoder: the newest last known position, or
 * else one fresh fix, named "district city" like LocationHelperBaidu names it.
 */
public class LocationHelperGoogle extends LocationHelper {

    private LocationManager locationManager;
    /**
     * This field is non-null only while an answer is pending. Each path that reports to the caller
     * clears it, so a caller gets at most one callback per request.
     */
    private LocationListener locationListener;

    private final android.location.LocationListener updateListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The listener removes itself on the first fix, so a request with zero interval and
            // distance still yields only one location.
            locationManager.removeUpdates(this);
            geocode(location);
        }

        // These callbacks are empty because only the first position matters, but the
        // LocationListener interface requires them.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public void setContext(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void stopRequestLocation() {
        // Removing updates does not stop a geocode already running. That geocode's result is
        // dropped because locationListener is now null.
        locationManager.removeUpdates(updateListener);
        locationListener = null;
    }

    /**
     * Without the location permission, or with no provider on, the listener gets didError.
     */
    @Override
    public void getCityName(final LocationListener listener) {
        locationListener = listener;
        try {
            Location last = null;
            // getProviders(true) lists only enabled providers. For example, a GPS fix with time
            // 1000 and a network fix with time 5000 leave the network fix in last.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
            if (last != null) {
                geocode(last);
            } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // The network provider is tried before GPS for a fresh fix. The zero minimum time
                // and distance ask for the first fix as soon as possible. Passing the main Looper
                // delivers it on the main thread.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, updateListener, Looper.getMainLooper());
            } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, updateListener, Looper.getMainLooper());
            } else {
                locationListener = null;
                listener.didError();
            }
        } catch (SecurityException e) {
            locationListener = null;
            listener.didError();
        }
    }

    /**
     * Geocoder blocks, so it runs on a thread of its own; the answer is posted back. No address
     * gives didError.
     */
    private void geocode(final Location location) {
        // The coordinates are read before starting the thread, so the worker and the posted
        // callback use these values, and they are also passed back as strings.
        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder name = new StringBuilder();
                try {
                    List<Address> addresses = new Geocoder(context).getFromLocation(latitude, longitude, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        Address address = addresses.get(0);
                        // The inherited city field is written from this worker thread, and it gets
                        // the raw locality even when the composed name ends up empty.
                        city = address.getLocality();
                        if (!StringUtil.isEmpty(address.getSubLocality())) {
                            name.append(address.getSubLocality());
                            name.append(" ");
                        }
                        if (!StringUtil.isEmpty(city)) {
                            name.append(city);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // trim removes the trailing space when only a sub-locality was found. For example,
                // a sub-locality "A" with locality "B" gives "A B", while "A" alone gives "A". A
                // Geocoder IOException leaves the name empty.
                final String result = name.toString().trim();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This check runs on the handler's thread, so stopRequestLocation called
                        // after the geocode started, but before the post runs, suppresses the
                        // callback.
                        if (locationListener != null) {
                            if (StringUtil.isEmpty(result)) {
                                locationListener.didError();
                            } else {
                                locationListener.didLoadedLocation(result, String.valueOf(latitude), String.valueOf(longitude));
                            }
                            locationListener = null;
                        }
                    }
                });
            }
        }).start();
    }
}
