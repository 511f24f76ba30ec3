package com.fentatra.ECallMobile;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * This is a custom implementation of AppCompatImageView class that adds an
 * additional property 'imageIndex' to keep track of the index of an image.
 */
public class CustomImageView extends AppCompatImageView {

    /**
     * The index of the image.
     */
    private int imageIndex = 0;

    /**
     * Overloaded constructor.
     */
    public CustomImageView(Context context) {
        super(context);
    }

    /**
     * Overloaded constructor.
     */
    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Overloaded constructor.
     */
    public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
        // defStyle is passed to the base class as the default style attribute.
        super(context, attrs, defStyle);
    }

    /**
     * Returns the index of the image.
     */
    public int getImageIndex() {
        return imageIndex;
    }

    /**
     * Sets the index of the image.
     */
    public void setImageIndex(int imageIndex) {
        // Any int is stored unchecked, negatives included; the value is 0 until set.
        this.imageIndex = imageIndex;
    }

}
