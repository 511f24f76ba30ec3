/*
 * Lays out RecyclerView rows vertically while reporting that predictive item animations are
 * unavailable, so RecyclerView runs only simple change animations.
 */
package com.fentatra.ECallMobile.utils;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * A vertical LinearLayoutManager without predictive item animations, which keeps RecyclerView from
 * throwing "Inconsistency detected" when a list is changed and notified from a broadcast.
 */
public class LinearLayoutManagerWrapper extends LinearLayoutManager {

    public LinearLayoutManagerWrapper(Context context) {
        // Takes LinearLayoutManager's defaults: vertical orientation, not reversed.
        super(context);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
