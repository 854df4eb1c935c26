/*
 * A Spinner that rejects all touch input by returning false from onTouchEvent, so the dropdown can
 * only be opened from code through performClick.
 */
package com.garmetra.edismart.ipcam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Spinner;

public class SpinnerCustom extends Spinner {

    @SuppressWarnings("unused")
    public SpinnerCustom(Context context) {
        super(context);
    }

    @SuppressWarnings("unused")
    public SpinnerCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public SpinnerCustom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Returning false consumes no touch, so the spinner reacts to no tap or drag on it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
