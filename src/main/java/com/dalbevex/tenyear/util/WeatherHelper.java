/*
 * Fetches today's weather for one city from the server and reports it through a listener.
 * getMaxTempForLocation builds the request URL with the city as a query parameter and sends it on
 * OkHttp's background threads. It reads high_f and code from the JSON answer and hands both to
 * post, which moves the call onto the main looper so the listener can touch views.
 */
package com.dalbevex.tenyear.util;

import android.os.Handler;
import android.os.Looper;

import com.dalbevex.tenyear.common.Settings;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the weather service for today's weather in a city: the high in whole degrees Fahrenheit and
 * a weather code (0 none, 1..7 the app's weather1..weather7). The answer comes on the main thread.
 */
public class WeatherHelper {
    private static final String WEATHER_URL = "https://api.journal-intl.example/weather";

    public interface WeatherListener {
        /**
         * maxTemp is null when the service could not be asked or gave no answer.
         */
        void didLoadedWeather(String maxTemp, int weather);
    }

    private final String city;
    /**
     * Bound to the main looper, whichever thread creates the helper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public WeatherHelper(String city) {
        this.city = city;
    }

    public void getMaxTempForLocation(final WeatherListener listener) {
        // A null city is sent as an empty parameter rather than being left out.
        HttpUrl url = HttpUrl.parse(Settings.serverURL(WEATHER_URL)).newBuilder()
                .addQueryParameter("city", city == null ? "" : city)
                .build();
        Request request = new Request.Builder().url(url).build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A network failure reports null and 0, the same as any answer without a readable
                // high.
                post(listener, null, 0);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String maxTemp = null;
                int weather = 0;
                // The body is read before the status check, so it is consumed and closed on every
                // answer, including errors.
                String body = response.body().string();
                if (response.isSuccessful()) {
                    try {
                        JSONObject json = new JSONObject(body);
                        // getInt throws when high_f is missing or not a number, which leaves
                        // maxTemp null and weather 0. code is optional and defaults to 0.
                        maxTemp = String.valueOf(json.getInt("high_f"));
                        weather = json.optInt("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                post(listener, maxTemp, weather);
            }
        });
    }

    private void post(final WeatherListener listener, final String maxTemp, final int weather) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.didLoadedWeather(maxTemp, weather);
            }
        });
    }
}
