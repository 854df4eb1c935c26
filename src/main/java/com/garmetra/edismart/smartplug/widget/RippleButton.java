/*
 * A Button that draws a fading accent-coloured circle from the touch point and calls its stored
 * click listener only after that circle has grown past the view. setOnClickListener keeps the
 * listener here rather than in Button. onTouchEvent moves rippleState through 1 (growing), 2
 * (held) and 3 (cancelled), onDraw paints the circle while its radius lies between 0 and
 * maxRadius, and a Runnable reposting itself grows the radius after release. Touches are handled
 * only when the view is focusable in touch mode, and none are handled for one second after an
 * accepted click.
 */
package com.garmetra.edismart.smartplug.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.garmetra.edismart.R;

public class RippleButton extends Button
{
    private Handler     handler;
    private float       rippleDuration  = 150f;
    /**
     * Radius growth per tick; recomputed on release so that about rippleDuration / 10 ticks reach
     * maxRadius.
     */
    private float       rippleStep      = 2f;
    private float       rippleRadius    = 0f;
    private float       maxRadius       = 0f;
    private float       downX           = 0f;
    private float       downY           = 0f;
    private float       touchX          = 0f;
    private float       touchY          = 0f;
    /**
     * In state 1 onDraw requests another frame each time; state 2 means the finger is held inside;
     * state 3 means the press was cancelled. The field starts at 0.
     */
    private int         rippleState;
    private int         viewWidth       = 0;
    private int         viewHeight      = 0;
    private long        lastClickTime;
    private Paint       ripplePaint     = new Paint();
    private OnClickListener clickListener = null;
    /**
     * Lets the anonymous Runnable pass this button to the listener, since this inside the Runnable
     * refers to the Runnable.
     */
    private RippleButton selfRef        = this;


    public RippleButton(Context context)
    {
        this(context, null);
    }

    public RippleButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public RippleButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        // Layout editor previews skip setup, which leaves handler null there.
        if (isInEditMode()) return;

        handler                     = new Handler();
        ripplePaint.setStyle(Paint.Style.FILL);

        // default ripple is same colour as colour accent
        int colorAccent             = getResources().getColor(R.color.colorAccent);
        ripplePaint.setColor(colorAccent);
        ripplePaint.setAntiAlias(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth                   = w;
        viewHeight                  = h;
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas)
    {
        super.onDraw(canvas);
        // The circle shows only while the radius lies strictly between 0 and maxRadius, so setting
        // it to 0 or letting it reach maxRadius hides it.
        if (rippleRadius > 0 && rippleRadius < maxRadius) {
            canvas.drawCircle(touchX, touchY, rippleRadius, ripplePaint);
            if (rippleState == 1) invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event)
    {
        if (!isFocusableInTouchMode())  return false;
        // Coordinates are stored before the one-second check, so events ignored during that time
        // still move the circle's centre.
        touchX                      = event.getX();
        touchY                      = event.getY();
        if (System.currentTimeMillis() < lastClickTime + 1000) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // keep the parent from intercepting while the ripple is shown
                getParent().requestDisallowInterceptTouchEvent(true);
                rippleState         = 1;
                // maxRadius is the largest of the four edge distances. E.g. a 200x80 view touched
                // at (50, 20) gives max(150, 50, 20, 60) = 150, and the press shows a circle of
                // 37.5 px at alpha 90.
                maxRadius           = Math.max(Math.max(Math.max(viewWidth - touchX, touchX), touchY), viewHeight - touchY);
                ripplePaint.setAlpha(90);
                rippleRadius        = maxRadius / 4;
                downX               = event.getX();
                downY               = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Leaving the bounds cancels the press, lets the parent intercept again and hides
                // the circle. Inside the bounds, state 2 stops the per-frame redraw in onDraw.
                if (touchX < 0 || touchX > viewWidth || touchY < 0 || touchY > viewHeight) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    rippleState     = 3;
                    rippleRadius    = 0f;
                    invalidate();
                    return false;
                }
                rippleState         = 2;
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                rippleState         = 3;
                rippleRadius        = 0f;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // A release counts unless the ripple was cancelled or it moved more than the full
                // width or height from the press.
                if (rippleState == 3 || Math.abs(touchX - downX) > viewWidth || Math.abs(touchY - downY) > viewHeight)
                    return false;
                // The time is recorded here, so the one-second block starts at the accepted
                // release.
                lastClickTime       = System.currentTimeMillis();
                getParent().requestDisallowInterceptTouchEvent(false);
                rippleState         = 1;
                rippleRadius        = 1f;
                maxRadius           = Math.max(Math.max(Math.max(viewWidth - touchX, touchX), touchY), viewHeight - touchY);
                // With maxRadius 150, the step is 150 / 150 * 10 = 10, so about 15 ticks reach the
                // edge while alpha falls linearly from 90 toward 0.
                rippleStep          = maxRadius / rippleDuration * 10f;

                // post delayed 10 ms and fire the event one time
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Reposts every 1 ms while the circle grows. Once the radius reaches
                        // maxRadius, onDraw stops drawing it and the listener is called a single
                        // time.
                        if (rippleRadius < maxRadius) {
                            rippleRadius += rippleStep;
                            ripplePaint.setAlpha((90 - (int)((rippleRadius / maxRadius) * 90f)));
                            handler.postDelayed(this, 1);
                        }
                        else {
                            if (clickListener != null) clickListener.onClick(selfRef);
                        }
                    }
                }, 10);

                invalidate();
                break;
        }
        return false;
    }

    @Override
    public void setOnClickListener(OnClickListener listener)
    {
        clickListener               = listener;
    }
}
