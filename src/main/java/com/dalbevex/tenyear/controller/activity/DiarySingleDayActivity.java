/*
 * Shows one diary day in a DiaryFragment. The month and day come from the intent, default to
 * January 1 and are passed to the fragment as a day number under "arg_day_num". When the photo
 * viewer or editor reports a change, the fragment is swapped for a fresh one. A result naming
 * another date moves the screen to that date, and a pattern success on the cancel-pattern request
 * removes the lock pattern.
 */
package com.dalbevex.tenyear.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.CommonNames;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.lock.LockActivity;
import com.dalbevex.tenyear.controller.fragment.DiaryFragment;
import com.dalbevex.tenyear.util.DateUtil;

public class DiarySingleDayActivity extends AppCompatActivity {

    /**
     * Starts the activity with a plain startActivity, so the caller gets no result back.
     */
    public static void ShowDiarySingleDayActivity(Activity activity, int month, int day) {
        Intent intent = new Intent(activity, DiarySingleDayActivity.class);
        intent.putExtra("month", month);
        intent.putExtra("day", day);
        activity.startActivity(intent);
    }

    private DiaryFragment diaryFragment;

    /**
     * Kept as fields because reloadDay rebuilds the fragment from them.
     */
    private int month = 1;
    private int day = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diary_single_day);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        diaryFragment = new DiaryFragment();

        Bundle args = new Bundle();
        // Read before the restore check so that month and day are set even when the restored
        // fragment is reused.
        month = getIntent().getIntExtra("month", 1);
        day = getIntent().getIntExtra("day", 1);
        // After a rotation or a restore the fragment manager has brought the day's fragment back;
        // that one is kept rather than a second stacked on it.
        DiaryFragment restored = (DiaryFragment) fragmentManager.findFragmentById(R.id.fragment_container);
        if (restored != null) {
            diaryFragment = restored;
            return;
        }
        // Month and day become one day number for the fragment; the fragment's arguments carry
        // only this value.
        int dayNum = DateUtil.dayNumWithMonthDay(month, day);
        args.putInt("arg_day_num", dayNum);
        diaryFragment.setArguments(args);

        fragmentTransaction.add(R.id.fragment_container, diaryFragment);
        fragmentTransaction.commit();
    }


    /**
     * Removes the current fragment and adds a new one for the current month and day in one
     * transaction, so the new fragment reads the day's data afresh. diaryFragment must already be
     * set, which onCreate always does.
     */
    private void reloadDay() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.remove(diaryFragment);

        diaryFragment = new DiaryFragment();

        Bundle args = new Bundle();
        int dayNum = DateUtil.dayNumWithMonthDay(month, day);
        args.putInt("arg_day_num", dayNum);
        diaryFragment.setArguments(args);

        fragmentTransaction.add(R.id.fragment_container, diaryFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Each request reloads only on its own result code. Results that do not match fall through
        // to the checks below, which look at the result code whatever the request was.
        switch (requestCode) {
            case CommonNames.INTENT_REQUEST_SHOW_PHOTO:
                if (resultCode == CommonNames.RESULT_CODE_PHOTO_DELETED) {
                    reloadDay();
                }
                break;
            case CommonNames.INTENT_REQUEST_EDIT_DIRY:
                if (resultCode == CommonNames.RESULT_CODE_CHANGED) {
                    reloadDay();
                }
                break;
        }

        if (resultCode == CommonNames.RESULT_CODE_SHOW_DIARY) {
            // the edited diary moved to another month and day
            // The fields are set before reloadDay because reloadDay reads them.
            this.month = intent.getIntExtra("month", 0);
            this.day = intent.getIntExtra("day", 0);
            reloadDay();
        } else if (resultCode == LockActivity.PATTERN_SUCCEED) {
            // A pattern success only acts for the cancel-pattern request, where it removes the
            // stored lock pattern.
            switch (requestCode) {
                case LockActivity.CANCEL_PATTERN:
                    Settings.removeLockPattern();
                    break;
            }
        }
    }
}
