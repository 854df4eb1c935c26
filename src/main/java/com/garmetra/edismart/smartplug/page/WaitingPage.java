/*
 * Shows a full-size overlay with a message, fading in when it becomes visible and out when it is
 * hidden. showMessage and hideAsync post their work to the view's queue, so callers on any thread
 * get the view changes run on the UI thread.
 */
package com.garmetra.edismart.smartplug.page;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmetra.edismart.R;

public class WaitingPage extends FrameLayout
{
    private TextView percentageText;
    public TextView messageText;
    
    private AlphaAnimation fadeIn;
    private AlphaAnimation fadeOut;
    
    public WaitingPage(Context context)
    {
        super(context);
        
        LayoutInflater.from(getContext()).inflate(R.layout.m_waiting_page, this, true);
        
        percentageText = (TextView)findViewById(R.id.m_progress_txt_percentage);
        messageText = (TextView)findViewById(R.id.m_progress_txt_msg);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);
        
        // The animations are created on the first visibility change; that call only attaches one
        // with setAnimation, and later changes start the matching fade.
        if (fadeIn != null && fadeOut != null)
        {
            if (visibility == View.VISIBLE)
            {
                startAnimation(fadeIn);
            } else
            {
                startAnimation(fadeOut);
            }
            return;
        }
        
        // Fades in from 0.1 to full alpha over 150 ms; the fade out drops to 0 over 100 ms.
        fadeIn = new AlphaAnimation(0.1f, 1.0f);
        fadeIn.setDuration(150);
        setAnimation(fadeIn);

        fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(100);
        setAnimation(visibility == View.VISIBLE ? fadeIn : fadeOut);
    }
        
    public void showMessage(final String strMsg)
    {        
        post(() -> applyMessage(strMsg));
    }
    
    private void applyMessage(String strMsg)
    {
        // The percentage text is hidden whenever a message is shown.
        percentageText.setVisibility(View.GONE);

        // A null or empty message falls back to the loading_config string.
        if (strMsg == null || strMsg.length() == 0)
        {
            messageText.setText(getResources().getText(R.string.loading_config));
            messageText.setVisibility(VISIBLE);
        } else
        {
            messageText.setText(strMsg);
            messageText.setVisibility(VISIBLE);
        }

        this.setVisibility(View.VISIBLE);
    }
    
    private void hide()
    {
        setVisibility(View.GONE);
    }
    
    public void hideAsync()
    {
        post(() -> hide());
    }
}
