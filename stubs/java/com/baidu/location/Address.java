package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's address (com.baidu.location), written from
 * LocationHelperBaidu, which reads the city and district fields.
 */
public class Address {

    public final String city;

    public final String district;

    Address(String city, String district) {
        this.city = city;
        this.district = district;
    }
}
