/*
 * Checks that starting the application leaves a database holding every table the app's code reads
 * and writes, and that the default strings are in use.
 */
package com.dalbevex.tenyear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The start: DiaryApplication.onCreate builds the database with every table the code uses. */
@RunWith(RobolectricTestRunner.class)
public class DiaryApplicationTest {

    @Test
    public void startCreatesEveryTable() {
        // Robolectric creates the application before the test runs, so the helper already exists;
        // sqlite_master then lists each table by name.
        SQLiteDatabase db = DiaryApplication.getDbHelper().getReadableDatabase();
        Set<String> tables = new HashSet<>();
        try (Cursor c = db.rawQuery("select name from sqlite_master where type='table'", null)) {
            while (c.moveToNext()) tables.add(c.getString(0));
        }
        for (String t : new String[]{"ZDIARY", "ZDIARYTAG", "ZPHOTO", "ZMEMORIAL", "ZMEMO", "ZMONTHPLAN",
                "ZSETTING", "ZCLOUDDATA", "Z_PRIMARYKEY", "Z_METADATA", "remotephoto", "remotephoto_trash",
                "ZMONEYBILL"}) {
            assertTrue(t, tables.contains(t));
        }
        // Expects local_name to read en under the test's default locale.
        assertEquals("en", DiaryApplication.getContext().getString(R.string.local_name));
    }
}
