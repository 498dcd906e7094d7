/*
 * Runs a one-shot OAuth sign-in. onCreate builds the consent URL and loads it, and the WebView
 * client checks every navigation. Other URLs load normally. The redirect is intercepted instead:
 * its code is handed over, the result is set and the screen closes, so the redirect itself never
 * loads.
 */
package com.dalbevex.tenyear.model.google;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.model.cloud.CloudConnect;
import com.dalbevex.tenyear.model.cloud.CloudManager;
import com.dalbevex.tenyear.model.cloud.GoogleCloudConnect;

import java.util.HashMap;
import java.util.Map;

/**
 * Google sign-in page: shows the OAuth consent page in a WebView. When the page redirects to
 * GOOGLE_REDIRECT_URI, the authorization code it carries goes to the GoogleCloudConnect that
 * started this screen (CloudManager's connect), which exchanges it for the tokens and reports to
 * the callback given to its author(). Result: RESULT_OK with a code, RESULT_CANCELED without.
 */
public class GoogleAuthActivity extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled so the sign-in pages can run.
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every page before the redirect, such as
                // the sign-in and consent steps.
                if (!url.startsWith(GoogleUtil.GOOGLE_REDIRECT_URI)) {
                    return false;
                }
                // Under the OAuth standard a refused consent redirects with an error parameter and
                // no code, so code is null and the result is RESULT_CANCELED.
                String code = Uri.parse(url).getQueryParameter("code");
                CloudConnect connect = CloudManager.getInstance().cloudConnect;
                // The code is used only when CloudManager's current connect is a
                // GoogleCloudConnect; otherwise it is dropped.
                if (code != null && code.length() > 0 && connect instanceof GoogleCloudConnect) {
                    ((GoogleCloudConnect) connect).requestAccessToken(code);
                    setResult(RESULT_OK);
                } else {
                    setResult(RESULT_CANCELED);
                }
                // setResult has to come before finish so that the caller receives it.
                finish();
                // Returning true stops the WebView from loading the redirect URL, which uses the
                // app's own scheme.
                return true;
            }
        });

        // HashMap has no fixed order, so the parameters can appear in any order; the server reads
        // them by name.
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("client_id", GoogleUtil.GoogleClientID);
        parameters.put("redirect_uri", GoogleUtil.GOOGLE_REDIRECT_URI);
        parameters.put("response_type", "code");
        parameters.put("scope", GoogleUtil.GOOGLE_DRIVE_SCOPE);
        webView.loadUrl(Settings.serverURL(GoogleUtil.GOOGLE_AUTH_API) + "?" + GoogleUtil.queryStringWithParams(parameters));
    }
}
