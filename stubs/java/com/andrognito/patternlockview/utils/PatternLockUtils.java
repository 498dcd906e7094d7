package com.andrognito.patternlockview.utils;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

/**
 * Stand-in for the PatternLockView library's utilities, written from the app's lock screens.
 */
public class PatternLockUtils {

    /**
     * The dots' ids (row * 3 + column) in drawing order, e.g. "0367" for down the left column then one step right;
     * "" for a null or empty pattern.
     */
    public static String patternToString(PatternLockView patternLockView, List<PatternLockView.Dot> pattern) {
        StringBuilder sb = new StringBuilder();
        if (pattern != null) {
            for (PatternLockView.Dot dot : pattern) {
                // The view argument is ignored here, whereas the library numbers dots with the
                // view's getDotCount(). Ids here always count 3 per row.
                sb.append(dot.getId());
            }
        }
        return sb.toString();
    }
}
