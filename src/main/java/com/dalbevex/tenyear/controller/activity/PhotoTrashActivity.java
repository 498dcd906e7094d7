/*
 * Fetches the trash paths from PhotoDataManager into trashList and shows them through an anonymous
 * adapter. The adapter parses each trash file name back to the item's own name; pictures load via
 * Glide, other media get a placeholder and a video or audio label. loadTrash is the single refresh
 * point: onCreate calls it once the adapter exists, and a restore calls it again.
 */
package com.dalbevex.tenyear.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.model.manager.PhotoDataManager;
import com.dalbevex.tenyear.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The deleted photos, videos and recordings in the trash folder, each with the day it belonged to
 * and a button that restores it to that day.
 */
public class PhotoTrashActivity extends BaseActivity {

    public static void Start(Activity activity) {
        activity.startActivity(new Intent(activity, PhotoTrashActivity.class));
    }

    /**
     * loadTrash replaces this list rather than changing it. The adapter reads the field on every
     * call, so it always sees the newest list.
     */
    private List<String> trashList = new ArrayList<>();
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_trash);
        setTitle(R.string.title_photo_trash);

        ListView listView = findViewById(R.id.trash_list);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return trashList.size();
            }

            @Override
            public String getItem(int position) {
                return trashList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.cell_photo_trash, parent, false);
                }
                final String path = trashList.get(position);
                // Trash names are "photo_" + time + "_" + the file's own name.
                String fileName = StringUtil.getFileName(path);
                // Skips past the first '_' after the "photo_" prefix, so "photo_123_abc.jpg" gives
                // "abc.jpg". If no '_' follows, indexOf gives -1 and the whole file name is kept.
                String name = fileName.substring(fileName.indexOf('_', "photo_".length()) + 1);
                ((TextView) view.findViewById(R.id.title)).setText(StringUtil.getPhotoName(name));

                ImageView imageView = view.findViewById(R.id.photo_grid_image);
                TextView label = view.findViewById(R.id.photo_grid_label);
                // Only ".jpg" counts as a picture; ".mp4" is labeled video, and every other ending
                // is labeled audio.
                if (name.endsWith(".jpg")) {
                    label.setVisibility(View.GONE);
                    Glide.with(PhotoTrashActivity.this).load(path).into(imageView);
                } else {
                    // Cancels a Glide load still bound to a recycled view, so a late picture
                    // cannot replace the placeholder.
                    Glide.with(PhotoTrashActivity.this).clear(imageView);
                    imageView.setImageResource(R.drawable.photo_audio);
                    label.setText(name.endsWith(".mp4") ? R.string.photo_grid_video : R.string.photo_grid_audio);
                    label.setVisibility(View.VISIBLE);
                }

                // The path is captured on each bind, so a recycled row's button restores the item
                // it currently shows.
                view.findViewById(R.id.restore).setOnClickListener(v -> didTapRestore(path));
                return view;
            }
        };
        listView.setAdapter(adapter);
        // adapter must already be assigned here, because loadTrash notifies it.
        loadTrash();
    }

    private void loadTrash() {
        List<String> list = new PhotoDataManager(DiaryApplication.getDbHelper().getReadableDatabase()).getPhotoTrashList();
        // A null result is treated as an empty trash.
        trashList = list == null ? new ArrayList<>() : list;
        findViewById(R.id.trash_empty).setVisibility(trashList.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    private void didTapRestore(String path) {
        // Restores through the writable database, then reloads so the item leaves the list and the
        // empty text updates.
        new PhotoDataManager(DiaryApplication.getDbHelper().getWritableDatabase()).restorePhoto(path);
        loadTrash();
    }
}
