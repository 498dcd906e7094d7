/*
 * Finds the device's place with the Baidu location SDK and reports "district city" and the
 * coordinates to one waiting listener. setContext builds and configures the LocationClient,
 * getCityName starts it and asks for a fix, and MyLocationListener turns each fix into a name.
 * When a fix carries no address, the name comes from Baidu's reverse geocoding web service
 * instead. Results come back on the handler's thread, and the listener is cleared after one
 * report, so each getCityName call gets at most one answer; stopRequestLocation stops the client.
 */
package com.dalbevex.tenyear.util;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.dalbevex.tenyear.common.Settings;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationHelperBaidu extends LocationHelper {
    @Override
    public void setContext(Context context) {
        this.context = context;

        // The listener is registered here and again in getCityName, which removes it first so that
        // it is never attached twice.
        mLocationClient = new LocationClient(context);     //声明LocationClient类
        mLocationClient.registerLocationListener(myListener);    //注册监听函数

        LocationClientOption option = new LocationClientOption();

        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式为高精度

        option.setCoorType("bd09ll");//返回百度经纬度坐标

        // While started, the client keeps sending fixes at this interval; those after the first
        // find no listener and only update city.
        option.setScanSpan(3000);//发起定位请求的间隔，单位ms

        option.setIsNeedAddress(true);//需要地址信息

        option.setNeedDeviceDirect(false);

        mLocationClient.setLocOption(option);
    }

    @Override
    public void stopRequestLocation() {
        if (mLocationClient != null) {
            if (mLocationClient.isStarted()) {
                mLocationClient.stop();    //停止定位
            }
            mLocationClient.unRegisterLocationListener(myListener);
        }
    }

    @Override
    public void getCityName(final LocationListener listener) {
        // Replaces any listener still waiting, which is then never called. setContext must have
        // run first, or mLocationClient is null.
        locationListener = listener;
        // stopRequestLocation unregisters the listener: it is registered again here, once.
        mLocationClient.unRegisterLocationListener(myListener);
        mLocationClient.registerLocationListener(myListener);
        mLocationClient.start();        //调用此方法开始定位
        mLocationClient.requestLocation();        //发起定位请求
    }

    private LocationListener locationListener;

    public LocationClient mLocationClient = null;
    public MyLocationListener myListener = new MyLocationListener();

    /**
     * 实现定位回调监听
     */
    public class MyLocationListener extends BDAbstractLocationListener {

        @Override
        public void onReceiveLocation(final BDLocation location) {
            // A null location reports didError right away on the thread that called
            // onReceiveLocation, without going through the handler.
            if (location != null) {
                final double latitude = location.getLatitude();
                final double longitude = location.getLongitude();
                if (location.getAddress() != null) {
                    com.baidu.location.Address address = location.getAddress();

                    // city keeps the raw city even when the reported name also contains the
                    // district.
                    city = address.city;
                    final String cityName = address.city;
                    final String district = address.district;


                    // Example: district "Haidian" and city "Beijing" give "Haidian Beijing"; with
                    // no district the result is "Beijing", and with neither it is an empty string.
                    StringBuilder name = new StringBuilder();

                    if (!StringUtil.isEmpty(district)) {
                        name.append(district);
                        name.append(" ");
                    }
                    if (!StringUtil.isEmpty(cityName)) {
                        name.append(cityName);
                    }

                    final String result = name.toString();

                    // Coordinates are passed as the decimal strings from String.valueOf(double).
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (locationListener != null) {
                                locationListener.didLoadedLocation(result, String.valueOf(latitude), String.valueOf(longitude));
                                locationListener = null;
                            }
                        }
                    });
                } else {
                    // 定位结果没有地址时，通过逆地理编码接口查询
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The query names the same coordinate type the client was set to
                            // return, so the service reads the fix in that system.
                            String urlStr = Settings.serverURL(String.format("http://api.map.baidu.com/geocoder/v2/?output=json&ak=%s&coordtype=bd09ll&location=%s,%s&mcode=%s",
                                    "YOUR_BAIDU_AK",
                                    String.valueOf(latitude),
                                    String.valueOf(longitude),
                                    "YOUR_BAIDU_MCODE"));

                            Request request = new Request.Builder()
                                    .url(urlStr)
                                    .build();

                            OkHttpClient client = new OkHttpClient();
                            String responseText = null;

                            try {
                                Response response = client.newCall(request).execute();
                                responseText = response.body().string();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            StringBuilder name = new StringBuilder();
                            if (responseText != null) {
                                try {
                                    JSONObject json = new JSONObject(responseText);
                                    // Only a status of "0" fills the name; any other status, a
                                    // network failure or bad JSON still reports the coordinates,
                                    // with an empty name.
                                    if ("0".equals(json.optString("status"))) {
                                        // A missing "result" or "addressComponent" object throws
                                        // JSONException and leaves the name empty.
                                        city = json.getJSONObject("result").getJSONObject("addressComponent").optString("city");
                                        String district = json.getJSONObject("result").getJSONObject("addressComponent").optString("district");

                                        if (!StringUtil.isEmpty(district)) {
                                            name.append(district);
                                            name.append(" ");
                                        }
                                        if (!StringUtil.isEmpty(city)) {
                                            name.append(city);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            final String result = name.toString();

                            // The listener is read and cleared on the handler's thread, so only
                            // the first report to arrive reaches it.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (locationListener != null) {
                                        locationListener.didLoadedLocation(result, String.valueOf(latitude), String.valueOf(longitude));
                                        locationListener = null;
                                    }
                                }
                            });
                        }
                    }).start();
                }
            } else {
                // Cleared after the error so that a later fix cannot also report to the same
                // listener.
                if (locationListener != null) {
                    locationListener.didError();
                    locationListener = null;
                }
            }
        }
    }
}
