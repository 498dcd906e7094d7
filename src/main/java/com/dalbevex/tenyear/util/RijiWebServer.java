/*
 * Serves the export folder over HTTP to browsers on the same Wi-Fi network. Start finds the
 * device's IPv4 Wi-Fi address, binds one shared server to it and keeps that server between calls.
 * getInstance hands the server out, or null before the first Start. Each request goes through
 * serve, which rebuilds the folder path. It answers "/" with an HTML list built by listPage,
 * answers any other path with the matching file from that folder, and returns 404 when there is
 * none.
 */
package com.dalbevex.tenyear.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.dalbevex.tenyear.DiaryApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.URLEncoder;
import java.util.Arrays;

import fi.iki.elonen.NanoHTTPD;

/**
 * The Wi-Fi download server of the export screen: an HTTP server on the device's Wi-Fi address
 * that serves the export folder (getExternalFilesDir(null) + PDFWriter.PDF_PATH) to a browser on
 * the same network: "/" lists the files with links and sizes, "/name" sends a file.
 */
public class RijiWebServer extends NanoHTTPD {

    private static final int PORT = 8080;

    /**
     * The single shared server, null until Start runs. It is kept even when both start attempts
     * failed, in which case wasStarted is false.
     */
    private static RijiWebServer instance;

    private RijiWebServer(String hostname, int port) {
        super(hostname, port);
    }

    public static RijiWebServer getInstance() {
        return instance;
    }

    /**
     * Whether the device has a connected Wi-Fi network with an IPv4 address.
     */
    public static boolean isOnWifi() {
        return wifiAddress() != null;
    }

    /**
     * Starts the server on the Wi-Fi address, on port 8080 or, when that is taken, on a free
     * port. A running server stays; one left on an address the device no longer has is replaced.
     */
    public static synchronized void Start() {
        String address = wifiAddress();
        // The running server is kept only when it is alive and bound to the current address. With
        // no Wi-Fi the address is null, equals fails, and a new server is made.
        if (instance != null && instance.wasStarted() && instance.isAlive() && instance.getHostname().equals(address)) {
            return;
        }
        if (instance != null) {
            // The old server is stopped first so that its port is free for the new one.
            instance.stop();
        }
        instance = new RijiWebServer(address, PORT);
        try {
            instance.start();
        } catch (IOException e) {
            // Port 0 lets the system pick any free port, so the actual port then has to be read
            // from the started server.
            instance = new RijiWebServer(address, 0);
            try {
                instance.start();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    private static String wifiAddress() {
        ConnectivityManager manager = (ConnectivityManager) DiaryApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : manager.getAllNetworks()) {
            NetworkInfo info = manager.getNetworkInfo(network);
            if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI || !info.isConnected()) {
                continue;
            }
            LinkProperties properties = manager.getLinkProperties(network);
            if (properties == null) {
                continue;
            }
            for (LinkAddress address : properties.getLinkAddresses()) {
                if (address.getAddress() instanceof Inet4Address) {
                    return address.getAddress().getHostAddress();
                }
            }
        }
        return null;
    }

    @Override
    public Response serve(IHTTPSession session) {
        File dir = DiaryApplication.getContext().getExternalFilesDir(null);
        File folder = new File(dir == null ? "" : dir.getAbsolutePath() + PDFWriter.PDF_PATH);
        String uri = session.getUri();
        if (uri == null || uri.equals("/")) {
            return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", listPage(folder));
        }
        // Only the last part of the path is used, so nothing outside the folder is served.
        File file = new File(folder, new File(uri).getName());
        if (!file.isFile()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
        }
        // The MIME type comes from the inherited NanoHTTPD lookup by file extension. Text types
        // get charset=utf-8 so browsers show non-ASCII text correctly.
        String mime = getMimeTypeForFile(file.getName());
        if (mime.startsWith("text/")) {
            mime += "; charset=utf-8";
        }
        try {
            // The file is streamed with its length known up front. An IOException while opening it
            // becomes a 500 response carrying the message.
            return newFixedLengthResponse(Response.Status.OK, mime, new FileInputStream(file), file.length());
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
        }
    }

    private static String listPage(File folder) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"></head><body><ul>");
        String[] names = folder.list();
        if (names != null) {
            // Sorting keeps the list order stable by name. Folders and other non-files are left
            // out below.
            Arrays.sort(names);
            for (String name : names) {
                File file = new File(folder, name);
                if (!file.isFile()) {
                    continue;
                }
                // The href is URL-encoded and the visible text is HTML-escaped, so names
                // containing spaces, quotes or angle brackets still link correctly and display as
                // written.
                html.append("<li><a href=\"/").append(encode(name)).append("\">")
                        .append(TextUtils.htmlEncode(name)).append("</a> ")
                        .append(FileSizeUtil.getAutoFileOrFilesSize(file.getAbsolutePath())).append("</li>");
            }
        }
        return html.append("</ul></body></html>").toString();
    }

    private static String encode(String name) {
        try {
            // URLEncoder does form encoding, which turns a space into "+", and in a path "+" means
            // a literal plus. Replacing it makes "my diary.pdf" link as "my%20diary.pdf".
            return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is supported on every Java platform, so this branch is not reached in
            // practice.
            return name;
        }
    }
}
