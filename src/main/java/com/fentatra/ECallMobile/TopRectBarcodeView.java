/*
 * Barcode scanner view whose framing rectangle spans the full screen width and has a fixed height
 * of 212 dp, converted to pixels using the system display metrics.
 */
package com.fentatra.ECallMobile;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.Size;

public class TopRectBarcodeView extends BarcodeView {
    Context contextBarcodeView;

    public TopRectBarcodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        contextBarcodeView = context;
    }
    @Override
    public Size getFramingRectSize() {
        final DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // For example, a density of 2.0 gives 424 px and a density of 2.75 gives 583 px.
        int topRectHeight = dpToPx(212);
        return (new Size(displayMetrics.widthPixels, topRectHeight));
    }
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // Rounds to the nearest whole pixel.
        return Math.round(dp * (displayMetrics.density));
    }
}
