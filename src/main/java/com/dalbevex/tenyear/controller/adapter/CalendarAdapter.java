/*
 * Lists the calendar month by month. Each position maps to one month between the configured start
 * and end years. getView builds a CalendarView for that month with today selected and the days
 * that have diaries highlighted. It loads that month's diary rows into a map, and the draw
 * delegate uses them to paint each highlighted day: mood and weather icons, the day number, a
 * content dot and snippet, and tags. Tapping a day opens the week screen for that date when the
 * context is an Activity.
 */
package com.dalbevex.tenyear.controller.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.DiaryWeekActivity;
import com.dalbevex.tenyear.model.manager.DiaryDataManager;
import com.dalbevex.tenyear.util.Util;
import com.dalbevex.tenyear.view.CalendarView;
import com.dalbevex.tenyear.view.TextViewEx;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CalendarAdapter extends BaseAdapter {

    private Context mContext;

    public CalendarAdapter(Context context) {
        mContext = context;
    }

    public int getCount() {
        int startyear = Settings.getStartYear();
        // Twelve positions per year, counting both end years; for example, start 2020 and end 2029
        // give 10 years and 120 positions.
        return (Settings.getEndYear() - startyear + 1) * 12;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        // A new cell and CalendarView are built on every call, so no state carries over between
        // positions.
        RelativeLayout cell = (RelativeLayout) layoutInflater.inflate(R.layout.cell_calendar_month, null);

        int startyear = Settings.getStartYear();
        // Integer division gives the year and the remainder gives the month, starting at 1;
        // position 13 with start 2020 is February 2021.
        int year = startyear + position / 12;
        int month = position % 12 + 1;
        final CalendarView calendarView = new CalendarView(mContext, null, year, month);
        //set today
        final Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        calendarView.setSelyear(c.get(Calendar.YEAR));
        // Calendar.MONTH counts from zero, so one is added to match the 1-based month passed to
        // CalendarView here.
        calendarView.setSelmonth(c.get(Calendar.MONTH) + 1);
        calendarView.setSelday(c.get(Calendar.DATE));
        //set days show text
        DiaryDataManager diaryDataManager = new DiaryDataManager(DiaryApplication.getDbHelper().getReadableDatabase());
        // Highlight entries are compact dates such as 20210205, the format onDrawDay checks below.
        final Set<String> highlightDays = diaryDataManager.getDiaryDatesForYearMonth(year, month);
        calendarView.setHighlightDays(highlightDays);

        calendarView.setOrientation(CalendarView.CALENDAR_VERTICAL);

        int width = Util.getDisplayWidth(mContext);
        // The month view spans the full display width at a fixed height of 290 dp.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, Util.dp2px(mContext, 290));
        calendarView.setLayoutParams(params);
        cell.addView(calendarView);

        // Keys take the form year_month_day, matching the key that onDrawDay builds. The map also
        // holds deleted diaries; onDrawDay draws only the days of highlightDays, which leaves them out.
        final Map<String, Map<String, String>> diarys = diaryDataManager.getSimpleDiarysForYearMonthWithMap(year, month);
        final Resources resources = mContext.getResources();

        calendarView.setDelegate(new CalendarView.CalendarDelegate() {
            @Override
            public void didTapDay(int year, int month, int day) {
                // Starting the week screen needs an Activity, so taps from any other context do
                // nothing.
                if (mContext instanceof Activity) {
                    DiaryWeekActivity.StartActivity((Activity) mContext, year, month, day);
                }
            }

            @Override
            public void didTapMonth(CalendarView calendarView, int year, int month) {
            }

            @Override
            public boolean onDrawDay(int year, int month, int day, int position,
                                     int cellWidth, int cellHeight,
                                     int x, int y, Canvas canvas, Paint paint, float scale) {
                // For 5 February 2021 the map key is 2021_2_5 and the highlight key is 20210205;
                // both must match for the day to be drawn here.
                String key = String.format(Locale.getDefault(), "%d_%d_%d", year, month, day);
                Map<String, String> diary = diarys.get(key);
                if (diary != null && highlightDays.contains(String.format(Locale.getDefault(), "%d%02d%02d", year, month, day))) {
                    // Distance of the content dot below the day number's baseline: 5 units times
                    // scale.
                    int offset = (int) (scale * 5);

                    int moodIconId = 0;
                    int weatherIconId = 0;
                    try {
                        // getIdentifier returns 0 when no drawable named mood plus the stored
                        // number exists, and the check below then skips the icon.
                        moodIconId = resources.getIdentifier(String.format(Locale.getDefault(), "mood%d", Integer.parseInt(diary.get("mood"))), "drawable", mContext.getPackageName());
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                    //mood
                    if (moodIconId > 0) {
                        // Icons sit at the left edge of the cell, the mood icon 3 scaled units
                        // below the top and the weather icon 16 below, each 12 by 12 scaled; at
                        // scale 2 that is a 24-pixel square.
                        int startx = x - cellWidth / 2;
                        int starty = y - cellHeight / 2 + (int) (3 * scale);
                        Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), moodIconId);
                        if (b != null) {
                            Rect dstRect = new Rect(startx, starty, startx + (int) (12 * scale), starty + (int) (12 * scale));
                            Rect srcRect = new Rect(0, 0, b.getWidth(), b.getHeight());
                            canvas.drawBitmap(b, srcRect, dstRect, paint);
                        }
                    }

                    //weather
                    try {
                        weatherIconId = resources.getIdentifier(String.format(Locale.getDefault(), "weather%d", Integer.parseInt(diary.get("weather"))), "drawable", mContext.getPackageName());
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }

                    if (weatherIconId > 0) {
                        int startx = x - cellWidth / 2;
                        int starty = y - cellHeight / 2 + (int) (16 * scale);
                        Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), weatherIconId);
                        if (b != null) {
                            Rect dstRect = new Rect(startx, starty, startx + (int) (12 * scale), starty + (int) (12 * scale));
                            Rect srcRect = new Rect(0, 0, b.getWidth(), b.getHeight());
                            canvas.drawBitmap(b, srcRect, dstRect, paint);
                        }
                    }

                    paint.setStyle(Paint.Style.FILL);
                    // weekend days (Sunday = 1, Saturday = 7) use the secondary color
                    if (position == Calendar.SATURDAY || position == Calendar.SUNDAY) {
                        paint.setColor(Settings.GetSecondTextColor());
                    } else {
                        paint.setColor(Settings.GetFirstTextColor());
                    }

                    // The day number is drawn at 17 scaled units at the cell's centre point x, y.
                    paint.setTextSize(17 * scale);
                    String text = String.valueOf(day);
                    canvas.drawText(text, x, y, paint);
                    String content = diary.get("content");
                    if (!TextUtils.isEmpty(content)) {
                        // A red dot under the number marks a day with non-empty content.
                        paint.setColor(Color.parseColor("#FF3063"));
                        canvas.drawCircle(x, y + offset, 2 * scale, paint);

                        int startx = x - cellWidth / 2;
                        int starty = y + (int) (scale * 7);


                        LinearLayout.LayoutParams textParams;
                        // The snippet is drawn by laying out an off-screen TextViewEx at cell
                        // width and 10 scaled units high, then drawing its drawing cache as a
                        // bitmap 7 scaled units below the number.
                        TextViewEx textTitle = new TextViewEx(mContext);
                        textTitle.setTextColor(Settings.GetSecondTextColor());

                        textParams = new LinearLayout.LayoutParams(cellWidth, (int) (10 * scale));
                        textParams.setMargins(0, 0, 0, 0);

                        textTitle.setLayoutParams(textParams);
                        textTitle.setPadding((int) (2 * scale), 0, 0, 0);
                        textTitle.setTextSize(8);
                        String str = content;
                        // Only the first 12 characters are shown; longer text is cut off with no
                        // ellipsis.
                        if (str.length() > 12) {
                            str = str.substring(0, 12);
                        }
                        textTitle.setText(str);
                        textTitle.setDrawingCacheEnabled(true);
                        textTitle.measure(View.MeasureSpec.makeMeasureSpec(cellWidth, View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec((int) (10 * scale), View.MeasureSpec.EXACTLY));
                        textTitle.layout(0, 0, textTitle.getMeasuredWidth(), textTitle.getMeasuredHeight());
                        canvas.drawBitmap(textTitle.getDrawingCache(), startx, starty, paint);
                        textTitle.setDrawingCacheEnabled(false);
                    }
                    content = diary.get("tags");
                    if (!TextUtils.isEmpty(content)) {
                        // A leading # is added and the separators between tags are shortened; for
                        // example, a#,#b becomes #a,#b.
                        content = "#" + content.replace("#,#", ",#");
                        int startx = x - cellWidth / 2;
                        // Tags go 16 scaled units below the day number, under the content snippet
                        // at 7.
                        int starty = y + (int) (16 * scale);


                        LinearLayout.LayoutParams textParams;
                        TextViewEx textTitle = new TextViewEx(mContext);
                        textTitle.setTextColor(Color.BLUE);

                        textParams = new LinearLayout.LayoutParams(cellWidth, (int) (10 * scale));
                        textParams.setMargins(0, 0, 0, 0);

                        textTitle.setLayoutParams(textParams);
                        textTitle.setPadding((int) (2 * scale), 0, 0, 0);
                        textTitle.setTextSize(8);
                        textTitle.setTextColor(Color.parseColor("#209eff"));
                        String str = content;
                        if (str.length() > 12) {
                            str = str.substring(0, 12);
                        }
                        textTitle.setText(str);
                        textTitle.setDrawingCacheEnabled(true);
                        textTitle.measure(View.MeasureSpec.makeMeasureSpec(cellWidth, View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec((int) (10 * scale), View.MeasureSpec.EXACTLY));
                        textTitle.layout(0, 0, textTitle.getMeasuredWidth(), textTitle.getMeasuredHeight());
                        canvas.drawBitmap(textTitle.getDrawingCache(), startx, starty, paint);
                        textTitle.setDrawingCacheEnabled(false);
                    }

                    // Leaves the shared paint centered for the next text drawn with it.
                    paint.setTextAlign(Paint.Align.CENTER);
                    // Returns true only for days with a highlighted diary; every other day falls
                    // through to false.
                    return true;
                }

                return false;
            }
        });

        return cell;
    }


}
