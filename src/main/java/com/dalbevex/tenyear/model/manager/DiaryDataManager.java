/*
 * Reads and writes diary entries kept one row per calendar day in the ZDIARY table, using the
 * SQLiteDatabase held by the DbDataManager base. Local edits go through saveDiary and deleteDiary,
 * which stamp a new version, the current lastmodified time and dirty=1. Cloud data goes through
 * updateForData, which writes dirty=0 and the server's diaryid. Rows whose diaryid is still 0 or
 * null are linked to the cloud later, by date or by lastmodified, through the setDiaryID methods.
 * Deletion only sets ZDELFLAG. The count, year and fav queries skip those rows, while the
 * checksum, location and total-length queries read every row.
 */
package com.dalbevex.tenyear.model.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dalbevex.tenyear.model.DiarySearchContext;
import com.dalbevex.tenyear.model.cloud.DiaryCloudContext;
import com.dalbevex.tenyear.model.objects.DateObject;
import com.dalbevex.tenyear.model.objects.DayObject;
import com.dalbevex.tenyear.model.objects.DayObjectWrapper;
import com.dalbevex.tenyear.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every query reads the db field from DbDataManager. Each method opens and closes its own cursor,
 * except cursorForSearchContext.
 */
public class DiaryDataManager extends DbDataManager {
    public static final String TABLE_NAME = "ZDIARY";
    public static final String ENTITY_NAME = "Diary";
    /**
     * Passed with ENTITY_NAME to getPrimaryKeyForTable when a new row needs a Z_PK. Inserted rows
     * themselves store Z_ENT as 0, not this value.
     */
    private static final int PK_Z_ENT = 2;

    public DiaryDataManager(SQLiteDatabase db) {
        super(db);
    }

    /**
     * Runs the context's SQL and arguments unchanged and maps each row, in cursor order, through
     * dayObjectForCursor. The query must therefore select every column that method reads. No rows
     * gives an empty list, never null.
     */
    public List<DayObject> dayObjectsForSearchContext(DiarySearchContext context) {
        Cursor cursor = db.rawQuery(context.getQueryString(), context.getQueryArgs());
        List<DayObject> objects = new ArrayList<DayObject>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            objects.add(dayObjectForCursor(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return objects;
    }

    /**
     * Only isRandom and limit are set on a fresh context. Which rows come back, and in what order,
     * is decided by DiarySearchContext's query text.
     */
    public List<DayObject> dayObjectsForRandom(int limit) {
        DiarySearchContext searchContext = new DiarySearchContext();
        searchContext.isRandom = true;
        searchContext.limit = limit;
        Cursor cursor = db.rawQuery(searchContext.getQueryString(), searchContext.getQueryArgs());
        List<DayObject> objects = new ArrayList<DayObject>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            objects.add(dayObjectForCursor(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return objects;
    }

    /**
     * Same steps as dayObjectsForSearchContext. Each call returns a new list of freshly built
     * DayObjects.
     */
    public List<DayObject> getDiarysForSearchContext(DiarySearchContext context) {
        Cursor cursor = db.rawQuery(context.getQueryString(), context.getQueryArgs());
        List<DayObject> objects = new ArrayList<DayObject>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            objects.add(dayObjectForCursor(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return objects;
    }

    /**
     * Returns one key per non-deleted day in the month. Several rows on the same day collapse into
     * one entry because the result is a set.
     */
    public Set<String> getDiaryDatesForYearMonth(int year, int month) {
        String[] columns = new String[]{"ZYEAR", "ZMONTH", "ZDAY"};
        String yearStr = String.valueOf(year);
        String monthStr = String.valueOf(month);
        String[] selectionArgs = {yearStr, monthStr};
        String selection = " ZYEAR = ? and ZMONTH = ? and ZDELFLAG!=1";
        Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);
        Set<String> dates = new HashSet<String>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Year unpadded, month and day padded to two digits. For example, year 2023, month 4,
            // day 7 gives "20230407".
            String date = String.format(Locale.US, "%d%02d%02d",
                    cursor.getInt(0),
                    cursor.getInt(1),
                    cursor.getInt(2));
            dates.add(date);
            cursor.moveToNext();
        }
        cursor.close();
        return dates;
    }

    /**
     * Unlike getDiaryDatesForYearMonth, soft-deleted rows are included here.
     */
    public Map<String, Map<String, String>> getSimpleDiarysForYearMonthWithMap(int year, int month) {
        DiaryCloudContext context = new DiaryCloudContext();
        String[] columns = new String[]{"*"};
        String[] selectionArgs = {String.valueOf(year), String.valueOf(month)};
        String selection = " ZYEAR = ? and ZMONTH = ?";
        Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);
        Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Map<String, String> json = context.cursorToSimpleMap(cursor);
            // Key is year_month_day with no zero padding on year and month, e.g. "2023_4_"
            // followed by the map's day value. If two rows share a day, the later row read
            // overwrites the earlier one.
            map.put(String.format("%s_%s_%s", year, month, json.get("day")), json);
            cursor.moveToNext();
        }
        cursor.close();
        return map;

    }


    /**
     * Columns are looked up by name, so their order in the query does not matter, but each named
     * column must be present. isFav and delflag are true only when the stored value is exactly 1.
     */
    public DayObject dayObjectForCursor(Cursor cursor) {
        int year = cursor.getInt(cursor.getColumnIndex("ZYEAR"));
        int month = cursor.getInt(cursor.getColumnIndex("ZMONTH"));
        int mday = cursor.getInt(cursor.getColumnIndex("ZDAY"));
        DateObject dateObject = new DateObject(year, month, mday);
        DayObject obj = new DayObject(dateObject);
        obj.isFav = cursor.getInt(cursor.getColumnIndex("ZISFAV")) == 1;

        obj.maxC = cursor.getInt(cursor.getColumnIndex("ZMAXC"));
        obj.minC = cursor.getInt(cursor.getColumnIndex("ZMINC"));
        obj.mood = cursor.getInt(cursor.getColumnIndex("ZMOOD"));
        obj.version = cursor.getInt(cursor.getColumnIndex("ZVERSION"));
        obj.weather = cursor.getInt(cursor.getColumnIndex("ZWEATHER"));
        // ZADDTIME is read through getFloat, so it carries float precision rather than double.
        obj.addtime = cursor.getFloat(cursor.getColumnIndex("ZADDTIME"));
        obj.beizhu1 = cursor.getString(cursor.getColumnIndex("ZBEIZHU1"));
        obj.beizhu2 = cursor.getString(cursor.getColumnIndex("ZBEIZHU2"));
        obj.beizhu3 = cursor.getString(cursor.getColumnIndex("ZBEIZHU3"));
        obj.beizhu4 = cursor.getString(cursor.getColumnIndex("ZBEIZHU4"));
        obj.beizhu5 = cursor.getString(cursor.getColumnIndex("ZBEIZHU5"));
        obj.content = cursor.getString(cursor.getColumnIndex("ZCONTENT"));
        obj.geocode = cursor.getString(cursor.getColumnIndex("ZGEOCODE"));
        obj.delflag = cursor.getInt(cursor.getColumnIndex("ZDELFLAG")) == 1;
        obj.tags = cursor.getString(cursor.getColumnIndex("ZTAGS"));
        obj.pk = cursor.getInt(cursor.getColumnIndex("Z_PK"));
        obj.diaryid = cursor.getInt(cursor.getColumnIndex("diaryid"));
        obj.eventids = cursor.getString(cursor.getColumnIndex("ZEVENTIDS"));
        // Each row builds a PhotoDataManager on the same database and asks it for the assets of
        // this row's date.
        obj.assets = new PhotoDataManager(db).getAssets(year, month, mday);
        return obj;
    }

    /**
     * The cursor is returned open. The caller must close it.
     */
    public Cursor cursorForSearchContext(DiarySearchContext context) {
        return db.rawQuery(context.getQueryString(), context.getQueryArgs());
    }

    /**
     * Only the first row of the query is mapped. Null is returned when there are no rows.
     */
    public DayObject dayForSearchContext(DiarySearchContext context) {
        Cursor cursor = db.rawQuery(context.getQueryString(), context.getQueryArgs());
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            DayObject day = dayObjectForCursor(cursor);
            cursor.close();
            return day;

        }
        cursor.close();
        return null;
    }


    /**
     * A positive PK means the row already exists. Both branches set dirty=1 and a fresh version
     * and lastmodified, marking the row as a local change not yet sent.
     */
    public void saveDiary(DayObjectWrapper dayObject) {
        if (dayObject.getPK() > 0) {
            //有.更新
            String where = "Z_PK=?";
            ContentValues contentValues = dayObject.getContentValues();
            contentValues.put("ZVERSION", generateVersion(ENTITY_NAME));
            contentValues.put("lastmodified", DateUtil.timestampFromDate(new Date()));
            contentValues.put("dirty", 1);
            // endTransaction in the finally block commits only if setTransactionSuccessful was
            // reached. If update throws, the change is rolled back.
            db.beginTransaction();
            try {
                db.update(TABLE_NAME, contentValues, where, new String[]{String.valueOf(dayObject.getPK())});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } else {
            //没有,插入
            ContentValues contentValues = dayObject.createDiary();
            // Z_PK comes from getPrimaryKeyForTable and the version from generateVersion, both in
            // the base class. diaryid 0 marks the row as not yet linked to a cloud id.
            int dayPK = getPrimaryKeyForTable(ENTITY_NAME, PK_Z_ENT);
            int version = generateVersion(ENTITY_NAME);
            contentValues.put("Z_PK", dayPK);
            contentValues.put("Z_ENT", 0);
            contentValues.put("Z_OPT", 0);
            contentValues.put("ZVERSION", version);
            contentValues.put("lastmodified", DateUtil.timestampFromDate(new Date()));
            contentValues.put("dirty", 1);
            contentValues.put("diaryid", 0);
            db.beginTransaction();
            try {
                db.insert(TABLE_NAME, null, contentValues);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Storing the new PK on the wrapper means a later saveDiary with the same wrapper
            // takes the update branch instead of inserting a second row.
            dayObject.setPK(dayPK);
        }
    }

    /**
     * The first lookup is by the cloud id. Only if nothing matches does the second, date-based
     * lookup run.
     */
    public boolean updateForData(JSONObject data) {
        int diaryID = data.optInt("id");
        Cursor cursor;
        String pk = null;
        String year = null;
        String month = null;
        String day = null;
        if (diaryID > 0) {
            String[] columns = new String[]{"Z_PK", "ZYEAR", "ZMONTH", "ZDAY"};
            String selection = "diaryid=?";
            cursor = db.query(TABLE_NAME, columns, selection, new String[]{String.valueOf(diaryID)}, null, null, null, null);
            if (cursor.moveToFirst()) {
                pk = cursor.getString(0);
                year = cursor.getString(1);
                month = cursor.getString(2);
                day = cursor.getString(3);
            }
            cursor.close();
        }
        if (pk == null) {
            //没有diaryID对应的记录,按年月日查找
            String[] columns = new String[]{"Z_PK", "ZYEAR", "ZMONTH", "ZDAY", "diaryid"};
            String selection = " ZYEAR = ? and ZMONTH=? and ZDAY=?";
            cursor = db.query(TABLE_NAME, columns, selection, new String[]{data.optString("year"), data.optString("month"), data.optString("day")}, null, null, null, null);
            cursor.moveToFirst();
            // In the date fallback, a row with diaryid 0 is adopted (the last one read wins), and
            // a row whose diaryid equals the incoming id stops the loop at once. Rows linked to
            // other ids are ignored. Example: incoming id 42 for 2023-4-7, no row holds 42, the
            // day has a diaryid-0 row: that row is updated and receives diaryid 42. If the day
            // only has rows tied to other ids, a new row is inserted.
            while (!cursor.isAfterLast()) {
                int rowDiaryid = cursor.getInt(4);
                if (rowDiaryid == 0) {
                    pk = cursor.getString(0);
                    year = cursor.getString(1);
                    month = cursor.getString(2);
                    day = cursor.getString(3);
                } else if (diaryID == cursor.getInt(4)) {
                    pk = cursor.getString(0);
                    year = cursor.getString(1);
                    month = cursor.getString(2);
                    day = cursor.getString(3);
                    break;
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        // The org.json opt methods fill gaps instead of throwing. Missing numbers become 0 and
        // missing strings become empty, but a missing addtime becomes NaN through optDouble.
        double addTime = data.optDouble("addtime");
        int mood = data.optInt("mood");
        int weather = data.optInt("weather");
        String tags = data.optString("tags");
        String geocode = data.optString("geocode");
        String eventIDS = data.optString("eventids");
        String attributes = data.optString("attributes");
        int isFav = data.optInt("isfav");
        int maxC = data.optInt("maxc");
        int minC = data.optInt("minc");
        int delflag = data.optInt("delflag");
        String beizhu1 = data.optString("beizhu1");
        String beizhu2 = data.optString("beizhu2");
        String beizhu3 = data.optString("beizhu3");
        String beizhu4 = data.optString("beizhu4");
        String beizhu5 = data.optString("beizhu5");
        // The version is copied from the server, not generated locally.
        int version = data.optInt("version");
        String content = data.optString("content");


        ContentValues values = new ContentValues();
        values.put("ZDELFLAG", delflag);
        values.put("ZISFAV", isFav);
        values.put("ZMAXC", maxC);
        values.put("ZMINC", minC);
        values.put("ZMOOD", mood);
        values.put("ZVERSION", version);
        values.put("ZWEATHER", weather);
        values.put("ZADDTIME", addTime);
        values.put("ZATTRIBUTES", attributes);
        values.put("ZBEIZHU1", beizhu1);
        values.put("ZBEIZHU2", beizhu2);
        values.put("ZBEIZHU3", beizhu3);
        values.put("ZBEIZHU4", beizhu4);
        values.put("ZBEIZHU5", beizhu5);
        values.put("ZCONTENT", content);
        values.put("ZTAGS", tags);
        values.put("ZEVENTIDS", eventIDS);
        values.put("ZGEOCODE", geocode);
        String lastmodified = data.optString("lastmodified");
        values.put("lastmodified", lastmodified);
        // dirty=0 because the row now mirrors the server copy.
        values.put("dirty", 0);
        values.put("diaryid", diaryID);
        if (pk != null) {
            // The update only lands when the stored lastmodified is not after the incoming one, or
            // is null, so a later local edit keeps its content. In that case no row changes, yet
            // the method still returns true. The row's own year, month and day are re-checked in
            // the condition.
            String where = "Z_PK= ? and ZYEAR=? and ZMONTH=? and ZDAY=? and (lastmodified <= ? or lastmodified is null)";
            db.update(TABLE_NAME, values, where, new String[]{pk, String.valueOf(year), String.valueOf(month), String.valueOf(day), lastmodified});
        } else {
            // The new row takes its date from the JSON as integers. A missing field becomes 0.
            int dayPK = getPrimaryKeyForTable(ENTITY_NAME, PK_Z_ENT);
            values.put("Z_PK", dayPK);
            values.put("Z_ENT", 0);
            values.put("Z_OPT", 0);
            values.put("ZYEAR", data.optInt("year"));
            values.put("ZMONTH", data.optInt("month"));
            values.put("ZDAY", data.optInt("day"));
            db.insert(TABLE_NAME, null, values);
        }
        return true;
    }

    //  没有真实删除
    public int deleteDiary(DayObjectWrapper dayObject) {
        // Clears every content field to 0 or empty and sets ZDELFLAG=1, with a new version, the
        // current lastmodified and dirty=1, so the deletion is sent like any edit. Returns the
        // number of rows updated.
        int year = dayObject.getDate().year;
        int month = dayObject.getDate().month;
        int day = dayObject.getDate().day;
        ContentValues values = new ContentValues();
        values.put("ZDELFLAG", 1);
        values.put("ZISFAV", 0);
        values.put("ZMAXC", 0);
        values.put("ZMINC", 0);
        values.put("ZMOOD", 0);
        values.put("ZVERSION", generateVersion(ENTITY_NAME));
        values.put("ZWEATHER", 0);
        values.put("ZADDTIME", 0);
        values.put("ZATTRIBUTES", "");
        values.put("ZBEIZHU1", "");
        values.put("ZBEIZHU2", "");
        values.put("ZBEIZHU3", "");
        values.put("ZBEIZHU4", "");
        values.put("ZBEIZHU5", "");
        values.put("ZCONTENT", "");
        values.put("ZTAGS", "");
        values.put("ZEVENTIDS", "");
        values.put("ZGEOCODE", "");
        values.put("lastmodified", DateUtil.timestampFromDate(new Date()));
        values.put("dirty", 1);

        // Without a PK the match is by date alone, so every row for that day is cleared.
        if (dayObject.getPK() > 0) {
            String where = "Z_PK=?";
            return db.update(TABLE_NAME, values, where, new String[]{String.valueOf(dayObject.getPK())});
        } else {
            String where = "ZYEAR=? and ZMONTH=? and ZDAY=?";
            return db.update(TABLE_NAME, values, where, new String[]{String.valueOf(year), String.valueOf(month), String.valueOf(day)});
        }
    }

    /**
     * Returns null, not an empty list, when no non-deleted rows exist. Example: 3 rows in 2021 and
     * 5 in 2023 give [{name 2023, count 5}, {name 2021, count 3}]. Both values are strings.
     */
    public LinkedList<Map<String, String>> getYears() {
        String sql = "select ZYEAR,count(1) from ZDIARY where ZDELFLAG!=1 group by ZYEAR order by ZYEAR desc";
        Cursor cursor = db.rawQuery(sql, null);
        final LinkedList<Map<String, String>> years = new LinkedList<Map<String, String>>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // The anonymous HashMap's initializer reads the cursor while it is built, so it copies
            // the current row before moveToNext.
            years.add(new HashMap<String, String>() {{
                put("name", cursor.getString(0));
                put("count", cursor.getString(1));
            }});
            cursor.moveToNext();
        }
        cursor.close();
        if (years.size() > 0) {
            return years;
        }
        return null;
    }

    /**
     * Counts rows with ZDELFLAG other than 1. Returns 0 only if the cursor has no row.
     */
    public int getDiaryCount() {
        String[] columns = new String[]{"count(1)"};
        String selection = "ZDELFLAG!=1";
        Cursor cursor = db.query(TABLE_NAME, columns, selection, null, null, null, null, null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return 0;
        }
        int result = cursor.getInt(0);
        cursor.close();
        return result;

    }

    /**
     * Counts every row, soft-deleted ones included.
     */
    public int getDiaryCountIncludeDeleted() {
        String[] columns = new String[]{"count(1)"};
        Cursor cursor = db.query(TABLE_NAME, columns, null, null, null, null, null, null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return 0;
        }
        int result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    /**
     * There is no ZDELFLAG filter, but deleteDiary empties ZGEOCODE, so rows deleted that way fall
     * out through the empty-string test. Sorted by count, highest first. The order of ties is left
     * to SQLite.
     */
    public List<Map<String, String>> getLocations() {
        String sql = "select * from (select count(1) as count, ZGEOCODE as location from ZDIARY where ZGEOCODE not null and ZGEOCODE != '' group by ZGEOCODE) order by count desc";
        Cursor cursor = db.rawQuery(sql, null);
        List<Map<String, String>> locations = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int count = cursor.getInt(cursor.getColumnIndex("count"));
            String location = cursor.getString(cursor.getColumnIndex("location"));
            Map<String, String> map = new HashMap<>();
            map.put("count", String.valueOf(count));
            map.put("location", location);
            locations.add(map);
            cursor.moveToNext();
        }
        cursor.close();
        return locations;
    }

    /**
     * The inner query yields one row per year with non-deleted entries, and the outer count turns
     * that into the number of distinct years.
     */
    public int getYearsCount() {
        String sql = "select count(1) from (select count(1) from ZDIARY where ZDELFLAG != 1 group by ZYEAR);";
        Cursor cursor = db.rawQuery(sql, null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return 0;
        }
        int result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    /**
     * Counts non-deleted rows whose ZISFAV is exactly 1.
     */
    public int getFavCount() {
        String columns[] = new String[]{"count(1)"};
        String selection = "ZDELFLAG != 1 and ZISFAV=1";
        Cursor cursor = db.query(TABLE_NAME, columns, selection, null, null, null, null, null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return 0;
        }
        int result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    /**
     * Sums over every row, deleted ones included, and returns the text form. Example: versions 5
     * and 7 on days 3 and 10 give 12 + 13 = "25". An aggregate always returns one row, so the ""
     * branch is reached only if the cursor is empty. On an empty table the sums are NULL.
     */
    public String getChecksum() {
        String[] columns = new String[]{"sum(ZVERSION)+sum(ZDAY)"};
        Cursor cursor = db.query(TABLE_NAME, columns, null, null, null, null, null, null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return "";
        }
        String result = cursor.getString(0);
        cursor.close();
        return result;
    }

    /**
     * Includes soft-deleted rows, so a deleted entry can still set the earliest year.
     */
    public int getMinYear() {
        String[] columns = new String[]{"min(ZYEAR)"};
        Cursor cursor = db.query(TABLE_NAME, columns, null, null, null, null, null, null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return 0;
        }
        int result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    /**
     * Totals the character length of ZCONTENT over all rows. Deleted rows add 0 because
     * deleteDiary empties their content.
     */
    public int getTotalCount() {
        String[] columns = new String[]{"sum(length(ZCONTENT))"};
        Cursor cursor = db.query(TABLE_NAME, columns, null, null, null, null, null, null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return 0;
        }
        int result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    /**
     * Grouping by ZYEAR,ZMONTH gives one entry per month that has any row, deleted or not. The key
     * is year_month, e.g. "2023_4". Every entry starts with sum "0", and year and month are kept
     * as strings.
     */
    public Map<String, Map<String, String>> getAllCheckSumYearMonthWithEmpty() {
        Map<String, Map<String, String>> map = new HashMap<>();
        String[] columns = new String[]{"ZYEAR", "ZMONTH"};
        Cursor cursor = db.query(TABLE_NAME, columns, null, null, "ZYEAR,ZMONTH", null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String year = cursor.getString(0);
            String month = cursor.getString(1);
            Map<String, String> tempMap = new HashMap<>();
            tempMap.put("sum", "0");
            tempMap.put("year", year);
            tempMap.put("month", month);
            map.put(String.format("%s_%s", year, month), tempMap);
            cursor.moveToNext();
        }
        cursor.close();
        return map;
    }

    /**
     * Same formula as getChecksum, limited to one year and month, with deleted rows included.
     */
    public String getCheckSum(String year, String month) {
        String[] columns = new String[]{"sum(ZVERSION)+sum(ZDAY)"};
        Cursor cursor = db.query(TABLE_NAME, columns, "ZYEAR=? and ZMONTH=?", new String[]{year, month}, null, null, null, null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return "";
        }
        String result = cursor.getString(0);
        cursor.close();
        return result;
    }

    /**
     * Picks the single row with the oldest lastmodified among rows that have no diaryid and have
     * dirty=0. All five values are returned as strings, or null if no row qualifies. A
     * JSONException is printed, and the possibly partial object is still returned.
     */
    public JSONObject getFirstDirtyEmptyDiaryIDLastupdate() {
        String[] columns = new String[]{"Z_PK", "ZYEAR", "ZMONTH", "ZDAY", "lastmodified"};
        Cursor cursor = db.query(TABLE_NAME, columns, "(diaryid=0 or diaryid is null) and dirty=0", null, null, null, "lastmodified asc", "1");
        if (cursor.moveToFirst()) {
            JSONObject object = new JSONObject();
            try {
                object.put("Z_PK", cursor.getString(0));
                object.put("ZYEAR", cursor.getString(1));
                object.put("ZMONTH", cursor.getString(2));
                object.put("ZDAY", cursor.getString(3));
                object.put("lastmodified", cursor.getString(4));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cursor.close();
            return object;
        }
        cursor.close();
        return null;
    }

    /**
     * Adds 3 to the current timestamp from DateUtil and marks the row dirty. Rows already holding
     * a nonzero diaryid are left untouched.
     */
    public void setDiaryLastupdateAndDirty(String pk) {
        ContentValues values = new ContentValues();
        values.put("lastmodified", DateUtil.timestampFromDate(new Date()) + 3L);
        values.put("dirty", 1);
        db.beginTransaction();
        try {
            db.update(TABLE_NAME, values, "Z_PK=? and (diaryid is null or diaryid = 0)", new String[]{pk});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Links every row of the given date that has no diaryid yet to the JSON's id. A missing id
     * writes 0. Rows already linked are not changed.
     */
    public void setDiaryIDForData(JSONObject diary) {
        if (diary == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("diaryid", diary.optInt("id"));
        db.beginTransaction();
        try {
            db.update(TABLE_NAME, values, "ZYEAR=? and ZMONTH=? and ZDAY=? and (diaryid is null or diaryid = 0)", new String[]{diary.optString("year"), diary.optString("month"), diary.optString("day")});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Both arguments must be non-empty, otherwise nothing happens. Every unlinked row whose
     * lastmodified equals the given text exactly receives the id.
     */
    public void setDiaryIDWithLastupdate(String lastmodified, String diaryid) {
        if (TextUtils.isEmpty(lastmodified)) {
            return;
        } else if (TextUtils.isEmpty(diaryid)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("diaryid", diaryid);
        db.beginTransaction();
        try {
            db.update(TABLE_NAME, values, "lastmodified=? and (diaryid is null or diaryid = 0)", new String[]{lastmodified});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Takes the diaryid of the most recently modified row on that date, deleted rows included.
     * Returns 0 when there is no row, or when that row's diaryid is 0.
     */
    public int getLastDiaryIDWithYMD(int year, int month, int day) {
        String[] columns = new String[]{"diaryid"};
        Cursor cursor = db.query(TABLE_NAME, columns, " ZYEAR = ? and ZMONTH=? and ZDAY=?", new String[]{String.valueOf(year), String.valueOf(month), String.valueOf(day)}, null, null, "lastmodified desc", "1");
        int diaryID = 0;
        if (cursor.moveToFirst()) {
            diaryID = cursor.getInt(0);
        }
        cursor.close();
        return diaryID;

    }

    /**
     * Maps the first row with that diaryid through DiaryCloudContext.cursorToMap. Returns null
     * when none exists. With several matches, which one comes first is up to SQLite.
     */
    public Map<String, String> getMapForDiaryID(int diaryid) {
        Cursor cursor = db.query(TABLE_NAME, new String[]{"*"}, "diaryid=?", new String[]{String.valueOf(diaryid)}, null, null, null, null);
        if (cursor.moveToFirst()) {
            DiaryCloudContext context = new DiaryCloudContext();
            Map<String, String> map = context.cursorToMap(cursor);
            cursor.close();
            return map;
        }
        cursor.close();
        return null;
    }

}
