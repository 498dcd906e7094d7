/*
 * Draws CalendarView onto a bitmap with a Recorder as its delegate to learn where each day's cell
 * lands, then sends tap gestures at those points and checks which delegate callbacks fire.
 * Recorder is also reused by DayPageTest to locate cells. The views are 700 by 740 pixels, so each
 * of the seven columns is 100 pixels wide.
 */
package com.dalbevex.tenyear.daypage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.view.CalendarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** CalendarView's rules: which cell each day takes, and what a tap at a point means. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarViewTest {

    /** What the view told its delegate. */
    static class Recorder implements CalendarView.CalendarDelegate {
        /**
         * Each entry holds the day, its weekday position, the cell centre x and y, then the cell
         * width and height, as onDrawDay reports them.
         */
        final List<int[]> cells = new ArrayList<>();
        final List<String> taps = new ArrayList<>();

        public void didTapDay(int year, int month, int day) {
            taps.add("day " + year + "-" + month + "-" + day);
        }

        public void didTapMonth(CalendarView view, int year, int month) {
            taps.add("month " + year + "-" + month);
        }

        public boolean onDrawDay(int year, int month, int day, int position, int cellWidth, int cellHeight,
                                 int x, int y, Canvas canvas, Paint paint, float scale) {
            cells.add(new int[]{day, position, x, y, cellWidth, cellHeight});
            return false;
        }
    }

    static CalendarView drawn(int year, int month, int width, int height, Recorder recorder) {
        CalendarView view = new CalendarView(DiaryApplication.getContext(), null, year, month);
        view.setDelegate(recorder);
        view.layout(0, 0, width, height);
        // Drawing is what calls onDrawDay, so the recorder is filled by this pass; the layout
        // before it sets the size the cells are computed from.
        view.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
        return view;
    }

    static void tap(CalendarView view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        // The down event must be consumed, or the view would not receive the up event and no tap
        // would register.
        assertTrue(view.dispatchTouchEvent(down));
        view.dispatchTouchEvent(up);
    }

    @Test
    public void daysTakeTheirWeekdayCellsAndTapsFindThem() {
        // Feb 2024 (leap, from Thursday), Feb 2023 (Wednesday), Aug 2021 (Sunday), May 2020 (Friday: 6 rows)
        int[][] months = {{2024, 2, 29}, {2023, 2, 28}, {2021, 8, 31}, {2020, 5, 31}};
        for (int[] ym : months) {
            Recorder recorder = new Recorder();
            CalendarView view = drawn(ym[0], ym[1], 700, 740, recorder);
            assertEquals(ym[2], recorder.cells.size());
            Calendar c = Calendar.getInstance();
            for (int[] cell : recorder.cells) {
                c.clear();
                // clear drops any leftover time fields; Calendar months are zero-based, hence
                // ym[1] - 1.
                c.set(ym[0], ym[1] - 1, cell[0]);
                // The position follows Calendar.DAY_OF_WEEK, with Sunday as 1 and Saturday as 7.
                assertEquals("weekday of " + ym[0] + "-" + ym[1] + "-" + cell[0], c.get(Calendar.DAY_OF_WEEK), cell[1]);
                // With 700 pixels and seven columns each column is 100 wide, so position 5 centres
                // at x = 100 * 4 + 50 = 450.
                assertEquals(100 * (cell[1] - 1) + 50, cell[2]);
                tap(view, cell[2], cell[3]);
                // the corner of the cell belongs to the same day
                tap(view, cell[2] + cell[4] / 2 - 1, cell[3] + cell[5] / 2 - 1);
            }
            List<String> expected = new ArrayList<>();
            for (int day = 1; day <= ym[2]; day++) {
                expected.add("day " + ym[0] + "-" + ym[1] + "-" + day);
                // Each day is listed twice because each was tapped twice, once at the centre and
                // once near the corner.
                expected.add("day " + ym[0] + "-" + ym[1] + "-" + day);
            }
            assertEquals(expected, recorder.taps);

            // rows follow one another: day 8 is one row under day 1
            int[] first = recorder.cells.get(0);
            int[] eighth = recorder.cells.get(7);
            assertEquals(first[2], eighth[2]);
            assertEquals(first[3] + first[5], eighth[3]);
            // the last row ends at the bottom of the view
            int[] last = recorder.cells.get(ym[2] - 1);
            // The last cell's bottom edge, its centre plus half its height, must lie within 6
            // pixels of the 740-pixel view height.
            assertTrue(740 - (last[3] + last[5] / 2) < 6);

            // the weekday names and the empty cells before the 1st and after the last day are no day
            recorder.taps.clear();
            // Half a cell above the first row's centre plus 5 pixels lands in the weekday-name
            // row, here at the middle column.
            tap(view, 350, first[3] - first[5] / 2 - 5);
            if (first[1] > 1) {
                // One column left of the 1st is an empty cell only when the month does not start
                // on a Sunday.
                tap(view, first[2] - 100, first[3]);
            }
            if (last[1] < 7) {
                // Likewise, one column right of the last day is empty only when the month does not
                // end on a Saturday.
                tap(view, last[2] + 100, last[3]);
            }
            assertEquals(new ArrayList<String>(), recorder.taps);
        }
    }

    @Test
    public void arrowsAskForTheNeighbourMonthsExceptInTheVerticalList() {
        Recorder recorder = new Recorder();
        CalendarView january = drawn(2024, 1, 700, 740, recorder);
        // The point (20,20) hits the left arrow and (680,20) the right one; the middle of the
        // header gives no callback.
        tap(january, 20, 20);
        tap(january, 680, 20);
        tap(january, 350, 20);
        CalendarView december = drawn(2024, 12, 700, 740, recorder);
        tap(december, 20, 20);
        tap(december, 680, 20);
        // The month wraps across years: January's left arrow asks for the previous December, and
        // December's right arrow asks for the next January.
        assertEquals(List.of("month 2023-12", "month 2024-2", "month 2024-11", "month 2025-1"), recorder.taps);

        recorder.taps.clear();
        CalendarView listMonth = new CalendarView(DiaryApplication.getContext(), null, 2024, 6);
        listMonth.setOrientation(CalendarView.CALENDAR_VERTICAL);
        listMonth.setDelegate(recorder);
        // This view is laid out but never drawn; in the vertical orientation the same header
        // points give no month callback.
        listMonth.layout(0, 0, 700, 580);
        tap(listMonth, 20, 20);
        tap(listMonth, 680, 20);
        assertEquals(new ArrayList<String>(), recorder.taps);
    }
}
