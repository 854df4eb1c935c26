/*
 * Full-screen waiting overlay with an optional message. showMessage and hidePage post their
 * changes to the UI thread, so either can be called from any thread, and each visibility change
 * plays a fade.
 */
package com.garmetra.edismart.ipcam.page;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmetra.edismart.R;

public class WaitingPage extends FrameLayout {
    private TextView percentText,messageText;

    private String logTag = "WaitingPage";
    public WaitingPage(Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.m_waiting_page, this, true);
        percentText = (TextView) findViewById(R.id.m_progress_txt_percentage);
        messageText = (TextView) findViewById(R.id.m_progress_txt_msg);
    }

    /**
     * Hides the overlay with GONE, which also triggers onVisibilityChanged and the fade-out.
     */
    public void hidePage(){
        Log.e(logTag,"hide waiting page");
        post(new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
            }
        });}


    /**
     * The percentage text is always hidden; a null or empty message hides the message line too,
     * leaving only the overlay.
     */
    public void showMessage(final String text){
        Log.e(logTag,"show waiting page");
        post(new Runnable() {
            @Override
            public void run() {
                percentText.setVisibility(View.GONE);
                if(text==null || text.length()==0){
                    messageText.setVisibility(View.GONE);
                }else{
                    messageText.setText(text);
                    messageText.setVisibility(View.VISIBLE);
                }
                setVisibility(VISIBLE);
            }
        });
    }
    private AlphaAnimation showAnim = null;
    private AlphaAnimation hideAnim = null;
    @Override
    protected void onVisibilityChanged(View changedView,int visibility) {
        super.onVisibilityChanged(changedView,visibility);
        if(showAnim==null || hideAnim==null) {
            showAnim = new AlphaAnimation(0.1f, 1.0f);
            showAnim.setDuration(150);
            this.setAnimation(showAnim);
            hideAnim = new AlphaAnimation(1.0f, 0.0f);
            hideAnim.setDuration(100);
            this.setAnimation(visibility == VISIBLE ? showAnim : hideAnim);
        }else{
            if(visibility == VISIBLE){
                this.startAnimation(showAnim);
            }else {
                this.startAnimation(hideAnim);
            }
        }
    }
}
