/*
 * Lists every tag with its diary count, opening a search for the tag on a tap and the tag editor
 * on a long press. onCreate only sets the layout and title, and onResume does the loading. It
 * builds a TagDataManager over the readable database and adds a "title" key to each row map. The
 * same list then goes to YearsActivity.countAdapter and to both listeners, so a list position
 * indexes straight into it.
 */
package com.dalbevex.tenyear.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.model.DiarySearchContext;
import com.dalbevex.tenyear.model.manager.TagDataManager;

import java.util.List;
import java.util.Map;

/**
 * The tags by their shown names, each with its number of diaries. Tapping a tag shows its
 * diaries in SearchResultActivity; a long press renames it (EditTagActivity). The list is read
 * again on every resume, so a rename shows on return.
 */
public class TagListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setTitle(R.string.action_tag);
    }

    @Override
    public void onResume() {
        super.onResume();

        TagDataManager manager = new TagDataManager(DiaryApplication.getDbHelper().getReadableDatabase());
        final List<Map<String, String>> tags = manager.getAllTags();
        for (Map<String, String> tag : tags) {
            // The raw "name" stays in the map for the search and the editor; the adapter binds
            // only "title", so the row shows the display form.
            tag.put("title", TagDataManager.dispname(tag.get("name")));
        }

        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(YearsActivity.countAdapter(this, tags));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Map<String, String> tag = tags.get(position);
            DiarySearchContext context = new DiarySearchContext();
            // The search filters on the stored name, while the next screen's title uses the
            // display name with "#" in front.
            context.tags = tag.get("name");
            Intent intent = new Intent(this, SearchResultActivity.class);
            intent.putExtra("title", "#" + tag.get("title"));
            intent.putExtra("searchContext", context);
            startActivity(intent);
        });
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            Map<String, String> tag = tags.get(position);
            // Returning true consumes the long press, so the item click listener does not also
            // fire and start a search.
            EditTagActivity.StartActivity(this, tag.get("name"), tag.get("addtime"), tag.get("dispname"));
            return true;
        });
    }
}
