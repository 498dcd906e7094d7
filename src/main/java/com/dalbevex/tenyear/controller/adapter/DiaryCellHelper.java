/*
 * Shared builder for search result cells. generateConvertView inflates cell_diary once and keeps
 * its child views in a ViewHolder stored as the view's tag. layout later refills that holder for
 * any DayObject. layout resets everything it touches (background, highlight spans, tags line,
 * thumbnails), so a recycled cell keeps nothing from the day it showed before.
 */
package com.dalbevex.tenyear.controller.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.model.asset.DiaryAsset;
import com.dalbevex.tenyear.model.manager.TagDataManager;
import com.dalbevex.tenyear.model.objects.DayObject;
import com.dalbevex.tenyear.util.FontManager;
import com.dalbevex.tenyear.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds and fills the diary cell of result lists (cell_diary): the date, the text with the
 * searched keywords marked, optionally the tags, and the photos as thumbnails.
 */
public class DiaryCellHelper {

    /**
     * Holds a cell's child views so refilling a recycled cell needs no findViewById calls.
     */
    public static class ViewHolder {
        View wrapper;
        TextView date;
        TextView content;
        TextView tags;
        LinearLayout photos;
    }

    /**
     * A new cell whose tag is its ViewHolder.
     */
    public static View generateConvertView(Context context) {
        // Inflated with no parent, so the root's layout_ attributes from the XML are not applied;
        // the list supplies its own layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.cell_diary, null);
        ViewHolder holder = new ViewHolder();
        holder.wrapper = view.findViewById(R.id.cell_wrapper);
        holder.date = view.findViewById(R.id.date);
        holder.content = view.findViewById(R.id.content);
        holder.tags = view.findViewById(R.id.tags);
        holder.photos = view.findViewById(R.id.photos);
        view.setTag(holder);
        return view;
    }

    /**
     * Fills the cell with the day. The tags line ("#a,#b" in display names) shows only when
     * showTags is set and the day has tags; every case-insensitive occurrence of each keyword
     * (keywordList may be null) is marked in the theme colour.
     */
    public static void layout(ViewHolder holder, Context context, DayObject day, String date,
                              boolean showTags, List<String> keywordList) {
        // The background is chosen on every fill, so a recycled cell follows the current dark mode
        // setting.
        holder.wrapper.setBackgroundResource(Settings.isDarkMode()
                ? R.drawable.diary_cell_wrapper_bak_light_dark : R.drawable.diary_cell_wrapper_bak_light);
        holder.date.setText(date);

        // Null content becomes the empty string, so the span and search code below always has a
        // string to work on.
        String content = day.content != null ? day.content : "";
        SpannableString text = new SpannableString(content);
        if (keywordList != null) {
            for (String keyword : keywordList) {
                // An empty keyword is skipped; with length 0 the loop below would test every index
                // without marking anything.
                if (TextUtils.isEmpty(keyword)) {
                    continue;
                }
                // Every start index is tested, so overlapping matches are all marked; for "aa" in
                // "aaa" the spans are 0–2 and 1–3. The bound i + length <= content length keeps
                // regionMatches inside the text.
                for (int i = 0; i + keyword.length() <= content.length(); i++) {
                    if (content.regionMatches(true, i, keyword, 0, keyword.length())) {
                        // A new span object is needed for each match, because setting the same
                        // span again moves it instead of adding a second one.
                        text.setSpan(new ForegroundColorSpan(Settings.getTheamColor()), i, i + keyword.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        holder.content.setText(text);
        holder.content.setTextSize(Settings.getFontSizeSP());
        holder.content.setTypeface(FontManager.DefaultFont(context));
        Settings.UpdateFirstTextColor(holder.content);

        List<String> tags = new ArrayList<>();
        if (showTags && !TextUtils.isEmpty(day.tags)) {
            // Stored tags are joined by "#,#", so "a#,#b" splits into "a" and "b". Empty pieces
            // are dropped, and each remaining one is shown as "#" plus its display name.
            for (String tag : day.tags.split("#,#")) {
                if (!TextUtils.isEmpty(tag)) {
                    tags.add("#" + TagDataManager.dispname(tag));
                }
            }
        }
        // The text is set even when the list is empty, which clears any tags left from the cell's
        // previous day.
        holder.tags.setText(TextUtils.join(",", tags));
        holder.tags.setVisibility(tags.isEmpty() ? View.GONE : View.VISIBLE);

        // Clearing first keeps a recycled cell from piling up thumbnails from the days it showed
        // before.
        holder.photos.removeAllViews();
        holder.photos.setVisibility(day.assets == null || day.assets.isEmpty() ? View.GONE : View.VISIBLE);
        if (day.assets != null) {
            // Each thumbnail is a 60dp square with a 4dp gap after it, on a light grey background
            // until its bitmap draws.
            int size = Util.dp2px(context, 60);
            for (DiaryAsset asset : day.assets) {
                ImageView imageView = new ImageView(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.setMarginEnd(Util.dp2px(context, 4));
                imageView.setLayoutParams(params);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setBackgroundColor(Color.LTGRAY);
                imageView.setImageBitmap(asset.getThumImage());
                holder.photos.addView(imageView);
            }
        }
    }
}
