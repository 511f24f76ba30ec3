package com.warkiz.tickseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fentatra.ECallMobile.R;

/**
 * Stand-in for the TickSeekBar library (com.github.warkiz.tickseekbar), which Maven Central does
 * not serve. Only the members the app calls. A plain horizontal bar usable in layout XML with the
 * attributes tsb_min, tsb_max, tsb_progress and tsb_ticks_count (declared in the app's
 * res/values/attrs.xml). As in the library, progress is kept in [min, max], snaps to the ticks when
 * there are more than 2, and every change of the rounded progress, by a drag or by setProgress,
 * calls onSeeking.
 */
public class TickSeekBar extends View {
    private float min;
    private float max;
    private float progress;
    private final int ticksCount;
    private OnSeekChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public TickSeekBar(Context context) {
        this(context, null);
    }

    public TickSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TickSeekBar);
        min = a.getFloat(R.styleable.TickSeekBar_tsb_min, 0);
        max = Math.max(min, a.getFloat(R.styleable.TickSeekBar_tsb_max, 100));
        ticksCount = a.getInt(R.styleable.TickSeekBar_tsb_ticks_count, 0);
        progress = adjust(a.getFloat(R.styleable.TickSeekBar_tsb_progress, min));
        a.recycle();
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }

    public int getProgress() {
        return Math.round(progress);
    }

    public synchronized void setProgress(float progress) {
        float last = this.progress;
        this.progress = adjust(progress);
        invalidate();
        if (listener != null && Math.round(last) != Math.round(this.progress)) {
            listener.onSeeking(new SeekParams(getProgress()));
        }
    }

    /** Like the library, a new range clamps the progress without calling onSeeking. */
    public void setMax(float max) {
        this.max = Math.max(min, max);
        progress = adjust(progress);
        invalidate();
    }

    public void setMin(float min) {
        this.min = Math.min(max, min);
        progress = adjust(progress);
        invalidate();
    }

    private float adjust(float value) {
        value = Math.max(min, Math.min(max, value));
        if (ticksCount > 2 && max > min) {
            float step = (max - min) / (ticksCount - 1);
            value = min + Math.round((value - min) / step) * step;
        }
        return value;
    }

    /**
     * The thumb radius is fixed at 8 dp here, while the library reads the thumb size from its
     * tsb_thumb_size attribute.
     */
    private float thumbRadius() {
        return 8 * density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (2 * thumbRadius()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft() + thumbRadius();
        float right = getWidth() - getPaddingRight() - thumbRadius();
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float x = max > min ? left + (right - left) * (progress - min) / (max - min) : left;
        paint.setStrokeWidth(2 * density);
        // The track and thumb colors are fixed here, while the library takes them from attributes
        // such as tsb_thumb_color.
        paint.setColor(0xFFBDBDBD);
        canvas.drawLine(left, y, right, y, paint);
        paint.setColor(0xFF1E5A8A);
        canvas.drawLine(left, y, x, y, paint);
        if (ticksCount > 2) {
            for (int i = 0; i < ticksCount; i++) {
                canvas.drawCircle(left + (right - left) * i / (ticksCount - 1), y, 2 * density, paint);
            }
        }
        canvas.drawCircle(x, y, thumbRadius(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // fall through: the press moves the thumb too
            case MotionEvent.ACTION_MOVE:
                float left = getPaddingLeft() + thumbRadius();
                float width = getWidth() - getPaddingRight() - thumbRadius() - left;
                if (width > 0) {
                    setProgress(min + (max - min) * (event.getX() - left) / width);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
