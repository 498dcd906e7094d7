/*
 * Keeps the Riji sign-in state and serves the CloudConnect interface on top of RijiClient. The
 * private constructor loads the tokens and mail from Settings. updateAccessToken replaces them
 * after sign-in or a refresh, and logout clears them; each change is also pushed into the client,
 * so its later requests carry the current token. Sign-in starts RijiAuthActivity through author,
 * and the callback is kept until onAuthSuccess consumes it. The path-based CloudConnect calls
 * become search, download, upload and delete requests, with failures reported as null or empty
 * results rather than errors.
 */
package com.dalbevex.tenyear.model.cloud;

import android.app.Activity;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.util.CommonCallback;
import com.dalbevex.tenyear.util.FileUtil;
import com.dalbevex.tenyear.util.StringUtil;
import com.dalbevex.tenyear.model.manager.PhotoDataManager;
import com.dalbevex.tenyear.model.rijicloud.RijiAuthActivity;
import com.dalbevex.tenyear.model.rijicloud.RijiClient;
import com.dalbevex.tenyear.model.rijicloud.RijiFile;
import com.dalbevex.tenyear.model.rijicloud.RijiResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide holder of the Riji tokens and mail, mirrored into Settings so they survive
 * restarts. It is also the CloudConnect of the file-based sync (CloudManager, sync type "riji"),
 * over RijiClient's files API: a remote file is the entry named by its whole slash path.
 */
public class RijiCloudConnect implements CloudConnect {
	/**
	 * Used both when starting sign-in and in the refresh-token request.
	 */
	private static String RIJI_REDIRECT_URL = "tenyeardiary://authcode/";
	private static String RIJI_CLIENT_ID = "YOUR_CLIENT_ID";
	private static String RIJI_SECRET_KEY = "YOUR_CLIENT_SECRET";

	/**
	 * These three Settings keys are written by updateAccessToken, read by the constructor and
	 * getMail, and removed by logout.
	 */
	public static final String	REF_TOKEN_KEY = "riji_ref_token";
	public static final String	TOKEN_KEY = "riji_token";
	public static final String	MAIL_KEY = "riji_mail_key";
		
	/**
	 * Created eagerly. Instances made through the public constructor each get their own client and
	 * in-memory tokens, and share only what is in Settings.
	 */
	private static RijiCloudConnect instance = new RijiCloudConnect();
	public static RijiCloudConnect getInstance() {
		return instance;
	}
	
	private RijiClient client;
	/**
	 * Set by author and cleared after onAuthSuccess uses it, so one sign-in answers one callback;
	 * a second author call replaces a pending callback.
	 */
	private AuthCallback authCallback;
	
	private String refreshToken;
	private String accessToken;
	private String mail;
	private Activity activity;


	private RijiCloudConnect() {
		this.client = new RijiClient();
		this.refreshToken = Settings.getStringValue(REF_TOKEN_KEY);
		this.accessToken = Settings.getStringValue(TOKEN_KEY);
		this.mail = Settings.getStringValue(MAIL_KEY);
		// The client receives the persisted token right away, so requests work after a restart
		// without signing in again.
		this.client.setAccessToken(accessToken);
	}

	/**
	 * CloudManager's own connect; the activity is the one sign-in starts from.
	 */
	public RijiCloudConnect(Activity activity) {
		this();
		this.activity = activity;
	}
	
	/**
	 * The fresh client keeps the current access token.
	 */
	public void resetRijiClient() {
		this.client = new RijiClient();
		this.client.setAccessToken(accessToken);
	}
	
	public RijiClient getClient() {
		return client;
	}
	public boolean isOnlineSyncEnabled() {
		return this.client != null && this.client.isOnlineSyncEnabled();
	}
	
	/**
	 * Checks only that a non-empty access token is held in memory. It makes no server call, so a
	 * token the server no longer accepts still counts as authorized.
	 */
	public boolean isAuthorized() {
		return this.accessToken != null && this.accessToken.length() > 0;
	}
	
	/**
	 * Read from the Settings mirror, which a mail change (ChangeAccountNameActivity) and logout
	 * update too.
	 */
	public String getMail() {
		return Settings.getStringValue(MAIL_KEY);
	}
	
	public void author(AuthCallback callback, Activity context) {
		authCallback = callback;
		// The redirect URL, client id and secret are passed to the auth screen, which reports back
		// through onAuthSuccess.
		RijiAuthActivity.startActivity(context, RIJI_REDIRECT_URL, RIJI_CLIENT_ID, RIJI_SECRET_KEY);
	}
	
	public void onAuthSuccess(RijiResponse result) {
		// If no callback is pending, the tokens are still stored.
		updateAccessToken(authCallback, result);
		authCallback = null;
	}
	
	/**
	 * Synchronized with the public overload and with logout, so the fields, Settings and client
	 * change together. The callback runs while the lock is held.
	 */
	private synchronized void updateAccessToken(AuthCallback callback, RijiResponse result) {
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
	 * Unlike the private overload, this one leaves the mail unchanged and calls no callback.
	 */
	public synchronized void updateAccessToken(String aToken, String rToken) {
		this.accessToken = aToken;
		this.refreshToken = rToken;
		Settings.setStringValue(TOKEN_KEY, this.accessToken);
		Settings.setStringValue(REF_TOKEN_KEY, this.refreshToken);
		client.setAccessToken(accessToken);
	}
	
	public synchronized void logout() {
		// Must come first, because expireAccessToken builds its URL from accessToken, which is
		// nulled below. Its request runs asynchronously and its outcome is ignored.
		expireAccessToken();
		Settings.removeStringValue(TOKEN_KEY);
		Settings.removeStringValue(REF_TOKEN_KEY);
		Settings.removeStringValue(MAIL_KEY);
		client.setAccessToken(null);
		accessToken = null;
		refreshToken = null;
		mail = null;
	}
	
	private void expireAccessToken() {
        String targetUrl = String.format("%s/logout?accesstoken=%s", client.getAuthURL(), this.accessToken);
        Request request = new Request.Builder().url(targetUrl).build();
        
        OkHttpClient httpClient = new OkHttpClient();
        
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
            	
            }

            @Override
            public void onResponse(Response response) throws IOException {
            	
            }
        });
	}
	
	/**
	 * Every outcome reaches the callback on an OkHttp thread. A network error or a body missing
	 * any of accesstoken, refreshtoken or mail (getString throws JSONException) calls
	 * didAuthFailure. A complete body goes through updateAccessToken, which calls didAuthSuccess.
	 */
	public void refreshToken(AuthCallback callback) {
        String targetUrl = String.format("%s/refreshtoken?refreshtoken=%s&client_id=%s&client_secret=%s&redirect_uri=%s",
        		client.getAuthURL(), refreshToken, RIJI_CLIENT_ID, RIJI_SECRET_KEY, RIJI_REDIRECT_URL);
        Request request = new Request.Builder().url(targetUrl).build();
        
        OkHttpClient httpClient = new OkHttpClient();
        
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
            	callback.didAuthFailure(e.toString());
            }

            @Override
            public void onResponse(Response response) throws IOException {
            	JSONObject jsonObj;
				try {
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

	//============================CloudConnect over the files API=================================
	// Callbacks run on OkHttp threads. Nothing is kept locally, so the snapshot methods below
	// do nothing and every read goes to the server.

	@Override
	public void author(AuthCallback callback) {
		// Uses the activity given to the public constructor. The shared instance was built without
		// one, so its activity is null.
		author(callback, activity);
	}

	@Override
	public void resetConnect(final FinishCallback finish) {
		// Cancels the client's pending requests, and the caller's finish runs once the client
		// reports cancellation complete.
		client.cancelAllRequest(new CommonCallback.FinishCallback() {
			@Override
			public void finish() {
				finish.finish();
			}
		});
	}

	@Override
	public void clearData() {
	}

	/**
	 * Riji photos are listed page by page through getClient().getPhotosWithOffsetAndHandler.
	 */
	@Override
	public void getPhotosWithPath(String path, ListCallback callback) {
		// Answers at once with an empty list.
		callback.handler(new ArrayList<Object>());
	}

	@Override
	public void getFileContent(String path, final StringCallback callback) {
		getFileData(path, new FileCallback() {
			@Override
			public void handler(File file) {
				// A failed or missing download gives the callback null instead of file content.
				callback.handler(file != null ? FileUtil.getFileContent(file) : null);
			}
		});
	}

	@Override
	public String syncGetFileContent(String path) {
		// Always returns null, because reads in this connect happen only through the asynchronous
		// methods.
		return null;
	}

	@Override
	public void uploadFile(String path, String content, StringCallback callback) {
		// The content is written to a client temp file for that path and then sent through the
		// File overload.
		File file = client.createTempFile(path);
		FileUtil.writeToFile(content, file);
		uploadFile(path, file, callback);
	}

	/**
	 * The callback gets the path on success and null on failure.
	 */
	@Override
	public void uploadFile(final String path, File file, final StringCallback callback) {
		client.upload(path, null, file, 0, new RijiClient.RijiFileHandler() {
			@Override
			public void success(RijiFile rijiFile) {
				callback.handler(path);
			}

			@Override
			public void error(String error) {
				callback.handler(null);
			}
		});
	}

	@Override
	public void getFileContent(Map<String, Object> params, FileCallback callback) {
		// Only the "fileName" entry of params is used, and it is passed to getFileData as the name
		// to search for.
		getFileData((String) params.get("fileName"), callback);
	}

	@Override
	public void deleteFile(String path, final StringCallback callback) {
		// Success and error both report null, so callers cannot tell a deleted file from a failed
		// delete.
		client.deleteWithFileName(path, new RijiClient.EmptyHandler() {
			@Override
			public void success() {
				callback.handler(null);
			}

			@Override
			public void error(String error) {
				callback.handler(null);
			}
		});
	}

	@Override
	public void preProcessWithHandle(FinishCallback handle) {
		// Nothing needs preparing, so finish runs synchronously on the caller's thread.
		handle.finish();
	}

	@Override
	public boolean isSyncLocalData(String dataPath) {
		return false;
	}

	@Override
	public void pushVersion(JSONObject json) {
	}

	@Override
	public void pushRemoteData(JSONArray jsonArray, String dataPath) {
	}

	/**
	 * Every file below path, each as a map with its last path segment under "fileName".
	 */
	@Override
	public void getAllData(String path, final ListCallback callback) {
		// A failed search reports an empty list, the same as a folder with no files.
		client.search(path + "/", new RijiClient.RijiFileListHandler() {
			@Override
			public void success(List<RijiFile> files) {
				List<Object> result = new ArrayList<Object>();
				if (files != null) {
					for (RijiFile file : files) {
						Map<String, Object> info = new HashMap<String, Object>();
						info.put("fileName", StringUtil.getFileName(file.getFileName()));
						result.add(info);
					}
				}
				callback.handler(result);
			}

			@Override
			public void error(String error) {
				callback.handler(new ArrayList<Object>());
			}
		});
	}

	@Override
	public void downloadPhoto(Object photoObject, String dir, FinishCallback callback) {
		callback.finish();
	}

	/**
	 * Downloads the file named path into the temp directory; the callback gets null when the
	 * server has no such file or the download fails.
	 */
	@Override
	public void getFileData(final String path, final FileCallback callback) {
		client.search(path, new RijiClient.RijiFileListHandler() {
			@Override
			public void success(List<RijiFile> files) {
				// The search may return several entries, and only the one whose full name equals
				// path is downloaded.
				if (files != null) {
					for (RijiFile file : files) {
						if (path.equals(file.getFileName())) {
							client.download(path, file.getUrl(), new RijiClient.FileHandler() {
								@Override
								public void success(File file) {
									callback.handler(file);
								}

								@Override
								public void error(String msg) {
									callback.handler(null);
								}
							});
							// Returning here keeps the fallback null below from also reaching the
							// callback.
							return;
						}
					}
				}
				callback.handler(null);
			}

			@Override
			public void error(String error) {
				callback.handler(null);
			}
		});
	}

	/**
	 * Downloads a listed photo to its place under PhotoDataManager.PHOTO_PATH; the callback gets
	 * the file, or null when the download fails.
	 */
	public void downloadPhoto(RijiFile file, final FileCallback callback) {
		// The local path is derived from the remote file name, and its parent directories are
		// created first so that the download has somewhere to write.
		File target = new File(PhotoDataManager.localPathForName(file.getFileName()));
		target.getParentFile().mkdirs();
		client.download(target, file.getUrl(), new RijiClient.FileHandler() {
			@Override
			public void success(File file) {
				callback.handler(file);
			}

			@Override
			public void error(String msg) {
				callback.handler(null);
			}
		});
	}
}
