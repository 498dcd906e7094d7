/*
 * Flattens a day-sorted asset list into a four-column grid by inserting date headers and padding
 * entries, then serves three view types: header-layout cells, visible item cells and invisible
 * item cells. Padding makes each day start on a fresh row whose first cell is its header.
 * showAsset is public and static, so a cell can be filled without an adapter instance.
 */
package com.dalbevex.tenyear.controller.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.model.asset.DiaryAsset;
import com.dalbevex.tenyear.model.asset.DiaryAssetAudio;
import com.dalbevex.tenyear.model.asset.DiaryAssetVideo;
import com.dalbevex.tenyear.model.manager.PhotoDataManager;
import com.dalbevex.tenyear.util.StringUtil;
import com.dalbevex.tenyear.weiget.VideoPlayTransformation;

import java.util.ArrayList;

/**
 * Grid of every diary asset, newest day first: each day's photos, videos and recordings in item
 * cells under a header row with the day's date. The header and the blank cells that fill out a
 * row are put into the given list itself, so a grid position is the index, in the list the screen
 * holds, of what the cell shows; those entries are no photo, video or audio, so taps on them do
 * nothing.
 */
public class PhotoListAdapter extends BaseAdapter {

    /** numColumns of photo_grid in activity_photo_list and fragment_photo_portal. */
    private static final int COLUMNS = 4;
    /**
     * Decoded on the first video shown and then shared by every adapter.
     */
    private static Bitmap playIcon;

    private final Context context;
    private final ArrayList<DiaryAsset> assetList;
    private final int headerLayout;
    private final int itemLayout;

    public PhotoListAdapter(Context context, ArrayList<DiaryAsset> assetList, int headerLayout, int itemLayout) {
        this.context = context;
        this.assetList = assetList;
        this.headerLayout = headerLayout;
        this.itemLayout = itemLayout;

        // The list comes sorted by day, so one day's assets are together. A grid row is as high
        // as its last cell, so a row is filled out with blanks of its own cells' height.
        ArrayList<DiaryAsset> assets = new ArrayList<>(assetList);
        // The caller's list is rewritten in place, so afterwards it holds the headers and padding
        // too; the copy made above is what the loop reads.
        assetList.clear();
        String lastTitle = null;
        for (DiaryAsset asset : assets) {
            String title = StringUtil.getPhotoName(asset.getAssetPath());
            // A trace with four columns, where day A has five assets and day B has two. Header A
            // plus three blanks fill 0-3, and A's assets take 4-8. Three null blanks reach 12.
            // Header B plus three blanks take 12-15, B's assets take 16-17, and the final fillRow
            // pads the list to 20.
            if (!title.equals(lastTitle)) {
                fillRow(null);
                assetList.add(new GridHeader(title));
                fillRow("");
                lastTitle = title;
            }
            assetList.add(asset);
        }
        fillRow(null);
    }

    /**
     * Adds entries until the size is a multiple of COLUMNS. Nothing is added when the row is
     * already full, as at the very start.
     */
    private void fillRow(String title) {
        while (assetList.size() % COLUMNS != 0) {
            assetList.add(new GridHeader(title));
        }
    }

    @Override
    public int getCount() {
        return assetList.size();
    }

    @Override
    public Object getItem(int position) {
        return assetList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        DiaryAsset asset = assetList.get(position);
        if (asset instanceof GridHeader) {
            // Type 0 is the header layout (dates and the "" blanks in their row), type 1 is a real
            // asset, and type 2 is an invisible blank in the item layout.
            return ((GridHeader) asset).title == null ? 2 : 0;
        }
        return 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the grid ask isEnabled for each position, which keeps taps on
        // headers and blanks inert.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !(assetList.get(position) instanceof GridHeader);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DiaryAsset asset = assetList.get(position);
        if (asset instanceof GridHeader) {
            if (((GridHeader) asset).title == null) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(itemLayout, parent, false);
                    // Made invisible only at inflation. That is enough because type 2 views are
                    // never handed back for type 1 positions, so an asset cell never arrives
                    // invisible.
                    convertView.setVisibility(View.INVISIBLE);
                }
                return convertView;
            }
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(headerLayout, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.photo_grid_date)).setText(((GridHeader) asset).title);
            return convertView;
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(itemLayout, parent, false);
        }
        showAsset(context, convertView, asset);
        return convertView;
    }

    /**
     * Fills a photo_grid_item cell: a photo's thumbnail; a video's thumbnail (that of its jpg
     * preview) with the play icon drawn over it; for a recording the placeholder and its word.
     */
    public static void showAsset(Context context, View cell, DiaryAsset asset) {
        ImageView imageView = cell.findViewById(R.id.photo_grid_image);
        TextView label = cell.findViewById(R.id.photo_grid_label);
        // Hidden first because a recycled cell may still show a recording's label.
        label.setVisibility(View.GONE);
        if (asset instanceof DiaryAssetAudio) {
            // Cancels any pending Glide load into this view so that it cannot replace the
            // placeholder later.
            Glide.with(context).clear(imageView);
            imageView.setImageResource(R.drawable.photo_audio);
            label.setText(R.string.photo_grid_audio);
            label.setVisibility(View.VISIBLE);
        } else if (asset instanceof DiaryAssetVideo) {
            if (playIcon == null) {
                playIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.photo_video_play);
            }
            // The video's preview lies at the same path with .jpg in place of .mp4; for example,
            // clip.mp4 gives clip.jpg.
            String preview = asset.getAssetPath().replace(".mp4", ".jpg");
            Glide.with(context).load(PhotoDataManager.localThumPathForName(preview))
                    .transform(new VideoPlayTransformation(asset.getAssetName(), playIcon))
                    .into(imageView);
        } else {
            Glide.with(context).load(PhotoDataManager.localThumPathForName(asset.getAssetPath())).into(imageView);
        }
    }

    /**
     * A grid entry that is no asset: a day's date in the header layout, blank ("") in a header's
     * row, or with a null title a blank item cell in a row of assets.
     */
    private static class GridHeader extends DiaryAsset {
        private final String title;

        GridHeader(String title) {
            this.title = title;
        }
    }
}
