/*
 * Converts dp to pixels using the resource density, reads the width of the app area and the full
 * screen size, and detaches a view from its parent. The full-screen sizes come from the window
 * manager's real metrics rather than from the resources.
 */
package com.dalbevex.tenyear.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;

/**
 * Screen size and view helpers.
 */
public class Util {

    /**
     * Density-independent pixels to pixels, rounded.
     */
    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 2.75 is 27.5,
        // which gives 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Width of the app's display area in pixels.
     */
    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Full screen width in pixels, system bars included.
     */
    public static int getScreenWidthInPx(Context context) {
        return getRealMetrics(context).widthPixels;
    }

    /**
     * Full screen height in pixels, system bars included.
     */
    public static int getScreenHeightInPx(Context context) {
        return getRealMetrics(context).heightPixels;
    }

    /**
     * Detaches the view from its parent, if it has one.
     */
    public static void removeFromParent(View view) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        // The instanceof check also covers a null parent, so a view that is already detached is
        // left as it is.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    private static DisplayMetrics getRealMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        // The context must be able to supply a WindowManager through getSystemService.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }
}
