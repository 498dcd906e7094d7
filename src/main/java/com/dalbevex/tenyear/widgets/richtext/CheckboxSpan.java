/*
 * Draws a tinted checkbox image over a six-character marker, "- [x] " or "- [ ] ", in an Editable.
 * addToSpannable can insert the marker at start, then covers it with this span and, when a
 * listener is given, with a ClickableSpan that reports clicks back. removeFromSpannable deletes
 * the marker only if the text at start still matches, then detaches both spans. Callers keep start
 * current through setStart as the surrounding text shifts.
 */
package com.dalbevex.tenyear.widgets.richtext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.View;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;

public class CheckboxSpan extends ImageSpan {
    private int start;
    private boolean checked;
   /**
    * Equals the length of both marker strings, so every span range and deletion covers exactly one
    * marker.
    */
   private static int CHECKBOX_LENGTH = 6;
    private static int checkboxSizeWidth = 27;
    private static int checkboxSizeHeight = 18;
    private float lineSpacingExtra = 0f;
    static String CHECKBOX_ON_STRING = "- [x] ";
    static String CHECKBOX_OFF_STRING = "- [ ] ";

    public interface CheckboxSpanClickListener{
        void didClickOnCheckbox(CheckboxSpan span);
    }

    CheckboxSpan(Context context, boolean checked, int start, float lineSpacingExtra) {
        // The image is fixed here from checked and there is no setter, so changing the state means
        // building a new span.
        super(checked?getCheckOnDrawable(context):getCheckOffDrawable(context));
        this.start = start;
        this.checked = checked;
        this.lineSpacingExtra = lineSpacingExtra;
    }

    CheckboxSpan(Context context, boolean checked, int start) {
       this(context, checked, start, 0f);
    }

    boolean isChecked() {
        return checked;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    void addToSpannable(Editable editable, boolean insertString, CheckboxSpanClickListener clickListener) {
        if(insertString)
            editable.insert(start, checked ? CHECKBOX_ON_STRING : CHECKBOX_OFF_STRING);

        // If insertString is false, the marker must already sit at start, or the span covers
        // unrelated text.
        editable.setSpan(this, start, start + CHECKBOX_LENGTH, 1);
        if (clickListener != null) {

            // Kept in a field so removeFromSpannable can detach the same instance later.
            clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                	clickListener.didClickOnCheckbox(CheckboxSpan.this);
                }
            };
            
            editable.setSpan(clickableSpan, start, start + CHECKBOX_LENGTH, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
    
    private ClickableSpan clickableSpan;
    void removeFromSpannable(Editable editable) {

        // Guards the substring against text that is too short. For example, start 10 in a
        // 14-character text gives 16 > 14, so nothing is deleted, yet both spans are still
        // removed.
        if(start + CHECKBOX_LENGTH <= editable.toString().length()) {
            String str = editable.toString().substring(start, start + CHECKBOX_LENGTH);
            if (CHECKBOX_OFF_STRING.equals(str) || CHECKBOX_ON_STRING.equals(str)) {
                editable.delete(start, start + CHECKBOX_LENGTH);
            }
        }
        editable.removeSpan(clickableSpan);
        editable.removeSpan(this);
    }

    private static Drawable getCheckOnDrawable(Context context) {
        // Converts dp to pixels; at density 2, 27x18 dp becomes 54x36 px.
        int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, checkboxSizeWidth, context.getResources().getDisplayMetrics());
        int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, checkboxSizeHeight, context.getResources().getDisplayMetrics());

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.check_on);

        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);

        // SRC_IN keeps the image's alpha but paints it entirely in the current first text color,
        // read once when the span is built.
        drawable.setColorFilter(new PorterDuffColorFilter(Settings.GetFirstTextColor(), PorterDuff.Mode.SRC_IN));
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }

    private static Drawable getCheckOffDrawable(Context context) {
        int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, checkboxSizeWidth, context.getResources().getDisplayMetrics());
        int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, checkboxSizeHeight, context.getResources().getDisplayMetrics());
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.check_off);
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        drawable.setColorFilter(new PorterDuffColorFilter(Settings.GetFirstTextColor(), PorterDuff.Mode.SRC_IN));
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // Custom placement happens only when extra line spacing is set; otherwise ImageSpan's
        // default alignment applies.
        if(lineSpacingExtra > 0) {
            Drawable drawable = getDrawable();
            canvas.save();
            // Align the checkbox to the line bottom, leaving out the extra line spacing
            int transY = (int) (bottom - drawable.getBounds().bottom - paint.getFontMetricsInt().descent / 2 - lineSpacingExtra / 2f);

            // For example, bottom 100, drawable bottom 36, descent 8 and spacing 10 give 100 - 36
            // - 4 - 5 = 55, truncated to int.
            canvas.translate(x, transY);
            drawable.draw(canvas);
            canvas.restore();
        }
        else{
            super.draw(canvas, text, start, end, x, top, y, bottom, paint);
        }
    }
}
