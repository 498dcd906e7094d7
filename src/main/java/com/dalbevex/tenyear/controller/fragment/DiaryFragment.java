/*
 * Builds one diary page for a single month and day, listing that date's entries across every year
 * in the configured range. onCreateView queries diaries matching the page's month and day, splits
 * them by year, attaches each year's photo assets, and hands the ordered list to DiaryDayAdapter.
 * Tapping the date header toggles an animated calendar that is built lazily and kept in
 * calendarView. Tapping the info text or the more button opens a menu of related screens.
 * Pull-to-refresh runs FastSyncClient and posts its finishing callbacks through mHandler to update
 * the refresh indicator and send error notices.
 */
package com.dalbevex.tenyear.controller.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.CommonNames;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.CalendarActivity;
import com.dalbevex.tenyear.controller.activity.DiaryWeekActivity;
import com.dalbevex.tenyear.controller.activity.MemoListActivity;
import com.dalbevex.tenyear.controller.activity.MemorialListActivity;
import com.dalbevex.tenyear.controller.activity.MonthPlanActivity;
import com.dalbevex.tenyear.controller.activity.SearchResultActivity;
import com.dalbevex.tenyear.controller.activity.TodayPhotosActivity;
import com.dalbevex.tenyear.controller.adapter.DiaryDayAdapter;
import com.dalbevex.tenyear.model.DiarySearchContext;
import com.dalbevex.tenyear.model.FastSyncClient;
import com.dalbevex.tenyear.model.asset.DiaryAsset;
import com.dalbevex.tenyear.model.manager.DiaryDataManager;
import com.dalbevex.tenyear.model.manager.PhotoDataManager;
import com.dalbevex.tenyear.model.objects.DateObject;
import com.dalbevex.tenyear.model.objects.DayObject;
import com.dalbevex.tenyear.util.BusinessUtil;
import com.dalbevex.tenyear.util.DateUtil;
import com.dalbevex.tenyear.util.LocalMessageCenter;
import com.dalbevex.tenyear.util.PrimeHelper;
import com.dalbevex.tenyear.util.Util;
import com.dalbevex.tenyear.view.CalendarView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DiaryFragment extends BaseFragment {
    /**
     * Arguments key holding the integer day number that getDateObject turns into this page's date
     * through DateObject.dateOfDayNum.
     */
    public static final String kArgDayNum = "arg_day_num";
    private RelativeLayout calendarContainer;
    private CalendarView calendarView;
    private ImageView downTrianble;

    /**
     * Cached page date, filled on first use by getDateObject; only its month and day select
     * diaries, and dateOfYear supplies each year's copy.
     */
    private DateObject dateObject;

    /**
     * A Handler built with no Looper argument binds to the thread that creates the fragment; sync
     * callbacks post view updates through it instead of running them inside the callback.
     */
    private Handler mHandler = new Handler();

    /**
     * Receiver whose only effect is to stop the pull-to-refresh spinner.
     */
    private SyncErrorReceiver syncErrorReceiver = new SyncErrorReceiver();
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Text for the date header, taken from the page date's monthDayString.
     */
    public String getPageTitle() {
        return getDateObject().monthDayString();
    }

    /**
     * Builds the page date from the kArgDayNum argument once and returns the same object
     * afterwards; the fragment needs an arguments Bundle before the first call, since
     * getArguments() returns null otherwise.
     */
    private DateObject getDateObject() {
        if (dateObject == null) {
            dateObject = DateObject.dateOfDayNum(getArguments().getInt(kArgDayNum));
        }
        return dateObject;
    }

    /**
     * Host activity saved in onAttach, which the fragment lifecycle runs before onCreateView, so
     * the adapter built there gets this context.
     */
    private Context mContext;

    public DiaryFragment() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to container, because the fragment machinery adds the
        // returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_diary_page, container, false);

        Settings.UpdateBackgroundColor(rootView);
        downTrianble = rootView.findViewById(R.id.downTrianble);
        calendarContainer = rootView.findViewById(R.id.calendar);
        // Drops any calendar built for an earlier view. The next toggleCalendar then builds a new
        // one and adds it to this freshly inflated container, instead of finding the old one still
        // parented elsewhere.
        calendarView = null;
        TextView textView = rootView.findViewById(R.id.diaryDate);
        textView.setText(getPageTitle());
        TextView info = rootView.findViewById(R.id.info);
        // Info line computed by BusinessUtil from the page date; tapping it opens the same action
        // menu as the more button.
        info.setText(BusinessUtil.getDiaryPageInfo(getActivity(), getDateObject()));
        // Repeated taps alternate between showing and hiding, because toggleCalendar decides from
        // the calendar's own showing flag.
        rootView.findViewById(R.id.diaryDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleCalendar();
            }
        });
        rootView.findViewById(R.id.info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didTapMoreAction();
            }
        });
        rootView.findViewById(R.id.diaryMoreAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didTapMoreAction();
            }
        });
        swipeRefreshLayout = rootView.findViewById(R.id.main_srl);
        // Each pull starts a sync. Both finishing paths, onFinished and onError, turn the spinner
        // off, while syncProcess only forwards progress text.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                FastSyncClient.getInstance().sync(new FastSyncClient.FastSyncHandler() {
                    @Override
                    public void onFinished() {
                        // The spinner stops first, and then PrimeHelper runs its post-sync check
                        // with the current context.
                        mHandler.post(() -> {
                            swipeRefreshLayout.setRefreshing(false);
                            PrimeHelper.SyncFinishAndStorageCheck(getContext());
                        });
                    }

                    @Override
                    public void onError(String error) {
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {

                                // Errors arrive as strings, and each known code picks a message
                                // and a notification schema. For example, "413" sends the
                                // sync_error_413 text with the relogin schema. "403" sends the
                                // not-logged-in text with the account schema. "410" sends the raw
                                // code itself with the retry schema.
                                if ("413".equals(error)) {
                                    LocalMessageCenter.sendSyncErrorNotify(DiaryApplication.getContext().getString(R.string.sync_error_413),
                                        CommonNames.SCHEMA_SYNC_RELOGIN);
                                } else if ("403".equals(error)) {
                                    LocalMessageCenter.sendSyncErrorNotify(
                                        DiaryApplication.getContext().getString(R.string.msg_sync_error_not_login),
                                        CommonNames.SCHEMA_PUSH_ACCOUNT);
                                } else if ("410".equals(error)) {
                                    LocalMessageCenter.sendSyncErrorNotify(error,
                                        CommonNames.SCHEMA_SYNC_RETRY);
                                } else if ("IOException".equals(error)) {
                                    LocalMessageCenter.sendSyncErrorNotify(DiaryApplication.getContext().getString(R.string.sync_io_error),
                                        CommonNames.SCHEMA_SYNC_RETRY);
                                } else if (FastSyncClient.ACTION_SYNC_STOPED.equals(error)) {
                                    LocalMessageCenter.sendSyncErrorNotify(
                                        DiaryApplication.getContext().getString(R.string.msg_photo_sync_stop),
                                        CommonNames.SCHEMA_SYNC_RETRY);
                                } else if (FastSyncClient.ACTION_ERROR_DOWNLOAD.equals(error)) {
                                    LocalMessageCenter.sendSyncErrorNotify(
                                        DiaryApplication.getContext().getString(R.string.msg_photo_download_error),
                                        CommonNames.SCHEMA_SYNC_RETRY);
                                } else {
                                    // Any other error, including unknown codes, is shown as its
                                    // raw text with the retry schema.
                                    LocalMessageCenter.sendSyncErrorNotify(error, CommonNames.SCHEMA_SYNC_RETRY);
                                }

                                // Reached after every branch above, so the spinner stops whenever
                                // an error is reported.
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        });
                    }

                    // Progress text is forwarded at once, without going through mHandler, tagged
                    // with the stop schema.
                    @Override
                    public void syncProcess(String message) {
                        LocalMessageCenter.sendSyncProcessMessage(message, CommonNames.SCHEMA_SYNC_STOP);
                    }
                });
            }
        });
        // Search context carrying only day and month, so the query can match this date in any
        // year; the split by year happens in the loop below.
        DiarySearchContext context = new DiarySearchContext();
        context.day = getDateObject().day;
        context.month = getDateObject().month;
        // Fetched once for all years before the loop; each year then filters this same list by
        // date.year.
        List<DayObject> events = new DiaryDataManager(DiaryApplication
            .getDbHelper()
            .getWritableDatabase()).dayObjectsForSearchContext(context);

        // Final order for the adapter: the current year and earlier years newest first, then later
        // years oldest first. With start 2020, end 2025 and current year 2023, the list ends up
        // 2023, 2022, 2021, 2020, 2024, 2025.
        List<DayObject> dateList = new ArrayList<>();
        // The Settings range is inclusive at both ends; diaries from years outside it never reach
        // the list.
        int startYear = Settings.getStartYear();
        int endYear = Settings.getEndYear();
        int currentYear = DateUtil.currentYear();

        for (int year = startYear; year <= endYear; year++) {
            DateObject yearDate = getDateObject().dateOfYear(year);
            boolean needAdd = true;
            // Feb 29 only exists in leap years
            if (yearDate.month == 2 && yearDate.day == 29 && !DateUtil.isRunnian(year)) {
                needAdd = false;
            }

            if (needAdd) {
                // This year's diaries only; several entries for the same date each become their
                // own row.
                List<DayObject> yearDiaries = new ArrayList<>();
                for (DayObject day : events) {
                    if (day.date.year == year) {
                        yearDiaries.add(day);
                    }
                }
                // A year with no diary still gets a row: a DayObject for the date carrying the
                // photo assets stored for that day.
                if (yearDiaries.isEmpty()) {
                    DayObject dayObject = new DayObject(yearDate);
                    dayObject.assets = new PhotoDataManager(DiaryApplication.getDbHelper().getReadableDatabase())
                        .getAssets(year, yearDate.month, yearDate.day);
                    dayObject.isCurrentYear = year == currentYear;
                    // Inserting at index 0 reverses the ascending loop order, which puts the
                    // newest past year on top; future years are appended and stay ascending.
                    if (year <= currentYear) {
                        dateList.add(0, dayObject);
                    } else {
                        dateList.add(dayObject);
                    }
                } else {
                    for (DayObject diary : yearDiaries) {
                        // Assets are looked up by date alone, so the result can mix photos of
                        // several diaries of that day with photos bound to no diary.
                        List<DiaryAsset> assets = new PhotoDataManager(DiaryApplication.getDbHelper()
                            .getReadableDatabase()).getAssets(year, yearDate.month, yearDate.day);
                        // Filtering happens only for a diary with a positive id and a non-empty
                        // asset list. Example: diary id 7 with assets whose diary ids are 7, 9 and
                        // 0 keeps the 7 and 0 assets and drops 9.
                        if (diary.diaryid > 0 && assets != null && !assets.isEmpty()) {
                            // keep assets of this diary and assets bound to no diary
                            List<DiaryAsset> diaryAssets = new ArrayList<>();
                            for (DiaryAsset asset : assets) {
                                if (asset.getDiaryid() > 0) {
                                    if (asset.getDiaryid() == diary.diaryid) {
                                        diaryAssets.add(asset);
                                    }
                                } else {
                                    diaryAssets.add(asset);
                                }
                            }
                            diary.assets = diaryAssets;
                        }

                        else {
                            // Otherwise the diary gets the date's asset list as returned, which
                            // may be null or empty.
                            diary.assets = assets;
                        }

                        diary.isCurrentYear = year == currentYear;
                        if (year <= currentYear) {
                            // For past and current years, inserting at 0 also reverses the order
                            // in which that year's diaries came from the query; future-year
                            // diaries keep query order.
                            dateList.add(0, diary);
                        } else {
                            dateList.add(diary);
                        }
                    }
                }
            }
        }

        DiaryDayAdapter adapter = new DiaryDayAdapter(mContext, dateList);
        ListView listview = rootView.findViewById(R.id.listView);
        listview.setAdapter(adapter);
        return rootView;
    }

    /**
     * Built once per view. It opens on the current year and the page's month, selects that month
     * and day in the current year, fills the display width at a fixed 370dp height, and highlights
     * dates that have diaries.
     */
    private CalendarView getCalendarView() {
        if (calendarView == null) {
            int year = DateUtil.currentYear();
            calendarView = new CalendarView(getContext(), null, year, getDateObject().month);
            calendarView.setSelyear(year);

            calendarView.setSelmonth(getDateObject().month);
            calendarView.setSelday(getDateObject().day);
            int width = Util.getDisplayWidth(getContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, Util.dp2px(getContext(), 370));
            calendarView.setLayoutParams(params);
            calendarView.setHighlightDays(getHighlightDays(year, getDateObject().month));
            // The delegate holds the activity only weakly, so the calendar does not keep it
            // strongly reachable; a day tap after the activity is collected does nothing.
            final WeakReference<FragmentActivity> weakReference = new WeakReference<>(getActivity());
            calendarView.setDelegate(new CalendarView.CalendarDelegate() {
                @Override
                public void didTapDay(int year, int month, int day) {
                    if (weakReference.get() != null) {
                        DiaryWeekActivity.StartActivity(weakReference.get(), year, month, day);
                    }
                }

                @Override
                public void didTapMonth(CalendarView view, int year, int month) {
                    // Month navigation reuses the same view: set the year and month, recompute
                    // that month's highlights, then reload so it redraws with them.
                    view.setYear(year);
                    view.setMonth(month);
                    view.setHighlightDays(getHighlightDays(year, month));
                    view.reload();
                }

                @Override
                public boolean onDrawDay(int year, int month, int day, int position, int cellWidth, int cellHeight,
                    int x, int y, Canvas canvas, Paint paint, float scale) {
                    return false;
                }
            });
        }

        return calendarView;
    }

    /**
     * Shows or hides the calendar according to its isShowing flag, and animates the downTrianble
     * arrow up on open and down on close.
     */
    private void toggleCalendar() {
        CalendarView view = getCalendarView();

        // The first toggle after the calendar is built attaches it to the container; later toggles
        // find it already parented and only change visibility.
        if (view.getParent() == null) {
            calendarContainer.addView(view);
        }

        if (!view.isShowing()) {
            calendarContainer.setVisibility(View.VISIBLE);
            view.setVisibility(View.VISIBLE);
            Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.show_calendar_view);
            // setFillAfter keeps the view in the animation's end state instead of snapping back
            // when the animation finishes.
            a.setFillAfter(true);
            view.startAnimation(a);
            view.setShowing(true);

            Animation up = AnimationUtils.loadAnimation(getActivity(), R.anim.trianble_up);
            up.setFillAfter(true);
            downTrianble.startAnimation(up);

            // While open, tapping the container toggles the calendar closed; the weak reference
            // keeps this listener from holding the fragment.
            final WeakReference<DiaryFragment> weakReference = new WeakReference<>(this);
            calendarContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (weakReference.get() != null) {
                        weakReference.get().toggleCalendar();
                    }
                }
            });

        } else {
            // Closing starts the hide animation, clears isShowing, sets both calendar and
            // container to GONE right away, then plays the arrow's down animation.
            Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.hide_calendar_view);
            a.setFillAfter(true);
            view.startAnimation(a);
            view.setShowing(false);
            view.setVisibility(View.GONE);
            calendarContainer.setVisibility(View.GONE);

            Animation down = AnimationUtils.loadAnimation(getActivity(), R.anim.trianble_down);
            down.setFillAfter(true);
            downTrianble.startAnimation(down);

        }
    }

    /**
     * Dates in the given year and month that have diaries, read from DiaryDataManager and passed
     * to the calendar as highlights.
     */
    private Set<String> getHighlightDays(int year, int month) {
        return new DiaryDataManager(DiaryApplication.getDbHelper().getWritableDatabase())
            .getDiaryDatesForYearMonth(year, month);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.mContext = activity;
    }

    /**
     * Opens a list dialog of related screens. The which value in the click handler is the item's
     * array index, so the items and the branches must stay in the same order.
     */
    private void didTapMoreAction() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.alert_title_action);

        String[] items = new String[6];
        items[0] = getContext().getString(R.string.title_today_photo);
        items[1] = getContext().getString(R.string.action_calendar);
        items[2] = getContext().getString(R.string.action_memorial);
        items[3] = getContext().getString(R.string.title_monthplan);
        items[4] = getContext().getString(R.string.title_memo);
        items[5] = getContext().getString(R.string.action_search);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A detached fragment has a null context, which fails this check, so no screen is
                // started.
                if (getContext() instanceof Activity) {
                    if (which == 0) {
                        // Reads the dateObject field directly; onCreateView has already filled it
                        // through getDateObject before this menu can be opened.
                        TodayPhotosActivity.Start(getActivity(), dateObject.month, dateObject.day);
                    } else if (which == 1) {
                        CalendarActivity.Start(getActivity());
                    } else if (which == 2) {
                        MemorialListActivity.Start(getActivity());
                    } else if (which == 3) {
                        MonthPlanActivity.Start(getActivity());
                    } else if (which == 4) {
                        MemoListActivity.Start(getActivity());
                    } else if (which == 5) {
                        // Search opens with a new empty search context and is_search set; the
                        // hosting activity receives its result under request code 0.
                        Intent intent = new Intent(getActivity(), SearchResultActivity.class);
                        intent.putExtra("title", getString(R.string.action_search));
                        intent.putExtra("is_search", true);
                        intent.putExtra("searchContext", new DiarySearchContext());
                        getActivity().startActivityForResult(intent, 0);
                    }
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Whatever intent it receives, it only posts a spinner stop through mHandler.
     */
    class SyncErrorReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }
}
