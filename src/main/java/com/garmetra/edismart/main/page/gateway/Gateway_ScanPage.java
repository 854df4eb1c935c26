/*
 * Barcode capture view from the barcodecodec library, changed only by supplying the bounding
 * frame's style and colour.
 */
package com.garmetra.edismart.main.page.gateway;

import android.content.Context;
import android.util.AttributeSet;

import com.garmetra.edismart.R;
import com.ns.greg.library.barcodecodec.capture.CaptureView;

public class Gateway_ScanPage extends CaptureView {

    public Gateway_ScanPage(Context context) {
        this(context, null);
    }

    public Gateway_ScanPage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Gateway_ScanPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getBoundStyle() {
        return 0;
    }

    @Override
    protected int getBoundColor() {
        // The frame is drawn in the app's accent colour resource.
        return getResources().getColor(R.color.colorAccent);
    }
}
