/*
 * Wraps one entry of the server's file list. It is built once from its JSON object and then read
 * only through getters.
 */
package com.dalbevex.tenyear.model.rijicloud;

import org.json.JSONObject;

/**
 * One file stored on the server, as the files API describes it: its id, its name (the asset name
 * the app uploaded it under), the server id of its diary, its size in bytes, its time in epoch
 * seconds and its download address.
 */
public class RijiFile {
    private int fileId;
    private String fileName;
    private int diaryId;
    private long size;
    private long mtime;
    private String url;

    public static RijiFile FileWithJSONObject(JSONObject obj) {
        // Missing keys leave 0 or an empty string, as the org.json opt methods return them, so a
        // partial entry still yields an object.
        RijiFile file = new RijiFile();
        file.fileId = obj.optInt("id");
        file.fileName = obj.optString("filename");
        file.diaryId = obj.optInt("diaryid");
        file.size = obj.optLong("size");
        file.mtime = obj.optLong("mtime");
        file.url = obj.optString("url");
        return file;
    }

    public int getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public int getDiaryId() {
        return diaryId;
    }

    public long getSize() {
        return size;
    }

    public long getMtime() {
        return mtime;
    }

    public String getUrl() {
        return url;
    }
}
