/*
 * Routes every text colour set on this edit field, from the layout or from code, through
 * TextViewEx.darkmodeColors, so black and dark grey text shows as light grey while dark mode is
 * on.
 */
package com.dalbevex.tenyear.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText that stays readable in the app's dark mode, the same way as TextViewEx: a black or
 * dark grey text colour is shown as the matching light grey while dark mode is on.
 */
public class EditTextEx extends AppCompatEditText {

    public EditTextEx(Context context) {
        super(context);
    }

    public EditTextEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Wraps the single colour so both overloads meet in the ColorStateList one and no colour skips
     * the dark-mode mapping.
     */
    @Override
    public void setTextColor(int color) {
        setTextColor(ColorStateList.valueOf(color));
    }

    /**
     * Unlike TextViewEx, nothing here turns the mapping off or keeps the colours as passed in.
     */
    @Override
    public void setTextColor(ColorStateList colors) {
        super.setTextColor(TextViewEx.darkmodeColors(colors));
    }
}
