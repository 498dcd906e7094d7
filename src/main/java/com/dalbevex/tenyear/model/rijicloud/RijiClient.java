/*
 * Talks to a remote journal file service and a JSON sync API over HTTP, using a per-locale set of
 * base URLs chosen when the client is built. File-service calls go through postRequest, which puts
 * a method name and its arguments into the query string of an empty form POST on apiURL. Sync
 * calls append a relative path to onlineApiURL and parse the reply as a JSON object. One
 * OkHttpClient, the stored access token and a tag object are shared by all requests, so
 * cancelAllRequest can stop them together and setAccessToken affects only requests built after it.
 * Results arrive through callback interfaces on OkHttp's worker threads, not the main thread.
 */
package com.dalbevex.tenyear.model.rijicloud;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.model.google.GoogleUtil;
import com.dalbevex.tenyear.util.CommonCallback;
import com.dalbevex.tenyear.util.LocalUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RijiClient {
    /**
     * Base for file-service calls; postRequest appends "?" plus a query directly, so it carries
     * the files path and no trailing slash.
     */
    private String apiURL;
    /**
     * Ends in "/", because get, post and apiPost append a relative path to it with no separator.
     */
    private String onlineApiURL;
    private String authURL;
    /**
     * Also ends in "/"; the logging methods append "newuser" or "eventlog", and an empty value
     * makes them send nothing.
     */
    private String eventLogURL;
    /**
     * One client per instance; enqueued calls run on its dispatcher threads and are found again
     * for cancellation through clientTag.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    /**
     * Read when each request is built, so it must be set before the call that needs it; the value
     * is sent as the whole Authorization header, with no prefix added here.
     */
    private String accessToken;
    /**
     * Every request built in this class is tagged with this object, and cancelAllRequest cancels
     * by this tag.
     */
    private Object clientTag = new Object();

    public String getAuthURL() {
        return this.authURL;
    }

    /**
     * Read by postRequest and isOnlineSyncEnabled.
     */
    private String getURL() {
        return this.apiURL;
    }

    /**
     * Read by get, post, apiPost and getRequest, which each report an error instead of sending
     * when it is empty.
     */
    private String getOnlineSyncURL() {
        return this.onlineApiURL;
    }

    /**
     * Both API URLs chosen in the constructor start with this prefix, unless Settings.serverURL
     * moved them to another server.
     */
    public boolean isOnlineSyncEnabled() {
        String url = this.getURL();
        // A null URL gives false rather than throwing.
        return url != null && url.startsWith("https://api.journal");
    }

    public void cancelAllRequest(final CommonCallback.FinishCallback callback) {
        // AsyncTask.execute runs the cancellation off the caller's thread, and finish is then
        // called on that background thread, so the callback must not touch views directly.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                httpClient.cancel(clientTag);
                callback.finish();
            }
        });
    }

    /**
     * Takes effect for requests built afterwards; calls already enqueued keep the header they were
     * built with.
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public RijiClient() {
        // Requires the application context to be available, so a client cannot be built before
        // DiaryApplication has started.
        Context context = DiaryApplication.getContext();
        String language = LocalUtil.getLocaleName(context);
        // Locale names "cn" and "cnf" select one set of hosts, and every other locale uses the
        // other. The choice is made once per instance, so a language change affects only clients
        // created afterwards. Settings.serverURL points them at another server when one is set.
        if ("cn".equals(language) || "cnf".equals(language)) {
            this.apiURL = Settings.serverURL("https://api.journal-cn.example/api/files");
            this.onlineApiURL = Settings.serverURL("https://api.journal-cn.example/api/");
            this.authURL = Settings.serverURL("https://auth.journal-cn.example");
            this.eventLogURL = Settings.serverURL("https://api.journal-cn.example/api/");
        } else {
            this.apiURL = Settings.serverURL("https://api.journal-intl.example/api/files");
            this.onlineApiURL = Settings.serverURL("https://api.journal-intl.example/api/");
            this.authURL = Settings.serverURL("https://auth.journal-intl.example");
            this.eventLogURL = Settings.serverURL("https://api.journal-intl.example/api/");
        }
    }

    /**
     * Sends method=search with the keyword; success may receive null when the reply has no "files"
     * entries or is not JSON, not just an empty list.
     */
    public void search(String keyword, final RijiFileListHandler handler){
        Map<String, String> params = new HashMap<>();
        params.put("keyword", keyword);
        Request request = postRequest("search", params);

        this.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                handler.error(e.toString());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // checkResponse leaves the body unread only on status 200, which is why the body
                // is read after it and only on that path.
                String error = checkResponse(response);
                if (error == null) {
                    String body = response.body().string();
                    List<RijiFile> fileList = fileListWithResponse(body);
                    handler.success(fileList);
                } else {
                    handler.error(error);
                }
            }
        });
    }

    /**
     * Fire-and-forget: logtext is sent as the raw form body, so it must already be in form-encoded
     * shape, and both outcomes of the call are ignored.
     */
    public void sendNewUserLog(String logtext) {
        RequestBody formBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), logtext);
        // No log host means no request; nothing is reported to the caller.
        if (TextUtils.isEmpty(this.eventLogURL)) {
            return;
        }
        // Request.Builder.url throws IllegalArgumentException for a malformed URL; catching it
        // keeps a bad log URL from breaking the caller.
        try {
            Request request = new Request.Builder()
                    .url(this.eventLogURL + "newuser")
                    .tag(this.clientTag)
                    .post(formBody)
                    .build();
            this.httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {

                }

                @Override
                public void onResponse(Response response) throws IOException {

                }
            });
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same fire-and-forget pattern as sendNewUserLog, posting to "eventlog" with the stored token
     * as the Authorization header.
     */
    public void eventLog(String logtext) {
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), logtext);
        if (TextUtils.isEmpty(this.eventLogURL)) {
            return;
        }
        try {
            Request request = new Request.Builder()
                    .tag(this.clientTag)
                    .url(this.eventLogURL + "eventlog")
                    .post(requestBody)
                    .header("Authorization", this.accessToken)
                    .build();
            this.httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {

                }

                @Override
                public void onResponse(Response response) throws IOException {

                }
            });
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The map is null on any failure; otherwise it has the keys built by photosWithResponse.
     */
    public interface GetPhotoCallback {
        void handler(Map<String, Object> result);
    }

    /**
     * Pages through photos: the caller passes back the "nextoffset" value from the previous result
     * until "islast" is true.
     */
    public void getPhotosWithOffsetAndHandler(int offset, final GetPhotoCallback callback){
        Map<String, String> params = new HashMap<>();
        params.put("offset", String.valueOf(offset));
        Request request = this.postRequest("photos", params);
        this.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                callback.handler(null);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String error = checkResponse(response);
                if (error == null) {
                    String body = response.body().string();
                    Map<String, Object> result = photosWithResponse(body);
                    callback.handler(result);
                } else {
                    callback.handler(null);
                }
            }
        });
    }

    /**
     * Missing numeric fields become 0 and a missing "islast" becomes false. For example,
     * {"total":5} yields nextoffset 0, total 5, islast false and no "files" key, so callers cannot
     * rely on "files" being present.
     */
    private Map<String, Object> photosWithResponse(String body) {
        if (body == null) {
            return null;
        }
        Map<String, Object> returnMap = new HashMap<>();
        try {
            JSONObject obj = new JSONObject(body);
            JSONArray filesArray = obj.optJSONArray("files");

            // The "files" key is added only for a non-empty array, which lets callers tell an
            // empty page from a failed one only by the map being non-null.
            if (filesArray != null && filesArray.length() > 0) {
                List<RijiFile> fileList = new ArrayList<>();
                for (int i = 0; i < filesArray.length(); i++) {
                    JSONObject item = filesArray.optJSONObject(i);
                    RijiFile file = RijiFile.FileWithJSONObject(item);

                    fileList.add(file);
                }
                returnMap.put("files", fileList);
            }

            int nextOffset = obj.optInt("nextoffset");
            int total = obj.optInt("total");
            boolean isLast = obj.optBoolean("islast");
            returnMap.put("nextoffset", nextOffset);
            returnMap.put("total", total);
            returnMap.put("islast", isLast);

            // A body that is not a JSON object ends in the catch and returns null, the same signal
            // as a network failure.
            return returnMap;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null rather than an empty list both when "files" is missing or empty and when the
     * body cannot be parsed.
     */
    private List<RijiFile> fileListWithResponse(String body) {
        if (body == null) {
            return null;
        }
        try {
            JSONObject obj = new JSONObject(body);
            JSONArray filesArray = obj.optJSONArray("files");
            if (filesArray == null || filesArray.length() <= 0) {
                return null;
            }
            List<RijiFile> files = new ArrayList<>();
            for (int i = 0; i < filesArray.length(); i++) {
                JSONObject item = filesArray.optJSONObject(i);
                RijiFile file = RijiFile.FileWithJSONObject(item);
                files.add(file);
            }
            return files;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Places the file under the data temp dir in "rijisync/"; filename may contain subfolders,
     * e.g. "2020/a.jpg" becomes ".../rijisync/2020/a.jpg" with its parent folders made.
     */
    public File createTempFile(String filename) {
        String path = Settings.getDiaryDataTempDir() + "/rijisync/";
        return createTempFile(path, filename);
    }

    /**
     * parentPath must end with a separator, since the name is concatenated directly. The file
     * itself is not created here; a stale copy is removed so download writes a fresh one, and the
     * results of delete and mkdirs are ignored.
     */
    private File createTempFile(String parentPath, String name) {
        String path = parentPath + name;
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        return file;
    }

    public interface FileHandler{
        void success(File file);
        void error(String msg);
    }

    /**
     * Clears any old temp file on the calling thread before the request is enqueued.
     */
    public void download(String systemFilePath, String fileURL, final FileHandler handler) {
        File file = createTempFile(systemFilePath);
        this.download(file, fileURL, handler);
    }

    /**
     * The URL is used as given and the GET carries no Authorization header, so it must be
     * fetchable without the token.
     */
    public void download(final File file, String fileURL, final FileHandler handler) {
        final Request request = getRequestForURL(fileURL);
        this.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                handler.error(e.toString());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String error = checkResponse(response);
                if (error == null) {
                    // The body is streamed straight into the file rather than loaded into memory,
                    // so large files do not need to fit in the heap.
                    InputStream is = response.body().byteStream();
                    try {
                        // createNewFile returning false for an existing file is not an error; only
                        // an IOException stops the download.
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        handler.error(e.toString());
                        return;
                    }
                    FileOutputStream fos;
                    try {
                        fos = new FileOutputStream(file);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        handler.error(e.toString());
                        return;
                    }
                    try {
                        IOUtils.copy(is, fos);
                        // Only the output stream is closed on success; reaching the end of the
                        // body stream is what releases the response.
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        IOUtils.closeQuietly(fos);
                        IOUtils.closeQuietly(is);
                        handler.error(e.toString());
                        return;
                    }
                    handler.success(file);
                } else {
                    handler.error(error);
                }
            }
        });
    }

    /**
     * Example: path "user/info" requests onlineApiURL + "user/info". The reply must be a JSON
     * object; a JSON array or other text fails parsing and is reported as an error string.
     */
    public void get(String path, final CommonCallback.JSONCallback callback) {
        String url = this.getOnlineSyncURL();
        if (TextUtils.isEmpty(url)) {
            callback.handler(null, "unknow sync origin");
            return;
        }
        url = url + path;
        // Authorization is added only when a token is stored; a null header value would throw.
        Request.Builder builder = new Request.Builder()
                .url(url)
                .tag(this.clientTag);
        if (this.accessToken != null) {
            builder.header("Authorization", this.accessToken);
        }
        Request request = builder.build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // OkHttp passes an exception here, but the check keeps a fixed message if it is
                // ever absent.
                String errorMsg = "unknow error";
                if (e != null) {
                    errorMsg = e.toString();
                }
                callback.handler(null, errorMsg);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Error strings reaching the callback are either a server error_code, "404",
                // another HTTP status, or an exception's text.
                String errorMsg = RijiClient.this.checkResponse(response);
                if (errorMsg == null) {
                    try {
                        String body = response.body().string();
                        JSONObject obj = new JSONObject(body);
                        callback.handler(obj, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.handler(null, e.toString());
                    }
                } else {
                    callback.handler(null, errorMsg);
                }
            }
        });
    }

    /**
     * Non-static inner class, so each instance belongs to a RijiClient. Codes -1001 to -1003 are
     * produced locally by apiPost; other codes come from the server body or the HTTP status.
     */
    public class ResponseError {
        public String errorCode;
        public String errorMessage;
    }

    /**
     * Same request as post, but failures are reported as ResponseError: -1001 when no sync base is
     * set, -1002 for a network failure, -1003 when a 200 body is not a JSON object. params must
     * not be null, since its text forms the body.
     */
    public void apiPost(String path, JSONObject params, final CommonCallback.PostCallback callback) {
        String url = this.getOnlineSyncURL();
        if (TextUtils.isEmpty(url)) {
            ResponseError error = new ResponseError();
            error.errorCode = "-1001";
            error.errorMessage = "unknow sync origin";
            callback.handler(null, error);
            return;
        }
        url = url + path;
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), params.toString());
        Request.Builder builder = new Request.Builder()
                .url(url)
                .tag(this.clientTag)
                .post(requestBody);
        if (this.accessToken != null) {
            builder.header("Authorization", this.accessToken);
        }

        Request request = builder.build();
        this.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                ResponseError error = new ResponseError();
                error.errorCode = "-1002";
                error.errorMessage = "IOException";
                callback.handler(null, error);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // checkResponseForError keeps the server's error_message, which checkResponse
                // would drop.
                ResponseError responseError = RijiClient.this.checkResponseForError(response);
                if (responseError == null) {
                    try {
                        String body = response.body().string();
                        JSONObject obj = new JSONObject(body);
                        callback.handler(obj, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ResponseError parseError = new ResponseError();
                        parseError.errorCode = "-1003";
                        parseError.errorMessage = e.toString();
                        callback.handler(null, parseError);
                    }
                } else {
                    callback.handler(null, responseError);
                }
            }
        });
    }

    /**
     * JSON POST to onlineApiURL + path; every network failure is reported as the bare string
     * "IOException", without the exception's details.
     */
    public void post(String path, JSONObject params, final CommonCallback.JSONCallback callback) {
        String url = this.getOnlineSyncURL();
        if (TextUtils.isEmpty(url)) {
            callback.handler(null, "unknow sync origin");
            return;
        }
        url = url + path;
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), params.toString());
        Request.Builder builder = new Request.Builder()
                .url(url)
                .tag(this.clientTag)
                .post(requestBody);
        if (this.accessToken != null) {
            builder.header("Authorization", this.accessToken);
        }

        Request request = builder.build();
        this.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                callback.handler(null, "IOException");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String errorMsg = RijiClient.this.checkResponse(response);
                if (errorMsg == null) {
                    try {
                        String body = response.body().string();
                        JSONObject obj = new JSONObject(body);
                        callback.handler(obj, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.handler(null, e.toString());
                    }
                } else {
                    callback.handler(null, errorMsg);
                }
            }
        });
    }

    /**
     * Used by search; success may receive null as well as a list.
     */
    public interface RijiFileListHandler {
        void success(List<RijiFile> files);
        void error(String error);
    }

    // For new assets to upload
    public interface RijiFileHandler {
        void success(RijiFile file);
        void error(String error);
    }

    /**
     * Used by deletes and uploadCover, where success carries no data.
     */
    public interface EmptyHandler {
        void success();
        void error(String error);
    }

    /**
     * Tries a signed upload first: "sign" returns a URL, putAsset PUTs the bytes there and then
     * registers them with "add". Any failure before the PUT succeeds falls back to a multipart
     * upload, so the handler hears an error only from that fallback or from the "add" step.
     */
    public void uploadAsset(String filename, File file, int diaryid, RijiFileHandler handler) {
        Map<String, String> params = new HashMap<>();
        params.put("path", filename);

        Request request = postRequest("sign", params);

        this.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                RijiClient.this.upload(filename, null, file, diaryid, handler);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String error = checkResponse(response);
                if (error == null) {
                    try {
                        JSONObject obj = new JSONObject(response.body().string());
                        // optString yields an empty string when "url" is missing, which routes to
                        // the multipart fallback.
                        String url = obj.optString("url");
                        if (!TextUtils.isEmpty(url)) {
                            RijiClient.this.putAsset(filename, url, file, diaryid, handler);
                        } else {
                            RijiClient.this.upload(filename, null, file, diaryid, handler);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        RijiClient.this.upload(filename, null, file, diaryid, handler);
                    }
                } else {
                    RijiClient.this.upload(filename, null, file, diaryid, handler);
                }
            }
        });
    }

    /**
     * Signs a URL and PUTs the file there, with no multipart fallback and no "add" registration;
     * every failure goes straight to the handler.
     */
    public void uploadCover(String filename, File file, EmptyHandler handler){
        Map<String, String> params = new HashMap<>();
        params.put("path", filename);

        Request request = postRequest("sign", params);

        this.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
               // getLocalizedMessage can be null, so the handler may receive a null message.
               handler.error(e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String error = checkResponse(response);
                if (error == null) {
                    try {
                        JSONObject obj = new JSONObject(response.body().string());
                        String url = obj.optString("url");
                        if (!TextUtils.isEmpty(url)) {
                            RijiClient.this.putAssetWithutAddToDB(file, url, handler);
                        } else {
                            handler.error("can not get upload url");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.error(e.getLocalizedMessage());
                    }
                } else {
                    handler.error(error);
                }
            }
        });
    }

    /**
     * The body is the raw file with no media type, and the signed URL is used as given with no
     * Authorization header. Only status 200 counts as success; any other status, e.g. 204, is
     * reported as its number, "204".
     */
    private void putAssetWithutAddToDB(final File file, String url, final EmptyHandler handler){
        Request request = new Request.Builder()
                .url(url)
                .tag(clientTag)
                .put(RequestBody.create(null, file))
                .build();

        this.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                handler.error(e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Response response){
                if(response.code() == 200){
                    handler.success();
                }else{
                    handler.error(String.valueOf(response.code()));
                }
            }
        });
    }

    /**
     * Used only by uploadAsset: a 200 from the signed PUT leads to "add", while any other status
     * or a network failure repeats the upload as multipart.
     */
    private void putAsset(final String filename, String url, final File file, final int diaryid, final RijiFileHandler handler){
        Request request = new Request.Builder()
                .url(url)
                .tag(clientTag)
                .put(RequestBody.create(null, file))
                .build();

        this.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                RijiClient.this.upload(filename, null, file, diaryid, handler);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if(response.code() == 200){
                    RijiClient.this.addUploadedAssetInfo(filename, diaryid, handler);
                }else{
                    RijiClient.this.upload(filename, null, file, diaryid, handler);
                }
            }
        });
    }

    /**
     * Registers bytes already stored through the signed URL, sending only the path and diary id.
     */
    private void addUploadedAssetInfo(String filename, int diaryid, final RijiFileHandler handler) {
        Map<String, String> params = new HashMap<>();

        params.put("path", filename);
        params.put("diaryid", String.valueOf(diaryid));

        Request request = postRequest("add", params);

        this.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                handler.error(e.toString());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String error = checkResponse(response);
                if (error == null) {
                    try {
                        JSONObject obj = new JSONObject(response.body().string());
                        int ok = obj.optInt("ok");
                        // Both a missing "ok" field (read as 0) and any value other than 1 end in
                        // "return not ok".
                        if (ok == 1) {
                            JSONObject fileObj = obj.getJSONObject("file");
                            RijiFile file = RijiFile.FileWithJSONObject(fileObj);
                            handler.success(file);
                        } else {
                            handler.error("return not ok");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A 200 reply that is not valid JSON, or lacks "file", is still reported
                        // as success with a null file, so handlers must accept null here.
                        handler.success(null);
                    }


                } else {
                    handler.error(error);
                }
            }
        });
    }

    /**
     * Multipart upload used directly and as the fallback in uploadAsset, which passes a null
     * fileid so that parameter is left out. The path is URL-encoded first, so "my photo.jpg" is
     * sent as "my+photo.jpg".
     */
    public void upload(final String filename, String fileid, File file, int diaryid, final RijiFileHandler handler) {
        Map<String, String> params = new HashMap<>();
        if (fileid != null) {
            params.put("fileid", fileid);
        }
        params.put("diaryid", String.valueOf(diaryid));
        try {
            params.put("path", URLEncoder.encode(filename, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Request request = uploadFileRequest(params, file);

        this.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A missing file whose name ends in "jpg" gets the fixed message
                // "FileNotFoundException" that callers can match; every other failure gets the
                // exception's full text.
                if (e != null && e instanceof FileNotFoundException && filename.endsWith("jpg")) {
                    handler.error("FileNotFoundException");
                    return;
                }
                handler.error(e.toString());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String error = checkResponse(response);
                if (error == null) {
                    try {
                        JSONObject obj = new JSONObject(response.body().string());
                        int ok = obj.optInt("ok");
                        if (ok == 1) {
                            JSONObject fileObj = obj.getJSONObject("file");
                            RijiFile file = RijiFile.FileWithJSONObject(fileObj);
                            handler.success(file);
                        } else {
                           handler.error("return not ok");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // As in addUploadedAssetInfo, an unparsable 200 reply becomes success with
                        // a null file.
                        handler.success(null);
                    }


                } else {
                    handler.error(error);
                }
            }
        });
    }


    /**
     * Uses the same "delete" method as delete, sending the name under "filename" instead of an id
     * under "fileid".
     */
    public void deleteWithFileName(String filename, final EmptyHandler handler) {
        Map<String, String> params = new HashMap<>();
        params.put("filename", filename);

        Request request = postRequest("delete", params);

        this.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                handler.error(e.toString());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String error = checkResponse(response);
                // Success is decided by status 200 alone; the body is never read.
                if (error == null) {
                    handler.success();
                } else {
                    handler.error(error);
                }
            }
        });
    }

    /**
     * Deletes by server file id; the outcome rules match deleteWithFileName.
     */
    public void delete(String fileid, final EmptyHandler handler) {
        Map<String, String> params = new HashMap<>();
        params.put("fileid", fileid);

        Request request = postRequest("delete", params);

        this.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                handler.error(e.toString());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String error = checkResponse(response);
                if (error == null) {
                    handler.success();
                } else {
                    handler.error(error);
                }
            }
        });
    }


    /**
     * Adds method=upload to the caller's map, so the map is changed. Arguments travel in the query
     * string while the body holds only the file part, named "file" and labelled with the local
     * file name rather than the path argument.
     */
    private Request uploadFileRequest(Map<String, String> params, File file) {
        params.put("method", "upload");
        String query = GoogleUtil.queryStringWithParams(params);

        MediaType mediaType = MediaType.parse("application/octet-stream");

        // The boundary is a fixed string instead of a random one, so identical inputs give
        // identical request bodies.
        RequestBody requestBody = new MultipartBuilder("foo_bar_baz_upload_journal")
                .type(MultipartBuilder.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(mediaType, file))
                .build();

        return postRequest("?" + query, requestBody);
    }

    /**
     * Returns null only for status 200, so other 2xx codes such as 201 count as errors. For a 404
     * it returns "404" without reading the body. Otherwise a JSON body with error_code gives that
     * code, e.g. a 500 with {"error_code":"E12"} gives "E12", and any other body gives the status,
     * "500". Reading the body uses it up, so callers read it only on the 200 path.
     */
    private String checkResponse(Response response) {
        if (response.code() == 200) {
            return null;
        }

        if (response.code() == 404) {
            return "404";
        }

        if (response.body() != null) {
            try {
                String body = response.body().string();
                JSONObject obj = new JSONObject(body);
                if (obj.has("error_code")) {
                    return obj.optString("error_code");
                }
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
        }

        return String.valueOf(response.code());
    }

    /**
     * Like checkResponse, this reads the body of an error reply, so the caller cannot read it
     * again. A JSON body carrying error_code yields the server's code and message. Anything else
     * falls back to the status code and reason phrase, e.g. errorCode "503".
     */
    private ResponseError checkResponseForError(Response response) {
        if (response.code() == 200) {
            return null;
        }

        // Unlike checkResponse, a 404 is not special-cased, so its body is also searched for
        // error_code.
        if (response.body() != null) {
            String body = null;
            try {
                body = response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (body != null) {
                try {
                    JSONObject obj = new JSONObject(body);
                    if (obj.has("error_code")) {
                        ResponseError responseError = new ResponseError();
                        responseError.errorCode = obj.optString("error_code");
                        // optString gives an empty string when the server sends a code without
                        // error_message.
                        responseError.errorMessage = obj.optString("error_message");
                        return responseError;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }
        }
        ResponseError responseError = new ResponseError();
        responseError.errorCode = String.valueOf(response.code());
        responseError.errorMessage = response.message();
        return responseError;
    }

    /**
     * Used for downloads: the URL is absolute and the request carries the tag but no Authorization
     * header.
     */
    private Request getRequestForURL(String fileURL) {
        Request request = new Request.Builder()
                .url(fileURL)
                .tag(this.clientTag)
                .get()
                .build();

        return request;
    }

    /**
     * The suffix is appended with no separator, e.g. "?method=search&keyword=x" becomes apiURL +
     * "?method=search&keyword=x".
     */
    private Request postRequest(String suffix, RequestBody requestBody) {
        String url = this.getURL() + suffix;

        Request.Builder builder = new Request.Builder()
                .url(url)
                .tag(this.clientTag)
                .post(requestBody);
        if (this.accessToken != null) {
            builder.header("Authorization", this.accessToken);
        }
        return builder.build();
    }

    /**
     * Puts the method name into the caller's map, changing it, then passes the whole map to
     * GoogleUtil.queryStringWithParams; the body is an empty form, so the server reads all
     * arguments from the query.
     */
    private Request postRequest(String method, Map<String, String> params) {
        params.put("method", method);

        String query = GoogleUtil.queryStringWithParams(params);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), "");

        return postRequest("?" + query, requestBody);
    }

    /**
     * The sync base is checked only to decide whether to send; the URL itself comes from the
     * api_url string resource passed through Settings.serverURL, joined to path with "/".
     */
    public void getRequest(String path, final CommonCallback.JSONCallback callback) {
        String origin = this.getOnlineSyncURL();
        if (TextUtils.isEmpty(origin)) {
            callback.handler(null, "unknow sync origin");
            return;
        }
        // Only %s is used, so the default locale does not change the result;
        // "checkversion/?channel=x" becomes "<api_url>/checkversion/?channel=x".
        String url = String.format(Locale.getDefault(),"%s/%s", Settings.serverURL(DiaryApplication.getContext().getString(R.string.api_url)), path);
        Request.Builder builder = new Request.Builder()
                .url(url)
                .tag(this.clientTag);
        if (this.accessToken != null) {
            builder.header("Authorization", this.accessToken);
        }
        Request request = builder.build();
        this.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                String errorMsg = "unknow error";
                if (e != null) {
                    errorMsg = e.toString();
                }
                callback.handler(null, errorMsg);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String errorMsg = RijiClient.this.checkResponse(response);
                if (errorMsg == null) {
                    try {
                        String body = response.body().string();
                        JSONObject obj = new JSONObject(body);
                        callback.handler(obj, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.handler(null, e.toString());
                    }
                } else {
                    callback.handler(null, errorMsg);
                }
            }
        });
    }

    /**
     * A null callback means no request is sent at all. The channel is placed into the query as
     * given, without encoding.
     */
    public void checkversion(String channel, final CommonCallback.StringCallback callback) {
        if (callback == null) {
            return;
        }
        String path = "checkversion/?channel=" + channel;
        this.getRequest(path, new CommonCallback.JSONCallback() {
            @Override
            public void handler(JSONObject result, String error) {
                // Any failure and a reply without "appversion" both give an empty string, so
                // callers cannot tell the two apart.
                if (result != null) {
                    callback.handler(result.optString("appversion"));
                } else {
                    callback.handler("");
                }
            }
        });
    }
}
