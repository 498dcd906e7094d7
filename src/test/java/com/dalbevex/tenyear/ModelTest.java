/*
 * Exercises the diary model against the database the application opens: keys and the local version
 * counter, the search filters, date keys that must not depend on the locale, deleted-photo lookups
 * and a Parcel round trip. The store is empty at the start of a test, as the version check at 0
 * shows, and the tests fill it through save.
 */
package com.dalbevex.tenyear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.dalbevex.tenyear.model.DiarySearchContext;
import com.dalbevex.tenyear.model.asset.DiaryAsset;
import com.dalbevex.tenyear.model.asset.DiaryAssetAudio;
import com.dalbevex.tenyear.model.asset.DiaryAssetPhoto;
import com.dalbevex.tenyear.model.cloud.DiaryCloudContext;
import com.dalbevex.tenyear.model.cloud.LocalDataManager;
import com.dalbevex.tenyear.model.manager.DiaryDataManager;
import com.dalbevex.tenyear.model.manager.SyncPhotoManager;
import com.dalbevex.tenyear.model.manager.TagDataManager;
import com.dalbevex.tenyear.model.objects.DateObject;
import com.dalbevex.tenyear.model.objects.DayObject;
import com.dalbevex.tenyear.model.objects.DayObjectWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The model rules the diary jobs rest on: keys and versions, the search context, the parcel. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    /**
     * Wraps a new day in a DayObjectWrapper, sets its text and stores it, returning the wrapper so
     * a test can read its key or edit it.
     */
    private static DayObjectWrapper save(int y, int m, int d, String text) {
        DayObjectWrapper wrapper = new DayObjectWrapper(new DayObject(new DateObject(y, m, d)));
        wrapper.setContent(text);
        wrapper.save();
        return wrapper;
    }

    @Test
    public void savedDiariesGetNewKeysAndEachSaveBumpsTheLocalVersion() {
        DiaryCloudContext diary = new DiaryCloudContext();
        // The counter starts at 0 and every save, new or edited, adds one: two new diaries give 2,
        // and the edit gives 3.
        assertEquals(0, LocalDataManager.GetLocalVersion(diary));
        DayObjectWrapper first = save(2020, 1, 2, "first");
        DayObjectWrapper second = save(2021, 1, 2, "second");
        assertEquals(2, LocalDataManager.GetLocalVersion(diary));
        // Keys follow the order of saving, the second being one more than the first.
        assertTrue(first.getPK() > 0 && second.getPK() == first.getPK() + 1);
        first.setContent("first, edited");
        first.save();
        assertEquals(3, LocalDataManager.GetLocalVersion(diary));
        // With only month and day set, the search matches that date in every year, newest year
        // first, and the edited diary is found with its new text.
        DiarySearchContext day = new DiarySearchContext();
        day.month = 1;
        day.day = 2;
        List<DayObject> found = new DiaryDataManager(DiaryApplication.getDbHelper().getWritableDatabase()).dayObjectsForSearchContext(day);
        assertEquals(2, found.size());
        assertEquals("second", found.get(0).content);
        assertEquals("first, edited", found.get(1).content);
    }

    @Test
    public void searchContextTakesKeywordsLiterallyAndDatesAsARange() {
        save(2022, 3, 1, "50% done");
        save(2022, 3, 2, "500 done");
        save(2022, 5, 1, "a_b");
        save(2022, 5, 2, "axb");
        DiaryDataManager manager = new DiaryDataManager(DiaryApplication.getDbHelper().getWritableDatabase());
        DiarySearchContext context = new DiarySearchContext();
        // % and _ count as plain characters: 0% matches 50% done but not 500 done, and a_ matches
        // a_b but not axb.
        context.keywordList = Arrays.asList("0%");
        assertEquals(1, manager.getDiarysForSearchContext(context).size());
        context.keywordList = Arrays.asList("a_");
        assertEquals("a_b", manager.getDiarysForSearchContext(context).get(0).content);
        assertEquals(1, manager.getDiarysForSearchContext(context).size());
        context.keywordList = null;
        // Both ends of the range count, so the diaries on its first and last day are found and
        // those just outside are not; isAsc puts the oldest first.
        context.startDate = new DateObject(2022, 3, 2);
        context.endDate = new DateObject(2022, 5, 1);
        context.isAsc = true;
        List<DayObject> range = manager.getDiarysForSearchContext(context);
        assertEquals(2, range.size());
        assertEquals("500 done", range.get(0).content);
        assertEquals("a_b", range.get(1).content);
    }

    @Test
    public void monthDateKeysStayAsciiInANativeDigitLocaleAndDeletedPhotosMatchWhole() {
        save(2021, 3, 7, "text");
        Locale old = Locale.getDefault();
        // Persian formats numbers with its own digits; the yyyyMMdd key for a month's dates must
        // still come out in ASCII digits, and the tag query must still run and find nothing.
        Locale.setDefault(new Locale("fa"));
        try {
            assertEquals(Collections.singleton("20210307"),
                    new DiaryDataManager(DiaryApplication.getDbHelper().getWritableDatabase()).getDiaryDatesForYearMonth(2021, 3));
            assertTrue(new TagDataManager(DiaryApplication.getDbHelper().getWritableDatabase()).getAllTags(3, 5).isEmpty());
        } finally {
            // Restores the locale even when an assertion fails, so later tests run in the usual
            // one.
            Locale.setDefault(old);
        }
        SyncPhotoManager.getInstance().delPhoto("12");
        // Ids match whole: after 12 is deleted, 2 is not counted as deleted although it is part of
        // 12.
        assertTrue(SyncPhotoManager.getInstance().isPhotoDeleted("12"));
        assertFalse(SyncPhotoManager.getInstance().isPhotoDeleted("2"));
    }

    @Test
    public void theDiaryParcelCarriesItsAssets() {
        DayObject day = new DayObject(new DateObject(2023, 4, 5));
        day.content = "text";
        day.assets = new ArrayList<>(Arrays.asList(DiaryAsset.assetWithPath("2023_4_5-1.jpg", 7),
                DiaryAsset.assetWithPath("2023_4_5-2.mp3", 7)));
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(day, 0);
        // Rewinds the parcel so the read starts where the writing began.
        parcel.setDataPosition(0);
        DayObject copy = parcel.readParcelable(DayObject.class.getClassLoader());
        assertEquals("text", copy.content);
        assertEquals(2023, copy.date.year);
        // Each asset comes back as the same subclass, with its path and diary id.
        assertTrue(copy.assets.get(0) instanceof DiaryAssetPhoto);
        assertTrue(copy.assets.get(1) instanceof DiaryAssetAudio);
        assertEquals("2023_4_5-2.mp3", copy.assets.get(1).getAssetPath());
        assertEquals(7, copy.assets.get(1).getDiaryid());
    }
}
