package com.dalbevex.tenyear.model.cloud;

import android.app.Activity;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.model.rijicloud.RijiAuthActivity;
import com.dalbevex.tenyear.model.rijicloud.RijiClient;
import com.dalbevex.tenyear.model.rijicloud.RijiResponse;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide holder of the Riji tokens and mail, mirrored into Settings so they survive
 * restarts.
 */
public class RijiCloudConnect {
	private static String RIJI_REDIRECT_URL = "tenyeardiary://authcode/";
	private static String RIJI_CLIENT_ID = "YOUR_CLIENT_ID";
	private static String RIJI_SECRET_KEY = "YOUR_CLIENT_SECRET";

	public static final String	REF_TOKEN_KEY = "riji_ref_token";
	public static final String	TOKEN_KEY = "riji_token";
	public static final String	MAIL_KEY = "riji_mail_key";
	public static final String	BROADCAST_SYNC_ASSET_NOTFOUND = "BROADCAST_SYNC_ASSET_NOTFOUND";
		
	public interface AuthCallback {
		void didAuthSuccess();
		void didAuthFailure(String errorMsg);
	}

	/**
	 * Created eagerly, so the stored tokens are read once, the first time the class is used.
	 */
	private static RijiCloudConnect instance = new RijiCloudConnect();
	public static RijiCloudConnect getInstance() {
		return instance;
	}
	
	private RijiClient client;
	private AuthCallback authCallback;
	
	private String refreshToken;
	private String accessToken;
	private String mail;


	/**
	 * Restores the saved session; the client gets the stored access token before any request.
	 */
	private RijiCloudConnect() {
		this.client = new RijiClient();
		this.refreshToken = Settings.getStringValue(REF_TOKEN_KEY);
		this.accessToken = Settings.getStringValue(TOKEN_KEY);
		this.mail = Settings.getStringValue(MAIL_KEY);
		this.client.setAccessToken(accessToken);
	}
	
	/**
	 * The fresh client is not handed the current access token here; updateAccessToken sets it.
	 */
	public void resetRijiClient() {
		this.client = new RijiClient();
	}
	
	public RijiClient getClient() {
		return client;
	}
	public boolean isOnlineSyncEnabled() {
		return this.client != null && this.client.isOnlineSyncEnabled();
	}
	
	/**
	 * Only a non-empty access token counts; the refresh token is not checked.
	 */
	public boolean isAuthorized() {
		return this.accessToken != null && this.accessToken.length() > 0;
	}
	
	public String getMail() {
		return this.mail;
	}
	
	/**
	 * The callback is held until onAuthSuccess; a second call before then replaces it.
	 */
	public void author(AuthCallback callback, Activity context) {
		authCallback = callback;
		RijiAuthActivity.startActivity(context, RIJI_REDIRECT_URL, RIJI_CLIENT_ID, RIJI_SECRET_KEY);
	}
	
	/**
	 * The callback is cleared after use, so a later success without a new author call notifies no
	 * one.
	 */
	public void onAuthSuccess(RijiResponse result) {
		updateAccessToken(authCallback, result);
		authCallback = null;
	}
	
	/**
	 * Memory, Settings and the client are all updated before the callback runs, so the callback
	 * sees the new token.
	 */
	private void updateAccessToken(AuthCallback callback, RijiResponse result) {
		accessToken = result.getAccessToken();
		refreshToken = result.getRefreshToken();
		mail = result.getMail();
		Settings.setStringValue(TOKEN_KEY, result.getAccessToken());
		Settings.setStringValue(REF_TOKEN_KEY, result.getRefreshToken());
		Settings.setStringValue(MAIL_KEY, result.getMail());
		client.setAccessToken(accessToken);
		
		if (callback != null) {
			callback.didAuthSuccess();
		}
	}
	
	/**
	 * Unlike the private overload, this leaves mail unchanged and notifies no callback.
	 */
	public void updateAccessToken(String aToken, String rToken) {
		this.accessToken = aToken;
		this.refreshToken = rToken;
		Settings.setStringValue(TOKEN_KEY, this.accessToken);
		Settings.setStringValue(REF_TOKEN_KEY, this.refreshToken);
		client.setAccessToken(accessToken);
	}
	
	/**
	 * The server logout is built from the current token, so it is started before the token is
	 * cleared.
	 */
	public void logout() {
		expireAccessToken();
		Settings.removeStringValue(TOKEN_KEY);
		Settings.removeStringValue(REF_TOKEN_KEY);
		Settings.removeStringValue(MAIL_KEY);
		client.setAccessToken(null);
		accessToken = null;
		refreshToken = null;
	}
	
	/**
	 * Fire and forget: both the response and any failure are ignored.
	 */
	private void expireAccessToken() {
        String targetUrl = String.format("%s/logout?accesstoken=%s", client.getAuthURL(), this.accessToken);
        Request request = new Request.Builder().url(targetUrl).build();
        
        OkHttpClient client = new OkHttpClient();
        
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
            	
            }

            @Override
            public void onResponse(Response response) throws IOException {
            	
            }
        });
	}
	
	/**
	 * Asynchronous; the callback runs on an OkHttp worker thread and must not be null, since the
	 * failure paths call it directly. Stored tokens change only when all three fields parse.
	 */
	public void refreshToken(AuthCallback callback) {
        String targetUrl = String.format("%s/refreshtoken?refreshtoken=%s&client_id=%s&client_secret=%s&redirect_uri=%s",
        		client.getAuthURL(), refreshToken, RIJI_CLIENT_ID, RIJI_SECRET_KEY, RIJI_REDIRECT_URL);
        Request request = new Request.Builder().url(targetUrl).build();
        
        OkHttpClient client = new OkHttpClient();
        
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
            	callback.didAuthFailure(e.toString());
            }

            @Override
            public void onResponse(Response response) throws IOException {
            	JSONObject jsonObj;
				try {
					// Any HTTP status is parsed as JSON; a non-JSON body or a missing field ends
					// in didAuthFailure.
					jsonObj = new JSONObject(response.body().string());
					RijiResponse result = new RijiResponse();
					result.setAccessToken(jsonObj.getString("accesstoken"));
					result.setRefreshToken(jsonObj.getString("refreshtoken"));
					result.setMail(jsonObj.getString("mail"));
					updateAccessToken(callback, result);
				} catch (JSONException e) {
					e.printStackTrace();
					callback.didAuthFailure(e.toString());
				}
            	
            }
        });
	}
}
