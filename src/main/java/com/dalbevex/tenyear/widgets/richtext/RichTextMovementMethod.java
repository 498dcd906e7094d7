/*
 * Arrow keys extend the selection when shift is active or a range is already selected, and
 * otherwise just move the cursor. Touches on empty text and ACTION_DOWN events are reported as
 * unhandled, so only the remaining touch actions reach the link handling of LinkMovementMethod.
 * One shared instance is created lazily by getInstance.
 */
package com.dalbevex.tenyear.widgets.richtext;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MetaKeyKeyListener;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

public class RichTextMovementMethod extends LinkMovementMethod{

    private static boolean isSelecting(final TextView widget, final Spannable buffer) {
        // Only a meta state of exactly 1 counts as shifting; any other returned value is treated
        // as not typing with shift.
        final boolean isMetaTyping =
                MetaKeyKeyListener.getMetaState(buffer, MetaKeyKeyListener.META_SHIFT_ON) == 1;
        // A non-empty forward range counts as selecting, so arrows keep extending it; a selection
        // whose end lies before its start does not.
        return isMetaTyping || (widget.getSelectionEnd() > widget.getSelectionStart());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean left(final TextView widget, final Spannable buffer) {
        final Layout layout = widget.getLayout();

        if (isSelecting(widget, buffer)) {
            return Selection.extendLeft(buffer, layout);
        } else {
            return Selection.moveLeft(buffer, layout);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean right(final TextView widget, final Spannable buffer) {
        final Layout layout = widget.getLayout();

        if (isSelecting(widget, buffer)) {
            return Selection.extendRight(buffer, layout);
        } else {
            return Selection.moveRight(buffer, layout);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean up(final TextView widget, final Spannable buffer) {
        final Layout layout = widget.getLayout();

        if (isSelecting(widget, buffer)) {
            return Selection.extendUp(buffer, layout);
        } else {
            return Selection.moveUp(buffer, layout);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean down(final TextView widget, final Spannable buffer) {
        final Layout layout = widget.getLayout();

        if (isSelecting(widget, buffer)) {
            return Selection.extendDown(buffer, layout);
        } else {
            return Selection.moveDown(buffer, layout);
        }
    }

    private static RichTextMovementMethod sInstance;

    /**
     * Created on first call and reused afterwards, with no synchronization around the check.
     */
    public static MovementMethod getInstance() {
        if (sInstance == null)
            sInstance = new RichTextMovementMethod();

        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

        // A null buffer is not caught here and goes on to the superclass.
        if(buffer != null && buffer.toString().isEmpty())
            return false;
        // ACTION_DOWN is never passed on, so the superclass sees only later actions such as
        // ACTION_UP for the same touch.
        if(event.getAction() == MotionEvent.ACTION_DOWN)
            return false;
        return super.onTouchEvent(widget, buffer, event);
    }

    @Override
    public void onTakeFocus(TextView widget, Spannable text, int dir) {
        super.onTakeFocus(widget, text, dir);
    }
}
