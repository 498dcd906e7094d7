/*
 * Constructed from the application object; the constructor keeps no state and does no work.
 */
package com.dalbevex.tenyear.util;

import com.dalbevex.tenyear.DiaryApplication;

public class AppOpenManager {
    public AppOpenManager(DiaryApplication diaryApplication) {
    }
}
