/*
 * Presents the app's entry screen, where three buttons lead to sign-up, login or QR scanning. The
 * page registers itself as click listener for all three buttons, and onViewClick turns the clicked
 * view id into a "next.page" broadcast whose "page.id" extra names the target page, leaving the
 * actual page switch to whichever receiver handles that action. It keeps no state, and its top-bar
 * callbacks and release do nothing.
 */
package com.garmetra.edismart.user.page;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmetra.edismart.R;
import com.garmetra.edismart.common.BasePage;
import com.garmetra.edismart.smartplug.widget.CustomImageButton;

import broadcast.ActionBroadcaster;

public class UserInitPage extends BasePage {

    public UserInitPage(Context context) {
        super(context);
        init();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.m_user_init_page;
    }

    @Override
    protected void initViews() {
        findViewById(R.id.login_button).setOnClickListener(this);
        findViewById(R.id.sign_up_button).setOnClickListener(this);
        findViewById(R.id.scan_button).setOnClickListener(this);
    }

    @Override
    public void bindTopBar(CustomImageButton left, TextView title, CustomImageButton edit, CustomImageButton right, ImageView image) {
        // Each top-bar button keeps the left button's current image but is passed GONE and false,
        // so only the title, set to the app name, stays in the bar.
        setButton(left, left.getImageResource(), View.GONE, false);
        setButton(edit, left.getImageResource(), View.GONE, false);
        setButton(right, left.getImageResource(), View.GONE, false);
        image.setVisibility(View.GONE);
        title.setText(getResources().getString(R.string.app_name));
    }

    @Override
    public void release() {

    }

    @Override
    public void onLeftClick() {

    }

    @Override
    public void onEditClick() {

    }

    @Override
    public void onRightClick() {

    }

    @Override
    protected void onViewClick(int id) {
        // page ids: 0 = sign up, 1 = login, 2 = scan
        switch (id) {
            case R.id.login_button:
                ActionBroadcaster.create("next.page").putExtra("page.id", 1).send(getContext());
                break;
            case R.id.sign_up_button:
                ActionBroadcaster.create("next.page").putExtra("page.id", 0).send(getContext());
                break;
            case R.id.scan_button:
                ActionBroadcaster.create("next.page").putExtra("page.id", 2).send(getContext());
                break;
        }
    }
}
