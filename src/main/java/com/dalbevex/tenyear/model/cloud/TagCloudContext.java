/*
 * Connects the tag table to the generic sync code. It names the ZDIARYTAG table and the "DiaryTag"
 * entity, and hands each downloaded JSON item to TagDataManager for storing. It also maps a cursor
 * row to the string map that LocalDataManager turns into a JSONObject for upload; the pre-sync
 * hook does nothing.
 */
package com.dalbevex.tenyear.model.cloud;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.model.manager.TagDataManager;
import com.dalbevex.tenyear.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TagCloudContext extends BaseCloudContext implements CloudEntityContext {

	@Override
	public String getTableName() {
		return "ZDIARYTAG";
	}

	@Override
	public String getEntityName() {
		return "DiaryTag";
	}

	@Override
	public String getSyncKey() {
		return "ZVERSION";
	}

	/**
	 * Tags need no preparation before a sync pass.
	 */
	@Override
	public void beforeCloudSync() {

	}


	@Override
	public void updateForData(JSONObject item) {
		SQLiteDatabase mDatabase = DiaryApplication.getDbHelper().getWritableDatabase();
		TagDataManager tagDataManager = new TagDataManager(mDatabase);
		tagDataManager.updateForData(item);
	}

	@Override
	public Map<String, String> cursorToMap(Cursor cursor) {
		// Text columns go through StringUtil.toString, while add time and lastmodified are read as
		// longs. Z_PK and lastmodified are included because SetDirtyDataSynced needs both to clear
		// the dirty flag on exactly the rows that were uploaded.
		Map<String, String> itemMap = new HashMap<String, String>();
		itemMap.put("delflag", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZDELFLAG"))));
		itemMap.put("version", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZVERSION"))));
		itemMap.put("addtime", String.valueOf(cursor.getLong(cursor.getColumnIndex("ZADDTIME"))));
		itemMap.put("tagname", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZTAGNAME"))));
		itemMap.put("dispname", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZDISPNAME"))));
		itemMap.put("lastmodified", String.valueOf(cursor.getLong(cursor.getColumnIndex("lastmodified"))));
		itemMap.put("Z_PK", String.valueOf(cursor.getString(cursor.getColumnIndex("Z_PK"))));

		return itemMap;
	}

}
