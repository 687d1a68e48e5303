package nm.security.namooprotector.base.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * A 3x3 pattern pad. Dots are numbered 0 to 8 row by row, and a finished pattern reaches the
 * listener as the string of the dots' numbers in the order they were touched, e.g. "0125".
 */
public class MaterialLockView extends View {

    public interface OnPatternListener {
        void onPatternDetected(String pattern);
    }

    private final ArrayList<Integer> pattern = new ArrayList<>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    private boolean stealth = false;
    private boolean tactileFeedback = true;

    public MaterialLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(Color.WHITE);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void clearPattern() {
        pattern.clear();
        invalidate();
    }

    /**
     * Hides the path and the touched dots, so nobody watching can read the pattern.
     */
    public void setStealthMode(boolean stealth) {
        this.stealth = stealth;
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        this.tactileFeedback = enabled;
    }

    /**
     * The colour is a Color.parseColor string such as "#AARRGGBB"; it paints the dots and the path.
     */
    public void setPatternDotColor(String color) {
        dotPaint.setColor(Color.parseColor(color));
        linePaint.setColor(Color.parseColor(color));
        invalidate();
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int dot) {
        return getPaddingLeft() + cellWidth() * (dot % 3 + 0.5f);
    }

    private float centerY(int dot) {
        return getPaddingTop() + cellHeight() * (dot / 3 + 0.5f);
    }

    /**
     * A touch counts for a dot only within a third of a cell from its centre, so a drag that
     * passes between two dots takes neither.
     */
    private void addDotAt(float x, float y) {
        float hitRadius = Math.min(cellWidth(), cellHeight()) / 3f;
        for (int dot = 0; dot < 9; dot++) {
            float dx = x - centerX(dot);
            float dy = y - centerY(dot);
            if (dx * dx + dy * dy <= hitRadius * hitRadius && !pattern.contains(dot)) {
                pattern.add(dot);
                if (tactileFeedback) {
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
                invalidate();
                return;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Every touch starts a new pattern, even if the caller left the last one shown.
                pattern.clear();
                addDotAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                // A fast drag batches points; the older ones may cross dots too.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addDotAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addDotAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                addDotAt(event.getX(), event.getY());
                if (!pattern.isEmpty() && listener != null) {
                    StringBuilder result = new StringBuilder();
                    for (int dot : pattern) {
                        result.append(dot);
                    }
                    listener.onPatternDetected(result.toString());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(cellWidth(), cellHeight()) / 12f;

        if (!stealth) {
            for (int i = 1; i < pattern.size(); i++) {
                int from = pattern.get(i - 1);
                int to = pattern.get(i);
                canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), linePaint);
            }
        }
        // Touched dots grow, except in stealth mode, where that would give the pattern away.
        for (int dot = 0; dot < 9; dot++) {
            boolean grown = !stealth && pattern.contains(dot);
            canvas.drawCircle(centerX(dot), centerY(dot), grown ? radius * 2 : radius, dotPaint);
        }
    }
}
