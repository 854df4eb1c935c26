/*
 * Shows an overlay with a message and, optionally, a percentage that grows with elapsed time
 * toward an expected wait. startProgress starts a background thread that recomputes the percentage
 * every 300 ms and posts it to the UI. The tag on percentageText is that loop's run flag: 1 keeps
 * it running and 0 stops it. The flag is cleared by showMessage when it hides the percentage, by
 * hideNow and by detaching. Detaching remembers whether the loop was running, so attaching again
 * restarts it against the original start time. Visibility changes fade the whole page in or out.
 */
package com.garmetra.edismart.main.page;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import com.garmetra.edismart.R;

public class WaitingPage extends FrameLayout {

    /**
     * Expected total wait, used as the 100% point; percent is written by the background thread and
     * read on the UI thread.
     */
    private    int    waitTimeMs;
    private    int    percent;
    private    long   startTime;
    /**
     * Records whether the percentage loop was running when the page was detached.
     */
    private    boolean resumeLoop;

    private    ProgressBar progressBar;
    private    TextView    percentageText;
    private    TextView    messageText;

    private AlphaAnimation fadeInAnimation;
    private AlphaAnimation fadeOutAnimation;

    public WaitingPage(Context context) {
        this(context, null);
    }

    public WaitingPage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaitingPage(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        LayoutInflater.from(getContext()).inflate(R.layout.m_waiting_page, this, true);

        progressBar      = (ProgressBar) findViewById(R.id.m_progress);
        percentageText   = (TextView)    findViewById(R.id.m_progress_txt_percentage);
        messageText      = (TextView)    findViewById(R.id.m_progress_txt_msg);
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);

        // The first visibility change only creates the animations; later changes play them.
        if(null != fadeInAnimation && null != fadeOutAnimation)
        {
            if(isShown())
            {
                startAnimation(fadeInAnimation);

                // Alpha is reset to 1 so the bar is fully opaque whenever the page reappears.
                progressBar.setAlpha(1.0f);
                progressBar.animate().start();
            }
            else
            {
                startAnimation(fadeOutAnimation);

                progressBar.animate().cancel();
            }
        }
        else
        {
            // Fade in goes from 0.1 to 1 over 150 ms and fade out from 1 to 0 over 100 ms; the one
            // matching the current visibility is attached to the view.
            fadeInAnimation = new AlphaAnimation(0.1f, 1.0f);
            fadeInAnimation.setDuration(150);
            this.setAnimation(fadeInAnimation);

            fadeOutAnimation = new AlphaAnimation(1, 0);
            fadeOutAnimation.setDuration(100);
            this.setAnimation(visibility == VISIBLE ? fadeInAnimation : fadeOutAnimation);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //   Function of Show Progress Bar
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    // Show message
    public void showMessage(String strMsg)
    {
        // The one-argument form always hides the percentage, which also stops any running loop.
        boolean bHide = true;
        showMessage(strMsg, bHide);
    }

    public void showMessage(String strMsg, boolean bHidePercentage)
    {
        post(() ->
                applyMessage(bHidePercentage, strMsg));
    }

    @UiThread
    private void applyMessage(boolean bHidePercentage, String strMsg)
    {
        if (bHidePercentage)
        {
            percentageText.setVisibility(View.GONE);
            // Tag 0 makes the loop exit after its current sleep.
            percentageText.setTag(0);
        }
        // A null or empty message falls back to the default waiting text.
        if (TextUtils.isEmpty(strMsg))
        {
            messageText.setText(getResources().getText(R.string.m_waitting));
            messageText.setVisibility(View.VISIBLE);
        } else
        {
            messageText.setText(strMsg);
            messageText.setVisibility(View.VISIBLE);
        }

        if (View.VISIBLE != getVisibility())
        {
            this.setVisibility(View.VISIBLE);
        }
    }

    // Show progress
    public void startProgress(int nWaitTimems, String strMsg)
    {
        startTime = System.currentTimeMillis();
        waitTimeMs = nWaitTimems;
        percent = 0;

        // The flag is set before the thread starts because the loop checks it after each pass.
        percentageText.setTag(1);
        new Thread(() -> runPercentageLoop()).start();
        post(() -> showStartMessage(strMsg));
    }

    @AnyThread
    private void runPercentageLoop()
    {
        do
        {
            // Example: with waitTimeMs 10000 and 2500 ms elapsed, the fraction is 0.25 and percent
            // becomes 25.
            float fElapsedMs = System.currentTimeMillis() - startTime;
            float fFraction = fElapsedMs / waitTimeMs;
            // If waitTimeMs is 0, the first pass gives 0/0 = NaN, which casts to 0, and later
            // passes give Infinity, which casts to Integer.MAX_VALUE before refreshPercentage
            // clamps it.
            percent = (int) (fFraction * 100f);
            // The posted task reads the percent field when it runs, so it shows the latest value
            // rather than the value at posting time.
            percentageText.post(() ->
                    refreshPercentage());

            try
            {
                Thread.sleep(300);
            } catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
        } while (1 == (int) (percentageText.getTag()));
    }

    @UiThread
    private void refreshPercentage()
    {
        // Elapsed time can pass the wait time: 12000 ms of 10000 gives 120, which is shown as
        // 100%.
        if (percent > 100)
        {
            percent = 100;
        }
        percentageText.setText(percent + "%");
        percentageText.setVisibility(View.VISIBLE);
    }

    @UiThread
    private void showStartMessage(String strMsg)
    {
        if (TextUtils.isEmpty(strMsg))
        {
            messageText.setText(getResources().getText(R.string.m_waitting));
        } else
        {
            messageText.setText(strMsg);
        }

        messageText.setVisibility(View.VISIBLE);
        this.setVisibility(View.VISIBLE);
    }

    @AnyThread
    public void hideAsync()
    {
        post(() ->
                hideNow());
    }

    @UiThread
    private void hideNow()
    {
        this.setVisibility(View.GONE);
        percentageText.setTag(0);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Restarts the loop only if it was running at detach; startTime is kept, so the percentage
        // continues from the original start.
        if (resumeLoop)
        {
            resumeLoop = false;
            percentageText.setTag(1);
            new Thread(() -> runPercentageLoop()).start();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Integer.equals handles a null or non-integer tag as "not running", and the loop is
        // stopped while detached.
        resumeLoop = Integer.valueOf(1).equals(percentageText.getTag());
        percentageText.setTag(0);
        super.onDetachedFromWindow();
    }

}
