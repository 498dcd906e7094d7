/*
 * Lists each year that has diaries, with its diary count, and opens a search for that year on a
 * tap. Unlike the tag list it loads once, in onCreate, so it is not refreshed on return. It also
 * provides countAdapter, the title-and-count row adapter that TagListActivity shares. That adapter
 * binds each map's "title" and "count" keys.
 */
package com.dalbevex.tenyear.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.model.DiarySearchContext;
import com.dalbevex.tenyear.model.manager.DiaryDataManager;
import com.dalbevex.tenyear.util.DateUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The years that have diaries, newest first, each with its number of diaries. Tapping a year
 * shows its diaries in SearchResultActivity.
 */
public class YearsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setTitle(R.string.action_year);

        // The manager reads through the application's shared database helper, opened for reading
        // only.
        DiaryDataManager manager = new DiaryDataManager(DiaryApplication.getDbHelper().getReadableDatabase());
        // getYears gives null when there are no diaries.
        List<Map<String, String>> years = manager.getYears();
        if (years == null) {
            years = new LinkedList<>();
        }
        for (Map<String, String> year : years) {
            // "name" holds the year as a decimal string; it is parsed to an int and formatted by
            // DateUtil for the row title.
            year.put("title", DateUtil.formatForYear(Integer.parseInt(year.get("name"))));
        }

        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(countAdapter(this, years));
        // years is reassigned above, so it is not effectively final; the lambda needs this final
        // copy to reach the list.
        final List<Map<String, String>> items = years;
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Map<String, String> year = items.get(position);
            DiarySearchContext context = new DiarySearchContext();
            // The search context filters by year number only, parsed again from the same "name"
            // string.
            context.year = Integer.parseInt(year.get("name"));
            Intent intent = new Intent(this, SearchResultActivity.class);
            intent.putExtra("title", year.get("title"));
            intent.putExtra("searchContext", context);
            startActivity(intent);
        });
    }

    /**
     * Rows of cell_count with each item's "title" and "count", in the first text colour.
     */
    static SimpleAdapter countAdapter(BaseActivity activity, List<Map<String, String>> items) {
        // The "from" keys and "to" view ids pair up by index, so "title" goes to R.id.name and
        // "count" goes to R.id.count.
        SimpleAdapter adapter = new SimpleAdapter(activity, items, R.layout.cell_count,
                new String[]{"title", "count"}, new int[]{R.id.name, R.id.count});
        // Both fields pass through this binder, so the name and the count get the same first text
        // colour. Returning true stops SimpleAdapter's own binding for that view.
        adapter.setViewBinder((view, data, text) -> {
            ((TextView) view).setText(text);
            Settings.UpdateFirstTextColor((TextView) view);
            return true;
        });
        return adapter;
    }
}
