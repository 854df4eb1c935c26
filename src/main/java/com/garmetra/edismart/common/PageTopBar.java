package com.garmetra.edismart.common;

import android.widget.ImageView;
import android.widget.TextView;

import com.garmetra.edismart.smartplug.widget.CustomImageButton;

public interface PageTopBar {

    /**
     * The Fragment will call this method when it binds this page
     * @param btnLeft The top bar on left button
     * @param txtTitle The top bar title text view
     * @param btnEdit The top bar on edit button
     * @param btnRight The top bar on right button
     * @param imgNewNotify The top bar new notification image
     */
    void bindTopBar(CustomImageButton btnLeft, TextView txtTitle, CustomImageButton btnEdit, CustomImageButton btnRight, ImageView imgNewNotify);

    /**
     * The Fragment will call this method when page will switch, Please release all the top buttons here
     */
    void release();
}
