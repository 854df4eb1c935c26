/*
 * A RelativeLayout that draws an accent-colored ripple from the touch point and calls its click
 * listener only after the ripple has spread over the view. Touch handling sets touchState (1
 * pressed or expanding, 2 moved inside, 3 cancelled) with radius and maxRadius, and onDraw draws
 * from those fields. On a release accepted as a tap, a Handler runnable repeatedly enlarges and
 * fades the circle, then invokes the listener once the radius reaches maxRadius. Touches are
 * ignored entirely unless the view is focusable in touch mode, and for one second after each
 * accepted tap.
 */
package com.garmetra.edismart.smartplug.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.garmetra.edismart.R;

public class RippleReLayout extends RelativeLayout {

    private int viewWidth = 0;
    private int viewHeight = 0;
    private float downX = 0;
    private float downY = 0;
    private float touchX = 0;
    private float touchY = 0;
    /**
     * Growth per tick is maxRadius / rippleSpeed * 10; a 150 divisor gives about 15 ticks for any
     * view size.
     */
    private float rippleSpeed = 150;
    private float rippleStep = 2;
    private float radius = 0;
    private float maxRadius = 0;
    private Paint ripplePaint = new Paint();
    private long lastTapTime;
    private int touchState;
    private Handler handler;
    private View.OnClickListener clickListener = null;
    /**
     * Needed by the anonymous Runnable, where this would refer to the Runnable rather than the
     * layout.
     */
    private RippleReLayout self = this;

    public RippleReLayout(Context context) {
        this(context, null);
    }

    public RippleReLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public RippleReLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initRipple();
    }

    private void initRipple() {
        // Skipped in the layout editor, so handler stays null there and the paint keeps its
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
        // Used for the drag-out test and the farthest-edge distance; both are 0 until the first
        // size pass.
        viewWidth = w;
        viewHeight = h;
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        if (radius > 0 && radius < maxRadius) {
            canvas.drawCircle(touchX, touchY, radius, ripplePaint);

            // Keeps requesting frames while pressed or expanding so each radius and alpha change
            // from the runnable shows up.
            if (touchState == 1) {
                invalidate();
            }
        }

    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // With focusableInTouchMode off, the layout neither ripples nor delivers clicks.
        if (!isFocusableInTouchMode()) return false;

        touchX = event.getX();
        touchY = event.getY();

        // ignore touches for one second after a completed tap
        if (System.currentTimeMillis() < this.lastTapTime + 1000L)
            return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The parent may not intercept while the finger is down; returning true below
                // keeps the rest of the gesture here.
                this.getParent().requestDisallowInterceptTouchEvent(true);
                touchState = 1;
                // The largest of the four distances to the edges; in a 200x80 view, a touch at
                // (150, 20) gives max(50, 150, 20, 60) = 150, so the press circle starts at radius
                // 37.5.
                maxRadius = Math.max(Math.max(Math.max(viewWidth - touchX, touchX), touchY), viewHeight - touchY);
                ripplePaint.setAlpha(90);
                radius = maxRadius / 4;

                downX = event.getX();
                downY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Leaving the bounds cancels the press, releases the parent and hides the circle;
                // state 3 then makes the release return without a click.
                if (touchX < 0f || touchX > (float) viewWidth || touchY < 0f || touchY > (float) viewHeight) {
                    this.getParent().requestDisallowInterceptTouchEvent(false);
                    touchState = 3;
                    radius = 0;
                    invalidate();
                } else {
                    touchState = 2;
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Besides a cancel, a release more than a full width or height from the down point
                // is not a tap.
                if (touchState == 3 || Math.abs(touchX - downX) > viewWidth || Math.abs(touchY - downY) > viewHeight) {
                    return false;
                } else {
                    this.lastTapTime = System.currentTimeMillis();
                    this.getParent().requestDisallowInterceptTouchEvent(false);
                    touchState = 1;
                    radius = 1;
                    maxRadius = Math.max(Math.max(Math.max(viewWidth - touchX, touchX), touchY), viewHeight - touchY);
                    // For maxRadius 150 the step is 10, so the radius goes 1, 11, ... 151 and the
                    // listener runs on the 16th tick.
                    rippleStep = (maxRadius / rippleSpeed) * 10f;

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (radius < maxRadius) {
                                radius += rippleStep;
                                // Fades linearly: at radius 75 of 150 the alpha is 45, and it
                                // drops to 0 as the radius reaches maxRadius.
                                ripplePaint.setAlpha(90 - (int) (radius / maxRadius * 90));
                                handler.postDelayed(this, 1);
                            } else {
                                if (clickListener != null)
                                    clickListener.onClick(self);
                            }
                        }
                    }, 10);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // When the system cancels the gesture, clear the circle and release the parent,
                // just as for a drag outside.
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
