/*
 * Builds the home list as alternating gap and cell rows. getView returns a fresh 10dp spacer for
 * even positions. For odd ones it inflates the code's layout from DiaryInfo, fills the shared
 * header if the layout has one, and then fills the body from getUpdateItem. DiaryInfo is a
 * singleton whose update() reloads all counts and previews. It is called in the constructor and in
 * notifyDataSetChanged, so every cell built afterwards reads the same snapshot.
 */
package com.dalbevex.tenyear.controller.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.model.DiaryInfo;
import com.dalbevex.tenyear.model.asset.DiaryAsset;
import com.dalbevex.tenyear.model.manager.PhotoDataManager;
import com.dalbevex.tenyear.model.objects.DayObject;
import com.dalbevex.tenyear.util.DateUtil;
import com.dalbevex.tenyear.util.StringUtil;
import com.dalbevex.tenyear.util.Util;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * The home list (HomeFragment): a gap row before each cell, so cell i sits at position 2i+1
 * and getItem gives the code of the cell at or after a position. Each cell is the DiaryInfo
 * layout of its code, with the icon, title and count of getInfoItem and the preview of
 * getUpdateItem. The counts are read again whenever the list is built or refreshed.
 */
public class DiaryInfoAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Cell codes in display order; n codes give 2n rows.
     */
    private Integer[] actions;

    public DiaryInfoAdapter(Context context, Integer[] actions) {
        mContext = context;
        this.actions = actions;
        // Loads the DiaryInfo data before the list first asks for a view.
        DiaryInfo.getInstance().update();
    }

    @Override
    public void notifyDataSetChanged() {
        // The data is reloaded before super, so the redraw that super triggers reads the new
        // counts.
        DiaryInfo.getInstance().update();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // With 3 codes there are 6 rows: gaps at 0, 2 and 4, and cells at 1, 3 and 5.
        return actions.length * 2;
    }

    @Override
    public Integer getItem(int position) {
        // Integer division maps both 2i and 2i+1 to actions[i]; position 5 gives actions[2], and
        // gap position 4 also gives actions[2].
        return actions[position / 2];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Gaps are new plain views and convertView is never reused, so a recycled cell is never
        // handed a gap's view, or the reverse.
        if (position % 2 == 0) {
            View gap = new View(mContext);
            gap.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dp2px(mContext, 10)));
            return gap;
        }
        int code = getItem(position);
        DiaryInfo info = DiaryInfo.getInstance();
        // Each code has its own layout, so every cell is inflated fresh instead of adapting a
        // recycled view.
        View view = LayoutInflater.from(mContext).inflate(info.getCellLayoutID(code), parent, false);

        View wrapper = view.findViewById(R.id.cell_wrapper);
        View header = view.findViewById(R.id.header);
        // Only layouts with a header get the card background and the icon, title and count; the
        // others keep their XML look.
        if (header != null) {
            wrapper.setBackgroundResource(Settings.isDarkMode()
                    ? R.drawable.diary_cell_wrapper_bak_light_dark : R.drawable.diary_cell_wrapper_bak_light);
            header.setVisibility(View.VISIBLE);
            DiaryInfo.InfoItem item = info.getInfoItem(code);
            ((ImageView) view.findViewById(R.id.icon)).setImageResource(item.getIcon());
            TextView title = view.findViewById(R.id.title);
            title.setText(item.getTitle());
            Settings.UpdateFirstTextColor(title);
            ((TextView) view.findViewById(R.id.info)).setText(item.getInfo());
        }

        // The type of the update object depends on the code, and the casts below rely on that
        // pairing. The calendar cell gets a Calendar, the diary and favourite cells a DayObject,
        // the photo cell a list of assets, and the rest lists of row maps.
        Object update = info.getUpdateItem(code);
        switch (code) {
            case DiaryInfo.INFO_PANEL:
                layoutPanel(view, info);
                break;
            case DiaryInfo.INFO_CALENDAR:
                layoutWeek(view.findViewById(R.id.week), (Calendar) update);
                break;
            case DiaryInfo.INFO_DIARY:
            case DiaryInfo.INFO_FAV:
                // The latest diary (or favourite); with none the cell is its header alone.
                DayObject day = (DayObject) update;
                if (day != null) {
                    DiaryDayAdapter.layout(view, day, DateUtil.formatForYearMonthDay(day.date.year, day.date.month, day.date.day));
                } else {
                    view.findViewById(R.id.date).setVisibility(View.GONE);
                    view.findViewById(R.id.content).setVisibility(View.GONE);
                    view.findViewById(R.id.photos).setVisibility(View.GONE);
                }
                break;
            case DiaryInfo.INFO_PHOTO:
                // showThumbs hides the photo strip itself when the list is null or empty.
                DiaryDayAdapter.showThumbs(view.findViewById(R.id.photos), (List<DiaryAsset>) update);
                break;
            case DiaryInfo.INFO_TAG:
                // The tag list is checked for null before use; the lists for the other codes are
                // read directly.
                if (update != null) {
                    for (Map<String, String> tag : (List<Map<String, String>>) update) {
                        addItem(view.findViewById(R.id.items), tag.get("dispname"), null);
                    }
                }
                break;
            case DiaryInfo.INFO_MEMO:
                for (Map<String, String> memo : (List<Map<String, String>>) update) {
                    // A memo without a title is shown by its content instead.
                    addItem(view.findViewById(R.id.items),
                            StringUtil.isEmpty(memo.get("title")) ? memo.get("content") : memo.get("title"), null);
                }
                break;
            case DiaryInfo.INFO_MEM:
            case DiaryInfo.INFO_YEAR:
            case DiaryInfo.INFO_LOCATION:
                for (Map<String, String> row : (List<Map<String, String>>) update) {
                    // These rows show a title, with an optional subtitle at the end of the line.
                    addItem(view.findViewById(R.id.items), row.get("title"), row.get("subtitle"));
                }
                break;
        }
        return view;
    }

    /**
     * The cover photo (none when removed) under the diary, photo and text counts.
     */
    private void layoutPanel(View view, DiaryInfo info) {
        // Each row holds an info code, the view id for its count and the view id for its label.
        // The counts come from getInfo and the labels from getTitle.
        int[][] stats = {
                {DiaryInfo.INFO_DIARY, R.id.count_diary, R.id.label_diary},
                {DiaryInfo.INFO_PHOTO, R.id.count_photo, R.id.label_photo},
                {DiaryInfo.INFO_TOTAL, R.id.count_total, R.id.label_total}};
        for (int[] stat : stats) {
            DiaryInfo.InfoItem item = info.getInfoItem(stat[0]);
            ((TextView) view.findViewById(stat[1])).setText(item.getInfo());
            ((TextView) view.findViewById(stat[2])).setText(item.getTitle());
        }
        String cover = info.getCoverImage();
        String path = cover == null ? null : PhotoDataManager.localPathForName(cover);
        // Glide runs only when the cover has a local file; otherwise the cover view keeps what the
        // layout gives it.
        if (path != null) {
            Glide.with(mContext).load(new File(path)).into((ImageView) view.findViewById(R.id.cover));
        }
    }

    /**
     * The seven days of the week holding the given day, each as weekday letter over day
     * number, the given day in the theme colour.
     */
    private void layoutWeek(LinearLayout week, Calendar today) {
        // The Calendar is cloned, so moving through the week leaves the caller's Calendar
        // unchanged.
        Calendar day = (Calendar) today.clone();
        // Setting DAY_OF_WEEK to the locale's first weekday moves the clone back to the start of
        // the same week.
        day.set(Calendar.DAY_OF_WEEK, day.getFirstDayOfWeek());
        for (int i = 0; i < 7; i++) {
            TextView text = new TextView(mContext);
            text.setGravity(Gravity.CENTER);
            // Calendar.MONTH counts from zero, hence the +1; the first character of the weekday
            // name becomes the column letter.
            text.setText(DateUtil.weekNameForYearMonthDay(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
                    day.get(Calendar.DAY_OF_MONTH)).substring(0, 1) + "\n" + day.get(Calendar.DAY_OF_MONTH));
            // Within one seven-day span no two days share a day of year, so only the given day
            // matches.
            if (day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
                text.setTextColor(Settings.getTheamColor());
                text.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                Settings.UpdateSecondTextColor(text);
            }
            // A width of 0 with weight 1 splits the row into seven equal columns.
            week.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /**
     * One preview line: the title, and the subtitle at its end when there is one.
     */
    private void addItem(ViewGroup items, String title, String subtitle) {
        LinearLayout row = new LinearLayout(mContext);
        // Each row gets 6dp above it and 8dp at its end.
        row.setPadding(0, Util.dp2px(mContext, 6), Util.dp2px(mContext, 8), 0);
        TextView titleView = new TextView(mContext);
        titleView.setText(title);
        titleView.setSingleLine(true);
        Settings.UpdateSecondTextColor(titleView);
        // The single-line title takes all width the subtitle leaves, so the subtitle keeps its
        // natural size at the end.
        row.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (subtitle != null) {
            TextView subtitleView = new TextView(mContext);
            subtitleView.setText(subtitle);
            Settings.UpdateTertiaryTextColor(subtitleView);
            row.addView(subtitleView);
        }
        items.addView(row);
    }
}
