/*
 * Helpers the cloud tests share for calling StandInServer directly and for finishing a sign-in the
 * way the app receives one. startServer must run first, because request builds every URL from
 * server. signIn chains the steps: openAuth peeks the intent the sync screen started,
 * postLoginForm posts the login page's form over HTTP outside the WebView, and followRedirect
 * hands the 302 Location to the auth screen's WebViewClient. returnResult then passes the finished
 * screen's result back to the sync screen. waitFor drives the main looper while background network
 * threads do their work.
 */
package com.dalbevex.tenyear.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.StandInServer;
import com.dalbevex.tenyear.model.cloud.RijiCloudConnect;
import com.dalbevex.tenyear.model.rijicloud.RijiAuthActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the cloud tests share: the stand-in server, the test's own HTTP calls to it, waiting for
 * network work, and the sign-in as a user does it (the login page's form posted, its redirect
 * handed to RijiAuthActivity's WebViewClient, the result back to the screen that started it).
 */
final class CloudTestSupport {
    /**
     * The base URL returned by StandInServer.start; it stays null until startServer runs.
     */
    static String server;
    private static int accounts;

    private CloudTestSupport() {
    }

    /** Starts the server and gives the app a client pointed at it, as after a language change. */
    static void startServer() {
        server = StandInServer.start();
        RijiCloudConnect.getInstance().resetRijiClient();
    }

    static String newMail() {
        // The counter keeps mails apart within one run and nanoTime across runs, so every create
        // action uses an address the server has not seen.
        return "cloud" + (++accounts) + "-" + System.nanoTime() + "@mail.example";
    }

    static String[] http(String method, String path, String body) {
        return http(method, path, body, null);
    }

    /**
     * The status and body of a request, with the app's token when one is given; a redirect gives
     * its Location as the body.
     */
    static String[] http(String method, String path, String body, String token) {
        try {
            return request(method, path, body, token);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String[] request(String method, String path, String body, String token) throws java.io.IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server + path).openConnection();
        // Redirects are not followed, so the 302 that the login answers with can be returned with
        // its Location.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        if (token != null) {
            // The token is sent exactly as given, with no scheme prefix added.
            c.setRequestProperty("Authorization", token);
        }
        if (body != null) {
            c.setDoOutput(true);
            // A body starting with '{' is sent as JSON; anything else is sent as URL-encoded form
            // data.
            c.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        // Only 302 is treated as a redirect; every other status falls through to read a body.
        if (code == 302) {
            return new String[]{"302", c.getHeaderField("Location")};
        }
        // HttpURLConnection throws from getInputStream for error statuses, so codes of 400 and
        // above read the error stream instead.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String[]{String.valueOf(code), new String(in.readAllBytes(), StandardCharsets.UTF_8)};
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is sixty seconds of real time. The condition is checked before any idling,
        // so a condition that is already true returns at once.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round advances the main looper by 100 ms of virtual time, running posted
            // callbacks, then sleeps briefly in real time so background threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The sign-in screen the tap on screen started: its WebView has loaded the login page; the page's
     * form is posted (action signin or create) and the answer returned.
     */
    static String[] postLoginForm(ActivityController<RijiAuthActivity> auth, String mail, String password, String action) throws Exception {
        WebView webView = auth.get().findViewById(R.id.webView);
        // The auth screen has loaded the login URL into its WebView; the query of that URL carries
        // the parameters the server expects back with the form.
        Uri page = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals("/login", page.getPath());
        StringBuilder form = new StringBuilder();
        // Every parameter of the page URL is copied into the form, each followed by '&', so the
        // mail field appends cleanly whether or not the page had parameters.
        for (String name : page.getQueryParameterNames()) {
            form.append(name).append('=').append(URLEncoder.encode(page.getQueryParameter(name), "UTF-8")).append('&');
        }
        form.append("mail=").append(URLEncoder.encode(mail, "UTF-8"))
                .append("&password=").append(URLEncoder.encode(password, "UTF-8"))
                .append("&action=").append(action);
        return http("POST", "/login", form.toString());
    }

    /** The sign-in screen that from started for its result. */
    static ActivityController<RijiAuthActivity> openAuth(Activity from) {
        // Peeking leaves the request queued; returnResult later takes it with
        // getNextStartedActivityForResult, so openAuth must run before returnResult.
        Intent request = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(RijiAuthActivity.class.getName(), request.getComponent().getClassName());
        // The auth screen is built from the very intent the calling screen started.
        return Robolectric.buildActivity(RijiAuthActivity.class, request).setup();
    }

    /** Hands the page's redirect to the WebViewClient and, once the screen is done, its result to from. */
    static void followRedirect(Activity from, ActivityController<RijiAuthActivity> auth, String location) throws Exception {
        WebView webView = auth.get().findViewById(R.id.webView);
        // The Location goes straight to the screen's WebViewClient, as the WebView would pass a
        // navigation; the wait below expects the screen to finish once it has handled it.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
        waitFor(() -> auth.get().isFinishing());
        returnResult(from, auth);
    }

    static void returnResult(Activity from, ActivityController<RijiAuthActivity> auth) {
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        ShadowActivity result = shadowOf(auth.get());
        // The auth screen's result code and intent reach from as its activity result, and idling
        // the looper then runs whatever that result posts.
        shadowOf(from).receiveResult(request.intent, result.getResultCode(), result.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The whole sign-in from the tap that started it (done by the caller) to the screen's result. */
    static void signIn(Activity from, String mail, String password, String action) throws Exception {
        ActivityController<RijiAuthActivity> auth = openAuth(from);
        String[] answer = postLoginForm(auth, mail, password, action);
        // The body, which holds the Location for a redirect, is used as the failure message; any
        // status other than 302 fails here.
        assertEquals(answer[1], "302", answer[0]);
        followRedirect(from, auth, answer[1]);
    }
}
