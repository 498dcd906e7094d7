/*
 * Checks the pattern like ValidateLockActivity, but a back press returns PATTERN_CANCELLED.
 */
package com.dalbevex.tenyear.controller.activity.lock;

public class CancelLockActivity extends ValidateLockActivity {

    @Override
    public void onBackPressed() {
        setResult(LockActivity.PATTERN_CANCELLED);
        finishActivity();
    }
}
