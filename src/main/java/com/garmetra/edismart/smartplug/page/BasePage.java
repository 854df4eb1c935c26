package com.garmetra.edismart.smartplug.page;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A page of the plug and gateway screens. The host fragment shows one page at a time and calls
 * these: setTitle when a slide starts, setBtnStyle and refresh when it ends (style 2 after a
 * forward slide, 1 after a back slide), onBack, onStart and onStop for the top bar's left, right
 * and edit buttons.
 */
public abstract class BasePage extends FrameLayout {

    /** A page that asks the device for its data when it slides in. */
    public interface DataPage {
        void getData();
    }

    public BasePage(Context context) {
        super(context);
    }

    public abstract void setTitle();

    public abstract void setBtnStyle(int style);

    public abstract void refresh();

    public abstract void onBack();

    public abstract void onStart();

    public abstract void onStop();
}
