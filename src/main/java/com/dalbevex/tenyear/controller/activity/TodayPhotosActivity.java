/*
 * Lists the diary photos stored for one month and day across each year in the configured range,
 * newest year first. Start passes month and day in the Intent, and onCreate reads them back.
 * layoutTodayPhotos then walks from Settings' end year down to its start year. For each year that
 * has assets, a date header and a DiaryNineGridLayout are appended to the today_photos container.
 * Years with no assets add nothing.
 */
package com.dalbevex.tenyear.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.model.asset.DiaryAsset;
import com.dalbevex.tenyear.model.manager.PhotoDataManager;
import com.dalbevex.tenyear.util.DateUtil;
import com.dalbevex.tenyear.util.Util;
import com.dalbevex.tenyear.view.TextViewEx;
import com.dalbevex.tenyear.weiget.DiaryNineGridLayout;

import java.util.List;

public class TodayPhotosActivity
        extends BaseActivity {

    /**
     * Month and day are read back in onCreate, with 0 as the default if an extra is missing.
     * Request code 0.
     */
    public static void Start(Activity activity, int month, int day) {
        Intent intent = new Intent(activity, TodayPhotosActivity.class);
        intent.putExtra("month", month);
        intent.putExtra("day", day);
        activity.startActivityForResult(intent, 0);
    }

    private int month;
    private int day;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_today_photos);

        setTitle(R.string.title_today_photo);

        month = getIntent().getIntExtra("month", 0);
        day = getIntent().getIntExtra("day", 0);

        layoutTodayPhotos();

    }

    private void layoutTodayPhotos() {
        int startYear = Settings.getStartYear();
        int endYear = Settings.getEndYear();

        // Both ends are inclusive and the loop counts down, so the newest year is added to the
        // container first. An end year below the start year adds no rows. The returned flag is not
        // used.
        for (int year = endYear; year >= startYear; year--) {
            addTodayPhotosReturnHave(year);
        }
    }

    /**
     * Looks up the assets for one date. It returns false without touching the layout when there
     * are none; otherwise it appends a header and a grid and returns true.
     */
    private boolean addTodayPhotosReturnHave(int year) {

        LinearLayout linearLayout = this.findViewById(R.id.today_photos);

        PhotoDataManager photoDataManager = new PhotoDataManager(DiaryApplication.getDbHelper().getWritableDatabase());
        List<DiaryAsset> list = photoDataManager.getAssets(year, month, day);

        if (list == null || list.isEmpty()) {
            return false;
        }

        // 加入"年-月-日"
        TextViewEx dateTextView = new TextViewEx(this);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, Util.dp2px(this, 3), 0, Util.dp2px(this, 3));
        dateTextView.setLayoutParams(params);
        dateTextView.setText(DateUtil.formatForYearMonthDay(year, month, day));
        dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        dateTextView.setTextColor(Color.BLACK);
        linearLayout.addView(dateTextView);

        // 照片
        DiaryNineGridLayout nineGridLayout = new DiaryNineGridLayout(this);
        nineGridLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.addView(nineGridLayout);

        // The grid is told its date and host activity before it receives the asset list.
        nineGridLayout.setYMD(year, month, day);
        nineGridLayout.setWeakActivity(this);
        nineGridLayout.setAssetList(list);

        return true;
    }

}
