/*
 * Declares the contract a cloud storage backend implements for sync: authorization and token
 * refresh; reading, uploading and deleting files by path; listing and downloading photos; and
 * pushing version and data. Most operations report through the small callback interfaces below
 * rather than return values. Only isAuthorized, isSyncLocalData and syncGetFileContent return a
 * result directly. The three string constants are broadcast action names for sync outcomes, each
 * equal to its own field name.
 */
package com.dalbevex.tenyear.model.cloud;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public interface CloudConnect {
    String BROADCAST_SYNC_ASSET_NOTFOUND = "BROADCAST_SYNC_ASSET_NOTFOUND";
    String BROADCAST_SYNC_ERROR = "BROADCAST_SYNC_ERROR";
    String BROADCAST_INVALID_CREDENTIALS = "BROADCAST_INVALID_CREDENTIALS";

    /**
     * Reports a failure as a String, not an exception.
     */
    interface AuthCallback {
        void didAuthSuccess();

        void didAuthFailure(String e);
    }

    interface ListCallback {
        void handler(List<Object> list);
    }


    interface FinishCallback {
        void finish();
    }

    interface StringCallback {
        void handler(String result);
    }

    interface JSONCallback {
        void handler(JSONObject result, String isLocalBroken);
    }

    interface FileCallback {
        void handler(File file);
    }

    //============================Auth===================================================================
    boolean isAuthorized();

    void logout();

    void author(AuthCallback authCallback);

    void refreshToken(AuthCallback authCallback);

    //============================Auth-End================================================================
    void resetConnect(FinishCallback finish);

    void clearData();

    void getPhotosWithPath(String path, ListCallback callback);

    void getFileContent(String path, StringCallback stringCallback);

    /**
     * Returns the content to the caller, unlike the callback form of getFileContent.
     */
    String syncGetFileContent(String path);

    void uploadFile(String path, String content, StringCallback stringCallback);

    /**
     * Overload that uploads a local File instead of string content.
     */
    void uploadFile(String dPath, File file, StringCallback result);

    /**
     * Overload that takes a parameter map and delivers a File instead of text.
     */
    void getFileContent(final Map<String, Object> params, final FileCallback callback);

    void deleteFile(String diaryPath, StringCallback stringCallback);

    void preProcessWithHandle(final FinishCallback handle);

    boolean isSyncLocalData(String dataPath);

    void pushVersion(JSONObject json);

    void pushRemoteData(JSONArray jsonArray, String dataPath);

    void getAllData(String allPath, ListCallback stringCallback);

    void downloadPhoto(Object photoObject, String dir, FinishCallback callback);

    void getFileData(String str, FileCallback callback);
}
