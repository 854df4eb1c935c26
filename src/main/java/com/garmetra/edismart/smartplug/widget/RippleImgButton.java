/*
 * An ImageButton that paints an accent-coloured circle from the touch point, grows and fades it
 * after release, and only then calls the listener stored by setOnClickListener. onTouchEvent sets
 * rippleState (1 growing, 2 held, 3 cancelled) and the radius, and onDraw paints the circle while
 * the radius lies between 0 and maxRadius. A Runnable reposting every 1 ms grows the circle. A
 * release counts only inside the view bounds, and no touch is handled for one second after an
 * accepted release.
 */
package com.garmetra.edismart.smartplug.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

import androidx.annotation.NonNull;

import com.garmetra.edismart.R;

public class RippleImgButton extends ImageButton
{
    /**
     * Created in init, so it stays null in edit mode; it runs the growth Runnable on the creating
     * thread.
     */
    private Handler handler;
    private float   rippleDuration  = 150f;
    private float   rippleStep      = 2f;
    private float   rippleRadius    = 0f;
    private float   maxRadius       = 0f;
    private float   downX           = 0f;
    private float   downY           = 0f;
    private float   touchX          = 0f;
    private float   touchY          = 0f;
    /**
     * State 1 keeps onDraw requesting frames, 2 means held inside, 3 means cancelled; the field
     * starts at 0.
     */
    private int     rippleState;
    private int     viewWidth       = 0;
    private int     viewHeight      = 0;
    private long    lastClickTime;
    private Paint   ripplePaint     = new Paint();
    private OnClickListener clickListener = null;
    /**
     * Passed to the listener from inside the Runnable, where this refers to the Runnable.
     */
    private RippleImgButton selfRef = this;

    public RippleImgButton(Context context)
    {
        this(context, null);
    }

    public RippleImgButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public RippleImgButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        if (isInEditMode()) return;

        handler                     = new Handler();
        ripplePaint.setStyle(Paint.Style.FILL);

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
        // Drawn only while the radius lies strictly inside (0, maxRadius); a radius of 0 or one
        // reaching maxRadius hides the circle.
        if (rippleRadius > 0 && rippleRadius < maxRadius) {
            canvas.drawCircle(touchX, touchY, rippleRadius, ripplePaint);
            if (rippleState == 1) invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event)
    {
        // Stored before the one-second check, so ignored events still move the circle's centre.
        touchX                      = event.getX();
        touchY                      = event.getY();
        if (System.currentTimeMillis() < lastClickTime + 1000) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                rippleState         = 1;
                // The largest edge distance, e.g. a 120x120 view touched at (30, 90) gives max(90,
                // 30, 90, 30) = 90, and the press shows a 22.5 px circle at alpha 90.
                maxRadius           = Math.max(Math.max(Math.max(viewWidth - touchX, touchX), touchY), viewHeight - touchY);
                ripplePaint.setAlpha(90);
                rippleRadius        = maxRadius / 4;
                downX               = event.getX();
                downY               = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Leaving the bounds cancels the press and hides the circle; staying inside sets
                // state 2, which stops the per-frame redraw.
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
                // Only the release position is checked: any release inside the bounds starts the
                // click ripple.
                if (touchX < 0 || touchX > viewWidth || touchY < 0 || touchY > viewHeight)
                    return false;
                lastClickTime       = System.currentTimeMillis();
                getParent().requestDisallowInterceptTouchEvent(false);
                rippleState         = 1;
                rippleRadius        = 1f;
                maxRadius           = Math.max(Math.max(Math.max(viewWidth - touchX, touchX), touchY), viewHeight - touchY);
                // With maxRadius 90, the step is 90 / 150 * 10 = 6, so about 15 ticks reach the
                // edge while alpha falls from 90 toward 0.
                rippleStep          = maxRadius / rippleDuration * 10f;

                // post delayed 10 ms and fire the event one time
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Grows and fades the circle each tick. When the radius reaches maxRadius,
                        // it stops reposting and calls the listener a single time.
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
