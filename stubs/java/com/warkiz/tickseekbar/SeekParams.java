package com.warkiz.tickseekbar;

/**
 * Stand-in for the TickSeekBar library's SeekParams (com.github.warkiz.tickseekbar), which Maven
 * Central does not serve. Carries the rounded progress to OnSeekChangeListener.onSeeking.
 */
public class SeekParams {
    /**
     * Only the progress is carried here, while the library's SeekParams also has fields such as
     * progressFloat and fromUser.
     */
    public int progress;

    SeekParams(int progress) {
        this.progress = progress;
    }
}
