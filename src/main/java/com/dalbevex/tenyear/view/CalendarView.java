/*
 * Lays out a month on a grid whose geometry is recomputed from the view's size on every draw and
 * every tap. The grid is a fixed-height title row and weekday row, then seven equal columns and as
 * many rows as the month spans, sharing the remaining height. onDraw paints the title, arrows,
 * weekday names and every day cell, handing each cell to the delegate after drawing the view's own
 * marks. onTouchEvent maps a finished touch back through the same geometry to an arrow or a day.
 * The shown month, the selection and the highlights are plain fields, so callers set them and then
 * call reload to redraw.
 */
package com.dalbevex.tenyear.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.util.DateUtil;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * One month drawn on a Canvas: a title row with the month (with arrows to the previous and next
 * month, except in the vertical list form), a row of weekday names from Sunday to Saturday, then
 * one cell per day in as many week rows as the month needs. Days of the highlight set
 * ("yyyyMMdd") get a filled circle, the selected day a ring. The delegate may draw a day itself,
 * and hears taps on the days and on the arrows.
 */
public class CalendarView extends View {

    /** The form of a month in a vertical list of months: a title without arrows. */
    public static final int CALENDAR_VERTICAL = 1;

    public interface CalendarDelegate {
        void didTapDay(int year, int month, int day);

        /** An arrow was tapped; year and month are those of the month to show. */
        void didTapMonth(CalendarView view, int year, int month);

        /**
         * Called for every day cell after its highlight and selection marks. position is the
         * weekday (1 = Sunday .. 7 = Saturday); x and y are the cell's centre; paint is centre
         * aligned; scale is the display density. Returns true when it drew the day itself,
         * otherwise the view draws the day's number.
         */
        boolean onDrawDay(int year, int month, int day, int position, int cellWidth, int cellHeight,
                          int x, int y, Canvas canvas, Paint paint, float scale);
    }

    private int year;
    private int month;
    /**
     * These stay zero until set, so no day is ringed before a selection is given.
     */
    private int selyear;
    private int selmonth;
    private int selday;
    /**
     * The caller's set is stored by reference, so later changes to it show on the next draw.
     */
    private Set<String> highlightDays = new HashSet<>();
    /**
     * Only stored and returned; neither drawing nor touch handling reads it.
     */
    private boolean showing;
    /**
     * Any value other than CALENDAR_VERTICAL gives the form with arrows.
     */
    private int orientation;
    private CalendarDelegate delegate;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float scale;
    private final String[] weekNames;

    public CalendarView(Context context, AttributeSet attrs, int year, int month) {
        super(context, attrs);
        this.year = year;
        this.month = month;
        scale = getResources().getDisplayMetrics().density;
        weekNames = getResources().getStringArray(R.array.calendar_week_names);
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setSelyear(int selyear) {
        this.selyear = selyear;
    }

    public void setSelmonth(int selmonth) {
        this.selmonth = selmonth;
    }

    public void setSelday(int selday) {
        this.selday = selday;
    }

    public void setHighlightDays(Set<String> highlightDays) {
        this.highlightDays = highlightDays;
    }

    public boolean isShowing() {
        return showing;
    }

    public void setShowing(boolean showing) {
        this.showing = showing;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setDelegate(CalendarDelegate delegate) {
        this.delegate = delegate;
    }

    /** Redraws after the month, the selection or the highlights changed. */
    public void reload() {
        invalidate();
    }

    private float titleHeight() {
        // 44 dp, which is 132 px at a density of 3.
        return 44 * scale;
    }

    private float weekHeight() {
        return 24 * scale;
    }

    /** Cells before the 1st in its week row: 0 when the month starts on a Sunday. */
    private int firstDayOffset() {
        Calendar calendar = Calendar.getInstance();
        // clear drops the current time and other fields, so the weekday depends on the date alone.
        // Calendar months count from 0, hence month - 1.
        calendar.clear();
        calendar.set(year, month - 1, 1);
        // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so the offset ranges from 0 to 6. A
        // month starting on a Wednesday gives 3.
        return calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
    }

    private int daysInMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    private int rowCount() {
        // Rounds the used cells up to whole weeks. A 31-day month starting on a Saturday takes (6
        // + 31 + 6) / 7 = 6 rows; a 28-day February starting on a Sunday takes (0 + 28 + 6) / 7 =
        // 4.
        return (firstDayOffset() + daysInMonth() + 6) / 7;
    }

    private int cellWidth() {
        // Integer division can leave up to six pixels at the right edge outside every column.
        return getWidth() / 7;
    }

    private int cellHeight() {
        // Rows share whatever height is left below the title and weekday rows, so a four-row month
        // has taller cells than a six-row one.
        return (int) ((getHeight() - titleHeight() - weekHeight()) / rowCount());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Settings.UpdateBackgroundColor(canvas, "#F7F7F7");
        int width = getWidth();
        int cellWidth = cellWidth();
        int cellHeight = cellHeight();
        int themeColor = Settings.getTheamColor();

        // title row
        paint.reset();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Settings.GetFirstTextColor());
        paint.setTextSize(17 * scale);
        paint.setFakeBoldText(true);
        // The baseline sits 6 dp below the middle of the title row so the text appears vertically
        // centred.
        float titleBaseline = titleHeight() / 2 + 6 * scale;
        canvas.drawText(DateUtil.formatForYearMonth(year, month), width / 2f, titleBaseline, paint);
        if (orientation != CALENDAR_VERTICAL) {
            paint.setColor(themeColor);
            float cy = titleHeight() / 2;
            float half = 6 * scale;
            // The arrows are small triangles centred in the first and last columns: the previous
            // arrow points left and the next arrow points right. didTapAt uses those same columns
            // as their hit areas.
            float left = cellWidth / 2f;
            Path previous = new Path();
            previous.moveTo(left - half / 2, cy);
            previous.lineTo(left + half / 2, cy - half);
            previous.lineTo(left + half / 2, cy + half);
            previous.close();
            canvas.drawPath(previous, paint);
            float right = width - cellWidth / 2f;
            Path next = new Path();
            next.moveTo(right + half / 2, cy);
            next.lineTo(right - half / 2, cy - half);
            next.lineTo(right - half / 2, cy + half);
            next.close();
            canvas.drawPath(next, paint);
        }

        // weekday names
        paint.setFakeBoldText(false);
        paint.setTextSize(12 * scale);
        float weekBaseline = titleHeight() + weekHeight() / 2 + 4 * scale;
        for (int i = 0; i < 7; i++) {
            // Columns 0 and 6 are Sunday and Saturday, drawn in the second text colour. weekNames
            // must hold at least seven entries, in that order.
            paint.setColor(i == 0 || i == 6 ? Settings.GetSecondTextColor() : Settings.GetFirstTextColor());
            canvas.drawText(weekNames[i], cellWidth * i + cellWidth / 2f, weekBaseline, paint);
        }

        // days
        int offset = firstDayOffset();
        int days = daysInMonth();
        float top = titleHeight() + weekHeight();
        // Both marks use 40% of the smaller cell side, so they stay round and inside the cell.
        float radius = Math.min(cellWidth, cellHeight) * 0.4f;
        for (int day = 1; day <= days; day++) {
            // index counts cells from the first one of the grid. With offset 3, day 1 sits at
            // column 3 of row 0 and day 5 at column 0 of row 1.
            int index = offset + day - 1;
            int column = index % 7;
            int row = index / 7;
            int x = cellWidth * column + cellWidth / 2;
            int y = (int) (top + cellHeight * row + cellHeight / 2);

            paint.reset();
            paint.setAntiAlias(true);
            // For example, 7 March 2021 is looked up as "20210307".
            if (highlightDays.contains(String.format(Locale.getDefault(), "%d%02d%02d", year, month, day))) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(themeColor);
                // Alpha 0x40 out of 0xFF draws the highlight at about a quarter strength, so the
                // day number stays readable over it.
                paint.setAlpha(0x40);
                canvas.drawCircle(x, y, radius, paint);
            }
            // All three parts must match, so the ring appears only while the shown month contains
            // the selected day.
            if (year == selyear && month == selmonth && day == selday) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2 * scale);
                paint.setColor(themeColor);
                canvas.drawCircle(x, y, radius, paint);
            }

            // The paint is reset before the delegate gets it, because the marks above left a style
            // and colour set on it.
            paint.reset();
            paint.setAntiAlias(true);
            paint.setTextAlign(Paint.Align.CENTER);
            boolean drawn = delegate != null && delegate.onDrawDay(year, month, day, column + 1,
                    cellWidth, cellHeight, x, y, canvas, paint, scale);
            if (!drawn) {
                // Reset again because the delegate may have changed the paint even when it returns
                // false.
                paint.reset();
                paint.setAntiAlias(true);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setColor(column == 0 || column == 6 ? Settings.GetSecondTextColor() : Settings.GetFirstTextColor());
                paint.setTextSize(15 * scale);
                canvas.drawText(String.valueOf(day), x, y + 5 * scale, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is taken, so a tap on the calendar never reaches the views behind it.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Only ACTION_UP acts, wherever the touch began.
            didTapAt(event.getX(), event.getY());
        }
        return true;
    }

    private void didTapAt(float x, float y) {
        if (delegate == null) {
            return;
        }
        int cellWidth = cellWidth();
        if (y < titleHeight()) {
            if (orientation == CALENDAR_VERTICAL) {
                return;
            }
            if (x < cellWidth) {
                // The month wraps across years: from January 2021 the left arrow asks for December
                // 2020, and from December the right arrow asks for January of the next year. Taps
                // in the title between the arrows do nothing.
                delegate.didTapMonth(this, month == 1 ? year - 1 : year, month == 1 ? 12 : month - 1);
            } else if (x >= getWidth() - cellWidth) {
                delegate.didTapMonth(this, month == 12 ? year + 1 : year, month == 12 ? 1 : month + 1);
            }
            return;
        }
        float top = titleHeight() + weekHeight();
        // cellWidth is 0 before the view has a width, so taps are ignored until then.
        if (y < top || cellWidth == 0) {
            return;
        }
        int column = (int) (x / cellWidth);
        int row = (int) ((y - top) / cellHeight());
        // Column 7 can occur in the leftover pixels at the right edge, and rows past the last one
        // are empty space.
        if (column > 6 || row >= rowCount()) {
            return;
        }
        // Inverts the layout: with offset 3, row 0 column 5 gives 0 + 5 - 3 + 1 = day 3. Cells
        // before the 1st or after the last day give values outside 1..days and are ignored.
        int day = row * 7 + column - firstDayOffset() + 1;
        if (day >= 1 && day <= daysInMonth()) {
            delegate.didTapDay(year, month, day);
        }
    }
}
