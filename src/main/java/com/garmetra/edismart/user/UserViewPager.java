package com.garmetra.edismart.user;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The login fragment's pager (declared in its layout); the fragment moves it between pages.
 */
public class UserViewPager extends ViewPager {

    public UserViewPager(Context context) {
        super(context);
    }

    public UserViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
