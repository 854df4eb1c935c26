/*
 * A LinearLayout that paints a translucent accent-colored circle under the finger and holds back
 * its click until that circle has grown to fill the view. onTouchEvent runs a small state machine
 * in touchState (1 pressed or expanding, 2 moved inside, 3 cancelled) and sets radius and
 * maxRadius, which onDraw reads to paint the circle. On release a Handler runnable grows the
 * radius and fades the paint tick by tick, and only when the radius reaches maxRadius is the
 * stored click listener called.
 */
package com.garmetra.edismart.smartplug.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.garmetra.edismart.R;

public class RippleLinLayout extends LinearLayout {

    private int viewWidth = 0;
    private int viewHeight = 0;
    private float downX = 0;
    private float downY = 0;
    private float touchX = 0;
    private float touchY = 0;
    /**
     * Divisor for the growth step: each tick adds maxRadius / rippleSpeed * 10, so with 150 the
     * ripple crosses the view in about 15 ticks.
     */
    private float rippleSpeed = 150;
    private float rippleStep = 2;
    private float radius = 0;
    private float maxRadius = 0;
    private Paint ripplePaint = new Paint();
    private long lastTapTime;
    private Handler handler;
    private int touchState;
    private View.OnClickListener clickListener = null;
    /**
     * Lets the anonymous Runnable hand this layout to the listener, since this inside the Runnable
     * is the Runnable.
     */
    private RippleLinLayout self = this;

    public RippleLinLayout(Context context) {
        this(context, null);
    }

    public RippleLinLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public RippleLinLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initRipple();
    }

    private void initRipple() {
        // In the layout editor the setup is skipped, leaving handler null and the paint at its
        // defaults.
        if (isInEditMode()) {
            return;
        }

        handler = new Handler();
        ripplePaint.setStyle(Paint.Style.FILL);
        int Orange = getResources().getColor(R.color.colorAccent);
        ripplePaint.setColor(Orange);
        ripplePaint.setAntiAlias(true);
        // A layout without a background is otherwise skipped in drawing, and onDraw never runs.
        setWillNotDraw(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Cached for the bounds test and radius math in onTouchEvent; both stay 0 until the first
        // size pass.
        viewWidth = w;
        viewHeight = h;
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        if (radius > 0 && radius < maxRadius) {
            canvas.drawCircle(touchX, touchY, radius, ripplePaint);

            // While pressed or expanding, ask for the next frame at once so every radius and alpha
            // change made by the runnable is drawn.
            if (touchState == 1)
                invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {

        touchX = event.getX();
        touchY = event.getY();

        // ignore touches for one second after a completed tap
        if (System.currentTimeMillis() < this.lastTapTime + 1000L)
            return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops the parent, such as a scrolling container, from taking the gesture;
                // returning true below keeps the following events coming here.
                this.getParent().requestDisallowInterceptTouchEvent(true);
                touchState = 1;

                // Distance from the touch to the farthest edge along one axis; a 400x100 view
                // touched at (100, 40) gives max(300, 100, 40, 60) = 300, so the press shows
                // radius 75.
                maxRadius = Math.max(Math.max(Math.max(viewWidth - touchX, touchX), touchY), viewHeight - touchY);
                ripplePaint.setAlpha(90);
                radius = maxRadius / 4;

                downX = event.getX();
                downY = event.getY();
                invalidate();
                return true;

            case MotionEvent.ACTION_MOVE:
                // Dragging outside cancels: the parent may intercept again, radius 0 hides the
                // circle, and state 3 makes the later release be ignored.
                if (touchX < 0 || touchX > viewWidth || touchY < 0 || touchY > viewHeight) {
                    this.getParent().requestDisallowInterceptTouchEvent(false);
                    touchState = 3;
                    radius = 0;
                    invalidate();
                    break;
                }

                touchState = 2;
                invalidate();
                return true;

            case MotionEvent.ACTION_UP:
                if (touchState == 3 || Math.abs(touchX - downX) > viewWidth || Math.abs(touchY - downY) > viewHeight)
                    return false;

                this.lastTapTime = System.currentTimeMillis();
                this.getParent().requestDisallowInterceptTouchEvent(false);
                touchState = 1;
                radius = 1;

                maxRadius = Math.max(Math.max(Math.max(viewWidth - touchX, touchX), touchY), viewHeight - touchY);

                // With maxRadius 300 the step is 20, so the radius runs 1, 21, ... 301 and the
                // listener fires on the 16th tick.
                rippleStep = (maxRadius / rippleSpeed) * 10f;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (radius < maxRadius) {
                            radius += rippleStep;
                            // Alpha falls with growth; at radius 150 of 300 it is 90 - 45 = 45,
                            // reaching 0 at the end.
                            ripplePaint.setAlpha(90 - (int) (radius / maxRadius * 90));
                            handler.postDelayed(this, 1);
                        } else {
                            if (clickListener != null)
                                clickListener.onClick(self);
                        }
                    }
                }, 10);

                invalidate();
                break;

            case MotionEvent.ACTION_CANCEL:
                this.getParent().requestDisallowInterceptTouchEvent(false);
                touchState = 3;
                radius = 0;
                invalidate();
                break;
        }
        return false;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }
}
