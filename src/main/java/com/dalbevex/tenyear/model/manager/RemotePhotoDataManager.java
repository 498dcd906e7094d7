/*
 * Keeps a local SQLite record of the photos a remote server lists and of trashed photos, in two
 * tables keyed by the same id. Callers insert rows from server JSON, mark them downloaded, prune
 * rows the server no longer lists, and read back the rows still waiting for download. Every query
 * runs on the database handed to the constructor and kept by the superclass, and each method
 * closes its cursor before it returns.
 */
package com.dalbevex.tenyear.model.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class RemotePhotoDataManager extends DbDataManager {
    private static String TABLE_NAME = "remotephoto";
    private static String TRASH_TABLE_NAME = "remotephoto_trash";

    public RemotePhotoDataManager(SQLiteDatabase db) {
        super(db);
    }

    /**
     * Empties both tables and sets pid to null on every ZPHOTO row, so no local photo stays linked
     * to a remote id after the reset.
     */
    public void clearRemotePhotoData() {
        this.db.execSQL("delete from "+TABLE_NAME);
        this.db.execSQL("delete from "+TRASH_TABLE_NAME);
        this.db.execSQL("update ZPHOTO set pid = null");
    }

    /**
     * Returns the highest stored id; max() gives one row even on an empty table, and the final 0
     * covers a cursor with no row at all.
     */
    public int getLastID() {
        Cursor c = this.db.rawQuery(String.format("select max(id) from %s", TABLE_NAME), null);
        if (c.moveToFirst()) {
            int lastId = c.getInt(0);
            c.close();
            return lastId;
        }
        c.close();
        return 0;
    }
    public int getTrashLastID() {
        Cursor c = this.db.rawQuery(String.format("select max(id) from %s", TRASH_TABLE_NAME), null);
        if (c.moveToFirst()) {
            int lastId = c.getInt(0);
            c.close();
            return lastId;
        }
        c.close();
        return 0;
    }

    /**
     * The id is an int, so it goes into the SQL as a plain number; true when at least one trash
     * row has that id.
     */
    public boolean isTrashPhotoExists(int photoid) {
        Cursor c = this.db.rawQuery(String.format("select count(1) from %s where id=%s", TRASH_TABLE_NAME, photoid), null);
        if (c.moveToFirst()) {
            int count = c.getInt(0);
            c.close();
            return count > 0;
        }
        c.close();
        return false;
    }

    public boolean isPhotoExists(int photoid) {
        Cursor c = this.db.rawQuery(String.format("select count(1) from %s where id=%s", TABLE_NAME, photoid), null);
        if (c.moveToFirst()) {
            int count = c.getInt(0);
            c.close();
            return count > 0;
        }
        c.close();
        return false;
    }

    /**
     * Missing JSON keys become 0 for numbers and an empty string for text, as optInt and optString
     * do; downloaded is stored as 1 or 0.
     */
    public void addPhoto(JSONObject photo, boolean downloaded) {
        ContentValues value = new ContentValues();
        value.put("id", photo.optInt("id"));
        value.put("name", photo.optString("name"));
        value.put("updatetime", photo.optString("updatetime"));
        value.put("size", photo.optInt("size"));
        value.put("year", photo.optInt("year"));
        value.put("month", photo.optInt("month"));
        value.put("day", photo.optInt("day"));
        value.put("diaryid", photo.optInt("diaryid"));
        value.put("downloaded", downloaded?1:0);
        this.db.insert(TABLE_NAME, null, value);
    }

    /**
     * Sets downloaded to 1 on the row with this id, which takes it out of
     * getPendingDownloadPhotos.
     */
    public void setDownloaded(String photoid) {
        ContentValues value = new ContentValues();
        value.put("downloaded", 1);
        this.db.update(TABLE_NAME, value, "id = ?", new String[] { photoid });
    }

    public void delPhoto(String photoid) {
        this.db.delete(TABLE_NAME, "id = ?", new String[] { photoid });
    }

    /**
     * Removes every photo whose id is not in the given set, the server's current list.
     */
    public void retainPhotos(Set<String> photoids) {
        // Ids are read as strings, so an id of 42 is looked up as "42" in the set.
        Cursor c = this.db.rawQuery(String.format("select id from %s", TABLE_NAME), null);
        List<String> gone = new ArrayList<String>();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            if (!photoids.contains(c.getString(0))) {
                gone.add(c.getString(0));
            }
        }
        // Deletions wait until the cursor is closed, so no row is removed while the query is still
        // being read.
        c.close();
        for (String photoid : gone) {
            delPhoto(photoid);
        }
    }


    /**
     * Same pattern as addPhoto but for the trash table, with a pid column instead of diaryid and a
     * deleted flag instead of downloaded.
     */
    public void addTrashPhoto(JSONObject photo, boolean deleted) {
        ContentValues value = new ContentValues();
        value.put("id", photo.optInt("id"));
        value.put("pid", photo.optInt("pid"));
        value.put("name", photo.optString("name"));
        value.put("updatetime", photo.optString("updatetime"));
        value.put("size", photo.optInt("size"));
        value.put("year", photo.optInt("year"));
        value.put("month", photo.optInt("month"));
        value.put("day", photo.optInt("day"));
        value.put("deleted", deleted?1:0);
        this.db.insert(TRASH_TABLE_NAME, null, value);
    }


    public List<Map<String, String>> getPendingDownloadPhotos() {
        // A NULL downloaded value counts as not downloaded, the same as 0; each row becomes a map
        // of these four columns as strings.
        Cursor c = this.db.rawQuery(String.format("select id,name,updatetime,diaryid from %s where downloaded is null or downloaded = 0", TABLE_NAME), null);
        List<Map<String, String>> photos = new ArrayList<Map<String, String>>();
        for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            Map<String, String> photo = new HashMap<String, String>();
            photo.put("id", c.getString(0));
            photo.put("name", c.getString(1));
            photo.put("updatetime", c.getString(2));
            photo.put("diaryid", c.getString(3));
            photos.add(photo);
        }
        c.close();
        return photos;
    }
}
