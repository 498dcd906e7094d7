/*
 * Checks that WeatherHelper always answers through its callback on the main thread. When the
 * service answers, the callback gets the service's high_f as a string and its code as the weather;
 * when the request is refused or no server is reachable, it gets null and 0. The expected values
 * are read straight from the same /weather endpoint before the helper is asked.
 */
package com.dalbevex.tenyear.writing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalbevex.tenyear.StandInServer;
import com.dalbevex.tenyear.util.WeatherHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** WeatherHelper asks the weather service through the app's server setting. */
@RunWith(RobolectricTestRunner.class)
public class WeatherHelperTest {

    @After
    public void tearDown() {
        StandInServer.start();
    }

    @Test
    public void answersOnTheMainThreadAndNullWhenTheServiceFails() throws Exception {
        String server = StandInServer.start();
        JSONObject expected;
        // The "\A" delimiter makes the Scanner return the whole response as one token, which is
        // then parsed as JSON.
        try (InputStream in = new URL(server + "/weather?city=Paris").openStream(); Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
            expected = new JSONObject(s.useDelimiter("\\A").next());
        }
        Object[] answer = ask("Paris");
        assertEquals(String.valueOf(expected.getInt("high_f")), answer[0]);
        assertEquals(expected.getInt("code"), answer[1]);

        // The service refuses a request with no city: no temperature, no weather.
        answer = ask(null);
        assertNull(answer[0]);
        assertEquals(0, answer[1]);

        // No server at all.
        System.setProperty("tenyear.server", "http://127.0.0.1:1");
        answer = ask("Paris");
        assertNull(answer[0]);
        assertEquals(0, answer[1]);
    }

    private static Object[] ask(String city) throws InterruptedException {
        // Slot 2 holds the thread the callback ran on and also marks that it ran, since the
        // temperature itself may legitimately be null.
        final Object[] answer = new Object[3];
        new WeatherHelper(city).getMaxTempForLocation((maxTemp, weather) -> {
            answer[0] = maxTemp;
            answer[1] = weather;
            answer[2] = Thread.currentThread();
        });
        // Polls for up to 10 s, and each pass drains the Robolectric main looper so that a
        // callback posted there actually runs.
        long end = System.currentTimeMillis() + 10000;
        while (answer[2] == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails when the callback ran off the main thread, and also when it never ran, because
        // answer[2] is then still null.
        assertSame(Looper.getMainLooper().getThread(), answer[2]);
        return answer;
    }
}
