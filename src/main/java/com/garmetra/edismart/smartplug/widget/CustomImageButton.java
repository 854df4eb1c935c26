package com.garmetra.edismart.smartplug.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

/**
 * Customer ImageButton, add animation.
 */
public class CustomImageButton extends ImageButton
{
    /**
     * Only setImageResource below updates this, so it stays 0 until that method is called.
     */
    private int imageResId = 0;

    public CustomImageButton(Context context)
    {
        super(context);
    }

    public CustomImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Get image resource ID
     *
     * @return Image resource ID
     */
    public int getImageResource()
    {
        return imageResId;
    }

    @Override
    public void setImageResource(int resId)
    {
        // Stored before delegating so that getImageResource reports the id of the image being
        // shown.
        imageResId = resId;
        super.setImageResource(resId);
    }


    /**
     * Rotate the button (counter clockwise) to show some animation
     *
     * @param btn     Button need show animation
     * @param id      The image resource ID
     * @param visible Visibility of the button after the animation
     */
    public void rotateCounterClockwise(final CustomImageButton btn, final int id, final int visible)
    {
        // One full turn from 0 to -360 degrees, so the button ends at its starting orientation. It
        // animates btn, not this.
        ObjectAnimator mAni = ObjectAnimator.ofFloat(btn, "rotation", 0, -360);

        mAni.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                // A hardware layer is used only while the button spins and is released in
                // onAnimationEnd.
                btn.setLayerType(CustomImageButton.LAYER_TYPE_HARDWARE, null);
                // The button becomes visible at the start, but hiding waits until the end, so the
                // rotation is seen either way.
                if (visible == View.VISIBLE)
                {
                    btn.setVisibility(visible);
                }

                // The image is swapped at the start, so the new image is the one that rotates.
                btn.setImageResource(id);
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {

            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                btn.setLayerType(CustomImageButton.LAYER_TYPE_NONE, null);
                btn.setVisibility(visible);
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {

            }

        });

        mAni.setDuration(200);
        mAni.start();
    }


    /**
     * Rotate the button (clockwise) to show some animation
     *
     * @param btn     Button need show animation
     * @param id      The image resource ID
     * @param visible Visibility of the button after the animation
     */
    public void rotateClockwise(final CustomImageButton btn, final int id, final int visible)
    {
        // Same sequence as rotateCounterClockwise, turning from 0 to +360 degrees.
        ObjectAnimator mAni = ObjectAnimator.ofFloat(btn, "rotation", 0, 360);

        mAni.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                btn.setLayerType(CustomImageButton.LAYER_TYPE_HARDWARE, null);
                if (visible == View.VISIBLE)
                {
                    btn.setVisibility(visible);
                }

                btn.setImageResource(id);
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {

            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                btn.setLayerType(CustomImageButton.LAYER_TYPE_NONE, null);
                btn.setVisibility(visible);
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {

            }

        });

        mAni.setDuration(200);
        mAni.start();
    }

}
