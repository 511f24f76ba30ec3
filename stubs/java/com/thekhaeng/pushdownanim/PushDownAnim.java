package com.thekhaeng.pushdownanim;

import android.animation.TimeInterpolator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Stand-in for the PushDownAnim library (com.github.thekhaeng:pushdown-anim-click), which Maven
 * Central does not serve. Only the members the app calls. While a clickable view is pressed it is
 * scaled to the set scale, and back to 1 when released. The touch listener never consumes a touch,
 * so the click and long-click listeners the screens set still fire.
 */
public class PushDownAnim implements View.OnTouchListener {
    public static final int MODE_SCALE = 0;
    public static final long DEFAULT_PUSH_DURATION = 50;
    public static final long DEFAULT_RELEASE_DURATION = 125;
    public static final AccelerateDecelerateInterpolator DEFAULT_INTERPOLATOR = new AccelerateDecelerateInterpolator();

    private final View[] views;
    private float scale = 0.97f;
    private long durationPush = DEFAULT_PUSH_DURATION;
    private long durationRelease = DEFAULT_RELEASE_DURATION;
    private TimeInterpolator interpolatorPush = DEFAULT_INTERPOLATOR;
    private TimeInterpolator interpolatorRelease = DEFAULT_INTERPOLATOR;

    private PushDownAnim(View... views) {
        this.views = views;
    }

    public static PushDownAnim setPushDownAnimTo(View... views) {
        PushDownAnim pushDownAnim = new PushDownAnim(views);
        for (View view : views) {
            view.setOnTouchListener(pushDownAnim);
        }
        return pushDownAnim;
    }

    /** Only MODE_SCALE exists here: the view is scaled to the given factor while pressed. */
    public PushDownAnim setScale(int mode, float scale) {
        // The mode argument is ignored and scale is always a factor, whereas the library also has
        // MODE_STATIC_DP, where the value is a distance in dp.
        this.scale = scale;
        return this;
    }

    public PushDownAnim setDurationPush(long duration) {
        durationPush = duration;
        return this;
    }

    public PushDownAnim setDurationRelease(long duration) {
        durationRelease = duration;
        return this;
    }

    public PushDownAnim setInterpolatorPush(TimeInterpolator interpolator) {
        interpolatorPush = interpolator;
        return this;
    }

    public PushDownAnim setInterpolatorRelease(TimeInterpolator interpolator) {
        interpolatorRelease = interpolator;
        return this;
    }

    public PushDownAnim setOnClickListener(View.OnClickListener listener) {
        for (View view : views) {
            view.setOnClickListener(listener);
        }
        return this;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A view that takes no clicks gets no ACTION_UP, so it is not scaled at all.
            if (view.isClickable() || view.isLongClickable()) {
                animate(view, scale, durationPush, interpolatorPush);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            animate(view, 1f, durationRelease, interpolatorRelease);
        }
        return false;
    }

    private static void animate(View view, float scale, long duration, TimeInterpolator interpolator) {
        view.animate().cancel();
        view.animate().scaleX(scale).scaleY(scale).setDuration(duration).setInterpolator(interpolator).start();
    }
}
