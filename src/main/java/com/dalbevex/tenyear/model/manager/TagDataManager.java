/*
 * Manages diary tags in the ZDIARYTAG table: local adds, soft deletes and display-name edits, plus
 * merging tag records received as JSON. Local changes take a new version from the superclass and
 * set a lastmodified timestamp and dirty=1, while updateForData writes received rows with dirty=0.
 * A static cache maps tag names to display names; it is filled from getAllTags on first lookup,
 * kept in step by editTag, and dropped by ClearCache so that the next lookup reloads it.
 */
package com.dalbevex.tenyear.model.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.util.DateUtil;
import com.dalbevex.tenyear.util.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class TagDataManager extends DbDataManager {

	public TagDataManager(SQLiteDatabase db) {
		super(db);
	}

	private static final int PK_Z_ENT = 3;
	public static final String TABLE_NAME = "ZDIARYTAG";
	public static final String ENTITY_NAME = "DiaryTag";

	private static Map<String, String> dispnameCache = null;

	/**
	 * Returns the cached display name, or the tag name itself when no non-empty one is cached.
	 */
	public static String dispname(String tagname) {
		LoadDispnames();
		String name = dispnameCache.get(tagname);
		return !TextUtils.isEmpty(name) ? name : tagname;
	}

	public static void ClearCache() {
		if (dispnameCache != null) {
			dispnameCache.clear();
			dispnameCache = null;
		}
	}

	private static void LoadDispnames() {
		if (dispnameCache == null) {
			dispnameCache = new HashMap<>();
			// Reads through a readable database from the application helper, so the cache can load
			// from static code with no instance.
			TagDataManager manager = new TagDataManager(DiaryApplication
					.getDbHelper().getReadableDatabase());
			LinkedList<Map<String, String>> all = manager.getAllTags();
			if (all != null) {
				for (Map<String, String> entry : all) {
					if (!TextUtils.isEmpty(entry.get("dispname"))) {
						dispnameCache.put(entry.get("name"), entry.get("dispname"));
					}
				}
			}
		}
	}

	private static void setDispname(String dispname, String tagname) {
		LoadDispnames();
		// An empty display name is not cached, so dispname() falls back to the tag name.
		if (!TextUtils.isEmpty(dispname))
			dispnameCache.put(tagname, dispname);
		else
			dispnameCache.remove(tagname);
	}

	public int getTagCount() {
		// A row whose ZDELFLAG is NULL fails "ZDELFLAG!=1" under SQL NULL rules, so it is left out
		// just like a row flagged 1; getAllTags filters the same way.
		Cursor c = this.db.query(TABLE_NAME, new String[] { "count(1)" },
				"ZDELFLAG!=1", null, null, null, null, null);
		if (c.moveToFirst()) {
			int count = c.getInt(0);
			c.close();
			return count;
		}
		c.close();
		return 0;
	}

	/**
	 * Sort choices for getAllTags: newest or oldest by ZADDTIME, and most or fewest diaries by
	 * count; the name choice uses the default query.
	 */
	public final static int FLAG_ORDER_NAME = 0;
	public final static int FLAG_ORDER_NEW = 1;
	public final static int FLAG_ORDER_OLD = 2;
	public final static int FLAG_ORDER_FEW = 3;
	public final static int FLAG_ORDER_LITTLE = 4;

	public LinkedList<Map<String, String>> getAllTags() {
		return getAllTags(FLAG_ORDER_NAME, 0);
	}

	public LinkedList<Map<String, String>> getAllTags(int order, int max) {
		// The left join keeps tags that have no matching diary (count 0). A diary matches when the
		// tag is one of the "#,#"-separated names in its ZTAGS. Soft-deleted diaries are excluded
		// from the join, and soft-deleted tags are excluded from the result.
		String sql = "select ZDIARYTAG.ZTAGNAME,count(ZDIARY.Z_PK) as COUNT,ZDIARYTAG.ZDISPNAME,ZDIARYTAG.ZADDTIME from ZDIARYTAG left join ZDIARY on instr('#,#'||ZDIARY.ZTAGS||'#,#', '#,#'||ZDIARYTAG.ZTAGNAME||'#,#')>0 and ZDIARY.ZDELFLAG != 1 where ZDIARYTAG.ZDELFLAG != 1 group by ZDIARYTAG.ZTAGNAME order by ZDIARYTAG.ZVERSION desc";
		// The default query, kept for FLAG_ORDER_NAME and any unknown order value, sorts by
		// ZVERSION descending; each branch only changes the order by clause.
		if (order == FLAG_ORDER_NEW) {
			sql = "select ZDIARYTAG.ZTAGNAME,count(ZDIARY.Z_PK) as COUNT,ZDIARYTAG.ZDISPNAME,ZDIARYTAG.ZADDTIME from ZDIARYTAG left join ZDIARY on instr('#,#'||ZDIARY.ZTAGS||'#,#', '#,#'||ZDIARYTAG.ZTAGNAME||'#,#')>0 and ZDIARY.ZDELFLAG != 1 where ZDIARYTAG.ZDELFLAG != 1 group by ZDIARYTAG.ZTAGNAME order by ZDIARYTAG.ZADDTIME desc";
		} else if (order == FLAG_ORDER_OLD) {
			sql = "select ZDIARYTAG.ZTAGNAME,count(ZDIARY.Z_PK) as COUNT,ZDIARYTAG.ZDISPNAME,ZDIARYTAG.ZADDTIME from ZDIARYTAG left join ZDIARY on instr('#,#'||ZDIARY.ZTAGS||'#,#', '#,#'||ZDIARYTAG.ZTAGNAME||'#,#')>0 and ZDIARY.ZDELFLAG != 1 where ZDIARYTAG.ZDELFLAG != 1 group by ZDIARYTAG.ZTAGNAME order by ZDIARYTAG.ZADDTIME asc";
		} else if (order == FLAG_ORDER_FEW) {
			sql = "select ZDIARYTAG.ZTAGNAME,count(ZDIARY.Z_PK) as COUNT,ZDIARYTAG.ZDISPNAME,ZDIARYTAG.ZADDTIME from ZDIARYTAG left join ZDIARY on instr('#,#'||ZDIARY.ZTAGS||'#,#', '#,#'||ZDIARYTAG.ZTAGNAME||'#,#')>0 and ZDIARY.ZDELFLAG != 1 where ZDIARYTAG.ZDELFLAG != 1 group by ZDIARYTAG.ZTAGNAME order by COUNT desc";
		}
		else if (order == FLAG_ORDER_LITTLE) {
			sql = "select ZDIARYTAG.ZTAGNAME,count(ZDIARY.Z_PK) as COUNT,ZDIARYTAG.ZDISPNAME,ZDIARYTAG.ZADDTIME from ZDIARYTAG left join ZDIARY on instr('#,#'||ZDIARY.ZTAGS||'#,#', '#,#'||ZDIARYTAG.ZTAGNAME||'#,#')>0 and ZDIARY.ZDELFLAG != 1 where ZDIARYTAG.ZDELFLAG != 1 group by ZDIARYTAG.ZTAGNAME order by COUNT asc";
		}
		// A max of 0 or less means no limit; Locale.US keeps the number in ASCII digits.
		if (max > 0)
			sql += String.format(Locale.US, " limit %d", max);
		// Example of the match: ZTAGS "work#,#trip" is wrapped to "#,#work#,#trip#,#", which
		// contains "#,#trip#,#" but not "#,#tri#,#", so the tag trip counts that diary and the tag
		// tri does not.
		Cursor c = this.db.rawQuery(sql, null);
		LinkedList<Map<String, String>> list = new LinkedList<Map<String, String>>();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			final String tagname = c.getString(0);
			// Each map holds name, count, dispname and addtime as strings (count like "3"), read
			// from the current cursor row while the map is built.
			Map<String, String> map = new HashMap<String, String>() {
				{
					put("name", tagname);
					put("count", c.getString(1));
					put("dispname", c.getString(2));
					put("addtime", c.getString(3));
				}
			};
			list.add(map);
		}
		c.close();
		return list;
	}

	public void addTag(String tagname) {
		// Empty names are ignored. An existing row with this name is revived: its add time is
		// reset to now, its delete flag is cleared and its version bumped, and its display name is
		// kept.
		if (StringUtil.isEmpty(tagname)) {
			return;
		}
		if (isTagExists(tagname)) {
			ContentValues value = new ContentValues();
			int version = generateVersion(ENTITY_NAME);
			value.put("ZVERSION", version);
			value.put("ZADDTIME",
					DateUtil.timestampFromDate(new Date()));
			value.put("ZDELFLAG", 0);
			value.put("lastmodified",
					DateUtil.timestampFromDate(new Date()));
			value.put("dirty", 1);
			this.db.update(TABLE_NAME, value, "ZTAGNAME = ?",
					new String[] { tagname });
		}
		else {
			// A new row takes its primary key from the superclass and starts with a display name
			// equal to the tag name.
			ContentValues value = new ContentValues();
			int pk = getPrimaryKeyForTable(ENTITY_NAME, PK_Z_ENT);
			int version = generateVersion(ENTITY_NAME);
			value.put("Z_PK", pk);
			value.put("Z_ENT", 0);
			value.put("Z_OPT", 0);
			value.put("ZVERSION", version);
			value.put("ZADDTIME",
					DateUtil.timestampFromDate(new Date()));
			value.put("ZDELFLAG", 0);
			value.put("ZTAGNAME", tagname);
			value.put("ZDISPNAME", tagname);
			value.put("lastmodified",
					DateUtil.timestampFromDate(new Date()));
			value.put("dirty", 1);
			this.db.insert(TABLE_NAME, null, value);
		}
	}

	/**
	 * Matches the exact name whatever the delete flag; deleted rows have a blank name, so they
	 * match only an empty name.
	 */
	public boolean isTagExists(String tagname) {
		Cursor cursor = this.db.query(TABLE_NAME, new String[] { "count(1)" },
				" ZTAGNAME = ? ", new String[] { tagname }, null, null, null, "1");
		if (cursor.moveToFirst()) {
			int count = cursor.getInt(0);
			cursor.close();
			return count > 0 ? true : false;
		}
		cursor.close();
		return false;
	}

	/**
	 * Soft delete: the row stays, but its names are blanked and ZDELFLAG is set to 1, so a later
	 * addTag with the same name inserts a fresh row.
	 */
	public void deleteTag(String tagname) {
		if (isTagExists(tagname)) {
			ContentValues value = new ContentValues();
			int version = generateVersion(ENTITY_NAME);
			value.put("ZTAGNAME", "");
			value.put("ZDISPNAME", "");
			value.put("ZVERSION", version);
			value.put("ZDELFLAG", 1);
			value.put("lastmodified",
					DateUtil.timestampFromDate(new Date()));
			value.put("dirty", 1);
			this.db.update(TABLE_NAME, value, "ZTAGNAME = ?",
					new String[] { tagname });
		}
	}


	private int getVersion(String addtime) {
		Cursor c = this.db.query(TABLE_NAME, new String[]{"ZVERSION"}, "ZADDTIME=?", new String[]{addtime}, null, null, null, "1");
		if (c.moveToFirst()) {
			int r = c.getInt(0);
			c.close();
			return r;
		}
		c.close();
		return 0;
	}

	/**
	 * updateForData finds tags by add time, not by name; true when any row has this add time.
	 */
	private boolean isHaveTag(String addtime) {
		Cursor c = this.db.query(TABLE_NAME, new String[]{"count(1)"}, "ZADDTIME=?", new String[]{addtime}, null, null, null, "1");
		boolean result = false;
		if (c.moveToFirst()) {
			int count = c.getInt(0);
			result = count>0;
		}
		c.close();
		return result;
	}

	/**
	 * Writes one received tag record keyed on its addtime; missing keys become 0 or an empty
	 * string through optInt and optString.
	 */
	public void updateForData(JSONObject data) {
		String addtime = data.optString("addtime");
		boolean haveTag = isHaveTag(addtime);

		int delFlag = data.optInt("delflag");
		String tagname = data.optString("tagname");
		String displayname = data.optString("dispname");
		int version = data.optInt("version");
		ContentValues values = new ContentValues();
		values.put("ZDELFLAG", delFlag);
		values.put("ZTAGNAME", tagname);
		values.put("ZDISPNAME", displayname);
		values.put("ZVERSION", version);
		String lastmodified = data.optString("lastmodified");
		values.put("lastmodified", lastmodified);
		values.put("dirty", 0);
		if (haveTag) {
			// Skips the update when the local lastmodified is later than the incoming one, so a
			// newer local change stays; a NULL local value always takes the incoming data.
			this.db.update(TABLE_NAME, values, "ZADDTIME=? and (lastmodified <= ? or lastmodified is null)", new String[]{addtime, lastmodified});
		} else {
			// No row has this add time yet, so the record is inserted with a new primary key and
			// keeps the received add time.
			values.put("Z_PK", getPrimaryKeyForTable(ENTITY_NAME, PK_Z_ENT));
			values.put("Z_ENT", 0);
			values.put("Z_OPT", 0);
			values.put("ZADDTIME", addtime);
			this.db.insert(TABLE_NAME, null, values);
		}
	}

	/**
	 * Only the row matching both name and add time is changed. The cache is updated too, so
	 * dispname() shows the new value (the tag name for an empty one) without ClearCache().
	 */
	public void editTag(String tagname, String addtime, String dispName) {
		ContentValues value = new ContentValues();
		// A new version and dirty=1 mark this as a local change, in contrast to the dirty=0 that
		// updateForData writes.
		int version = generateVersion(ENTITY_NAME);
		value.put("ZVERSION", version);
		value.put("ZDISPNAME", dispName);
		value.put("lastmodified", DateUtil.timestampFromDate(new Date()));
		value.put("dirty", 1);
		this.db.update(TABLE_NAME, value, "ZTAGNAME = ? and ZADDTIME= ?", new String[] { tagname, addtime });

		setDispname(dispName, tagname);
	}


}
