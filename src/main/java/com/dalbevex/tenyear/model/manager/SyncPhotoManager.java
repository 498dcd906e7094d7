/*
 * Holds one process-wide queue of photo ids to add and to delete, tagged with an identifier, and
 * persists it as JSON under the "syncphoto" setting. The single instance reads that setting when
 * it is created; addPhoto, delPhoto and resetForNewId change only memory until save() writes it
 * back.
 */
package com.dalbevex.tenyear.model.manager;

import com.dalbevex.tenyear.common.Settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncPhotoManager {
    private static SyncPhotoManager instance = new SyncPhotoManager();
    public static SyncPhotoManager getInstance(){ return instance; }
    private SyncPhotoManager(){ load(); }

    private String identifier;
    private List<String> addlist = new ArrayList<String>();
    private List<String> dellist = new ArrayList<String>();

    private void load() {
        String data = Settings.getStringValue("syncphoto");
        // With no stored value the lists stay empty and identifier stays null; a stored value
        // without an identifier key gives an empty string, since optString returns "" for a
        // missing key.
        if (data != null && data.length() > 0) {
            try {
                JSONObject json = new JSONObject(data);
                identifier = json.optString("identifier");

                JSONArray addarray = json.optJSONArray("addlist");
                if (addarray != null) {
                    for (int i = 0; i < addarray.length(); i++) {
                        String id = addarray.optString(i);
                        this.addlist.add(id);
                    }
                }

                JSONArray delarray = json.optJSONArray("dellist");
                if (delarray != null) {
                    for (int i = 0; i < delarray.length(); i++) {
                        String id = delarray.optString(i);
                        this.dellist.add(id);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void save() {
        JSONObject data = new JSONObject();
        if (identifier != null) {
            try {
                data.put("identifier", identifier);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Empty lists are left out of the JSON, and load() reads a missing array as empty, so the
        // round trip keeps them empty.
        if (!addlist.isEmpty()) {
            JSONArray ids = new JSONArray();
            for (String id : addlist) {
                ids.put(id);
            }
            try {
                data.put("addlist", ids);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!dellist.isEmpty()) {
            JSONArray ids = new JSONArray();
            for (String id : dellist) {
                ids.put(id);
            }
            try {
                data.put("dellist", ids);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Settings.setStringValue("syncphoto", data.toString());
    }

    /**
     * Clears both queues and switches identifier in memory only; call save() to keep the change.
     */
    public void resetForNewId(String newid) {
        this.addlist.clear();
        this.dellist.clear();
        this.identifier = newid;
    }

    public void addPhoto(String photoid) {
        // Null and repeated ids are ignored, so each id appears at most once.
        if (photoid != null && !addlist.contains(photoid)) {
            addlist.add(photoid);
        }
    }

    /**
     * Deleting also takes the id off the add list: adding "7" and then deleting it leaves "7" only
     * in dellist.
     */
    public void delPhoto(String photoid) {
        if (photoid != null && !dellist.contains(photoid)) {
            dellist.add(photoid);
        }
        if (photoid != null && addlist.contains(photoid)) {
            addlist.remove(photoid);
        }
    }

    public boolean haveDel() {
        return !dellist.isEmpty();
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Returns the live list, not a copy, so a caller that edits it changes what save() writes.
     */
    public List<String> getAddlist() {
        return addlist;
    }

    public List<String> getDellist() {
        return dellist;
    }

    public boolean isPhotoDeleted(String idstr) {
        if (dellist == null || dellist.isEmpty()) return false;
        for (String id: dellist) {
            if (id.equals(idstr)) {
                return true;
            }
        }
        return false;
    }
}
