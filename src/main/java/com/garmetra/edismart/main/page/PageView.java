/*
 * Plain RelativeLayout built from a context alone, adding no behavior of its own.
 */
package com.garmetra.edismart.main.page;

import android.content.Context;
import android.widget.RelativeLayout;

public class PageView extends RelativeLayout {

    public PageView(Context context) {
        super(context);
    }
}
