/*
 * Maps dark text colours to light greys for dark mode at the one point where TextView takes its
 * colour, and keeps the colours as passed in so the mapping can be undone. Both setTextColor
 * overloads end in the ColorStateList one, which records the colours and hands the mapped or raw
 * list to the superclass; setDisableDarkmode re-runs that path with the recorded colours.
 */
package com.dalbevex.tenyear.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.common.Settings;

/**
 * A TextView that stays readable in the app's dark mode: while dark mode is on, a black or dark
 * grey text colour, whether from the layout or from setTextColor, is shown as the matching light
 * grey (black as white). Coloured and light text is kept. setDisableDarkmode(true) turns this off
 * for text on a light background, such as in a dialog.
 */
public class TextViewEx extends AppCompatTextView {

    // No initialisers: TextView's constructor already calls setTextColor, before they would run.
    private boolean disableDarkmode;
    /**
     * The colours as last passed in, before any mapping; null until the first setTextColor call.
     */
    private ColorStateList originalColors;

    public TextViewEx(Context context) {
        super(context);
    }

    public TextViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDisableDarkmode(boolean disableDarkmode) {
        this.disableDarkmode = disableDarkmode;
        // Reapplies the recorded colours so a flag change shows at once; before any colour is set
        // there is nothing to redo.
        if (originalColors != null) {
            setTextColor(originalColors);
        }
    }

    @Override
    public void setTextColor(int color) {
        setTextColor(ColorStateList.valueOf(color));
    }

    @Override
    public void setTextColor(ColorStateList colors) {
        originalColors = colors;
        super.setTextColor(disableDarkmode ? colors : darkmodeColors(colors));
    }

    /**
     * In dark mode, black or dark grey (judged by the default colour of a state list) becomes its
     * inverse grey for every state; any other colour, and every colour outside dark mode, is
     * returned unchanged.
     */
    static ColorStateList darkmodeColors(ColorStateList colors) {
        if (colors == null || !isDarkMode()) {
            return colors;
        }
        int color = colors.getDefaultColor();
        int r = Color.red(color);
        // Only a neutral grey darker than 0x80 is mapped: for 0xFF333333, r is 0x33 (51) and the
        // result is 0xFFCCCCCC (204 each), alpha kept, while 0xFF808080 stays as it is.
        if (r != Color.green(color) || r != Color.blue(color) || r >= 0x80) {
            return colors;
        }
        // The result holds a single colour, so any per-state colours of a mapped list give way to
        // this one.
        return ColorStateList.valueOf(Color.argb(Color.alpha(color), 255 - r, 255 - r, 255 - r));
    }

    /**
     * Without an application context, Settings is not read and dark mode counts as off.
     */
    private static boolean isDarkMode() {
        return DiaryApplication.getContext() != null && Settings.isDarkMode();
    }
}
