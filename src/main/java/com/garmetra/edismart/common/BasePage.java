/*
 * Frame layout base for pages shown under a BaseFragment. Subclasses supply the layout, the click
 * handling and the TopBarListener and PageTopBar methods, and in return get helpers for top bar
 * buttons and toasts.
 */
package com.garmetra.edismart.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.LayoutRes;

/**
 * Base page whose top bar buttons are bound by the hosting fragment
 */
public abstract class BasePage extends FrameLayout implements View.OnClickListener, TopBarListener, PageTopBar{

    public BasePage(Context context) {
        super(context);
    }

    public BasePage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BasePage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @LayoutRes
    protected abstract int getLayoutId();

    /**
     * No constructor calls this, so a subclass must call init itself. initViews runs only after
     * the layout has been inflated into this frame.
     */
    protected void init() {
        LayoutInflater.from(getContext()).inflate(getLayoutId(), this, true);
        initViews();
    }

    protected abstract void initViews();

    @Override
    public void onClick(View view) {
        // Only the view id is forwarded, so subclasses switch on ids in onViewClick.
        onViewClick(view.getId());
    }

    protected abstract void onViewClick(int id);

    /**
     * id is a drawable resource, not a view id. visibility takes View.VISIBLE, INVISIBLE or GONE.
     */
    protected void setButton(ImageButton button, int id, int visibility, boolean enable) {
        button.setImageResource(id);
        button.setVisibility(visibility);
        button.setEnabled(enable);
    }

    /**
     * Shows a long toast at the bottom of the screen; showMessage below differs only in centering
     * it.
     */
    protected void showBottomToast(String message){
        Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
    }

    protected void showMessage(String message){
        Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
