package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the PatternLockView library's view (com.andrognito.patternlockview), written from
 * the app's lock screens. A 3x3 grid of dots fills the largest centred square of the view; a touch
 * on a dot starts a pattern, moving over further dots adds them (a dot passed over midway between
 * two dots is added too), and lifting the finger completes it. The drawn pattern stays on screen
 * until clearPattern() or the next touch.
 */
public class PatternLockView extends View {

    private static final int SIZE = 3;

    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final List<Dot> pattern = new ArrayList<>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    private boolean tactileFeedbackEnabled = true;
    private boolean drawing = false;
    private float fingerX;
    private float fingerY;

    public PatternLockView(Context context) {
        this(context, null);
    }

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The library reads its own XML attributes (dot count, colours, sizes) from attrs. Here
        // attrs reach only View, so the grid is always 3x3 with grey dots and one fixed blue for
        // selected dots and the line.
        dotPaint.setColor(Color.GRAY);
        selectedPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        linePaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        setClickable(true);
    }

    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        this.tactileFeedbackEnabled = tactileFeedbackEnabled;
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        listeners.add(listener);
    }

    /**
     * Empties the pattern and reports onCleared.
     */
    public void clearPattern() {
        pattern.clear();
        drawing = false;
        invalidate();
        for (PatternLockViewListener l : new ArrayList<>(listeners)) {
            l.onCleared();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int preferred = (int) (240 * getResources().getDisplayMetrics().density);
        int w = resolveSize(preferred, widthMeasureSpec);
        int h = resolveSize(preferred, heightMeasureSpec);
        int side = Math.min(w, h);
        int mw = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? w : side;
        int mh = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? h : side;
        setMeasuredDimension(mw, mh);
    }

    private float cellSize() {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.min(w, h) / (float) SIZE;
    }

    private float left() {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        return getPaddingLeft() + (w - cellSize() * SIZE) / 2f;
    }

    private float top() {
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        return getPaddingTop() + (h - cellSize() * SIZE) / 2f;
    }

    private float centerX(int column) {
        return left() + (column + 0.5f) * cellSize();
    }

    private float centerY(int row) {
        return top() + (row + 0.5f) * cellSize();
    }

    /**
     * The dot whose touch circle (0.35 of a cell in radius) holds the point, or null.
     */
    private Dot dotAt(float x, float y) {
        float cell = cellSize();
        if (cell <= 0) {
            return null;
        }
        int column = (int) Math.floor((x - left()) / cell);
        int row = (int) Math.floor((y - top()) / cell);
        if (row < 0 || row >= SIZE || column < 0 || column >= SIZE) {
            return null;
        }
        float dx = x - centerX(column);
        float dy = y - centerY(row);
        float r = cell * 0.35f;
        if (dx * dx + dy * dy > r * r) {
            return null;
        }
        return Dot.of(row, column);
    }

    private boolean contains(Dot dot) {
        for (Dot d : pattern) {
            if (d.getId() == dot.getId()) {
                return true;
            }
        }
        return false;
    }

    private void hit(float x, float y) {
        Dot dot = dotAt(x, y);
        if (dot == null || contains(dot)) {
            return;
        }
        if (pattern.isEmpty()) {
            for (PatternLockViewListener l : new ArrayList<>(listeners)) {
                l.onStarted();
            }
        } else {
            Dot last = pattern.get(pattern.size() - 1);
            int dr = dot.getRow() - last.getRow();
            int dc = dot.getColumn() - last.getColumn();
            if (dr % 2 == 0 && dc % 2 == 0) {
                Dot middle = Dot.of(last.getRow() + dr / 2, last.getColumn() + dc / 2);
                if (!contains(middle)) {
                    pattern.add(middle);
                }
            }
        }
        pattern.add(dot);
        if (tactileFeedbackEnabled) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        List<Dot> progress = new ArrayList<>(pattern);
        for (PatternLockViewListener l : new ArrayList<>(listeners)) {
            l.onProgress(progress);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                drawing = true;
                fingerX = event.getX();
                fingerY = event.getY();
                hit(fingerX, fingerY);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!drawing) {
                    return true;
                }
                for (int i = 0; i < event.getHistorySize(); i++) {
                    hit(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                fingerX = event.getX();
                fingerY = event.getY();
                hit(fingerX, fingerY);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (!drawing) {
                    return true;
                }
                hit(event.getX(), event.getY());
                drawing = false;
                invalidate();
                if (!pattern.isEmpty()) {
                    List<Dot> complete = new ArrayList<>(pattern);
                    for (PatternLockViewListener l : new ArrayList<>(listeners)) {
                        l.onComplete(complete);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (drawing) {
                    clearPattern();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = cellSize();
        if (cell <= 0) {
            return;
        }
        linePaint.setStrokeWidth(cell * 0.06f);
        if (!pattern.isEmpty()) {
            path.rewind();
            for (int i = 0; i < pattern.size(); i++) {
                Dot d = pattern.get(i);
                if (i == 0) {
                    path.moveTo(centerX(d.getColumn()), centerY(d.getRow()));
                } else {
                    path.lineTo(centerX(d.getColumn()), centerY(d.getRow()));
                }
            }
            if (drawing) {
                path.lineTo(fingerX, fingerY);
            }
            canvas.drawPath(path, linePaint);
        }
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                boolean selected = contains(Dot.of(row, column));
                canvas.drawCircle(centerX(column), centerY(row), cell * (selected ? 0.12f : 0.08f),
                        selected ? selectedPaint : dotPaint);
            }
        }
    }

    /**
     * One dot of the grid; its id is row * 3 + column.
     */
    public static class Dot {

        private final int row;
        private final int column;

        private Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        /**
         * The library's public Dot.of returns shared instances and throws IllegalArgumentException
         * for a row or column outside the grid. This makes a new unchecked Dot on every call, so
         * dots must be compared by getId(), as contains() does.
         */
        static Dot of(int row, int column) {
            return new Dot(row, column);
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        public int getId() {
            return row * SIZE + column;
        }
    }
}
