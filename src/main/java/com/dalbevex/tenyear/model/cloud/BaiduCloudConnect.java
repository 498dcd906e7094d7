/*
 * Syncs diary data and photos with Baidu cloud storage (PCS), using an OAuth access token that the
 * constructor loads from settings, author() sets and logout() clears. Each remote operation first
 * asks the JsonCloudConnect superclass whether it can answer from its own path handling or whether
 * the file needs remote work at all. Only then does it build a BaiduPCSClient with the token and
 * call it synchronously. Remote paths live under the root folder, and downloads are staged in a
 * local temp folder. Failures pass through processError, which broadcasts a sync error, and in
 * that case the caller's callback is not invoked.
 */
package com.dalbevex.tenyear.model.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.baidu.oauth.BaiduOAuth;
import com.baidu.pcs.BaiduPCSActionInfo;
import com.baidu.pcs.BaiduPCSClient;
import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.util.FileUtil;
import com.dalbevex.tenyear.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 百度云连接实现
public class BaiduCloudConnect extends JsonCloudConnect implements CloudConnect {
    /**
     * API key handed to BaiduOAuth.startOAuth in author.
     */
    private static final String mbApiKey = "YOUR_BAIDU_API_KEY";
    /**
     * Every remote path is built by prefixing this root, e.g. "2015/a.json" becomes
     * "/apps/2015/a.json".
     */
    private static final String mbRootPath = "/apps";
    /**
     * Local staging area for downloads and uploads. Names may contain subfolders, so each user
     * creates the parent folders first.
     */
    private static String DownloadTempDir = Settings.getDiaryDataTempDir() + "/baidu";
    private final static String TOKEN_KEY = "baidu_token";

    /**
     * Used for toasts and for the SharedPreferences write after login.
     */
    private Context context;
    private Handler mbUiThreadHandler = null;
    /**
     * Access token; null means not authorized, and most remote operations then do nothing or
     * return null.
     */
    private String mbOauth = null;

    // Error code 31066 is not treated as an error; other errors are logged and broadcast
    private boolean processError(BaiduPCSActionInfo.PCSSimplefiedResponse response) {
        boolean hasError = false;
        // A null response counts as success, so callers go on to use the downloaded file or call
        // back.
        if(response!=null && response.errorCode!=0 && response.errorCode!=31066) {
            if(response.message!=null)
                Log.e("PCS", response.message);
            // The sync-error broadcast is posted through uiHandler rather than sent on the calling
            // thread. A true return tells the caller to skip its callback.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    DiaryApplication.getLocalBroadcastManager().sendBroadcast(new Intent("BROADCAST_SYNC_ERROR"));
                }
            });
            hasError = true;
        }
        return hasError;
    }

    public BaiduCloudConnect(Context context) {
        this.context = context;
        // new Handler() binds to the constructing thread's Looper, so the object must be created
        // on a thread that has one, usually the main thread. Auth callbacks are delivered there.
        mbUiThreadHandler = new Handler();
        // Null when no token was ever stored, which leaves isAuthorized false.
        mbOauth = Settings.getStringValue(TOKEN_KEY);
    }

    @Override
    public boolean isAuthorized() {
        return mbOauth != null;
    }

    @Override
    public void author(final AuthCallback callback) {
        BaiduOAuth oauthClient = new BaiduOAuth();
        // Requests the "basic" and "netdisk" scopes. The listener shows a toast for each outcome
        // and then posts the callback to mbUiThreadHandler.
        oauthClient.startOAuth(context, mbApiKey, new String[]{"basic", "netdisk"}, new BaiduOAuth.OAuthListener() {
            @Override
            public void onException(final String msg) {
                Toast.makeText(context,
                        DiaryApplication.getContext().getString(R.string.sync_login_failed)
                                + msg,
                        Toast.LENGTH_SHORT).show();
                mbUiThreadHandler.post(new Runnable() {
                    public void run() {
                        callback.didAuthFailure(msg);
                    }
                });
            }

            @Override
            public void onComplete(BaiduOAuth.BaiduOAuthResponse response) {
                // A null response produces neither a toast nor a callback.
                if (null != response) {
                    mbOauth = response.getAccessToken();
                    // commit() writes the token synchronously, so it is stored before
                    // didAuthSuccess runs.
                    SharedPreferences sp = context.getSharedPreferences("Diary", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString(TOKEN_KEY, mbOauth);
                    editor.commit();
                    Toast.makeText(context,
                            DiaryApplication.getContext().getString(R.string.sync_login_success),
                            Toast.LENGTH_SHORT).show();
                    mbUiThreadHandler.post(new Runnable() {
                        public void run() {
                            callback.didAuthSuccess();
                        }
                    });
                }
            }

            // Cancellation is reported as a failure with a null message, while onException passes
            // the error text.
            public void onCancel() {
                Toast.makeText(context,
                        DiaryApplication.getContext().getString(R.string.sync_login_cancelled),
                        Toast.LENGTH_SHORT).show();
                mbUiThreadHandler.post(new Runnable() {
                    public void run() {
                        callback.didAuthFailure(null);
                    }
                });
            }
        });
    }

    @Override
    public void refreshToken(AuthCallback callback) {
    }

    @Override
    public void logout() {
        // The listener ignores the server result, so the local token is removed whether or not the
        // remote logout succeeds.
        if (mbOauth != null) {
            BaiduOAuth oauthClient = new BaiduOAuth();
            oauthClient.logout(mbOauth, new BaiduOAuth.ILogoutListener() {
                @Override
                public void onResult(boolean success) {
                }
            });
            Settings.removeStringValue(TOKEN_KEY);
            mbOauth = null;
        }
    }

    @Override
    public void getFileContent(final String fileName, final StringCallback callback) {
        // A non-null superclass result is returned without any network call.
        String result = super.getFileContentWithPath(fileName);
        if (result != null) {
            callback.handler(result);
        } else if (mbOauth != null) {
            BaiduPCSClient api = new BaiduPCSClient();
            api.setAccessToken(mbOauth);
            String source = mbRootPath + "/" + fileName;
            // Example: fileName "2015/a.json" is downloaded from "/apps/2015/a.json" to
            // "<temp>/baidu/2015/a.json".
            String target = DownloadTempDir + "/" + fileName;
            File tempFile = new File(target);
            // Deleting the old copy first ensures the content read afterwards comes from this
            // download.
            if (tempFile.exists())
                tempFile.delete();
            if(!tempFile.getParentFile().exists())
                tempFile.getParentFile().mkdirs();
            BaiduPCSActionInfo.PCSSimplefiedResponse ret = api.downloadFileFromStream(source, target);
            // On error the callback is not called. Callers get either the file text or nothing.
            if (!processError(ret)) {
                String content = FileUtil.getFileContent(new File(target));
                callback.handler(content);
            }
        } else {
            callback.handler(null);
        }
    }

    @Override
    public void getFileContent(Map<String, Object> item, FileCallback callback) {
        // The item is one of the maps built by getAllData. Its "extInfo" holds the full remote
        // path, which getFileData reduces back to a name relative to the root.
        String fileName = (String) item.get("fileName");
        if(super.needGetFileDataWithPath(fileName)) {
            String filePath = (String) item.get("extInfo");
            getFileData(filePath, callback);
        } else {
            callback.handler(null);
        }
    }

    @Override
    public void uploadFile(String fileName, String fileContent, StringCallback callback) {
        // Content is written to a temp file and handed to the File overload, so both overloads
        // share one upload path. When the superclass declines, fileName is echoed back unchanged.
        if(super.needUploadFileWithPathContent(fileName)) {
            String tempFilePath = DownloadTempDir + "/" + fileName;
            File tempFile = new File(tempFilePath);
            if(tempFile.exists())
                tempFile.delete();
            if(!tempFile.getParentFile().exists())
                tempFile.getParentFile().mkdirs();
            FileUtil.writeToFile(fileContent, tempFile);
            uploadFile(fileName, tempFile, callback);
        } else {
            callback.handler(fileName);
        }
    }

    @Override
    public void uploadFile(String fileName, File fileData, StringCallback callback) {
        if(super.needUploadFileWithPathData(fileName)) {
            if (mbOauth != null) {
                BaiduPCSClient api = new BaiduPCSClient();
                api.setAccessToken(mbOauth);
                // Any existing remote file is deleted first, and that result is not checked. With
                // no token, the callback is never called.
                api.deleteFile(mbRootPath + "/" + fileName);
                BaiduPCSActionInfo.PCSFileInfoResponse fileInfo = api.uploadFile(fileData.getPath(), mbRootPath + "/" + fileName);
                // Only the status part of the upload response is checked for errors.
                if (!processError(fileInfo.status)) {
                    callback.handler(fileName);
                }
            }
        } else {
            callback.handler(fileName);
        }
    }

    @Override
    public void getAllData(String matchString, ListCallback callback) {
        // A superclass result takes precedence. Without it and without a token, the callback is
        // not called.
        List result = super.getAllDataWithPath(matchString);
        if (result != null) {
            callback.handler(result);
        } else if (mbOauth != null) {
            BaiduPCSClient api = new BaiduPCSClient();
            api.setAccessToken(mbOauth);
            // Example: matchString "2015" searches "/apps/2015" recursively for names matching
            // ".json".
            String searchPath = mbRootPath.concat("/").concat(matchString);
            BaiduPCSActionInfo.PCSListInfoResponse ret = api.search(searchPath, ".json", true);
            if (!processError(ret.status)) {
                List<Object> list = new ArrayList<Object>();
                for (BaiduPCSActionInfo.PCSCommonFileInfo item : ret.list) {
                    // Results whose path does not begin with searchPath are dropped. Each kept
                    // entry carries "fileName" and the full path in "extInfo".
                    if (item.path.startsWith(searchPath)) {
                        Map<String, Object> ext = new HashMap<>();
                        ext.put("fileName", StringUtil.getFileName(item.path));
                        ext.put("extInfo", item.path);
                        list.add(ext);
                    }
                }
                callback.handler(list);
            }
        }
    }

    @Override
    public void deleteFile(String fileName, final StringCallback callback) {
        if(super.needDeleteFileWithPath(fileName)) {
            if (mbOauth != null) {
                BaiduPCSClient api = new BaiduPCSClient();
                api.setAccessToken(mbOauth);
                List<String> filePath = new ArrayList<>();
                String path = fileName;
                // Accepts either a full path or a root-relative name: "2015/a.json" becomes
                // "/apps/2015/a.json", while "/apps/2015/a.json" is used as is.
                if (!path.startsWith(mbRootPath))
                    path = mbRootPath + "/" + fileName;
                filePath.add(path);
                BaiduPCSActionInfo.PCSSimplefiedResponse ret = api.deleteFiles(filePath);
                if (!processError(ret)) {
                    callback.handler(fileName);
                }
            }
        } else {
            callback.handler(fileName);
        }
    }

    @Override
    public void getFileData(String fileName, FileCallback callback) {
        if(super.needGetFileDataWithPath(fileName)) {
            if (mbOauth != null) {
                BaiduPCSClient api = new BaiduPCSClient();
                api.setAccessToken(mbOauth);
                // A full path from "extInfo" already starts with the root; it is taken relative
                // to it, so "/apps/2015/a.json" and "2015/a.json" name the same file.
                String name = fileName.startsWith(mbRootPath + "/") ? fileName.substring(mbRootPath.length() + 1) : fileName;
                String source = mbRootPath + "/" + name;
                // The local copy mirrors the relative name under the temp folder, so different
                // subfolders do not overwrite each other.
                String target = DownloadTempDir + "/" + name;
                File tempFile = new File(target);
                if (tempFile.exists())
                    tempFile.delete();
                if (!tempFile.getParentFile().exists())
                    tempFile.getParentFile().mkdirs();
                BaiduPCSActionInfo.PCSSimplefiedResponse ret = api.downloadFileFromStream(source, target);
                if (!processError(ret)) {
                    callback.handler(new File(target));
                }
            } else {
                callback.handler(null);
            }
        } else {
            callback.handler(null);
        }
    }

    @Override
    public void resetConnect(FinishCallback finishCallback) {
        // Nothing to reset, so the callback is completed immediately.
        finishCallback.finish();
    }

    @Override
    public void getPhotosWithPath(String matchPath, ListCallback callback) {
        // Without a token the callback is never called.
        if (mbOauth != null) {
            BaiduPCSClient api = new BaiduPCSClient();
            api.setAccessToken(mbOauth);
            List<Object> result = new ArrayList<>();
            // Runs ten recursive searches under the same path, one for each key "0.jpg" through
            // "9.jpg", and collects every hit into one list.
            for(int i=0; i<10; i++) {
                String searchPath = mbRootPath.concat("/").concat(matchPath);
                BaiduPCSActionInfo.PCSListInfoResponse ret = api.search(searchPath, String.format("%d.jpg", i), true);
                // Any failed search abandons the whole call, and partial results are discarded
                // without calling back.
                if (processError(ret.status)) {
                    return;
                }
                if(ret.list!=null) {
                    for (BaiduPCSActionInfo.PCSCommonFileInfo item : ret.list) {
                        Map<String, Object> ext = new HashMap<>();
                        ext.put("fileName", StringUtil.getFileName(item.path));
                        ext.put("extInfo", item.path);
                        // The modification time is stored as a String, not a number.
                        ext.put("mtime", String.valueOf(item.mTime));
                        result.add(ext);
                    }
                }
            }
            // The callback receives a new list rather than the one built in the loop.
            List<Object> copyResult = new ArrayList<>(result);
            callback.handler(copyResult);
        }
    }

    @Override
    public void downloadPhoto(Object picture, String cachedPath, FinishCallback callback) {
        if(mbOauth!=null) {
            // Expects one of the maps from getPhotosWithPath. Its "extInfo" is already a full
            // remote path, so no root prefix is added.
            Map<String, Object> photo = (Map<String, Object>) picture;
            BaiduPCSClient api = new BaiduPCSClient();
            api.setAccessToken(mbOauth);
            String source = (String) photo.get("extInfo");
            // The photo is written straight to cachedPath, replacing any existing file. The
            // callback fires only when processError reports no error.
            File destFile = new File(cachedPath);
            if(destFile.exists())
                destFile.delete();
            if(!destFile.getParentFile().exists())
                destFile.getParentFile().mkdirs();
            BaiduPCSActionInfo.PCSSimplefiedResponse ret = api.downloadFileFromStream(source, cachedPath);
            if (!processError(ret)) {
                callback.finish();
            }
        }
    }
}
