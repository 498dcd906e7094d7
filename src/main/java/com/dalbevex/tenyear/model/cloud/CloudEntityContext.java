/*
 * Declares everything the sync code calls on a synced entity. For the file-based sync the order
 * matters: reset first, then the version and sync type setters, and only then does
 * calcProcessPasent give meaningful progress.
 */
package com.dalbevex.tenyear.model.cloud;

import android.database.Cursor;

import java.util.Map;

import org.json.JSONObject;

/**
 * Binds one synced entity (a table and its entity name) to the sync code: how its rows are read
 * into maps and how server items are stored. The version and progress members serve the
 * file-based sync in CloudManager; BaseCloudContext implements them.
 */
public interface CloudEntityContext {

	/**
	 * What the file-based sync does with an entity after comparing versions.
	 */
	enum SyncType {
		/**
		 * In BaseCloudContext a merge reports download progress and then upload progress, each
		 * filling half of the total.
		 */
		SyncTypeMerge, SyncTypeUpload, SyncTypeDownload
	}

	String getTableName();

	String getEntityName();

	/**
	 * Column holding the version of each row.
	 */
	String getVersionKey();

	/**
	 * Column used as the sync key; DiaryCloudContext uses ZVERSION, the same column as its version
	 * key.
	 */
	String getSyncKey();

	/**
	 * Preparation run before a sync.
	 */
	void beforeCloudSync();

	/**
	 * Stores one item received from the server.
	 */
	void updateForData(JSONObject item);

	/**
	 * One row as the map that is sent to the server; it keeps lastmodified and Z_PK under these
	 * names.
	 */
	Map<String, String> cursorToMap(Cursor cursor);

	/**
	 * Clears the per-sync state before a new sync of this entity.
	 */
	void reset();

	/**
	 * Progress of this entity's sync, 0 to 1.
	 */
	float getProcessPasent();

	/**
	 * Recomputes getProcessPasent from the download index reached and the upload base version.
	 */
	void calcProcessPasent(int downloadIndex, int uploadBase);

	void setLocalVersion(int localVersion);

	int getLocalVersion();

	void setCloudVersion(int cloudVersion);

	void setLastUpdateVersion(int lastUpdateVersion);

	void setSyncType(SyncType syncType);

	/**
	 * Remote folder, two path segments, that holds the file of this version.
	 */
	String getFolderWithVersion(int version);
}
