/*
 * Implements the CloudConnect sync operations on Google Drive through GoogleDriveClient: sign-in
 * with stored OAuth tokens, and upload, download, listing and delete of files named by
 * slash-separated paths. A path such as "a/b/c.txt" is resolved one component at a time with title
 * queries. Each id found is kept in _cache, under the full path or under a "parentId/name" key, so
 * later calls skip those lookups. Most Drive replies pass through processError and are then posted
 * to syncThreadHandler for file results or to uiHandler for auth results and broadcasts. author
 * must run before requestAccessToken, because the second reports to the callback the first stores.
 */
package com.dalbevex.tenyear.model.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.model.google.GoogleAuthActivity;
import com.dalbevex.tenyear.model.google.GoogleDateTime;
import com.dalbevex.tenyear.model.google.GoogleDriveChildren;
import com.dalbevex.tenyear.model.google.GoogleDriveClient;
import com.dalbevex.tenyear.model.google.GoogleDriveFile;
import com.dalbevex.tenyear.model.google.GoogleException;
import com.dalbevex.tenyear.model.google.GoogleUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Works on top of JsonCloudConnect: the need* checks, the local lookups (getFileContentWithPath,
 * getAllDataWithPath), uiHandler, syncThreadHandler and the broadcast names all come from that
 * base class.
 */
public class GoogleCloudConnect extends JsonCloudConnect implements CloudConnect {

    /**
     * Settings keys under which the access and refresh tokens are saved and read back by the
     * constructor, so a signed-in state outlives the object.
     */
    private static final String TOKEN_KEY = "google_token";
    private static final String REFRESH_TOKEN_KEY = "google_refresh_token";
    /**
     * Static, so it is computed once from Settings when the class loads. All Drive downloads
     * except downloadPhoto are written below this directory, and isInsideDir checks each target
     * against it.
     */
    private static String DownloadTempDir = Settings.getDiaryDataTempDir() + "/google";

    private GoogleDriveClient client;
    private Activity activity;
    private AuthCallback authCallback;
    /**
     * Maps a full path, a top-level name, or "parentId/name" to a Drive id. HashMap allows null
     * values, so a path that was not found can be stored as null, and get then returns null just
     * as for a missing key.
     */
    private Map<String, String> _cache = new HashMap<>();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");


    public GoogleCloudConnect(Activity activity) {
        client = new GoogleDriveClient();
        this.activity = activity;
        // Loads the tokens saved by an earlier requestAccessToken or refreshToken, so isAuthorized
        // can be true straight after construction.
        client.setAccessToken(Settings.getStringValue(TOKEN_KEY));
        client.setRefreshToken(Settings.getStringValue(REFRESH_TOKEN_KEY));
    }

    @Override
    public boolean isAuthorized() {
        if (client.getAccessToken() == null) {
            return false;
        }

        return true;
    }

    @Override
    public void author(AuthCallback callback) {
        // Kept in a field because the token exchange that ends the login flow happens later, in
        // requestAccessToken, which reports to this callback.
        authCallback = callback;
        // With no token, login is handed to GoogleAuthActivity under GOOGLE_REQUEST_CODE and the
        // callback waits for requestAccessToken. With a token, success is reported at once on the
        // caller's thread.
        if (client.getAccessToken() == null) {
            Intent i = new Intent(activity, GoogleAuthActivity.class);
            activity.startActivityForResult(i, GoogleUtil.GOOGLE_REQUEST_CODE);
        } else {
            callback.didAuthSuccess();
        }
    }

    @Override
    public void clearData() {
        // Drops the cached Drive ids together with the base class data, so the next call resolves
        // every path against Drive again.
        super.clearData();
        _cache.clear();
    }

    @Override
    public void refreshToken(final AuthCallback callback) {
        // Only the access token is replaced on success; the stored refresh token is kept. Both
        // outcomes are posted to uiHandler, not syncThreadHandler.
        client.refreshAccessToken(new GoogleDriveClient.AccessTokenCallback() {
            @Override
            public void handler(String accessToken, String refreshToken, Exception e) {
                if (e == null && accessToken != null) {
                    Settings.setStringValue(TOKEN_KEY, accessToken);
                    client.setAccessToken(accessToken);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.didAuthSuccess();
                        }
                    });
                } else {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.didAuthFailure("Google auth failed.");

                        }
                    });
                }
            }
        });
    }

    @Override
    public void resetConnect(final FinishCallback callback) {
        _cache.clear();
        client.cancelAllRequest(new FinishCallback() {
            @Override
            public void finish() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.finish();
                    }
                });
            }
        });
    }

    /**
     * Exchanges the code from the login flow for tokens, saves both in Settings and in the client,
     * and then reports to authCallback on uiHandler. authCallback is only set by author, so author
     * has to be called first.
     */
    public void requestAccessToken(String code) {
        client.requestAccessToken(code, new GoogleDriveClient.AccessTokenCallback() {
            @Override
            public void handler(String accessToken, String refreshToken, Exception e) {
                if (e == null && accessToken != null) {
                    Settings.setStringValue(TOKEN_KEY, accessToken);
                    Settings.setStringValue(REFRESH_TOKEN_KEY, refreshToken);
                    client.setAccessToken(accessToken);
                    client.setRefreshToken(refreshToken);

                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            authCallback.didAuthSuccess();
                        }
                    });
                } else {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            authCallback.didAuthFailure("Google auth failed.");

                        }
                    });
                }
            }
        });
    }

    @Override
    public void logout() {
        // Clearing the client tokens makes isAuthorized return false at once, whatever happens to
        // the stored copies.
        client.setAccessToken(null);
        client.setRefreshToken(null);
        // Removes the two token keys from the "Diary" preferences. commit writes synchronously, so
        // the keys are gone when logout returns.
        SharedPreferences sp = activity.getSharedPreferences("Diary", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(TOKEN_KEY);
        editor.remove(REFRESH_TOKEN_KEY);
        editor.commit();
    }

    @Override
    public void getFileContent(final String path, final StringCallback callback) {
        // A non-null result from the base class is passed to the callback right away on the
        // caller's thread. Only the Drive path below posts to syncThreadHandler.
        String r = getFileContentWithPath(path);
        if (r != null) {
            callback.handler(r);
        } else {
            // The path is resolved to an id, which may come from _cache. A null id makes
            // getContentsByDriveId report null, so an unknown path ends as a null result and not
            // as an error.
            fetchDriveFileIdWithPath(path, new DriveFileIdCallback() {
                @Override
                public void fetchedDriveFileId(String driveFileId) {
                    getContentsByDriveId(driveFileId, new StringCallback() {
                        @Override
                        public void handler(final String result) {
                            // Errors stopped by processError never reach this point, so in that
                            // case the callback is not called at all.
                            syncThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.handler(result);
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    @Override
    public void getFileContent(Map<String, Object> fileInfo, final FileCallback callback) {
        // fileInfo has to be one of the maps built by getAllData: "fileName" feeds the base class
        // check, and "extInfo" holds the GoogleDriveFile to download.
        final String fileName = (String)fileInfo.get("fileName");

        if(!needGetFileDataWithPath(fileName)) {
            callback.handler(null);
            return;
        }

        GoogleDriveFile driveFile = (GoogleDriveFile) fileInfo.get("extInfo");
        // The local name is the Drive title, so a title such as "../x" would point outside
        // DownloadTempDir. isInsideDir rejects that case with a null result, and no download is
        // made.
        final String target = DownloadTempDir + "/" + driveFile.getTitle();
        if (!isInsideDir(DownloadTempDir, target)) {
            callback.handler(null);
            return;
        }
        // On success the downloaded file is handed over as a File on syncThreadHandler. A 404 or
        // 204 is let through by processError, so the callback still gets the target File even if
        // nothing was written there.
        this.client.downloadToPath(driveFile.getId(), target, new GoogleDriveClient.EmptyCallback() {
            @Override
            public void handler(Exception e) {
                if (processError(e)) {
                    return;
                }

                syncThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.handler(new File(target));
                    }
                });
            }
        });
    }

    @Override
    public void uploadFile(final String path, final String content, final StringCallback callback) {
        // When the base class says no upload is needed, the path itself is returned at once, the
        // same value as a successful upload.
        if(!needUploadFileWithPathContent(path)) {
            callback.handler(path);
            return;
        }

        // createFileWithPath makes sure every parent folder exists and reports whether a file with
        // the last name already exists in that folder.
        createFileWithPath(path, new DriveFileCallback() {
            @Override
            public void fetchedDriveFile(String folderId, GoogleDriveFile driveFile) {
                // Only when a folder id came back. A null folderId means a folder could not be
                // found or created; in that case nothing is uploaded and the callback is not
                // called.
                if (folderId != null) {
                    // The file name is the last path component. For example, "notes/a.txt" gives
                    // "a.txt", which is uploaded into the folder resolved for "notes".
                    String[] ps = path.split("/");
                    String fileName = ps[ps.length - 1];
                    // A null driveFile means no file with that title exists in the folder, so a
                    // new file is created. Otherwise the existing file's content is replaced, so
                    // repeated uploads of one path do not create duplicates.
                    if (driveFile == null) {
                        client.uploadContent(folderId, fileName, content, new GoogleDriveClient.DriveFileCallback() {
                            @Override
                            public void handler(final GoogleDriveFile driveFile, Exception e) {
                                if (processError(e)) {
                                    return;
                                }

                                syncThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (driveFile != null) {
                                            callback.handler(path);
                                        } else {
                                            callback.handler(null);
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        // The callback gets the path on success, or null when the client returns
                        // no file.
                        client.updateForContent(driveFile, content, new GoogleDriveClient.DriveFileCallback() {
                            @Override
                            public void handler(final GoogleDriveFile driveFile, Exception e) {
                                if (processError(e)) {
                                    return;
                                }

                                syncThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (driveFile != null) {
                                            callback.handler(path);
                                        } else {
                                            callback.handler(null);
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            }
        });

    }

    @Override
    public void uploadFile(final String path, final File file, final StringCallback callback) {
        // Same flow as the content upload above, but the data is read from the local file's
        // absolute path instead of a string.
        if(!needUploadFileWithPathData(path)) {
            callback.handler(path);
            return;
        }

        createFileWithPath(path, new DriveFileCallback() {
            @Override
            public void fetchedDriveFile(String folderId, GoogleDriveFile driveFile) {
                if (folderId != null) {
                    String[] ps = path.split("/");
                    String fileName = ps[ps.length - 1];
                    if (driveFile == null) {
                        // Creates a new Drive file from the local file in the resolved folder.
                        client.uploadLocalFile(folderId, fileName, file.getAbsolutePath(), new GoogleDriveClient.DriveFileCallback() {
                            @Override
                            public void handler(final GoogleDriveFile driveFile, Exception e) {
                                if (processError(e)) {
                                    return;
                                }

                                syncThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (driveFile != null) {
                                            callback.handler(path);
                                        } else {
                                            callback.handler(null);
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        // Overwrites the existing Drive file's data in place; its id, and so the
                        // cached entry for the path, stays valid.
                        client.updateForLocalFile(driveFile, file.getAbsolutePath(), new GoogleDriveClient.DriveFileCallback() {
                            @Override
                            public void handler(final GoogleDriveFile driveFile, Exception e) {
                                if (processError(e)) {
                                    return;
                                }

                                syncThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (driveFile != null) {
                                            callback.handler(path);
                                        } else {
                                            callback.handler(null);
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void getAllData(String path, final ListCallback callback) {
        // A non-null list from the base class is used without a Drive request, and the path is
        // only used for that lookup.
        List r = getAllDataWithPath(path);
        if (r != null) {
            callback.handler(r);
            return;
        }

        // Queries Drive for every text/plain file, with no folder filter, so the result is one
        // list however the files are nested.
        client.list("mimeType = 'text/plain'", new GoogleDriveClient.DriveFileListCallback() {
            @Override
            public void handler(List<GoogleDriveFile> items, Exception e) {
                if (processError(e)) {
                    return;
                }

                final List<Object> result = new ArrayList<Object>();
                // An empty or missing listing still produces an empty list on syncThreadHandler,
                // never null.
                if (items == null || items.isEmpty()) {
                    syncThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.handler(result);
                        }
                    });
                    return;
                }

                // Each entry is a map with "fileName" (the title) and "extInfo" (the
                // GoogleDriveFile). getFileContent(Map, FileCallback) reads back exactly these two
                // keys.
                for (GoogleDriveFile item : items) {
                    Map<String, Object> info = new HashMap<>();
                    info.put("fileName", item.getTitle());
                    info.put("extInfo", item);
                    result.add(info);
                }

                syncThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.handler(result);
                    }
                });
            }
        });
    }

    @Override
    public void deleteFile(final String path, final StringCallback callback) {

        // When the base class says no delete is needed, the path is returned without touching
        // Drive. A real delete returns null instead.
        if(!needDeleteFileWithPath(path)) {
            callback.handler(path);
            return;
        }

        // The id is resolved through the cache first, so deleting a path that was uploaded or read
        // earlier takes no lookup requests.
        fetchDriveFileIdWithPath(path, new DriveFileIdCallback() {
            @Override
            public void fetchedDriveFileId(String driveFileId) {
                client.deleteFile(driveFileId, new GoogleDriveClient.EmptyCallback() {
                    @Override
                    public void handler(Exception e) {
                        if (processError(e)) {
                            return;
                        }

                        // Only the full-path key is dropped. Folder entries and "parentId/name"
                        // keys stay, so the next upload of this path still finds its folders.
                        _cache.remove(path);

                        syncThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.handler(null);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Deletes by Drive id with no need check and no cache update, for callers that already hold a
     * GoogleDriveFile, such as an "extInfo" entry.
     */
    public void deleteFile(GoogleDriveFile driveFile, final StringCallback callback) {
        client.deleteFile(driveFile.getId(), new GoogleDriveClient.EmptyCallback() {
            @Override
            public void handler(Exception e) {
                if (processError(e)) {
                    return;
                }

                syncThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.handler(null);
                    }
                });
            }
        });
    }

    @Override
    public void getFileData(final String path, final FileCallback callback) {

        // A null result here means the base class found no download was needed; the same null is
        // also used below for missing or refused paths.
        if(!needGetFileDataWithPath(path)) {
            callback.handler(null);
            return;
        }

        fetchDriveFileIdWithPath(path, new DriveFileIdCallback() {
            @Override
            public void fetchedDriveFileId(String driveFileId) {
                // The local copy mirrors the remote path under DownloadTempDir. For example,
                // "a/b.txt" is saved as DownloadTempDir + "/a/b.txt", while "../b.txt" fails
                // isInsideDir and is refused.
                final String target = DownloadTempDir + "/" + path;
                // A path not found on Drive, like the refusal, is posted as a null result, so the
                // callback still runs on syncThreadHandler.
                if (driveFileId == null || !isInsideDir(DownloadTempDir, target)) {
                    syncThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.handler(null);
                        }
                    });
                    return;
                }
                client.downloadToPath(driveFileId, target, new GoogleDriveClient.EmptyCallback() {
                    @Override
                    public void handler(Exception e) {
                        if (processError(e)) {
                            return;
                        }

                        syncThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.handler(new File(target));
                            }
                        });

                    }
                });
            }
        });
    }

    @Override
    public void getPhotosWithPath(String path, final ListCallback callback) {
        // The path argument is not used; every image/jpeg file on the Drive is listed.
        client.list("mimeType = 'image/jpeg'", new GoogleDriveClient.DriveFileListCallback() {
            @Override
            public void handler(List<GoogleDriveFile> items, Exception e) {
                if (processError(e)) {
                    return;
                }

                final List<Object> result = new ArrayList<Object>();
                if (items == null || items.isEmpty()) {
                    syncThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.handler(result);
                        }
                    });
                    return;
                }

                // Builds the same fileName and extInfo map as getAllData, plus "mtime" as a
                // decimal string.
                for (GoogleDriveFile item : items) {
                    Map<String, Object> info = new HashMap<>();
                    info.put("fileName", item.getTitle());
                    info.put("extInfo", item);
                    // modification time in seconds
                    info.put("mtime", String.valueOf(new GoogleDateTime(item.getModifiedDate()).getValue() / 1000));
                    result.add(info);
                }

                syncThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.handler(result);
                    }
                });
            }
        });
    }

    @Override
    public void downloadPhoto(Object photo, String path, final FinishCallback callback) {
        // photo has to be one of the maps from getPhotosWithPath; its "extInfo" GoogleDriveFile
        // supplies the id.
        Map<String, Object> ph = (Map<String, Object>) photo;
        GoogleDriveFile file = (GoogleDriveFile) ph.get("extInfo");
        // The caller's path is used as the target without the DownloadTempDir check that the other
        // downloads make.
        client.downloadToPath(file.getId(), path, new GoogleDriveClient.EmptyCallback() {
            @Override
            public void handler(Exception e) {
                if (processError(e)) {
                    return;
                }

                syncThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.finish();
                    }
                });
            }
        });
    }

    /**
     * Carries a resolved Drive id, or null when a component could not be found or created.
     */
    private interface DriveFileIdCallback {
        void fetchedDriveFileId(String fileId);
    }

    /**
     * folderId is the folder that holds or will hold the file; driveFile is null when no file with
     * that title exists there yet.
     */
    private interface DriveFileCallback {
        void fetchedDriveFile(String folderId, GoogleDriveFile driveFile);
    }

    // Returns true when the target path lies inside the given directory.
    private static boolean isInsideDir(String baseDir, String target) {
        try {
            // Canonical paths resolve "..", "." and symbolic links. For example, DownloadTempDir +
            // "/../x" becomes a path outside the base and is rejected.
            String base = new File(baseDir).getCanonicalPath();
            String resolved = new File(target).getCanonicalPath();
            // The separator is added so that a sibling like ".../google2/x" does not pass as
            // inside ".../google". The base directory itself also fails the test.
            return resolved.startsWith(base + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside, so the caller refuses the
            // download.
            return false;
        }
    }

    // Escapes a value for use inside a quoted Drive query string.
    private static String escapeQueryValue(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the added escapes are not escaped
        // again. For example, it's becomes it\'s inside title='...'.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private void createFileWithPath(final String path, final DriveFileCallback callback) {

        // A cached id for the full path skips all folder lookups: the file is fetched by id, and
        // its first parent is taken as the folder.
        if (_cache.get(path) != null) {
            client.getDriveFile(_cache.get(path), new GoogleDriveClient.DriveFileCallback() {
                @Override
                public void handler(GoogleDriveFile driveFile, Exception e) {
                    if (processError(e)) {
                        return;
                    }

                    if (driveFile != null) {
                        // A file with no parents gives no folder id; the method then returns
                        // without calling the callback.
                        if (driveFile.getParents() == null || driveFile.getParents().isEmpty()) {
                            return;
                        }

                        String folderId = driveFile.getParents().get(0).getId();
                        callback.fetchedDriveFile(folderId, driveFile);
                    } else {
                        // cached id is stale, look the file up again
                        _cache.remove(path);
                        // The second call finds no cache entry for the path, so it takes the
                        // folder-walk branch below and cannot loop on the same stale id.
                        createFileWithPath(path, callback);
                    }
                }
            });
        } else {
            // For example, "a/b/c.txt" splits into ["a", "b", "c.txt"]: createFolder ensures "a"
            // and "b" exist, and the title "c.txt" is then searched in b's folder.
            final String[] pathComponents = path.split("/");
            createFolder(pathComponents, 0, null, new DriveFileIdCallback() {
                @Override
                public void fetchedDriveFileId(final String folderId) {
                    String title = pathComponents[pathComponents.length - 1];
                    // Only the first child with that title is used, so when Drive holds duplicate
                    // titles, which one is updated depends on the listing order.
                    client.childrenList(folderId, String.format("title='%s'", escapeQueryValue(title)), new GoogleDriveClient.DriveChildrenListCallback() {
                        @Override
                        public void handler(List<GoogleDriveChildren> items, Exception e) {
                            if (processError(e)) {
                                return;
                            }

                            // processError lets a 404 or 204 through with e still set; these cases
                            // are reported as "no file yet", so a new file is uploaded.
                            if (e == null) {
                                if (items == null || items.isEmpty()) {
                                    callback.fetchedDriveFile(folderId, null);
                                } else {
                                    // A children entry carries only an id, so the full
                                    // GoogleDriveFile is fetched before it can be updated.
                                    GoogleDriveChildren item = items.get(0);

                                    client.getDriveFile(item.getId(), new GoogleDriveClient.DriveFileCallback() {
                                        @Override
                                        public void handler(GoogleDriveFile driveFile, Exception e) {
                                            if (processError(e)) {
                                                return;
                                            }

                                            // A listed child that cannot be fetched (404) is
                                            // taken as missing, so a new file is uploaded.
                                            if (driveFile != null) {
                                                _cache.put(path, driveFile.getId());
                                            }
                                            callback.fetchedDriveFile(folderId, driveFile);
                                        }
                                    });
                                }
                            } else {
                                callback.fetchedDriveFile(folderId, null);
                            }
                        }
                    });
                }
            });
        }
    }

    // Creates every folder of the path except the last component (the file name).
    private void createFolder(final String[] pathComponents, final int i, final String parentId, final DriveFileIdCallback callback) {
        // A null or empty array reports the parentId passed in, which is null on the first call.
        if (pathComponents != null && pathComponents.length != 0) {
            // Stops before the last component, because that one is the file name. Walking
            // "a/b/c.txt", i = 2 is reached with b's id as parentId, and that id is returned.
            if (i >= pathComponents.length - 1) {
                callback.fetchedDriveFileId(parentId);
            } else {
                // Each level waits for its parent's id before recursing, so folders are created
                // strictly from the top down.
                createFolder(parentId, pathComponents[i], new DriveFileIdCallback() {
                    @Override
                    public void fetchedDriveFileId(String driveId) {
                        if (driveId == null) {
                            callback.fetchedDriveFileId(null);
                        } else {
                            createFolder(pathComponents, i + 1, driveId, callback);
                        }
                    }
                });
            }
        } else {
            callback.fetchedDriveFileId(parentId);
        }
    }

    private void createFolder(final String parentId, final String path, final DriveFileIdCallback callback) {

        if (path == null) {
            callback.fetchedDriveFileId(parentId);
        } else {
            // The key joins the parent id and the name. At the top level parentId is null, and
            // Java string concatenation turns it into "null/a", which differs from the bare-name
            // key fetchDriveId uses for the same folder.
            final String cacheKey = parentId + "/" + path;
            // A cached folder id is returned synchronously with no request.
            if (_cache.get(cacheKey) != null) {
                callback.fetchedDriveFileId(_cache.get(cacheKey));
            } else {
                // An existing folder with this title is reused, and it is created only when the
                // lookup finds nothing. Repeated uploads therefore do not create duplicate
                // folders.
                fetchDriveId(parentId, path, new DriveFileIdCallback() {
                    @Override
                    public void fetchedDriveFileId(String result) {
                        if (result != null) {
                            _cache.put(cacheKey, result);
                            callback.fetchedDriveFileId(result);
                        } else {
                            // The new folder's id is cached at once, so sibling files uploaded
                            // later skip both the lookup and the create.
                            client.createFolder(parentId, path, new GoogleDriveClient.DriveFileCallback() {
                                @Override
                                public void handler(GoogleDriveFile driveFile, Exception e) {
                                    if (processError(e)) {
                                        return;
                                    }

                                    if (driveFile != null) {
                                        _cache.put(cacheKey, driveFile.getId());
                                        callback.fetchedDriveFileId(driveFile.getId());
                                    } else {
                                        callback.fetchedDriveFileId(null);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    private void fetchDriveFileIdWithPath(final String path, final DriveFileIdCallback callback) {
        // A hit returns synchronously. A stored null falls through to a new lookup, because get
        // returns null for it as well.
        if (_cache.get(path) != null) {
            callback.fetchedDriveFileId(_cache.get(path));
        } else {
            // Unlike createFileWithPath, every component is looked up, the last one included, and
            // nothing is created. A missing component ends the walk with null.
            String[] pathComponents = path.split("/");
            getFile(pathComponents, 0, null, new DriveFileIdCallback() {
                @Override
                public void fetchedDriveFileId(String driveFileId) {
                    // The result is stored even when it is null. The stale entry removed by
                    // createFileWithPath is added again here under the same full-path key.
                    _cache.put(path, driveFileId);
                    callback.fetchedDriveFileId(driveFileId);
                }
            });
        }
    }

    /**
     * For ["a", "b.txt"], "a" is looked up with no parent, then "b.txt" inside a's id, and that
     * last id is the result.
     */
    private void getFile(final String[] pathComponents, final int i, final String parentId, final DriveFileIdCallback callback) {
        if (pathComponents != null && pathComponents.length != 0) {
            // At the last component the lookup's result is passed straight to the caller's
            // callback.
            if (i >= pathComponents.length - 1) {
                fetchDriveId(parentId, pathComponents[i], callback);
            } else {
                fetchDriveId(parentId, pathComponents[i], new DriveFileIdCallback() {
                    @Override
                    public void fetchedDriveFileId(String driveId) {
                        if (driveId == null) {
                            callback.fetchedDriveFileId(null);
                        } else {
                            getFile(pathComponents, i + 1, driveId, callback);
                        }
                    }
                });
            }
        } else {
            callback.fetchedDriveFileId(null);
        }
    }

    private void fetchDriveId(final String parentId, final String path, final DriveFileIdCallback callback) {

        if (parentId == null) {
            // At the top level the bare name is the cache key, so a top-level name shares key
            // space with full paths that have no slash.
            if (_cache.get(path) != null) {
                callback.fetchedDriveFileId(_cache.get(path));
            } else {
                // With no parent, the title query is not limited to a folder, and the first file
                // returned with that title is used.
                client.list(String.format("title='%s'", escapeQueryValue(path)), new GoogleDriveClient.DriveFileListCallback() {
                    @Override
                    public void handler(List<GoogleDriveFile> items, Exception e) {
                        if (processError(e)) {
                            return;
                        }

                        if (items != null && items.size() > 0) {
                            GoogleDriveFile file = items.get(0);

                            _cache.put(path, file.getId());
                            callback.fetchedDriveFileId(file.getId());
                        } else {
                            callback.fetchedDriveFileId(null);
                        }
                    }
                });
            }
        } else {
            // Below the top level, a lookup is scoped to children of parentId and cached under
            // "parentId/name".
            final String cacheKey = parentId + "/" + path;
            if (_cache.get(cacheKey) != null) {
                callback.fetchedDriveFileId(_cache.get(cacheKey));
            } else {
                client.childrenList(parentId, String.format("title='%s'", escapeQueryValue(path)), new GoogleDriveClient.DriveChildrenListCallback() {
                    @Override
                    public void handler(List<GoogleDriveChildren> items, Exception e) {
                        if (processError(e)) {
                            return;
                        }

                        // As in createFileWithPath, a 404 or 204 let through by processError is
                        // reported as not found (null).
                        if (e == null) {
                            if (items == null || items.isEmpty()) {
                                callback.fetchedDriveFileId(null);
                            } else {
                                GoogleDriveChildren item = items.get(0);

                                _cache.put(cacheKey, item.getId());
                                callback.fetchedDriveFileId(item.getId());
                            }
                        } else {
                            callback.fetchedDriveFileId(null);
                        }
                    }
                });
            }
        }
    }

    private void getContentsByDriveId(String driveId, final StringCallback stringCallback) {
        if (driveId == null) {
            stringCallback.handler(null);
        } else {
            client.downloadContent(driveId, new GoogleDriveClient.FileContentCallback() {
                @Override
                public void handler(String result, Exception e) {
                    if (processError(e)) {
                        return;
                    }

                    // A 404 or 204 from processError arrives here with e set and is reported as
                    // null content. A null driveId is also reported as null, on the caller's
                    // thread.
                    if (e == null) {
                        stringCallback.handler(result);
                    } else {
                        stringCallback.handler(null);
                    }
                }
            });
        }
    }

    // Returns true when the error stops the operation; 404 and 204 are let through.
    private boolean processError(Exception e) {
        // No error means the operation continues; callers then treat a null result as "not found".
        if (e == null) {
            return false;
        }

        // Both the error's own code and its HTTP status are checked, because either one may carry
        // the value.
        if (e instanceof GoogleException) {
            GoogleException googleException = (GoogleException) e;
            int code = googleException.getCode();
            int httpCode = googleException.getHttpCode();
            // An expired or revoked token stops the operation and broadcasts
            // BROADCAST_INVALID_CREDENTIALS on uiHandler. The caller's callback is not called.
            if (httpCode == 401 || code == 401) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        DiaryApplication.getLocalBroadcastManager().sendBroadcast(new Intent(BROADCAST_INVALID_CREDENTIALS));
                    }
                });
                return true;
            } else if (httpCode == 404 || code == 404) {
                return false;
            } else if (httpCode == 204 || code == 204) {
                return false;
            } else {
                // Every other Google error, and below it every non-Google exception, broadcasts
                // BROADCAST_SYNC_ERROR and stops the operation.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        DiaryApplication.getLocalBroadcastManager().sendBroadcast(new Intent(BROADCAST_SYNC_ERROR));
                    }
                });
                return true;
            }
        } else {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    DiaryApplication.getLocalBroadcastManager().sendBroadcast(new Intent(BROADCAST_SYNC_ERROR));
                }
            });
            return true;
        }
    }
}
