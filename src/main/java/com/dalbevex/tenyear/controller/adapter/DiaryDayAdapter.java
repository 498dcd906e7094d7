/*
 * Adapter for the rows of one day page, built from a list of DayObjects held as given. getView
 * inflates or reuses a cell_diary_day view and fills it through the static layout. It then colours
 * the date and makes a tap open the editor. layout and showThumbs are package-level so
 * DiaryInfoAdapter can reuse them for its latest diary cell and its photo strip. Both rebuild
 * their part of the view fully on every call.
 */
package com.dalbevex.tenyear.controller.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.CommonNames;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.EditDiaryActivity;
import com.dalbevex.tenyear.model.asset.DiaryAsset;
import com.dalbevex.tenyear.model.objects.DateObject;
import com.dalbevex.tenyear.model.objects.DayObject;
import com.dalbevex.tenyear.util.DateUtil;
import com.dalbevex.tenyear.util.FontManager;
import com.dalbevex.tenyear.util.Util;

import java.util.List;

/**
 * Rows of one day page (DiaryFragment), one per DayObject in the order given: the year and
 * weekday, that year's text (the hint when the year has none) and the day's photos as
 * thumbnails. Tapping a row opens the editor for it.
 */
public class DiaryDayAdapter extends BaseAdapter {

    /**
     * The context must be an Activity, because the row click casts it to start the editor for a
     * result.
     */
    private Context mContext;
    /**
     * The caller's list itself is kept, not a copy; after changing it the caller must call
     * notifyDataSetChanged.
     */
    private List<DayObject> days;

    public DiaryDayAdapter(Context context, List<DayObject> days) {
        mContext = context;
        this.days = days;
    }

    @Override
    public int getCount() {
        return days.size();
    }

    @Override
    public DayObject getItem(int position) {
        return days.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflated against the parent without attaching, so the XML layout params apply while
            // the ListView adds the row itself.
            view = LayoutInflater.from(mContext).inflate(R.layout.cell_diary_day, parent, false);
        }
        final DayObject day = days.get(position);
        DateObject date = day.date;
        // The date label is the formatted year, two spaces, then the weekday name of that year's
        // date.
        layout(view, day, DateUtil.formatForYear(date.year) + "  "
                + DateUtil.weekNameForYearMonthDay(date.year, date.month, date.day));
        // The current year's row stands out in the theme colour.
        TextView dateView = view.findViewById(R.id.date);
        // The colour is set on every call, so a recycled row from the current year does not keep
        // the theme colour.
        dateView.setTextColor(day.isCurrentYear ? Settings.getTheamColor() : Settings.GetTertiaryTextColor());

        // Started through the activity with request 998, whose result reloads the pages.
        view.setOnClickListener(v -> {
            Intent intent = new Intent(mContext, EditDiaryActivity.class);
            // The lambda captures this row's final day, so each row opens its own diary even after
            // the view is recycled.
            intent.putExtra("diary", day);
            ((Activity) mContext).startActivityForResult(intent, CommonNames.INTENT_REQUEST_EDIT_DIRY);
        });
        return view;
    }

    /**
     * Fills a cell_diary_day view: the date text, the diary text in the diary font and size,
     * and the thumbnails of the day's assets.
     */
    static void layout(View view, DayObject day, String date) {
        // The view's own context is used here, so callers need not pass one; DiaryInfoAdapter
        // calls this with its own cells.
        Context context = view.getContext();
        view.findViewById(R.id.cell_wrapper).setBackgroundResource(Settings.isDarkMode()
                ? R.drawable.diary_cell_wrapper_bak_light_dark : R.drawable.diary_cell_wrapper_bak_light);
        ((TextView) view.findViewById(R.id.date)).setText(date);
        TextView content = view.findViewById(R.id.content);
        content.setText(day.content);
        content.setTextSize(Settings.getFontSizeSP());
        content.setTypeface(FontManager.DefaultFont(context));
        Settings.UpdateFirstTextColor(content);
        // Thumbnails go through showThumbs, which also hides the photo row when the day has no
        // assets.
        showThumbs(view.findViewById(R.id.photos), day.assets);
    }

    /**
     * Replaces the thumbnails in the container, 60dp squares in the order given; with no
     * assets the container is hidden.
     */
    static void showThumbs(LinearLayout photos, List<DiaryAsset> assets) {
        // Old thumbnails are removed first, so a recycled view shows only this day's photos.
        photos.removeAllViews();
        photos.setVisibility(assets == null || assets.isEmpty() ? View.GONE : View.VISIBLE);
        // Visibility is set before this return, so a null list still hides the container.
        if (assets == null) {
            return;
        }
        Context context = photos.getContext();
        int size = Util.dp2px(context, 60);
        for (DiaryAsset asset : assets) {
            ImageView imageView = new ImageView(context);
            // Each thumbnail is a square of the same 60dp size with a 4dp gap after it, cropped to
            // fill.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMarginEnd(Util.dp2px(context, 4));
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackgroundColor(Color.LTGRAY);
            imageView.setImageBitmap(asset.getThumImage());
            photos.addView(imageView);
        }
    }
}
