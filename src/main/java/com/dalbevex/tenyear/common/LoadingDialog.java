/*
 * Builds a non-cancelable progress box whose spinner and message views are looked up once in the
 * constructor. All closing paths share one main-thread Handler. showClosingMessage hides the
 * spinner, swaps the text and posts a delayed dismiss. show() clears any such pending post, so a
 * dialog shown again is not closed by an earlier timer.
 */
package com.dalbevex.tenyear.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalbevex.tenyear.R;

/**
 * A modal "please wait" box: a spinner and a message. It can close at once (dismiss()), or first
 * show a closing message for a moment (dismiss(String, DismissCallback), dismissError(String)).
 * Its methods are called on the UI thread.
 */
public class LoadingDialog extends Dialog {

    /**
     * Called once the dialog has closed after its closing message.
     */
    public interface DismissCallback {
        void didDismiss();
    }

    /**
     * Both delays are in milliseconds, the unit Handler.postDelayed takes.
     */
    private static final long MESSAGE_DELAY = 1000;
    private static final long ERROR_DELAY = 2000;

    /**
     * Bound to the main looper so the delayed close runs on the UI thread. It holds at most one
     * pending close, because show() and showClosingMessage both clear it before anything new is
     * posted.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ProgressBar progressBar;
    private final TextView messageView;

    public LoadingDialog(Context context, String message) {
        super(context);
        // Must come before setContentView, since window features can only be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        // Clears the default dialog background so only the layout itself draws.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The back key and outside taps cannot cancel it; only the dismiss paths close it.
        setCancelable(false);
        progressBar = findViewById(R.id.loading_progress);
        messageView = findViewById(R.id.loading_message);
        setMessage(message);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    /**
     * Shows the dialog with its spinner, also when it is shown again after a closing message.
     */
    @Override
    public void show() {
        // Drops a delayed close left by an earlier closing message. Without this, a dialog shown
        // again within the delay would vanish when the old timer fired.
        handler.removeCallbacksAndMessages(null);
        // Restores the spinner that showClosingMessage hid.
        progressBar.setVisibility(View.VISIBLE);
        super.show();
    }

    /**
     * Replaces the spinner with the message, closes a second later and then calls the callback,
     * which may be null.
     */
    public void dismiss(String message, final DismissCallback callback) {
        showClosingMessage(message, MESSAGE_DELAY, callback);
    }

    /**
     * Replaces the spinner with the error text and closes two seconds later.
     */
    public void dismissError(String error) {
        showClosingMessage(error, ERROR_DELAY, null);
    }

    /**
     * For example, dismissError hides the spinner, shows the error text and closes 2000 ms later
     * with no callback.
     */
    private void showClosingMessage(String message, long delay, final DismissCallback callback) {
        progressBar.setVisibility(View.GONE);
        setMessage(message);
        // Replaces any earlier pending close. Two quick calls therefore produce one dismiss, timed
        // from the latest call, and only the latest callback runs.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The screen may have closed during the delay; its window is gone then.
                try {
                    dismiss();
                } catch (IllegalArgumentException ignored) {
                }
                // Runs even when dismiss threw, so a non-null callback is called once the delay
                // has passed.
                if (callback != null) {
                    callback.didDismiss();
                }
            }
        }, delay);
    }
}
