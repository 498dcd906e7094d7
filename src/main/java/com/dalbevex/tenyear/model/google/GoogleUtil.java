/*
 * Holds the OAuth constants used by GoogleAuthActivity and the token exchange, the error codes for
 * GoogleException, and queryStringWithParams, which builds encoded query strings such as the
 * consent URL's.
 */
package com.dalbevex.tenyear.model.google;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Constants of the Google sign-in and Drive calls, and the query-string helper the HTTP clients
 * share. The client id and secret are placeholders; the hosts are passed through
 * Settings.serverURL where they are used.
 */
public class GoogleUtil {
    public static final String GoogleClientID = "YOUR_GOOGLE_CLIENT_ID";
    public static final String GoogleSecretKey = "YOUR_GOOGLE_CLIENT_SECRET";
    public static final String GOOGLE_REDIRECT_URI = "com.dalbevex.tenyear:/oauth2redirect";
    public static final String GOOGLE_AUTH_API = "https://accounts.google.com/o/oauth2/auth";
    public static final String GOOGLE_TOKEN_API = "https://accounts.google.com/o/oauth2/token";
    public static final String GOOGLE_DRIVE_SCOPE = "https://www.googleapis.com/auth/drive";

    public static final int GOOGLE_REQUEST_CODE = 990;

    /**
     * Both are negative, so they cannot clash with HTTP status codes, which are positive.
     */
    public static final int HTTP_RESPONSE_ERROR_CODE = -1001;
    public static final int UNKNOW_ERROR_CODE = -1002;

    /**
     * key=value pairs joined by "&", each key and value URL-encoded as UTF-8.
     */
    public static String queryStringWithParams(Map<String, String> params) {
        // Entries come out in the map's iteration order; an empty map gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            // URLEncoder uses form encoding, so a space becomes "+" and "/" becomes "%2F": scope
            // "a b" gives "scope=a+b".
            sb.append(encode(entry.getKey())).append("=").append(encode(entry.getValue()));
        }
        return sb.toString();
    }

    private static String encode(String value) {
        // A null key or value becomes empty, so a null value gives "key=".
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
