/*
 * Manages the app's single SQLite file. On first run it either copies a prebuilt database from
 * assets (API 27 and lower) or lets SQLiteOpenHelper create an empty file. checkDatabaseUpdate
 * then brings the schema forward: it creates any missing table and adds missing columns, deciding
 * what exists by reading each table's CREATE text from sqlite_master. All reads and writes share
 * one cached SQLiteDatabase in db, which both getter overrides open writable. Because onCreate and
 * onUpgrade leave the schema untouched, tables and columns change only when createDataBase and
 * checkDatabaseUpdate are called.
 */
package com.dalbevex.tenyear.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.dalbevex.tenyear.DiaryApplication;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class DiaryDbHelper extends SQLiteOpenHelper {
    /**
     * onUpgrade and onDowngrade only reach the empty onCreate, so raising this number alone would
     * change no table.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "CoreData.sqlite";

    /**
     * Evaluated once, when the class is first loaded, from the application context rather than the
     * constructor's context; copyDataBase and checkDataBase use this path.
     */
    private static String DB_PATH = DiaryApplication.getContext()
            .getDatabasePath(DATABASE_NAME).getPath();

    /**
     * Cached handle returned by both getter overrides, so every statement in this class runs on
     * the same connection; this class never closes it.
     */
    private SQLiteDatabase db;
    /**
     * Used only to open the asset database in copyDataBase.
     */
    private final Context myContext;

    public DiaryDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        myContext = context;
    }

    /**
     * Empties all thirteen tables but keeps their schema. The statements run one by one with no
     * transaction, so a failure partway leaves the earlier tables already emptied. A table that
     * does not exist makes execSQL throw.
     */
    public void deleteAllData() {
        //删除所有表数据
        getWritableDatabase().execSQL("delete from ZCLOUDDATA;");
        getWritableDatabase().execSQL("delete from ZDIARYTAG;");
        getWritableDatabase().execSQL("delete from ZPHOTO;");
        getWritableDatabase().execSQL("delete from ZDIARY;");
        getWritableDatabase().execSQL("delete from ZMEMORIAL;");
        getWritableDatabase().execSQL("delete from ZSETTING;");
        getWritableDatabase().execSQL("delete from ZMEMO;");
        getWritableDatabase().execSQL("delete from ZMONTHPLAN;");
        getWritableDatabase().execSQL("delete from Z_PRIMARYKEY;");
        getWritableDatabase().execSQL("delete from Z_METADATA;");
        getWritableDatabase().execSQL("delete from remotephoto;");
        getWritableDatabase().execSQL("delete from remotephoto_trash;");
        getWritableDatabase().execSQL("delete from ZMONEYBILL;");
    }

    /**
     * Left empty, so a file created by the helper has no tables; they come from the asset copy or
     * from checkAndCreateTable.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * Order matters: missing tables are created first so the ALTER checks below find a row in
     * sqlite_master, and the lastmodified column must exist before the backfill UPDATEs at the
     * end.
     */
    public void checkDatabaseUpdate() {
        checkAndCreateTable("ZCLOUDDATA", SQL_CREATE_CLOUDDATA);
        checkAndCreateTable("ZDIARYTAG", SQL_CREATE_DIARYTAG);
        checkAndCreateTable("ZPHOTO", SQL_CREATE_PHOTO);
        checkAndCreateTable("ZDIARY", SQL_CREATE_DIARY);
        checkAndCreateTable("ZMEMORIAL", SQL_CREATE_MEMORIAL);
        checkAndCreateTable("ZSETTING", SQL_CREATE_SETTING);
        checkAndCreateTable("ZMEMO", SQL_CREATE_MEMO);
        checkAndCreateTable("ZMONTHPLAN", SQL_CREATE_MONTHPLAN);
        checkAndCreateTable("Z_PRIMARYKEY", SQL_CREATE_PRIMARYKEY);
        checkAndCreateTable("Z_METADATA", SQL_CREATE_METADATA);
        checkAndCreateTable("remotephoto", SQL_CREATE_REMOTEPHOTO);
        checkAndCreateTable("remotephoto_trash", SQL_CREATE_REMOTEPHOTO_TRASH);
        checkAndCreateTable("ZMONEYBILL", SQL_CREATE_MONEYBILL);

        // 在ZPHOTO表添加字段
        Cursor cPHOTO = getReadableDatabase().query("sqlite_master", new String[]{ "sql" },
                "tbl_name=? and type = ?", new String[]{ "ZPHOTO", "table" }, null, null, null);
        // The sql column of sqlite_master holds the table's CREATE text, updated by SQLite after
        // each ALTER ADD. A plain substring test therefore decides whether a column exists, so a
        // name appearing anywhere in that text counts as present.
        if ( cPHOTO != null ) {
            // Cursor移至到查找结果
            if ( cPHOTO.moveToFirst() ) {
                if ( !cPHOTO.getString(0).contains("ZCOMMENT") ) {
                    getWritableDatabase().execSQL("ALTER TABLE ZPHOTO ADD ZCOMMENT VARCHAR");
                }
                cPHOTO.close();
            }
            else{ // 没找到
                cPHOTO.close();
            }
        }
        // Queried again so the text includes ZCOMMENT if it was just added; the cursor is closed
        // on both branches.
        cPHOTO = getReadableDatabase().query("sqlite_master", new String[]{ "sql" },
                "tbl_name=? and type = ?", new String[]{ "ZPHOTO", "table" }, null, null, null);
        if ( cPHOTO != null ) {
            if ( cPHOTO.moveToFirst() ) {
                if ( !cPHOTO.getString(0).contains("pid") ) {
                    getWritableDatabase().execSQL("ALTER TABLE ZPHOTO ADD pid integer");
                }
                cPHOTO.close();
            }
            else{ // 没找到
                cPHOTO.close();
            }
        }

        // 在ZDIARYTAG表添加字段
        Cursor cDIARYTAG = getReadableDatabase().query("sqlite_master", new String[]{ "sql" },
                "tbl_name=? and type = ?", new String[]{ "ZDIARYTAG", "table" }, null, null, null);
        if ( cDIARYTAG != null ) {
            // Cursor移至到查找结果
            if ( cDIARYTAG.moveToFirst() ) {
                if ( !cDIARYTAG.getString(0).contains("ZDISPNAME") ) {
                    getWritableDatabase().execSQL("ALTER TABLE ZDIARYTAG ADD ZDISPNAME VARCHAR");
                }
                cDIARYTAG.close();
            }
            else{ // 没找到
                cDIARYTAG.close();
            }
        }

        // Adds diaryid to each of the three tables; the table name is formatted straight into the
        // statement.
        String[] tables = new String[]{"ZDIARY", "ZPHOTO", "remotephoto"};
        for (String table : tables) {
            Cursor c = getReadableDatabase().query("sqlite_master", new String[]{"sql"},
                    "tbl_name=? and type = ?", new String[]{table, "table"}, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    if (!c.getString(0).contains("diaryid")) {
                        getWritableDatabase().execSQL(String.format(Locale.getDefault(), "ALTER TABLE %s ADD %s integer", table, "diaryid"));
                    }
                    c.close();
                } else
                    c.close();
            }
        }

        // The CREATE text is read once into s, and both lastmodified and dirty are checked against
        // it, so one pass can add both columns.
        tables = new String[]{"ZDIARYTAG", "ZDIARY", "ZMEMORIAL", "ZMEMO", "ZMONTHPLAN"};
        for (String table : tables) {
            Cursor c = getReadableDatabase().query("sqlite_master", new String[]{"sql"},
                    "tbl_name=? and type = ?", new String[]{table, "table"}, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    String s = c.getString(0);
                    if (!s.contains("lastmodified")) {
                        getWritableDatabase().execSQL(String.format(Locale.getDefault(), "ALTER TABLE %s ADD %s integer", table, "lastmodified"));
                    }
                    if (!s.contains("dirty")) {
                        getWritableDatabase().execSQL(String.format(Locale.getDefault(), "ALTER TABLE %s ADD %s integer", table, "dirty"));
                    }
                    c.close();
                } else
                    c.close();
            }
        }

        // SQL_CREATE_MEMORIAL already declares ZYEAR and ZMID, so these two ALTERs fire only for a
        // ZMEMORIAL that came from an existing file such as the asset copy.
        Cursor cMEMORIAL = getReadableDatabase().query("sqlite_master", new String[]{ "sql" },
                "tbl_name=? and type = ?", new String[]{ "ZMEMORIAL", "table" }, null, null, null);
        if ( cMEMORIAL != null ) {
            // Cursor移至到查找结果
            if ( cMEMORIAL.moveToFirst() ) {
                if ( !cMEMORIAL.getString(0).contains("ZYEAR") ) {
                    getWritableDatabase().execSQL("ALTER TABLE ZMEMORIAL ADD ZYEAR INTEGER");
                }
                cMEMORIAL.close();
            }
            else{ // 没找到
                cMEMORIAL.close();
            }
        }

        cMEMORIAL = getReadableDatabase().query("sqlite_master", new String[]{ "sql" },
                "tbl_name=? and type = ?", new String[]{ "ZMEMORIAL", "table" }, null, null, null);
        if ( cMEMORIAL != null ) {
            if ( cMEMORIAL.moveToFirst() ) {
                if ( !cMEMORIAL.getString(0).contains("ZMID") ) {
                    getWritableDatabase().execSQL("ALTER TABLE ZMEMORIAL ADD ZMID INTEGER");
                }
                cMEMORIAL.close();
            }
            else{ // 没找到
                cMEMORIAL.close();
            }
        }

        // Backfills rows that predate the lastmodified column, using their ZADDTIME; rows that
        // already have a value are left alone, so rerunning this is harmless.
        getWritableDatabase().execSQL("update ZDIARYTAG set lastmodified = ZADDTIME where lastmodified is null;");
        getWritableDatabase().execSQL("update ZDIARY set lastmodified = ZADDTIME where lastmodified is null;");
        getWritableDatabase().execSQL("update ZMEMO set lastmodified = ZADDTIME where lastmodified is null;");
        getWritableDatabase().execSQL("update ZMONTHPLAN set lastmodified = ZADDTIME where lastmodified is null;");
        // ZMEMORIAL is given no ZADDTIME by its create statement, so the value is a fixed base
        // plus ZVERSION; for example, ZVERSION 3 gives 946656003.
        getWritableDatabase().execSQL("update ZMEMORIAL set lastmodified = 946656000 + ZVERSION where lastmodified is null;");
    }
    /**
     * count(1) over sqlite_master always yields one row holding 0 or 1, so the create SQL runs
     * only when the value is 0. execSQL goes through getReadableDatabase, which here returns the
     * writable handle.
     */
    private void checkAndCreateTable(String tableName, String createTableSql) {
        Cursor cursor = getReadableDatabase().query("sqlite_master", new String[]{"count(1)"},
                "tbl_name=? and type = ?", new String[]{ tableName, "table" }, null, null, null);
        if ( cursor != null ) {
            // Cursor移至到查找结果
            if ( cursor.moveToFirst() ) {
                if ( cursor.getInt(0) == 0 ) {
                    getReadableDatabase().execSQL(createTableSql);
                }
                cursor.close();
            }
            else{ // 没找到
                cursor.close();
            }
        }
    }

    /**
     * The first call opens through SQLiteOpenHelper and stores the handle in db; later calls reuse
     * it.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        if( db == null )
            db = super.getWritableDatabase();
        return db;
    }
    /**
     * Returns the same writable handle as getWritableDatabase, so the base class's read-only open
     * is never used.
     */
    @Override
    public SQLiteDatabase getReadableDatabase() {
        if( db == null )
            db = super.getWritableDatabase();
        return db;
    }

    /**
     * 更新数据库处理
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration runs on a version change, because onCreate is empty; column changes are
        // made by checkDatabaseUpdate instead.
        onCreate(db);
    }

    /**
     * 降低版本处理
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade is treated exactly like an upgrade, so it also leaves the schema as it is.
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * 从asset创建本地数据库
     */
    public void createDataBase() {
        // 判断本地数据库是否存在
        boolean dbExist = checkDataBase();

        // Runs only when checkDataBase could not open the file at DB_PATH.
        if (!dbExist) {

            // Opening through the helper creates the database file at the helper's path, so a
            // later checkDataBase finds it.
            SQLiteDatabase testDB = this.getReadableDatabase();
            // O_MR1 is API 27, so this branch covers API 28 and above. There the freshly created
            // file is reopened read-write only as a test, and any failure is printed, not thrown.
            if( Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 ) {
                // android 9.0及以上不从asset复制数据库，只尝试打开
                if( testDB != null ) {
                    try {
                        // The returned handle is not kept; only whether the open succeeds matters.
                        SQLiteDatabase.openDatabase(testDB.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
                    } catch ( SQLiteCantOpenDatabaseException ex ) {
                        ex.printStackTrace();
                    } catch( SQLiteException ex ) {
                        ex.printStackTrace();
                    }
                }
            } else {
                try {
                    // On API 27 and lower, the asset database is written over the file at DB_PATH,
                    // and an IOException is printed, not thrown.
                    copyDataBase();
                } catch (IOException e) {

                    e.printStackTrace();

                }
            }
        }
    }

    /**
     * 从assets目录中复制整个数据库 将数据库复制到本地指定目录中
     */
    public void copyDataBase() throws IOException {
        // Open the asset db as the input stream
        InputStream myInput = myContext.getAssets().open(DATABASE_NAME);

        // Path of the local db
        String outFileName = DB_PATH;

        // Open the local db path as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);

        // transfer bytes from the input file to the output file
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, so the loop stops there; each pass writes only the
        // bytes actually read, up to 1024.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        // Close the streams
        myOutput.flush();
        // The output is flushed and closed before the input; these closes run only when the copy
        // finishes without an exception.
        myOutput.close();
        myInput.close();

    }

    /**
     * 检查数据库文件是否存在
     *
     * @return 数据库存在-true, 数据库不存在-false
     */
    public boolean checkDataBase() {
        // Opening read-write at DB_PATH throws SQLiteException when the file is missing or cannot
        // be opened, leaving checkDB null and the result false. A successful open is closed at
        // once and gives true.
        SQLiteDatabase checkDB = null;
        try {
            // 打开数据库
            checkDB = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException e) {
        }

        // 判断是否存在
        if (checkDB != null) {
            // close database
            checkDB.close();
        }

        // 存在-true, 不存在-false
        return checkDB != null;
    }

    /**
     * Each create statement is used only when its table is missing. Only ZMEMO and ZMONTHPLAN use
     * IF NOT EXISTS. Columns such as ZCOMMENT, pid, diaryid, lastmodified, dirty and ZDISPNAME are
     * left out here and are added by the ALTERs in checkDatabaseUpdate right after creation.
     */
    private static final String SQL_CREATE_CLOUDDATA = "CREATE TABLE ZCLOUDDATA ( Z_PK INTEGER, Z_ENT INTEGER, Z_OPT INTEGER, ZLASTUPDATEVERSION INTEGER, ZLOCALVERSION INTEGER, ZUPDATETIME TIMESTAMP, ZENTITYNAME VARCHAR );";
    private static final String SQL_CREATE_DIARYTAG = "CREATE TABLE ZDIARYTAG ( Z_PK INTEGER, Z_ENT INTEGER, Z_OPT INTEGER, ZADDTIME INTEGER, ZDELFLAG INTEGER, ZVERSION INTEGER, ZTAGNAME VARCHAR );";
    private static final String SQL_CREATE_PHOTO = "CREATE TABLE ZPHOTO ( Z_PK INTEGER, Z_ENT INTEGER, Z_OPT INTEGER, ZDAY INTEGER, ZMONTH INTEGER, ZNUMBER INTEGER, ZYEAR INTEGER );";
    private static final String SQL_CREATE_DIARY = "CREATE TABLE ZDIARY ( Z_PK INTEGER, Z_ENT INTEGER, Z_OPT INTEGER, ZDAY INTEGER, ZDELFLAG INTEGER, ZISFAV INTEGER, ZMAXC INTEGER, ZMINC INTEGER, ZMONTH INTEGER, ZMOOD INTEGER, ZVERSION INTEGER, ZWEATHER INTEGER, ZYEAR INTEGER, ZADDTIME FLOAT, ZATTRIBUTES VARCHAR, ZBEIZHU1 VARCHAR, ZBEIZHU2 VARCHAR, ZBEIZHU3 VARCHAR, ZBEIZHU4 VARCHAR, ZBEIZHU5 VARCHAR, ZCONTENT VARCHAR, ZEVENTIDS VARCHAR, ZGEOCODE VARCHAR, ZTAGS VARCHAR );";
    private static final String SQL_CREATE_MEMORIAL = "CREATE TABLE ZMEMORIAL ( Z_PK INTEGER, Z_ENT INTEGER, Z_OPT INTEGER, ZDAY INTEGER, ZDELFLAG INTEGER, ZISLUNA INTEGER, ZMONTH INTEGER, ZYEAR INTEGER, ZMID INTEGER, ZVERSION INTEGER, ZDAYNAME VARCHAR );";
    private static final String SQL_CREATE_SETTING = "CREATE TABLE ZSETTING ( Z_PK INTEGER, Z_ENT INTEGER, Z_OPT INTEGER, ZSID INTEGER, ZVERSION INTEGER, ZSVALUE VARCHAR );";
    private static final String SQL_CREATE_MEMO = "CREATE TABLE IF NOT EXISTS ZMEMO ( Z_PK INTEGER, Z_ENT INTEGER, Z_OPT INTEGER, ZADDTIME INTEGER, ZUPDATETIME INTEGER, ZVERSION INTEGER, ZCHECKSTATE VARCHAR, ZCONTENT VARCHAR, ZTITLE VARCHAR );";
    private static final String SQL_CREATE_MONTHPLAN = "CREATE TABLE IF NOT EXISTS ZMONTHPLAN ( Z_PK INTEGER, Z_ENT INTEGER, Z_OPT INTEGER, ZADDTIME INTEGER, ZDELFLAG INTEGER, ZMONTH INTEGER, ZUPDATETIME INTEGER, ZVERSION INTEGER, ZYEAR INTEGER, ZTEXT1 VARCHAR, ZTEXT2 VARCHAR, ZTEXT3 VARCHAR );";
    private static final String SQL_CREATE_PRIMARYKEY = "CREATE TABLE Z_PRIMARYKEY (Z_ENT INTEGER, Z_NAME VARCHAR, Z_SUPER INTEGER, Z_MAX INTEGER);";
    private static final String SQL_CREATE_METADATA = "CREATE TABLE Z_METADATA (Z_VERSION INTEGER PRIMARY KEY, Z_UUID VARCHAR(255), Z_PLIST BLOB);";
    private static final String SQL_CREATE_REMOTEPHOTO = "create table remotephoto(id integer,name text,updatetime text,size integer,year integer,month integer,day integer,downloaded integer);";
    private static final String SQL_CREATE_REMOTEPHOTO_TRASH = "create table remotephoto_trash(id integer, pid integer,name text,updatetime text,size integer,year integer,month integer,day integer,deleted integer);";
    private static final String SQL_CREATE_MONEYBILL = "CREATE TABLE ZMONEYBILL ( Z_PK INTEGER, Z_ENT INTEGER, Z_OPT INTEGER, ZBILL_ID INTEGER, ZBILL_CATEGORY INTEGER, ZYEAR INTEGER, ZMONTH INTEGER, ZDAY INTEGER, ZDIRECTION INTEGER, ZUSERID INTEGER, ZDELFLAG INTEGER, ZAMOUNT FLOAT, ZLABEL VARCHAR, ZDATE VARCHAR, ZCTIME VARCHAR, ZMTIME VARCHAR );";
}
