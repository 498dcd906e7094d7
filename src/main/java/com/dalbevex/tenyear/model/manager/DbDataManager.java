/*
 * Gives every table manager the shared database handle and two counters kept in tables: Core Data
 * style primary keys in Z_PRIMARYKEY and per-entity versions in ZCLOUDDATA. Each counter reads and
 * writes inside a transaction, which nests into any transaction the caller already holds.
 */
package com.dalbevex.tenyear.model.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the table managers: holds the database and hands out Core Data style primary keys
 * (Z_PRIMARYKEY) and per-entity local versions (ZCLOUDDATA.ZLOCALVERSION).
 */
public abstract class DbDataManager {

	/**
	 * generateVersion passes this handle to the CloudDataManager it creates, so both run in the
	 * same transaction.
	 */
	protected SQLiteDatabase db;

	public DbDataManager(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Bumps the entity's local version by one and returns the new value; the first call for an
	 * entity returns 1. Rows written locally carry it in ZVERSION, so the sync and backup ranges
	 * (0..local version) include them.
	 */
	protected int generateVersion(String entityName) {
		CloudDataManager cloudDataManager = new CloudDataManager(db);
		db.beginTransaction();
		try {
			// Local version 41 gives 42, which is written back and returned.
			int version = cloudDataManager.getLocalVersion(entityName) + 1;
			cloudDataManager.updateLocalVersion(entityName, version);
			db.setTransactionSuccessful();
			return version;
		} finally {
			// If an exception skipped setTransactionSuccessful, endTransaction rolls back and the
			// counter does not advance.
			db.endTransaction();
		}
	}

	/**
	 * Next Z_PK for the entity, Core Data style: Z_MAX + 1 of its Z_PRIMARYKEY row, written back.
	 * A new database has no rows there, so the first call inserts one with Z_MAX 1 and returns 1.
	 */
	protected int getPrimaryKeyForTable(String entityName, int zEnt) {
		db.beginTransaction();
		try {
			int pk = 1;
			Cursor cursor = db.query("Z_PRIMARYKEY", new String[]{"Z_MAX"}, "Z_NAME=?", new String[]{entityName}, null, null, null, "1");
			boolean exists = cursor.moveToFirst();
			if (exists) {
				// Z_MAX 7 gives 8, which is written back as the new Z_MAX and returned.
				pk = cursor.getInt(0) + 1;
			}
			// Closed before the write so that no cursor stays open across the update.
			cursor.close();

			ContentValues values = new ContentValues();
			values.put("Z_MAX", pk);
			if (exists) {
				db.update("Z_PRIMARYKEY", values, "Z_NAME=?", new String[]{entityName});
			} else {
				values.put("Z_ENT", zEnt);
				values.put("Z_NAME", entityName);
				values.put("Z_SUPER", 0);
				db.insert("Z_PRIMARYKEY", null, values);
			}
			db.setTransactionSuccessful();
			return pk;
		} finally {
			db.endTransaction();
		}
	}
}
