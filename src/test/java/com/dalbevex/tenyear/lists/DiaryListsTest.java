/*
 * Checks the diary list screens in Robolectric against five seeded diaries, one of them deleted:
 * timeline, favourites and search in SearchResultActivity, and the years, places, tags and random
 * screens. Screens are built from the intents their callers send and read through their ListView
 * adapters. dates turns the rows into year-month-day keys and checks each row's shown date, and
 * counts joins each row's name and count. tapRow follows a row's started intent into the next
 * results screen. Results load asynchronously, so waitFor idles the main looper until an adapter
 * appears or is replaced.
 */
package com.dalbevex.tenyear.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.controller.activity.DiarySingleDayActivity;
import com.dalbevex.tenyear.controller.activity.EditTagActivity;
import com.dalbevex.tenyear.controller.activity.LocationListActivity;
import com.dalbevex.tenyear.controller.activity.MainTabActivity;
import com.dalbevex.tenyear.controller.activity.RandomDiaryActivity;
import com.dalbevex.tenyear.controller.activity.SearchResultActivity;
import com.dalbevex.tenyear.controller.activity.TagListActivity;
import com.dalbevex.tenyear.controller.activity.YearsActivity;
import com.dalbevex.tenyear.model.DiarySearchContext;
import com.dalbevex.tenyear.model.manager.TagDataManager;
import com.dalbevex.tenyear.model.objects.DateObject;
import com.dalbevex.tenyear.model.objects.DayObject;
import com.dalbevex.tenyear.model.objects.DayObjectWrapper;
import com.dalbevex.tenyear.util.DateUtil;

import org.apmem.tools.layouts.FlowLayout;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Timeline, favourites, search, random diaries and the years, places and tags lists, on diaries
 * across years, places, tags and favourites, driven through the screens as the home rows start
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class DiaryListsTest {

    @Before
    public void seed() {
        // Tokyo gets two live diaries and Osaka one. Tags are stored joined by "#,#", so the
        // 2023-1-10 diary has home and work.
        diary(2021, 3, 5, "Walk in the Park", "home", "Tokyo", true);
        diary(2022, 7, 1, "park and homework", "homework", "Osaka", false);
        diary(2023, 1, 10, "rain all day", "home#,#work", "Tokyo", false);
        // This diary has no tags and no place, so it shows in no place or tag list.
        diary(2023, 12, 31, "The park again", null, null, true);
        // Saved and then deleted, it matches "park", home and Tokyo, and every list below must
        // still leave it out.
        DayObjectWrapper deleted = diary(2020, 6, 6, "park deleted", "home", "Tokyo", true);
        deleted.delete();
        TagDataManager tags = new TagDataManager(db());
        for (String tag : new String[]{"home", "homework", "work"}) {
            tags.addTag(tag);
        }
        // Drops any tag list cached before the three tags above were added.
        TagDataManager.ClearCache();
    }

    @Test
    public void timelineAndFavouritesListInOrderAndATapLandsOnTheDay() throws Exception {
        SearchResultActivity timeline = open(new DiarySearchContext(), "Timeline", false);
        // Timeline order is newest first by default.
        assertEquals(Arrays.asList("2023-12-31", "2023-1-10", "2022-7-1", "2021-3-5"), dates(timeline));
        // The current adapter is kept so the wait ends when toolbar_right's reorder installs a new
        // one, giving oldest first.
        ListAdapter newest = list(timeline).getAdapter();
        timeline.findViewById(R.id.toolbar_right).performClick();
        waitFor(() -> list(timeline).getAdapter() != newest);
        assertEquals(Arrays.asList("2021-3-5", "2022-7-1", "2023-1-10", "2023-12-31"), dates(timeline));

        // Row 2 of the oldest-first list is 2023-1-10, hence month 1 and day 10 in the started
        // intent.
        row(timeline, 2).performClick();
        Intent shown = shadowOf(timeline).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(1, shown.getIntExtra("month", 0));
        assertEquals(10, shown.getIntExtra("day", 0));

        DiarySearchContext favourites = new DiarySearchContext();
        favourites.isFav = true;
        // Only the two live favourites appear; the deleted 2020 favourite does not.
        assertEquals(Arrays.asList("2023-12-31", "2021-3-5"), dates(open(favourites, "Favourites", false)));
    }

    @Test
    public void searchByKeywordAndByTagFindsExactlyTheMatchingDiaries() throws Exception {
        SearchResultActivity search = open(new DiarySearchContext(), "Search", true);
        EditText keyword2 = search.findViewById(R.id.keyword2);
        keyword2.setText("PARK");
        // keyword2's clear icon shows while the field has text and hides once a tap on it clears
        // the field.
        assertEquals(View.VISIBLE, search.findViewById(R.id.clearImg2).getVisibility());
        search.findViewById(R.id.clearImg2).performClick();
        assertEquals(View.INVISIBLE, search.findViewById(R.id.clearImg2).getVisibility());
        ((EditText) search.findViewById(R.id.keyword)).setText("PARK");
        search.findViewById(R.id.searchBtn).performClick();
        waitFor(() -> list(search).getAdapter() != null);
        // The upper-case "PARK" matches all three live diaries that contain park in any case.
        assertEquals(Arrays.asList("2023-12-31", "2022-7-1", "2021-3-5"), dates(search));
        TextView content = row(search, 1).findViewById(R.id.content);
        Spanned marked = (Spanned) content.getText();
        ForegroundColorSpan[] spans = marked.getSpans(0, marked.length(), ForegroundColorSpan.class);
        // Row 1 is "park and homework": a single span marks the match in the content's own case.
        assertEquals(1, spans.length);
        assertEquals("park", marked.subSequence(marked.getSpanStart(spans[0]), marked.getSpanEnd(spans[0])).toString());
        row(search, 1).performClick();
        Intent shown = shadowOf(search).getNextStartedActivity();
        // Search results open DiarySingleDayActivity, while timeline rows open MainTabActivity.
        assertEquals(DiarySingleDayActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(7, shown.getIntExtra("month", 0));
        assertEquals(1, shown.getIntExtra("day", 0));

        // Both fields: only a diary holding both words.
        SearchResultActivity both = open(new DiarySearchContext(), "Search", true);
        ((EditText) both.findViewById(R.id.keyword)).setText("park");
        ((EditText) both.findViewById(R.id.keyword2)).setText("home");
        both.findViewById(R.id.searchBtn).performClick();
        waitFor(() -> list(both).getAdapter() != null);
        // Only 2022-7-1 holds both park and home, the latter inside "homework", so keywords match
        // substrings of the content.
        assertEquals(Arrays.asList("2022-7-1"), dates(both));

        // By tag: "home" is picked in the dialog; "homework" must not match it.
        SearchResultActivity byTag = open(new DiarySearchContext(), "Search", true);
        byTag.findViewById(R.id.tagRowLayout).performClick();
        idle();
        // The tag picker is the latest dialog, and each chip shows its tag followed by 、.
        FlowLayout chips = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tagFlowLayout);
        for (int i = 0; i < chips.getChildCount(); i++) {
            if (((TextView) chips.getChildAt(i)).getText().toString().equals("home、")) {
                chips.getChildAt(i).performClick();
            }
        }
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.finish).performClick();
        // The picked tag appears on the search screen as #home.
        assertEquals("#home", ((TextView) byTag.findViewById(R.id.tagsTxtView)).getText().toString());
        byTag.findViewById(R.id.searchBtn).performClick();
        waitFor(() -> list(byTag).getAdapter() != null);
        // Tags match whole names: 2022-7-1, tagged homework, is left out, and 2023-1-10 matches
        // home among its two tags.
        assertEquals(Arrays.asList("2023-1-10", "2021-3-5"), dates(byTag));
        // The row shows the stored "#,#" separator as "#home,#work".
        assertEquals("#home,#work", ((TextView) row(byTag, 0).findViewById(R.id.tags)).getText().toString());
    }

    @Test
    public void yearsAndPlacesListTheirCountsAndOpenTheirDiaries() throws Exception {
        YearsActivity years = Robolectric.buildActivity(YearsActivity.class).setup().get();
        // Years are listed newest first with live diary counts; 2020 has no row because its only
        // diary is deleted.
        assertEquals(Arrays.asList(DateUtil.formatForYear(2023) + " 2", DateUtil.formatForYear(2022) + " 1",
                DateUtil.formatForYear(2021) + " 1"), counts(years));
        // Row 0 is 2023, and it opens that year's two diaries.
        assertEquals(Arrays.asList("2023-12-31", "2023-1-10"), dates(tapRow(years, 0)));

        LocationListActivity places = Robolectric.buildActivity(LocationListActivity.class).setup().get();
        // Tokyo counts 2, not 3, because the deleted diary is left out.
        assertEquals(Arrays.asList("Tokyo 2", "Osaka 1"), counts(places));
        assertEquals(Arrays.asList("2023-1-10", "2021-3-5"), dates(tapRow(places, 0)));
    }

    @Test
    public void tagsListTheirWholeNameCountsOpenTheirDiariesAndAreRenamed() throws Exception {
        org.robolectric.android.controller.ActivityController<TagListActivity> controller =
                Robolectric.buildActivity(TagListActivity.class).setup();
        TagListActivity tags = controller.get();
        // Compared as sets because the test does not fix the order of tags; home counts 2 because
        // homework's diary is not counted.
        assertEquals(new HashSet<>(Arrays.asList("home 2", "homework 1", "work 1")), new HashSet<>(counts(tags)));
        int home = counts(tags).indexOf("home 2");
        assertEquals(Arrays.asList("2023-1-10", "2021-3-5"), dates(tapRow(tags, home)));

        ListView listView = list(tags);
        // The long click is sent straight to the listener, with home's position as both position
        // and id.
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, home, home);
        Intent edit = shadowOf(tags).getNextStartedActivity();
        assertEquals(EditTagActivity.class.getName(), edit.getComponent().getClassName());
        // The same edit intent is used to rename home first to Family and then to an empty name.
        for (String name : new String[]{"Family", ""}) {
            EditTagActivity editor = Robolectric.buildActivity(EditTagActivity.class, edit).setup().get();
            ((EditText) editor.findViewById(R.id.value_tagname)).setText(name);
            editor.findViewById(R.id.btn_change).performClick();
            assertTrue(editor.isFinishing());
            // Pausing and resuming makes the list screen reload, so it shows the new name.
            controller.pause().resume();
            // An empty shown name falls back to the tag's own name.
            assertEquals(new HashSet<>(Arrays.asList(name.isEmpty() ? "home 2" : "Family 2", "homework 1", "work 1")),
                    new HashSet<>(counts(tags)));
        }
    }

    @Test
    public void randomDiariesShowEachLiveDiaryOnceAndATapLandsOnIt() {
        RandomDiaryActivity random = Robolectric.buildActivity(RandomDiaryActivity.class).setup().get();
        android.widget.LinearLayout cells = random.findViewById(R.id.random_diarys);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < cells.getChildCount(); i++) {
            shown.add(((TextView) cells.getChildAt(i).findViewById(R.id.date)).getText().toString());
        }
        List<String> expected = new ArrayList<>();
        for (int[] d : new int[][]{{2021, 3, 5}, {2022, 7, 1}, {2023, 1, 10}, {2023, 12, 31}}) {
            expected.add(DateUtil.formatForYearMonthDay(d[0], d[1], d[2]));
        }
        // Set equality plus a size of 4 means each live diary is shown exactly once, in any order,
        // and the deleted one not at all.
        assertEquals(new HashSet<>(expected), new HashSet<>(shown));
        assertEquals(4, shown.size());

        // The cell order is random, so the cell to tap is found by its shown date.
        int i = shown.indexOf(DateUtil.formatForYearMonthDay(2022, 7, 1));
        cells.getChildAt(i).performClick();
        Intent intent = shadowOf(random).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(7, intent.getIntExtra("month", 0));
        assertEquals(1, intent.getIntExtra("day", 0));
    }

    private static DayObjectWrapper diary(int y, int m, int d, String content, String tags, String place, boolean fav) {
        DayObjectWrapper wrapper = new DayObjectWrapper(new DayObject(new DateObject(y, m, d)));
        wrapper.setContent(content);
        wrapper.setTags(tags);
        wrapper.setGeocode(place);
        wrapper.setFav(fav);
        wrapper.save();
        return wrapper;
    }

    /**
     * Builds the intent the way the home rows start SearchResultActivity. A search screen shows no
     * list until searchBtn is tapped, so only non-search screens wait for their adapter.
     */
    private static SearchResultActivity open(DiarySearchContext context, String title, boolean search) throws Exception {
        Intent intent = new Intent(DiaryApplication.getContext(), SearchResultActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("is_search", search);
        intent.putExtra("searchContext", context);
        SearchResultActivity activity = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
        if (!search) {
            waitFor(() -> list(activity).getAdapter() != null);
        }
        return activity;
    }

    /** Taps a list row and opens the results screen it starts. */
    private static SearchResultActivity tapRow(Activity activity, int position) throws Exception {
        ListView listView = list(activity);
        // Clicks with a null view, using the position as the id as well.
        listView.performItemClick(null, position, position);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), intent.getComponent().getClassName());
        SearchResultActivity results = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
        waitFor(() -> list(results).getAdapter() != null);
        return results;
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.listView);
    }

    private static View row(Activity activity, int position) {
        ListView listView = list(activity);
        // A fresh row view is built from the adapter instead of reading a laid-out child, so rows
        // the ListView has not laid out can be read too.
        return listView.getAdapter().getView(position, null, listView);
    }

    /** The dates of the result rows as year-month-day, read through each row's day. */
    private static List<String> dates(Activity activity) {
        List<String> dates = new ArrayList<>();
        ListAdapter adapter = list(activity).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            DayObject day = (DayObject) adapter.getItem(i);
            // Also checks that the row's shown date matches the item's own date.
            assertEquals(DateUtil.formatForYearMonthDay(day.date.year, day.date.month, day.date.day),
                    ((TextView) row(activity, i).findViewById(R.id.date)).getText().toString());
            // The keys have no zero padding, e.g. 2023-1-10.
            dates.add(day.date.year + "-" + day.date.month + "-" + day.date.day);
        }
        return dates;
    }

    /** Each row of a count list as "name count", as shown. */
    private static List<String> counts(Activity activity) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list(activity).getAdapter().getCount(); i++) {
            View row = row(activity, i);
            rows.add(((TextView) row.findViewById(R.id.name)).getText() + " " + ((TextView) row.findViewById(R.id.count)).getText());
        }
        return rows;
    }

    private static SQLiteDatabase db() {
        return DiaryApplication.getDbHelper().getWritableDatabase();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 10000 ms with 20 ms sleeps, shorter than the sync test's limit, and
        // checks once more after the deadline before failing.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
