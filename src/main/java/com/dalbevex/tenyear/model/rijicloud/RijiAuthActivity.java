/*
 * Runs a login flow in a WebView: it loads the service's login page and watches each navigation
 * for one that starts with the redirect URL, taking the rest of that URL as an auth code. The code
 * is exchanged for a token with an asynchronous OkHttp GET. The JSON reply is posted back to the
 * main thread through the Handler and returned to the caller as the "riji_rep" extra with
 * RESULT_CODE_SUCCESS. An empty code, a network failure or a body that is not a JSON object ends
 * the activity with RESULT_CODE_ERROR instead. Callers enter through startActivity, whose extras
 * onCreate reads back under the same keys.
 */
package com.dalbevex.tenyear.model.rijicloud;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.ToolbarActivity;
import com.dalbevex.tenyear.model.cloud.RijiCloudConnect;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RijiAuthActivity extends ToolbarActivity {

    private WebView webView;

    /**
     * The caller matches REQUEST_CODE, and then one of the two result codes, in its
     * onActivityResult.
     */
    public static int REQUEST_CODE = 889;
    public static int RESULT_CODE_SUCCESS = 888;
    public static int RESULT_CODE_ERROR = 887;

    private String authUrl;
    private String redirectUrl;
    private String clientID;
    private String secretKey;

    private OkHttpClient httpClient = new OkHttpClient();
    /**
     * Created when the activity is constructed on the main thread, so runnables posted from
     * OkHttp's background callbacks run on the UI thread before setResult and finish.
     */
    Handler handler = new Handler();

    public static void startActivity(Activity activity, String redirectUrl,String clientID, String secretKey) {
        Intent intent = new Intent(activity, RijiAuthActivity.class);
        intent.putExtra("redirect_url", redirectUrl);
        intent.putExtra("client_id", clientID);
        intent.putExtra("secret_key", secretKey);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_riji_auth);

        setToolbarTitle(getString(R.string.title_activity_riji_auth));

        // Base address for both the login page and the token request, taken from the shared
        // connection client.
        authUrl = RijiCloudConnect.getInstance().getClient().getAuthURL();
        redirectUrl = getIntent().getStringExtra("redirect_url");
        clientID = getIntent().getStringExtra("client_id");
        secretKey = getIntent().getStringExtra("secret_key");
        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setWebViewClient(new WebViewClient() {
            // The text following the redirect URL is taken as the auth code
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                // If the page navigates to the redirect URL followed by "abc", authCode becomes
                // "abc"; the bare redirect URL gives an empty string, which is reported as an
                // error.
                if (url.startsWith(redirectUrl)) {
                    String authCode = url.substring(redirectUrl.length());
                    if (authCode.length() > 0)
                        didRequestedAuthcode(authCode);
                    else
                        didRequestedAuthcode(null);
                    // Returning true keeps the WebView from actually loading the redirect target.
                    return true;
                } else
                    return false;
            }

            // Same logic as the String overload; newer platforms call this one and older ones call
            // the other.
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.startsWith(redirectUrl)) {
                    String authCode = url.substring(redirectUrl.length());
                    if (authCode.length() > 0)
                        didRequestedAuthcode(authCode);
                    else
                        didRequestedAuthcode(null);
                    return true;
                } else
                    return false;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError sslError) {
                // Cancels the load on any certificate error instead of proceeding.
                handler.cancel();
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Reports the window request as handled but never sends resultMsg, so windows the
                // page tries to open are not shown.
                return true;
            }
        });

        String url = String.format("%s/login?client_id=%s&language=%s&redirect_uri=%s&c=%s",
                authUrl,
                clientID,
                getString(R.string.local_name),
                redirectUrl,
                Settings.getApplicationChannel(this));
        webView.loadUrl(url);
    }

    private void didRequestedAuthcode(String authCode) {
        if (authCode != null)
            requestAccessToken(authCode);
        else
            onAuthError();
    }

    /**
     * Both a missing code and every failure of the token exchange end here, with an empty result
     * intent.
     */
    private void onAuthError() {
        Intent intent = new Intent();
        setResult(RESULT_CODE_ERROR, intent);
        finish();
    }

    private void requestAccessToken(String authCode) {
        // The same redirect URI and client id as the login request go along with the code and the
        // secret key.
        String url = String.format("%s/accesstoken?authcode=%s&client_id=%s&client_secret=%s&redirect_uri=%s",
                authUrl,
                authCode,
                clientID,
                secretKey,
                redirectUrl);

        final Request request = new Request.Builder()
                .url(url)
                .build();
        // enqueue returns at once and the callbacks run on an OkHttp worker thread, so every UI
        // step is posted to the handler.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                handler.post(() -> onAuthError());
            }

            @Override
            public void onResponse(Response response) throws IOException {

                try {
                    // The HTTP status is not checked, so any body that parses as a JSON object
                    // counts as success, and anything else goes through the JSONException path.
                    final JSONObject rep = new JSONObject(response.body().string());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            // Sent as a string because an Intent cannot carry a JSONObject, so the
                            // caller must parse it again.
                            intent.putExtra("riji_rep",rep.toString());
                            setResult(RESULT_CODE_SUCCESS,intent);
                            finish();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onAuthError();
                        }
                    });

                }
            }
        });
    }
}
