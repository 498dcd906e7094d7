/*
 * Reads location rows synchronously from the readable database on the UI thread. It shows them
 * through YearsActivity's shared count adapter, and on a tap opens SearchResultActivity filtered
 * to that place.
 */
package com.dalbevex.tenyear.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.model.DiarySearchContext;
import com.dalbevex.tenyear.model.manager.DiaryDataManager;

import java.util.List;
import java.util.Map;

/**
 * The places diaries were written at, most used first, each with its number of diaries. Tapping
 * a place shows its diaries in SearchResultActivity.
 */
public class LocationListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setTitle(R.string.title_location);

        DiaryDataManager manager = new DiaryDataManager(DiaryApplication.getDbHelper().getReadableDatabase());
        final List<Map<String, String>> locations = manager.getLocations();
        for (Map<String, String> location : locations) {
            // The shared count adapter shows the "title" key, so each map gets one copied from
            // "location". The maps are changed in place.
            location.put("title", location.get("location"));
        }

        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(YearsActivity.countAdapter(this, locations));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The listener captures the same final list the adapter shows, so a position always
            // indexes the tapped row.
            Map<String, String> location = locations.get(position);
            // Only the location is set, so every other filter keeps the context's defaults. The
            // place name doubles as the result screen's title.
            DiarySearchContext context = new DiarySearchContext();
            context.location = location.get("location");
            Intent intent = new Intent(this, SearchResultActivity.class);
            intent.putExtra("title", location.get("location"));
            intent.putExtra("searchContext", context);
            startActivity(intent);
        });
    }
}
