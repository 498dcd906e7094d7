/*
 * Reads and writes the two version counters that drive sync. Both writers use the same
 * update-or-insert pattern. An inserted row sets the other counter to 0, so getVersion reads the
 * same value before and after the insert. The row's Z_PK comes from the CloudData entry in
 * Z_PRIMARYKEY.
 */
package com.dalbevex.tenyear.model.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Per-entity sync versions in ZCLOUDDATA, one row per entity name: ZLOCALVERSION is the newest
 * local version, ZLASTUPDATEVERSION the version at the last finished sync. A missing row reads as 0.
 */
public class CloudDataManager extends DbDataManager {

	private static final String TABLE_NAME = "ZCLOUDDATA";
	private static final String ENTITY_NAME = "CloudData";
	/**
	 * Z_ENT recorded in Z_PRIMARYKEY for this table's key counter; the rows themselves get Z_ENT
	 * 0.
	 */
	private static final int PK_Z_ENT = 1;

	public CloudDataManager(SQLiteDatabase db) {
		super(db);
	}

	public int getLocalVersion(String entityName) {
		return getVersion("ZLOCALVERSION", entityName);
	}

	public int getLastVersion(String entityName) {
		return getVersion("ZLASTUPDATEVERSION", entityName);
	}

	/**
	 * Inserts the entity's row (last update version 0) when it does not exist yet.
	 */
	public void updateLocalVersion(String entityName, int version) {
		ContentValues values = new ContentValues();
		values.put("ZLOCALVERSION", version);
		// When called from generateVersion this check and the write below run inside its
		// transaction, so they form one unit.
		if (isHaveEntity(entityName)) {
			this.db.update(TABLE_NAME, values, "ZENTITYNAME=?", new String[]{entityName});
		} else {
			// getPrimaryKeyForTable opens its own transaction. Nested in a caller's transaction,
			// it commits or rolls back together with the outer one.
			values.put("Z_PK", getPrimaryKeyForTable(ENTITY_NAME, PK_Z_ENT));
			values.put("Z_ENT", 0);
			values.put("Z_OPT", 0);
			values.put("ZLASTUPDATEVERSION", 0);
			values.put("ZENTITYNAME", entityName);
			this.db.insert(TABLE_NAME, null, values);
		}
	}

	/**
	 * Inserts the entity's row (local version 0) when it does not exist yet.
	 */
	public void updateLastVersion(String entityName, int version) {
		ContentValues values = new ContentValues();
		values.put("ZLASTUPDATEVERSION", version);
		if (isHaveEntity(entityName)) {
			this.db.update(TABLE_NAME, values, "ZENTITYNAME=?", new String[]{entityName});
		} else {
			values.put("Z_PK", getPrimaryKeyForTable(ENTITY_NAME, PK_Z_ENT));
			values.put("Z_ENT", 0);
			values.put("Z_OPT", 0);
			values.put("ZLOCALVERSION", 0);
			values.put("ZENTITYNAME", entityName);
			this.db.insert(TABLE_NAME, null, values);
		}
	}

	private int getVersion(String column, String entityName) {
		// Limit "1" stops after the first matching row.
		Cursor c = this.db.query(TABLE_NAME, new String[]{column}, "ZENTITYNAME=?", new String[]{entityName}, null, null, null, "1");
		int version = 0;
		// An entity without a row leaves version at 0, which is why its first generated version is
		// 1.
		if (c.moveToFirst()) {
			version = c.getInt(0);
		}
		c.close();
		return version;
	}

	private boolean isHaveEntity(String entityName) {
		// count(1) always returns exactly one row, so the count alone decides.
		Cursor c = this.db.query(TABLE_NAME, new String[]{"count(1)"}, "ZENTITYNAME=?", new String[]{entityName}, null, null, null, null);
		boolean result = false;
		if (c.moveToFirst()) {
			result = c.getInt(0) > 0;
		}
		c.close();
		return result;
	}
}
