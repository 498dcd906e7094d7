package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's location fix (com.baidu.location), written from
 * LocationHelperBaidu: a latitude, a longitude and an address that may be null.
 */
public class BDLocation {

    private final double latitude;
    private final double longitude;
    private final Address address;

    BDLocation(double latitude, double longitude, Address address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Address getAddress() {
        return address;
    }
}
