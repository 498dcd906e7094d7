/*
 * Shows a day's assets as equal square cells with fixed gaps and sends a tap on a cell to the
 * matching viewer or player. setAssetList rebuilds the cells together with the ordered list of
 * photo paths the viewer pages through. setYMD and setWeakActivity are read only when a tap
 * happens, so they must be set before the user taps. onMeasure and onLayout share getCellSize, so
 * the measured height and the cell positions agree.
 */
package com.dalbevex.tenyear.weiget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.controller.activity.PhotoViewActivity;
import com.dalbevex.tenyear.controller.adapter.PhotoListAdapter;
import com.dalbevex.tenyear.model.asset.DiaryAsset;
import com.dalbevex.tenyear.model.asset.DiaryAssetAudio;
import com.dalbevex.tenyear.model.asset.DiaryAssetPhoto;
import com.dalbevex.tenyear.model.asset.DiaryAssetVideo;
import com.dalbevex.tenyear.util.DateUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * One day's photos, videos and recordings as square cells, three to a row. A tap on a photo opens
 * the day's photos in PhotoViewActivity; a video or recording plays.
 */
public class DiaryNineGridLayout extends ViewGroup {

    private static final int COLUMNS = 3;

    /**
     * Gap between cells in both directions: 4dp in pixels, e.g. 12 at density 3.
     */
    private final int spacing;
    private WeakReference<Activity> weakActivity;
    private int year;
    private int month;
    private int day;

    public DiaryNineGridLayout(Context context) {
        super(context);
        spacing = Math.round(4 * context.getResources().getDisplayMetrics().density);
    }

    /** The day of the assets; the viewer's title shows it. */
    public void setYMD(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /** The screen that starts the viewer and the players; held weakly. */
    public void setWeakActivity(Activity activity) {
        weakActivity = new WeakReference<>(activity);
    }

    public void setAssetList(final List<DiaryAsset> assetList) {
        // Old cells go first, so a second call replaces the grid instead of adding to it.
        removeAllViews();
        // Built before any cell so every listener shares one complete list; a tapped photo is
        // found in it by path, and a duplicate path selects its first occurrence.
        final ArrayList<String> photos = new ArrayList<>();
        for (DiaryAsset asset : assetList) {
            if (asset instanceof DiaryAssetPhoto) {
                photos.add(asset.getAssetPath());
            }
        }
        for (final DiaryAsset asset : assetList) {
            View cell = LayoutInflater.from(getContext()).inflate(R.layout.photo_grid_item, this, false);
            PhotoListAdapter.showAsset(getContext(), cell, asset);
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no activity set, or the activity already collected, the tap is ignored.
                    Activity activity = weakActivity == null ? null : weakActivity.get();
                    if (activity == null) {
                        return;
                    }
                    if (asset instanceof DiaryAssetPhoto) {
                        Intent intent = new Intent(activity, PhotoViewActivity.class);
                        // The viewer gets every photo of the day in order plus the tapped one's
                        // index; videos and recordings are not in the list, so for photo, video,
                        // photo the second photo is index 1.
                        intent.putExtra("photos", photos);
                        intent.putExtra("title", DateUtil.formatForYearMonthDay(year, month, day));
                        intent.putExtra("selected", photos.indexOf(asset.getAssetPath()));
                        activity.startActivity(intent);
                    } else if (asset instanceof DiaryAssetVideo) {
                        ((DiaryAssetVideo) asset).play(activity);
                    } else if (asset instanceof DiaryAssetAudio) {
                        ((DiaryAssetAudio) asset).play(activity);
                    }
                }
            });
            addView(cell);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int cellSize = getCellSize(width);
        // Rounds up: 7 cells make (7 + 2) / 3 = 3 rows, and no cells make 0.
        int rows = (getChildCount() + COLUMNS - 1) / COLUMNS;
        int cellSpec = MeasureSpec.makeMeasureSpec(cellSize, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(cellSpec, cellSpec);
        }
        // Gaps go only between rows: at 1080px with no padding and 12px spacing, cells are (1080 -
        // 24) / 3 = 352, so 3 rows are 3 * 352 + 2 * 12 = 1080 high; no rows give just the
        // padding.
        int height = getPaddingTop() + getPaddingBottom() + rows * cellSize + Math.max(rows - 1, 0) * spacing;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cellSize = getCellSize(r - l);
        for (int i = 0; i < getChildCount(); i++) {
            // Cell i goes to column i % 3 and row i / 3, filling each row left to right.
            int left = getPaddingLeft() + (i % COLUMNS) * (cellSize + spacing);
            int top = getPaddingTop() + (i / COLUMNS) * (cellSize + spacing);
            getChildAt(i).layout(left, top, left + cellSize, top + cellSize);
        }
    }

    private int getCellSize(int width) {
        // Clamped at 0 so padding and gaps wider than the view never give a negative size.
        return Math.max((width - getPaddingLeft() - getPaddingRight() - (COLUMNS - 1) * spacing) / COLUMNS, 0);
    }
}
