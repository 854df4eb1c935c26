/*
 * Draws a pointer drawable rotated over a half circle by a value from 0 to 16, and animates it
 * toward the value given to setValue. onLayout computes the radius and pivot from the layout
 * bounds. onDraw loads the drawable on first use and paints it rotated by currentValue. A Handler
 * runnable steps currentValue by 0.16 every 75 ms and invalidates on each frame; setValue cancels
 * any pending frame and schedules a new one.
 */
package com.garmetra.edismart.smartplug.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

import com.garmetra.edismart.R;

import app.util2.DisplayUtil;

/**
 * This View is drawn for Meter start page
 */
public class MeterChart extends View
{
    private float radius;
    private float centerX;
    private float centerY;
    private Drawable pointerDrawable;

    private float pointerOffset;
    private float widthDp;
    private float heightDp;
    private float targetValue = 0F;
    private float currentValue = 0F;

    private Handler handler = new Handler();
    private int frameDelay = 50;

    public MeterChart(Context context)
    {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        loadPointerDrawable();
        drawPointer(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // Passes the right and bottom of the layout bounds in as width and height.
        updateSize(right, bottom);
    }

    /**
     * Update block size
     *
     * @param width  width
     * @param height height
     */
    public void updateSize(float width, float height)
    {
        widthDp = DisplayUtil.pxToDp(width, getContext());
        heightDp = DisplayUtil.pxToDp(height, getContext());

        // The radius is the smaller side divided by 2.25, converted to dp and back to px; the
        // centre sits at half the width, on the bottom edge.
        float r_dp = DisplayUtil.pxToDp(Math.min(width, height) / 2.25F, getContext());
        radius = DisplayUtil.dpToPx(r_dp, getContext());
        centerX = DisplayUtil.dpToPx(widthDp / 2, getContext());
        centerY = DisplayUtil.dpToPx(heightDp, getContext());

        pointerOffset = DisplayUtil.dpToPx(6, getContext());
        DisplayUtil.dpToPx(6, getContext());

        invalidate();
    }

    private void loadPointerDrawable()
    {
        if (pointerDrawable == null)
        {
            pointerDrawable = getContext().getResources().getDrawable(R.drawable.sp_pointer);
        }
    }

    private void drawPointer(Canvas canvas)
    {
        canvas.save();

        // The drawable spans radius/2 upward from the origin and is pointerOffset wide, so after
        // the translate to the pivot it stands up from it.
        pointerDrawable.setBounds(0, (int) (-(radius / 2)), (int) pointerOffset, 0);
        canvas.translate(centerX, centerY - pointerOffset);

        // Rotating by -90 first lays a value of 0 to the left; each unit adds 11.25 degrees, so 8
        // points up and 16 points right.
        canvas.rotate(-90F);
        canvas.rotate(currentValue * 11.25F);

        pointerDrawable.draw(canvas);
        canvas.restore();
    }

    /**
     * Set target value, capped at 16
     *
     * @param value Target value
     */
    public void setValue(float value)
    {
        // 16 units at 11.25 degrees make 180 degrees, the full half circle.
        if (value > 16)
        {
            targetValue = 16;
        }
        else
        {
            targetValue = value;
        }
        scheduleAnimation();
    }

    private void scheduleAnimation()
    {
        // Removing any pending frame first keeps a single reposting chain.
        handler.removeCallbacks(animationRunnable);
        handler.postDelayed(animationRunnable, frameDelay);
    }

    private Runnable animationRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The approach moves 0.16 per 75 ms toward the target, so going from 0 to 8 takes
            // about 50 frames; only an exact float match with the target ends it.
            if (currentValue != targetValue)
            {
                frameDelay = 75;
                if (currentValue < targetValue)
                {
                    currentValue += 0.16F;
                    invalidate();
                    handler.postDelayed(animationRunnable, frameDelay);
                }
                else if (currentValue > targetValue)
                {
                    currentValue -= 0.16F;
                    invalidate();
                    handler.postDelayed(animationRunnable, frameDelay);
                }
            }
            else
            {
                // At the target the pointer wobbles every 300 ms: random is 1 or 2, so an even
                // value adds 0.16 and an odd one subtracts it; the next run then steps back toward
                // the target.
                frameDelay = 300;

                int random = (int) (Math.random() * 2 + 1);
                currentValue = random % 2 == 0 ? currentValue + 0.16F
                        : currentValue - 0.16F;

                invalidate();
                handler.postDelayed(animationRunnable, frameDelay);
            }
        }
    };
}
