/*
 * Marks the application as backgrounded when the system closes its dialogs.
 */
package com.dalbevex.tenyear.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalbevex.tenyear.DiaryApplication;

/**
 * Registered by the main screen for ACTION_CLOSE_SYSTEM_DIALOGS, which the system sends when the
 * home or recent-apps key leaves the app. It marks the app as in the background, so the pattern
 * lock shows when the user comes back.
 */
public class GoBackgroundReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is checked because onReceive only acts on ACTION_CLOSE_SYSTEM_DIALOGS,
        // whatever intent reaches it.
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
            DiaryApplication.setBackground(true);
        }
    }
}
