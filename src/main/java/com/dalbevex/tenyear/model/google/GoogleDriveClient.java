/*
 * Wraps the Google Drive v2 REST API and its OAuth token endpoint in asynchronous calls built on
 * OkHttp. Each call reports back through a small callback interface with either a result or an
 * error. Tokens must be obtained through requestAccessToken, or set, before Drive calls, because
 * every Drive request copies the stored access token into its Bearer header when it is built. Most
 * Drive methods build a request with a private builder, enqueue it, then pass the reply through
 * checkResponse and a JSON-to-object mapping before calling the handler. All requests share one
 * OkHttpClient and carry the current clientTag, and handlers run on OkHttp's background threads.
 */
package com.dalbevex.tenyear.model.google;

import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.model.cloud.CloudConnect;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDriveClient {

    /**
     * On success a handler gets the result and a null error; on failure it gets a null result and
     * the error. list and childrenList can also pass null for both when the reply has no items
     * array.
     */
    public interface AccessTokenCallback {
        public void handler(String accessToken, String refreshToken, Exception error);
    }

    public interface DriveFileListCallback {
        public void handler(List<GoogleDriveFile> files, Exception error);
    }

    public interface DriveChildrenListCallback {
        public void handler(List<GoogleDriveChildren> childrens, Exception error);
    }

    public interface DriveFileCallback {
        public void handler(GoogleDriveFile file, Exception error);
    }

    public interface FileContentCallback {
        public void handler(String content, Exception error);
    }

    public interface EmptyCallback {
        public void handler(Exception error);
    }

    /**
     * Copied into the Bearer header of every Drive request when that request is built. It is set
     * by requestAccessToken, refreshAccessToken or setAccessToken.
     */
    private String accessToken;
    /**
     * Sent by refreshAccessToken; only requestAccessToken and setRefreshToken change it.
     */
    private String refreshToken;
    /**
     * One client serves every call, so a single cancel by tag on it reaches all of them.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    /**
     * A shared tag object that lets cancelAllRequest find every call this client started since
     * the last cancel.
     */
    private volatile Object clientTag = new Object();

    /**
     * Every request this class builds carries clientTag, so this single cancel call aborts all of
     * this client's calls that are queued or in flight. Calls started after it, such as a token
     * refresh, take a new tag and are spared. The cancel runs on the AsyncTask pool, and
     * finish is called on that background thread after cancel returns, not on the main thread.
     */
    public void cancelAllRequest(final CloudConnect.FinishCallback callback) {
        final Object tag = clientTag;
        // clientTag is volatile, so a request built on another thread after this write picks up
        // the new tag and not the one being cancelled.
        clientTag = new Object();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                httpClient.cancel(tag);
                callback.finish();
            }
        });
    }

    /**
     * Exchanges an authorization code for tokens by POSTing a form-encoded body to the token
     * endpoint. On a 200 reply both tokens are stored on this client before the handler runs, so
     * Drive calls made from inside the handler already carry the new access token. Any other
     * status becomes an Exception whose message is, for a 400 reply, "error response 400".
     */
    public void requestAccessToken(String code, final AccessTokenCallback callback) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("code", code);
        parameters.put("client_id", GoogleUtil.GoogleClientID);
        parameters.put("client_secret", GoogleUtil.GoogleSecretKey);
        parameters.put("grant_type", "authorization_code");
        parameters.put("redirect_uri", GoogleUtil.GOOGLE_REDIRECT_URI);
        String queryString = GoogleUtil.queryStringWithParams(parameters);
        MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded");
        RequestBody body = RequestBody.create(mediaType, queryString);

        // Built directly rather than through postRequest, so no Authorization header is sent; the
        // client id and secret travel in the form body instead.
        Request request = new Request.Builder()
                .tag(clientTag)
                .url(Settings.serverURL(GoogleUtil.GOOGLE_TOKEN_API))
                .post(body)
                .build();
        // enqueue returns at once. onFailure receives transport errors, and also calls cancelled
        // by cancelAllRequest; onResponse receives every HTTP status.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
                callback.handler(null, null, e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Only 200 is parsed; any other status is reported without reading the body.
                if (response.code() == 200) {
                    String jsonString = response.body().string();
                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        String accessToken = jsonObject.optString("access_token");
                        // optString yields an empty string, not null, for a missing key, so a
                        // reply without refresh_token stores an empty refresh token.
                        String refreshToken = jsonObject.optString("refresh_token");
                        if (accessToken != null) {
                            setAccessToken(accessToken);
                            setRefreshToken(refreshToken);
                            callback.handler(accessToken, refreshToken, null);
                        } else {
                            callback.handler(null, null, new Exception("can't request access token"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.handler(null, null, e);
                    }
                } else {
                    callback.handler(null, null, new Exception(String.format("error response %d", response.code())));
                }

            }
        });
    }

    /**
     * Trades the stored refresh token for a new access token; the refresh token is read when the
     * body is built, so it must be set first. On success only the access token is replaced, and
     * the handler receives null in place of a refresh token because the stored one is kept.
     */
    public void refreshAccessToken(final AccessTokenCallback callback) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("refresh_token", refreshToken);
        parameters.put("client_id", GoogleUtil.GoogleClientID);
        parameters.put("client_secret", GoogleUtil.GoogleSecretKey);
        parameters.put("grant_type", "refresh_token");
        String queryString = GoogleUtil.queryStringWithParams(parameters);
        MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded");
        RequestBody body = RequestBody.create(mediaType, queryString);

        Request request = new Request.Builder()
                .tag(clientTag)
                .url(Settings.serverURL(GoogleUtil.GOOGLE_TOKEN_API))
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
                callback.handler(null, null, e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.code() == 200) {
                    String jsonString = response.body().string();
                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        String newAccessToken = jsonObject.optString("access_token");
                        if (newAccessToken != null) {
                            setAccessToken(newAccessToken);
                            callback.handler(newAccessToken, null, null);
                        } else {
                            callback.handler(null, null, new Exception("can't request access token"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.handler(null, null, e);
                    }
                } else {
                    callback.handler(null, null, new Exception(String.format("error response %d", response.code())));
                }

            }
        });
    }

    /**
     * Lists files matching the Drive query q in one page of up to 99999 results; no further pages
     * are requested. q is placed into the URL exactly as given, so it must already be in
     * query-string form.
     */
    public void list(String q, final DriveFileListCallback callback) {
        String url = String.format("https://www.googleapis.com/drive/v2/files?maxResults=99999&q=%s", q);
        Request request = getRequestForURL(url);
        httpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
                callback.handler(null, e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is read before the status is judged because checkResponse needs the
                // text to look for an error object inside a 200 reply.
                String jsonString = response.body().string();
                GoogleException error = GoogleDriveClient.this.checkResponse(response, jsonString);
                if (error != null) {
                    callback.handler(null, error);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        JSONArray itemArray = jsonObject.optJSONArray("items");
                        // A reply without an items array reports neither files nor an error, so
                        // the handler has to treat a null list as an empty result.
                        if (itemArray == null) {
                            callback.handler(null, null);
                        } else {
                            List<GoogleDriveFile> files = new ArrayList<>();
                            for (int i=0;i<itemArray.length();i++) {
                                JSONObject dataJson = itemArray.optJSONObject(i);
                                GoogleDriveFile file = driveFileWithJSONObject(dataJson);
                                files.add(file);
                            }
                            callback.handler(files, null);
                        }
                    } catch (JSONException e) {
                        callback.handler(null, e);
                    }
                }
            }
        });
    }

    /**
     * Fetches the raw file bytes with alt=media and hands them over as one String decoded by
     * OkHttp, so the whole file sits in memory; downloadToPath streams to disk instead.
     */
    public void downloadContent(String fileId, final FileContentCallback callback) {
        String url = String.format("https://www.googleapis.com/drive/v2/files/%s?alt=media", fileId);
        Request request = getRequestForURL(url);
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
                callback.handler(null, e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // A media reply is not JSON, so checkResponse is skipped. A non-200 status yields
                // the same shape checkResponse gives: HTTP_RESPONSE_ERROR_CODE plus the status.
                if (response.code() == 200) {
                    String text = response.body().string();
                    callback.handler(text, null);
                } else {
                    GoogleException e = new GoogleException();
                    e.setCode(GoogleUtil.HTTP_RESPONSE_ERROR_CODE);
                    e.setHttpCode(response.code());
                    callback.handler(null, e);
                }
            }
        });
    }

    /**
     * Fetches one file's metadata by id and maps it through driveFileWithJSONObject.
     */
    public void getDriveFile(String fileId, final DriveFileCallback callback) {
        String url = String.format("https://www.googleapis.com/drive/v2/files/%s", fileId);
        Request request = getRequestForURL(url);
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
                callback.handler(null, e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String jsonString = response.body().string();
                GoogleException error = GoogleDriveClient.this.checkResponse(response, jsonString);
                if (error != null) {
                    callback.handler(null, error);
                } else {
                    try {
                        JSONObject itemObject = new JSONObject(jsonString);
                        GoogleDriveFile file = driveFileWithJSONObject(itemObject);
                        callback.handler(file, null);
                    } catch (JSONException e) {
                        callback.handler(null, e);
                    }
                }
            }
        });
    }


    /**
     * Lists a folder's children, appending q only when it is non-empty; for example, folderId
     * "root" with q null requests .../files/root/children. Only kind and id are kept per child, so
     * full metadata needs a getDriveFile call per id. Like list, a reply without items reports
     * null for both arguments.
     */
    public void childrenList(String folderId, String q, final DriveChildrenListCallback callback) {
        StringBuilder url = new StringBuilder();
        url.append(String.format("https://www.googleapis.com/drive/v2/files/%s/children", folderId));
        if (q!=null && q.length()>0) {
            url.append(String.format("?q=%s", q));
        }
        Request request = getRequestForURL(url.toString());
        httpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
                callback.handler(null, e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String jsonString = response.body().string();
                GoogleException error = GoogleDriveClient.this.checkResponse(response, jsonString);
                if (error != null) {
                    callback.handler(null, error);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        JSONArray itemArray = jsonObject.optJSONArray("items");
                        if (itemArray != null) {
                            List<GoogleDriveChildren> childrens = new ArrayList<>();
                            for (int i = 0; i < itemArray.length(); i++) {
                                JSONObject dataJson = itemArray.optJSONObject(i);
                                GoogleDriveChildren children = new GoogleDriveChildren();
                                children.setKind(dataJson.optString("kind"));
                                children.setId(dataJson.optString("id"));
                                childrens.add(children);
                            }
                            callback.handler(childrens, null);
                        } else {
                            callback.handler(null, null);
                        }
                    } catch (JSONException e) {
                        callback.handler(null, e);
                    }
                }
            }
        });
    }

    /**
     * Creates a new file under parentId from an in-memory string as a multipart/related upload.
     * The first part is the JSON metadata from uploadRequestBody and the second is the text
     * content. The reply is the new file's metadata, parsed as in getDriveFile.
     */
    public void uploadContent(final String parentId, final String fileName, String content, final DriveFileCallback callback) {
        String metaData = uploadRequestBody(parentId, fileName);
        String url = "https://www.googleapis.com/upload/drive/v2/files?uploadType=multipart";


        // The parts go metadata first and media second, the order a Drive multipart upload reads
        // them in; the boundary is a fixed string.
        RequestBody body =new MultipartBuilder("foo_bar_baz_upload_10riji")
                .type(MediaType.parse("multipart/related"))
                .addPart(
                        RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), metaData))
                .addPart(
                        RequestBody.create(MediaType.parse("text/plain; charset=UTF-8"), content)).build();

        final Request request = postRequest(url, body);

        httpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
                callback.handler(null, e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String jsonString = response.body().string();
                GoogleException error = GoogleDriveClient.this.checkResponse(response, jsonString);
                if (error!=null) {
                    callback.handler(null, error);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        GoogleDriveFile driveFile = driveFileWithJSONObject(jsonObject);
                        callback.handler(driveFile, null);
                    } catch (JSONException e) {
                        callback.handler(null, e);
                    }
                }
            }
        });
    }

    /**
     * Same upload as uploadContent, but the content part streams the file at localPath, typed by
     * mimeTypeWithFileName from fileName. The File is opened only when OkHttp writes the request
     * body, so a missing or unreadable file surfaces during the call rather than when the body is
     * built.
     */
    public void uploadLocalFile(final String parentId, final String fileName, String localPath, final DriveFileCallback callback) {
        String metaData = uploadRequestBody(parentId, fileName);
        String url = "https://www.googleapis.com/upload/drive/v2/files?uploadType=multipart";

        File localFile = new File(localPath);

        RequestBody body =new MultipartBuilder("foo_bar_baz_upload_10riji")
                .type(MediaType.parse("multipart/related"))
                .addPart(
                        RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), metaData))
                .addPart(
                        RequestBody.create(MediaType.parse(mimeTypeWithFileName(fileName)), localFile)).build();

        final Request request = postRequest(url, body);

        httpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
                callback.handler(null, e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String jsonString = response.body().string();
                GoogleException error = GoogleDriveClient.this.checkResponse(response, jsonString);
                if (error!=null) {
                    callback.handler(null, error);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        GoogleDriveFile driveFile = driveFileWithJSONObject(jsonObject);
                        callback.handler(driveFile, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.handler(null, e);
                    }
                }
            }
        });
    }

    /**
     * Replaces the content of an existing file with a PUT to the upload endpoint for the file's
     * id. The metadata part is rebuilt from the GoogleDriveFile, so its title, mimeType and
     * parents are sent along with the new text.
     */
    public void updateForContent(GoogleDriveFile file, String content, final DriveFileCallback callback) {
        String url = String.format("https://www.googleapis.com/upload/drive/v2/files/%s?uploadType=multipart", file.getId());
        String metaData = stringForDriveFile(file);

        RequestBody body =new MultipartBuilder("foo_bar_baz_upload_10riji")
                .type(MediaType.parse("multipart/related"))
                .addPart(
                        RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), metaData))
                .addPart(
                        RequestBody.create(MediaType.parse("text/plain; charset=UTF-8"), content)).build();

        final Request request = putRequest(url, body);
        httpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
                callback.handler(null, e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String jsonString = response.body().string();
                GoogleException error = GoogleDriveClient.this.checkResponse(response, jsonString);
                if (error!=null) {
                    callback.handler(null, error);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        GoogleDriveFile driveFile = driveFileWithJSONObject(jsonObject);
                        callback.handler(driveFile, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.handler(null, e);
                    }
                }
            }
        });
    }

    /**
     * Same update as updateForContent, with the content streamed from localPath. The content part
     * takes the file object's own mimeType rather than one derived from a name.
     */
    public void updateForLocalFile(GoogleDriveFile file, String localPath, final DriveFileCallback callback) {
        String url = String.format("https://www.googleapis.com/upload/drive/v2/files/%s?uploadType=multipart", file.getId());
        String metaData = stringForDriveFile(file);

        File localFile = new File(localPath);

        RequestBody body =new MultipartBuilder("foo_bar_baz_upload_10riji")
                .type(MediaType.parse("multipart/related"))
                .addPart(
                        RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), metaData))
                .addPart(
                        RequestBody.create(MediaType.parse(file.getMimeType()), localFile)).build();

        final Request request = putRequest(url, body);
        httpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
                callback.handler(null, e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String jsonString = response.body().string();
                GoogleException error = GoogleDriveClient.this.checkResponse(response, jsonString);
                if (error!=null) {
                    callback.handler(null, error);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        GoogleDriveFile driveFile = driveFileWithJSONObject(jsonObject);
                        callback.handler(driveFile, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.handler(null, e);
                    }
                }
            }
        });
    }

    /**
     * Streams the media of fileId into targetPath, replacing any existing file and creating
     * missing parent directories first. A null error is reported only after the copy and close
     * finish. Each failing step reports its exception and returns, so the handler is not called a
     * second time.
     */
    public void downloadToPath(String fileId, final String targetPath, final EmptyCallback callback) {
        String url = String.format("https://www.googleapis.com/drive/v2/files/%s?alt=media", fileId);
        Request request = getRequestForURL(url);
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
                callback.handler(e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.code() == 200) {
                    InputStream inputStream = response.body().byteStream();
                    File file = new File(targetPath);
                    // The old file is removed and the parent path created before the stream is
                    // opened, since FileOutputStream throws FileNotFoundException when the
                    // directory is absent.
                    if (file.exists()) {
                        file.delete();
                    }
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        callback.handler(e);
                        return;
                    }

                    FileOutputStream fos;
                    try {
                        fos = new FileOutputStream(file);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        callback.handler(e);
                        return;
                    }
                    try {
                        // IOUtils.copy moves the bytes in buffered chunks, so memory stays flat
                        // for large files. On failure both streams are closed quietly before the
                        // error is reported.
                        IOUtils.copy(inputStream, fos);
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        IOUtils.closeQuietly(fos);
                        IOUtils.closeQuietly(inputStream);
                        callback.handler(e);
                        return;
                    }
                    callback.handler(null);
                } else {
                    // A non-200 status gives a GoogleException with only the HTTP status set, and
                    // the unread body is closed so the connection is released.
                    GoogleException e = new GoogleException();
                    e.setHttpCode(response.code());
                    response.body().close();
                    callback.handler(e);
                }
            }
        });
    }

    /**
     * Deletes a file by id with a DELETE request.
     */
    public void deleteFile(String fileId, final EmptyCallback callback) {
        String url = String.format("https://www.googleapis.com/drive/v2/files/%s", fileId);
        Request request = deleteRequestForURL(url);

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
                callback.handler(e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.code() == 200 || response.code() == 204) {
                    // On a 200 or 204 (no content, what Drive answers to a delete) status the body
                    // is read and logged. Any other status goes to the callback as a
                    // GoogleException carrying only the HTTP status.
                    Log.d("deleteFile onResponse", response.body().string());
                    callback.handler(null);
                } else {
                    GoogleException e = new GoogleException();
                    e.setHttpCode(response.code());
                    callback.handler(e);
                }
            }
        });
    }

    /**
     * Creates a folder by POSTing JSON metadata alone to the files endpoint, not the upload
     * endpoint; the folder mimeType is what makes the new item a folder.
     */
    public void createFolder(String parentId, String title, final DriveFileCallback callback) {
        //{
        //    "title": "Demo",
        //    "mimeType": "application/vnd.google-apps.folder",
        //    "parents": [{"id":"root","kind":"drive#parentReference"}]
        //}

        JSONObject postData = new JSONObject();
        try {
            postData.put("title", title);
            postData.put("mimeType", "application/vnd.google-apps.folder");
            JSONObject parentJson = new JSONObject();
            // A null parentId maps to the alias root; for example, createFolder(null, "Demo", cb)
            // posts parents [{"id":"root","kind":"drive#parentReference"}].
            parentJson.put("id", parentId!=null?parentId:"root");
            parentJson.put("kind", "drive#parentReference");
            JSONArray parents = new JSONArray();
            parents.put(parentJson);
            postData.put("parents", parents);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://www.googleapis.com/drive/v2/files";
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), postData.toString());
        final Request request = postRequest(url, body);

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
                callback.handler(null, e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String jsonString = response.body().string();
                GoogleException error = GoogleDriveClient.this.checkResponse(response, jsonString);
                if (error!=null) {
                    callback.handler(null, error);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        GoogleDriveFile driveFile = driveFileWithJSONObject(jsonObject);
                        callback.handler(driveFile, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.handler(null, e);
                    }
                }
            }
        });
    }

    /**
     * Copies the metadata fields into a GoogleDriveFile; optString fills missing keys with empty
     * strings rather than null. Parents are set only when the array exists and has entries, so a
     * file without parents keeps the GoogleDriveFile default. getJSONObject throws JSONException
     * for a non-object parent entry, and every caller reports that through its handler.
     */
    private GoogleDriveFile driveFileWithJSONObject(JSONObject jsonObject) throws JSONException {
        GoogleDriveFile file = new GoogleDriveFile();
        file.setKind(jsonObject.optString("kind"));
        file.setId(jsonObject.optString("id"));
        file.setTitle(jsonObject.optString("title"));
        file.setMimeType(jsonObject.optString("mimeType"));
        file.setDownloadUrl(jsonObject.optString("downloadUrl"));

        file.setCreatedDate(jsonObject.optString("createdDate"));
        file.setModifiedDate(jsonObject.optString("modifiedDate"));

        List<GoogleDriveParent> parents = new ArrayList<>();
        JSONArray parentsObject = jsonObject.optJSONArray("parents");
        if (parentsObject != null) {
            for (int j = 0; j < parentsObject.length(); j++) {
                JSONObject pJson = parentsObject.getJSONObject(j);
                GoogleDriveParent parent = new GoogleDriveParent();
                parent.setId(pJson.optString("id"));
                parent.setKind(pJson.optString("kind"));
                parents.add(parent);
            }
        }
        if (parents.size()>0) {
            file.setParents(parents);
        }
        return file;
    }

    /**
     * Serializes kind, id, title, mimeType and parents into the metadata part of an update.
     * org.json's put removes a key whose value is null, so null fields are left out rather than
     * written as null. Returns null if org.json throws JSONException.
     */
    private String stringForDriveFile(GoogleDriveFile file) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("kind", file.getKind());
            jsonObject.put("id", file.getId());
            jsonObject.put("title", file.getTitle());
            jsonObject.put("mimeType", file.getMimeType());

            List<GoogleDriveParent> parents = file.getParents();
            if (parents!=null && !parents.isEmpty()) {
                JSONArray jsonArray = new JSONArray();
                for (GoogleDriveParent p : parents) {
                    JSONObject pJsonObj = new JSONObject();
                    pJsonObj.put("id", p.getId());
                    pJsonObj.put("kind", p.getKind());
                    jsonArray.put(pJsonObj);
                }
                jsonObject.put("parents", jsonArray);
            }

            return jsonObject.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Maps a reply to a GoogleException, or to null when the reply is good. Only status 200 can
     * pass: its body must parse as a JSON object, and an error object inside it becomes an
     * exception with that object's code and message. A body that does not parse gets
     * UNKNOW_ERROR_CODE. Any other status, other 2xx codes included, gets HTTP_RESPONSE_ERROR_CODE
     * and the status (a 404 gives httpCode 404), and its body is not examined.
     */
    private GoogleException checkResponse(Response response, String jsonString) {
        if (response.code() == 200) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                JSONObject errorObject = jsonObject.optJSONObject("error");
                if (errorObject!=null) {
                    GoogleException e = new GoogleException();
                    e.setCode(errorObject.optInt("code"));
                    e.setMessage(errorObject.optString("message"));
                    return e;
                }
            } catch (JSONException e) {
                GoogleException ge = new GoogleException(e);
                ge.setCode(GoogleUtil.UNKNOW_ERROR_CODE);
                return ge;
            }
            return null;
        } else {
            GoogleException e = new GoogleException();
            e.setCode(GoogleUtil.HTTP_RESPONSE_ERROR_CODE);
            e.setHttpCode(response.code());
            return e;
        }
    }

    /**
     * The four builders tag each request with the current clientTag and read accessToken at build
     * time, so a token change affects only requests built afterwards. Every URL passes through
     * Settings.serverURL first.
     */
    private Request getRequestForURL(String url) {
        Request request = new Request.Builder()
                .tag(clientTag)
                .url(Settings.serverURL(url))
                .get()
                .header("Authorization", "Bearer " + accessToken)
                .build();
        return request;
    }

    private Request deleteRequestForURL(String url) {
        Request request = new Request.Builder()
                .tag(clientTag)
                .url(Settings.serverURL(url))
                .delete()
                .header("Authorization", "Bearer " + accessToken)
                .build();
        return request;
    }

    /**
     * Used for new uploads and folder creation; the caller supplies the body together with its
     * media type.
     */
    private Request postRequest(String url, RequestBody body) {
        Request request = new Request.Builder()
                .tag(clientTag)
                .url(Settings.serverURL(url))
                .post(body)
                .header("Authorization", "Bearer " + accessToken)
                .build();
        return request;
    }

    /**
     * Used for content updates, where the URL already names the target file id.
     */
    private Request putRequest(String url, RequestBody body) {
        Request request = new Request.Builder()
                .tag(clientTag)
                .url(Settings.serverURL(url))
                .put(body)
                .header("Authorization", "Bearer " + accessToken)
                .build();
        return request;
    }

    /**
     * Chooses a MIME type from the name's ending, case-sensitively. "a.zip" gives application/zip;
     * names ending in .json or .txt give text/plain; anything else, such as "a.ZIP" or
     * "photo.png", falls through to image/jpeg.
     */
    private String mimeTypeWithFileName(String fileName) {
        if (fileName.endsWith(".zip")) {
            return "application/zip";
        } else if (fileName.endsWith(".json")) {
            return "text/plain";
        } else if (fileName.endsWith(".txt")) {
            return "text/plain";
        }
        return "image/jpeg";
    }

    /**
     * Builds the metadata for a new upload: the title is fileName, and the mimeType matches the
     * type the content part gets from mimeTypeWithFileName. The single parent reference uses
     * parentId as given. Returns null if org.json throws.
     */
    private String uploadRequestBody(String parentId, String fileName) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("title", fileName);
            postData.put("mimeType", mimeTypeWithFileName(fileName));
            JSONObject parentJson = new JSONObject();
            parentJson.put("id", parentId);
            parentJson.put("kind", "drive#parentReference");
            JSONArray parents = new JSONArray();
            parents.put(parentJson);
            postData.put("parents", parents);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return postData.toString();
    }

    /**
     * Called by both token requests on success and by callers restoring a saved token; only
     * requests built after the call carry the new value.
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
    /**
     * Set by requestAccessToken, or restored by a caller before refreshAccessToken is used.
     */
    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

}
