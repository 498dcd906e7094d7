/*
 * Settings screen with a toolbar title, built on BaseActivity. It waits for the lock screen's
 * result and, after a successful set or cancel of the pattern, refreshes the SettingFragment's
 * lock switch.
 */
package com.dalbevex.tenyear.controller.activity;

import android.content.Intent;
import android.os.Bundle;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.controller.activity.lock.LockActivity;
import com.dalbevex.tenyear.controller.fragment.SettingFragment;

public class NewSettingsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_settings);
        setToolbarTitle(getApplicationContext().getString(R.string.action_settings));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result 2 comes back from the lock screen; request 1 opens, request 2 closes the pattern lock
        if (resultCode == LockActivity.PATTERN_SUCCEED) {
            if (requestCode == LockActivity.SET_PATTERN
                    || requestCode == LockActivity.CANCEL_PATTERN) {
                // Only the cancel case deletes the stored pattern here; the set case just
                // refreshes the switch.
                if(requestCode == LockActivity.CANCEL_PATTERN){
                    Settings.removeLockPattern();
                }
                // The cast assumes R.id.fragment holds a SettingFragment.
                SettingFragment settingFragment = (SettingFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
                settingFragment.updateLockPatternSwitch();
            }
        }
    }
}
