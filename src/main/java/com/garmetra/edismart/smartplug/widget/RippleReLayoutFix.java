/*
 * A RelativeLayout that paints an accent-colored circle from the touch point and calls its stored
 * click listener once the circle has grown to fill the view. touchState (1 pressed or expanding, 2
 * moved inside, 3 cancelled), radius and maxRadius are set by onTouchEvent and read by onDraw. A
 * release starts a Handler runnable that enlarges the radius tick by tick and fires the listener
 * at the end. Here the paint keeps the alpha of 90 set on press for the whole animation, and there
 * is no lockout after a tap.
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

public class RippleReLayoutFix extends RelativeLayout {

    private int viewWidth = 0;
    private int viewHeight = 0;
    private float touchX = 0;
    private float touchY = 0;
    /**
     * Sets the per-tick growth as maxRadius / rippleSpeed * 10, about 15 ticks for any size.
     */
    private float rippleSpeed = 150;
    private float rippleStep = 2;
    private float radius = 0;
    private float maxRadius = 0;
    private Paint ripplePaint = new Paint();
    private int touchState;
    private Handler handler;
    private View.OnClickListener clickListener = null;
    /**
     * Passed to the listener from inside the Runnable, where this would be the Runnable.
     */
    private RippleReLayoutFix self = this;

    public RippleReLayoutFix(Context context) {
        this(context, null);
    }

    public RippleReLayoutFix(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleReLayoutFix(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initRipple();
    }

    private void initRipple() {
        // In the layout editor nothing is set up, so handler stays null there.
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
        // Feeds the bounds test and farthest-edge distance; both remain 0 until the view is first
        // sized.
        viewWidth = w;
        viewHeight = h;

    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        if (radius > 0 && radius < maxRadius) {
            canvas.drawCircle(touchX, touchY, radius, ripplePaint);

            // Repeats the frame request while pressed or expanding so the growing radius keeps
            // being drawn.
            if (touchState == 1) {
                invalidate();
            }
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {

        touchX = event.getX();
        touchY = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The parent must not intercept during the press; returning true keeps later
                // events coming here.
                this.getParent().requestDisallowInterceptTouchEvent(true);
                touchState = 1;

                // Farthest edge distance along either axis; in a 300x120 view a touch at (60, 90)
                // gives max(240, 60, 90, 30) = 240, and the press circle shows at radius 60.
                maxRadius = Math.max(Math.max(Math.max(viewWidth - touchX, touchX), touchY), viewHeight - touchY);
                ripplePaint.setAlpha(90);
                radius = maxRadius / 4;

                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moving outside the bounds cancels, frees the parent and hides the circle.
                if (touchX < 0 || touchX > viewWidth || touchY < 0 || touchY > viewHeight) {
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
                // A release counts as a tap unless the touch was last dragged outside the bounds.
                if (touchState == 3) return false;
                this.getParent().requestDisallowInterceptTouchEvent(false);
                touchState = 1;
                radius = 1;

                // Recomputed from the release point, which may differ from the press point after
                // moving inside the view.
                maxRadius = Math.max(Math.max(Math.max(viewWidth - touchX, touchX), touchY), viewHeight - touchY);

                // With maxRadius 240 the step is 16, so radius goes 1, 17, ... 241 and the
                // listener runs on the 16th tick.
                rippleStep = (maxRadius / rippleSpeed) * 10f;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (radius < maxRadius) {
                            radius += rippleStep;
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
                // A system cancel clears the circle and sets state 3, so a later release is
                // ignored.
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
