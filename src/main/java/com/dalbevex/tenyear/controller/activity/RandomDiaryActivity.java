/*
 * Lists random diary entries from the local database as a vertical stack of diary cells. onCreate
 * lays them out once, asking DiaryDataManager for a random set with the argument 10. Tapping a
 * cell opens that entry's month and day in MainTabActivity.
 */
package com.dalbevex.tenyear.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.controller.adapter.DiaryCellHelper;
import com.dalbevex.tenyear.model.manager.DiaryDataManager;
import com.dalbevex.tenyear.model.objects.DayObject;
import com.dalbevex.tenyear.util.DateUtil;

import java.util.List;

public class RandomDiaryActivity extends BaseActivity {

    /**
     * A null activity is ignored. The date goes in as "year", "month" and "day" extras, and the
     * screen starts under request code 962.
     */
    public static void StartActivity(Activity activity, int year, int month, int day) {
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, RandomDiaryActivity.class);
        intent.putExtra("year",year);
        intent.putExtra("month",month);
        intent.putExtra("day",day);

        activity.startActivityForResult(intent, 962);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_random_diary);

        setTitle(getString(R.string.title_random_diary));

        layoutRandomDiarys();
    }

    private void layoutRandomDiarys(){
        SQLiteDatabase database = DiaryApplication.getDbHelper().getWritableDatabase();
        DiaryDataManager manager = new DiaryDataManager(database);

        // With a null or empty result the method returns early, leaving the container empty.
        List<DayObject> dayObjects = manager.dayObjectsForRandom(10);
        if(dayObjects==null||dayObjects.isEmpty()){
            return;
        }

        for(DayObject object:dayObjects){
            int y = object.date.year;
            int m = object.date.month;
            int d = object.date.day;

            String date = DateUtil.formatForYearMonthDay(y,m,d);

            // Each entry gets a freshly built cell whose tag holds the ViewHolder that
            // DiaryCellHelper.layout fills.
            View cv = DiaryCellHelper.generateConvertView(RandomDiaryActivity.this);
            DiaryCellHelper.layout((DiaryCellHelper.ViewHolder) cv.getTag(),
                    RandomDiaryActivity.this,
                    object,date,false,null);

            cv.setOnClickListener(view -> {
                // Only the month and day are passed to ShowDiary.
                MainTabActivity.ShowDiary(RandomDiaryActivity.this,m,d);
            });

            // Cells are appended in the order the manager returned them.
            LinearLayout layout = findViewById(R.id.random_diarys);
            layout.addView(cv);

        }
    }
}
