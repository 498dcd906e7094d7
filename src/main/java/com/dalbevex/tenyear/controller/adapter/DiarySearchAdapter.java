/*
 * Shows the diaries of a search by reading the caller's cursor one row at a time. getItem moves
 * the cursor to the row and turns it into a DayObject. getView then fills a DiaryCellHelper cell
 * with the full date, the marked keywords and the tags. A keyword list and a click listener can be
 * set after construction; a new keyword list shows on rows built after it is set.
 */
package com.dalbevex.tenyear.controller.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.model.manager.DiaryDataManager;
import com.dalbevex.tenyear.model.objects.DayObject;
import com.dalbevex.tenyear.util.DateUtil;

import java.util.List;

/**
 * The diaries of a search (SearchResultActivity), one DiaryCellHelper cell per row of a
 * DiaryDataManager.cursorForSearchContext cursor, in the cursor's order: the date, the text with
 * the keywords marked and the tags. The cursor has no _id column, so this reads it by position
 * instead of being a CursorAdapter. Tapping a row reports its month and day.
 */
public class DiarySearchAdapter extends BaseAdapter {

    public interface OnDiaryClickListener {
        void onDiaryClick(int month, int day);
    }

    private Context mContext;
    /**
     * The cursor belongs to the caller; this class reads it but never closes it.
     */
    private Cursor cursor;
    private List<String> keywordList;
    private OnDiaryClickListener listener;

    public DiarySearchAdapter(Context context, Cursor cursor) {
        mContext = context;
        this.cursor = cursor;
    }

    public void setKeywordList(List<String> keywordList) {
        this.keywordList = keywordList;
    }

    public void setOnDiaryClickListener(OnDiaryClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return cursor.getCount();
    }

    @Override
    public DayObject getItem(int position) {
        // The cursor's position is shared state, so this must run right before dayObjectForCursor
        // reads the current row. Each call builds a new manager and a new DayObject.
        cursor.moveToPosition(position);
        return new DiaryDataManager(DiaryApplication.getDbHelper().getReadableDatabase()).dayObjectForCursor(cursor);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // A new cell carries its ViewHolder as its tag; a recycled one already has it, which
            // is why the cast below holds.
            view = DiaryCellHelper.generateConvertView(mContext);
        }
        final DayObject day = getItem(position);
        DiaryCellHelper.layout((DiaryCellHelper.ViewHolder) view.getTag(), mContext, day,
                DateUtil.formatForYearMonthDay(day.date.year, day.date.month, day.date.day), true, keywordList);
        // The listener gets only the month and day, not the year, so it can only jump to a day
        // page.
        view.setOnClickListener(v -> listener.onDiaryClick(day.date.month, day.date.day));
        return view;
    }
}
