/*
 * Lets every screen that extends this class share one title bar. setContentView finds the toolbar,
 * makes it the support action bar with the built-in title hidden, and sends its left button to
 * back handling. It then copies the current title into the centred text view. After that,
 * onTitleChanged keeps the view in step with every setTitle call. The right-button helpers only
 * act once a layout holding the toolbar is inflated, and they do nothing without it.
 */
package com.dalbevex.tenyear.controller.activity;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalbevex.tenyear.R;

/**
 * Base of the app's secondary screens: the layout's shared title bar (layout/toolbar.xml) becomes
 * the support action bar, its left button goes back, the screen title shows in its centre and an
 * optional text button sits on its right.
 */
public class ToolbarActivity extends AppCompatActivity {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // A layout without R.id.toolbar is allowed; then none of the title bar wiring below
        // happens.
        if (toolbar == null) {
            return;
        }
        setSupportActionBar(toolbar);
        // The action bar's own title is hidden so the text appears only once, in toolbar_title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.findViewById(R.id.toolbar_left).setOnClickListener(v -> onBackPressed());
        // A title set before the layout existed could not be shown then, because onTitleChanged
        // found no toolbar_title; this replays it now.
        onTitleChanged(getTitle(), 0);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // The Activity calls this for every setTitle, including calls made before setContentView,
        // hence the null check.
        TextView titleView = findViewById(R.id.toolbar_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /** The activity's title is the one shown, so Android's later title updates keep it. */
    public void setToolbarTitle(String title) {
        setTitle(title);
    }

    /** Shows a text button on the right of the title bar; a null title hides it. */
    public void setRightBarButton(String title, View.OnClickListener listener) {
        TextView button = findViewById(R.id.toolbar_right);
        if (button == null) {
            return;
        }
        button.setText(title);
        button.setOnClickListener(listener);
        // The text and listener are set even when hiding, so a null title also replaces the
        // earlier label and listener.
        button.setVisibility(title == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Sets the right button's text colour; does nothing when the layout has no such button.
     */
    public void setRightButtonColor(int color) {
        TextView button = findViewById(R.id.toolbar_right);
        if (button != null) {
            button.setTextColor(color);
        }
    }

    /** Draws the right button's text bold, for an action that matters. */
    public void updateRightBarButtonImportant() {
        TextView button = findViewById(R.id.toolbar_right);
        if (button != null) {
            button.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    /**
     * Only hides the button; its text and listener stay, and a later setRightBarButton with a
     * title shows it again.
     */
    public void hideRightBarButton() {
        View button = findViewById(R.id.toolbar_right);
        if (button != null) {
            button.setVisibility(View.GONE);
        }
    }
}
