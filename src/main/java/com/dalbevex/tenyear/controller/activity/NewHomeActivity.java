/*
 * Hosts the home screen and routes results from started activities into the HomeFragment held in
 * R.id.fragment. A chosen cover image updates that fragment, a diary-show result is handed to
 * MainTabActivity.ShowDiary, and a sync request refreshes the fragment. On resume it opens the
 * lock screen for pattern validation, but only when a lock pattern is stored and the app was
 * flagged as backgrounded. Analytics session start and end bracket onStart and onStop.
 */
package com.dalbevex.tenyear.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.CommonNames;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.lock.LockActivity;
import com.dalbevex.tenyear.controller.fragment.HomeFragment;
import com.dalbevex.tenyear.util.AnalyticsHelper;
import com.dalbevex.tenyear.util.StringUtil;

public class NewHomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_home);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is tested before the request code, so the sync branch runs only when the
        // result matches neither of the first two codes.
        if (resultCode == CommonNames.RESULT_CODE_SELECTED_COVER) {
            //处理selected cover
            String selectedCover = data.getStringExtra("selectedCover");
            if (StringUtil.isEmpty(selectedCover)) {
                return;
            }
            //更新
            HomeFragment homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
            // The cast assumes the fragment in R.id.fragment is a HomeFragment.
            homeFragment.didSelectedCoverImage(selectedCover);
        }
        else if(resultCode == CommonNames.RESULT_CODE_SHOW_DIARY){
            // Missing month or day extras default to 0.
            MainTabActivity.ShowDiary(this,data.getIntExtra("month",0),data.getIntExtra("day",0));
        }
        else if (requestCode == CommonNames.INTENT_REQUEST_RIJI_SYNC) {
            HomeFragment homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
            homeFragment.updateInfo();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        AnalyticsHelper.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsHelper.onEndSession(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!StringUtil.isEmpty(Settings.getLockPattern())) {
            if (DiaryApplication.isBackground()) {
                // Clearing the flag first stops the lock screen from being launched again on the
                // next resume.
                DiaryApplication.setBackground(false);
                LockActivity.startLockActivity(this, LockActivity.VALIDATE_PATTERN);
            }
        }
        AnalyticsHelper.onResume(this);
    }
}
