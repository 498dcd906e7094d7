/*
 * Connects the memo table to the generic sync code. It names the ZMEMO table and the "Memo"
 * entity, and hands each downloaded JSON item to MemoDataManager for storing. It also turns a
 * cursor row into the string map that LocalDataManager wraps in a JSONObject for upload.
 */
package com.dalbevex.tenyear.model.cloud;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.model.manager.MemoDataManager;
import com.dalbevex.tenyear.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MemoCloudContext extends BaseCloudContext implements CloudEntityContext {

	@Override
	public String getTableName() {
		return "ZMEMO";
	}

	@Override
	public String getEntityName() {
		return "Memo";
	}

	@Override
	public String getSyncKey() {
		return "ZUPDATETIME";
	}

	/**
	 * Memos need no preparation before a sync pass.
	 */
	@Override
	public void beforeCloudSync() {

	}


	@Override
	public void updateForData(JSONObject item) {
		SQLiteDatabase mDatabase = DiaryApplication.getDbHelper().getWritableDatabase();
		MemoDataManager memoDataManager = new MemoDataManager(mDatabase);
		memoDataManager.updateForData(item);
	}

	@Override
	public Map<String, String> cursorToMap(Cursor cursor) {
		// Keys are lowercase column names without the Z prefix. Times and lastmodified are read as
		// longs and printed with String.valueOf, while text columns go through
		// StringUtil.toString. Z_PK and lastmodified must stay in the map because
		// SetDirtyDataSynced reads them back to clear the dirty flag.
		Map<String, String> itemMap = new HashMap<String, String>();
		itemMap.put("addtime", String.valueOf(cursor.getLong(cursor.getColumnIndex("ZADDTIME"))));
		itemMap.put("updatetime", String.valueOf(cursor.getLong(cursor.getColumnIndex("ZUPDATETIME"))));
		itemMap.put("version", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZVERSION"))));
		itemMap.put("checkstate", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZCHECKSTATE"))));
		itemMap.put("content", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZCONTENT"))));
		itemMap.put("title", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZTITLE"))));
		itemMap.put("lastmodified", String.valueOf(cursor.getLong(cursor.getColumnIndex("lastmodified"))));
		// String.valueOf on a null primary key yields the text "null", which matches no row.
		itemMap.put("Z_PK", String.valueOf(cursor.getString(cursor.getColumnIndex("Z_PK"))));
		return itemMap;
	}

}
