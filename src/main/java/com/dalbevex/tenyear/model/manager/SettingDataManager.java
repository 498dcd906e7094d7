/*
 * Sets the stored start year once: the earliest diary year when there are diaries, otherwise the
 * current year, and nothing at all once a start year is set.
 */
package com.dalbevex.tenyear.model.manager;

import android.database.sqlite.SQLiteDatabase;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.util.DateUtil;

public class SettingDataManager extends DbDataManager {
	public SettingDataManager(SQLiteDatabase db) {
		super(db);
	}

    public static void updateStartYear() {
        if (!Settings.startYearIsSetted()) {
            // Opens its own handle through the application helper, because this static method has
            // no instance database.
            SQLiteDatabase db = DiaryApplication.getDbHelper().getWritableDatabase();
            DiaryDataManager manager = new DiaryDataManager(db);
            int minYear = manager.getMinYear();
            if (minYear == 0)
                Settings.setStartYear(DateUtil.currentYear());
            else
                Settings.setStartYear(minYear);
        }
    }
}
