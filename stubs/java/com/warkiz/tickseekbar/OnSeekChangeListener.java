package com.warkiz.tickseekbar;

/**
 * Stand-in for the TickSeekBar library's listener (com.github.warkiz.tickseekbar), which Maven
 * Central does not serve.
 */
public interface OnSeekChangeListener {
    /** Called whenever the rounded progress changes, from a drag or from setProgress. */
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(TickSeekBar seekBar);

    void onStopTrackingTouch(TickSeekBar seekBar);
}
