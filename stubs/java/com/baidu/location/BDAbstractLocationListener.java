package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's listener (com.baidu.location), written from
 * LocationHelperBaidu: receives each location LocationClient reports.
 */
public abstract class BDAbstractLocationListener {

    public abstract void onReceiveLocation(BDLocation location);
}
