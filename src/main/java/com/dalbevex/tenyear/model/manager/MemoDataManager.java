/*
 * Reads memos for display and applies memos received from the server. A lookup by ZADDTIME decides
 * between update and insert, and a new row gets its Z_PK from the Memo counter in Z_PRIMARYKEY.
 */
package com.dalbevex.tenyear.model.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Memos in ZMEMO. ZADDTIME is the key that matches server memos to local rows; rows from the
 * server are stored with dirty=0.
 */
public class MemoDataManager extends DbDataManager {

	/**
	 * Z_ENT for the Memo key counter in Z_PRIMARYKEY; inserted memo rows still store Z_ENT 0.
	 */
	private static final int PK_Z_ENT = 7;
	public static final String TABLE_NAME = "ZMEMO";
	public static final String ENTITY_NAME = "Memo";

	public MemoDataManager(SQLiteDatabase db) {
		super(db);
	}

	public int getMemoCount() {
		// count(1) yields exactly one row, so the count is 0 only for an empty table.
		Cursor c = this.db.query(TABLE_NAME, new String[]{"count(1)"}, null, null, null, null, null, null);
		int count = 0;
		if (c.moveToFirst()) {
			count = c.getInt(0);
		}
		c.close();
		return count;
	}

	/**
	 * Every memo, most recently updated first, with keys pk, title, content, checkstate, addtime
	 * and updatetime.
	 */
	public List<Map<String, String>> getMemoList() {
		// Values are read with getString, so numeric columns come back as decimal text and NULL
		// columns as null map values.
		Cursor c = this.db.query(TABLE_NAME, new String[]{"Z_PK", "ZTITLE", "ZCONTENT", "ZCHECKSTATE", "ZADDTIME", "ZUPDATETIME"},
				null, null, null, null, "ZUPDATETIME desc", null);
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// On an empty result moveToFirst fails, isAfterLast is true and the loop adds nothing.
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("pk", c.getString(0));
			map.put("title", c.getString(1));
			map.put("content", c.getString(2));
			map.put("checkstate", c.getString(3));
			map.put("addtime", c.getString(4));
			map.put("updatetime", c.getString(5));
			list.add(map);
		}
		c.close();
		return list;
	}

	/**
	 * An update applies only when the local lastmodified is NULL or not later than the incoming
	 * one. A memo not found locally is inserted with the server's add time.
	 */
	public void updateForData(JSONObject data) {
		// optString gives "" for a missing key and optLong and optInt give 0, so a partial item
		// still writes every column.
		String addtime = data.optString("addtime");
		String lastmodified = data.optString("lastmodified");
		ContentValues values = new ContentValues();
		values.put("ZUPDATETIME", data.optLong("updatetime"));
		values.put("ZVERSION", data.optInt("version"));
		values.put("ZCHECKSTATE", data.optString("checkstate"));
		values.put("ZCONTENT", data.optString("content"));
		values.put("ZTITLE", data.optString("title"));
		values.put("lastmodified", lastmodified);
		values.put("dirty", 0);
		// An item without addtime looks up the empty string as ZADDTIME, and an insert stores it
		// the same way.
		if (isHaveMemo(addtime)) {
			// When the local row is newer the update matches no rows, and the item is dropped
			// without an error.
			this.db.update(TABLE_NAME, values, "ZADDTIME=? and (lastmodified <= ? or lastmodified is null)", new String[]{addtime, lastmodified});
		} else {
			// The key is taken in its own transaction before the insert, so unless an outer
			// transaction rolls back, the counter stays advanced even if the insert fails.
			values.put("Z_PK", getPrimaryKeyForTable(ENTITY_NAME, PK_Z_ENT));
			values.put("Z_ENT", 0);
			values.put("Z_OPT", 0);
			values.put("ZADDTIME", addtime);
			this.db.insert(TABLE_NAME, null, values);
		}
	}

	private boolean isHaveMemo(String addtime) {
		Cursor c = this.db.query(TABLE_NAME, new String[]{"count(1)"}, "ZADDTIME=?", new String[]{addtime}, null, null, null, "1");
		boolean result = false;
		if (c.moveToFirst()) {
			result = c.getInt(0) > 0;
		}
		c.close();
		return result;
	}
}
