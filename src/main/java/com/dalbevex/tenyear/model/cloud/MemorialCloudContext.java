/*
 * Connects the memorial table to the generic sync code. It names the ZMEMORIAL table and the
 * "Memorial" entity, and sends each downloaded JSON item to MemorialDataManager. Before a sync
 * pass it calls MemorialDataManager.updateNoMidMemorialToDirty, unlike the memo, month-plan and
 * tag contexts, whose hook does nothing. cursorToMap builds the upload map, including the ZMID
 * column under "mid".
 */
package com.dalbevex.tenyear.model.cloud;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.model.manager.MemorialDataManager;
import com.dalbevex.tenyear.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MemorialCloudContext extends BaseCloudContext implements CloudEntityContext {

	@Override
	public String getTableName() {
		return "ZMEMORIAL";
	}

	@Override
	public String getEntityName() {
		return "Memorial";
	}

	@Override
	public String getSyncKey() {
		return "ZVERSION";
	}

	/**
	 * Runs on a fresh writable-database manager each call; its effect on which rows count as dirty
	 * decides what GetDirtyData picks up next.
	 */
	@Override
	public void beforeCloudSync() {
		SQLiteDatabase mDatabase = DiaryApplication.getDbHelper().getWritableDatabase();
		MemorialDataManager memorialDataManager = new MemorialDataManager(mDatabase);
		memorialDataManager.updateNoMidMemorialToDirty();
	}


	@Override
	public void updateForData(JSONObject item) {
		SQLiteDatabase mDatabase = DiaryApplication.getDbHelper().getWritableDatabase();
		MemorialDataManager memorialDataManager = new MemorialDataManager(mDatabase);
		memorialDataManager.updateForData(item);
	}

	@Override
	public Map<String, String> cursorToMap(Cursor cursor) {
		Map<String, String> itemMap = new HashMap<String, String>();
		// Every value here except lastmodified is read as a string. Text columns go through
		// StringUtil.toString, while Z_PK and mid go through String.valueOf, which turns a NULL
		// into the text "null".
		itemMap.put("delflag", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZDELFLAG"))));
		itemMap.put("version", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZVERSION"))));
		itemMap.put("dayname", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZDAYNAME"))));
		itemMap.put("month", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZMONTH"))));
		itemMap.put("day", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZDAY"))));
		itemMap.put("year", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZYEAR"))));
		itemMap.put("isluna", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZISLUNA"))));
		// lastmodified is read as a long so that its text form matches the value
		// SetDirtyDataSynced compares against.
		itemMap.put("lastmodified", String.valueOf(cursor.getLong(cursor.getColumnIndex("lastmodified"))));
		itemMap.put("Z_PK", String.valueOf(cursor.getString(cursor.getColumnIndex("Z_PK"))));
		itemMap.put("mid", String.valueOf(cursor.getString(cursor.getColumnIndex("ZMID"))));

		return itemMap;
	}

}
