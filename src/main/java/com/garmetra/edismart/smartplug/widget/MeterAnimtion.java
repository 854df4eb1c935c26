/*
 * Draws a gauge needle that swings over a half circle and eases toward the last value given to
 * setValue. A Runnable posted on a Handler moves currentValue toward targetValue by a small step
 * on each run, then jitters it slightly around the target, and calls invalidate each time. onDraw
 * turns currentValue into an angle and paints the needle, its offset shadow and the hub circle
 * into an off-screen bitmap, which it then copies onto the view's canvas. Callers set the geometry
 * with setMAXWidth and start the loop by posting animationRunnable; detaching stops the loop and
 * reattaching resumes it.
 */
package com.garmetra.edismart.smartplug.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

/**
 * Meter animation view
 * During instant power data refresh, It will draw a small Pointer with animation
 */
public class MeterAnimtion extends View
{
    /**
     * Shown value; onDraw turns it into 11.25 degrees per unit, so 0 lies to the left, 8 straight
     * up and 16 to the right.
     */
    private float currentValue;
    private float targetValue = 0F;
    private float pointerLength = 45F;
    private float smallRadius = 17F;
    private float largeRadius = 60F;
    private float canvasWidth = 500F;
    private float canvasHeight = 500F;

    private float circleSize;
    private float bottomHeight;

    /**
     * Frames moved since the last setValue; from the 80th step on, the step size changes.
     */
    private int stepCount;
    private int frameDelay = 50;

    private int shadowOffset = 2;

    private Handler handler = new Handler();

    private Paint pointerPaint;
    private Paint gradientPaint;
    private Paint shadowPaint;

    /**
     * Off-screen bitmap, created once at the first draw with canvasWidth by canvasHeight and
     * reused for every frame after that.
     */
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private boolean isBitmapCreated;
    /**
     * isDrawing stops a re-entrant onDraw from drawing into the bitmap twice; isAnimationRunning
     * records that the runnable has run at least once, so a reattach can resume it.
     */
    private boolean isDrawing;
    private boolean isAnimationRunning;

    public MeterAnimtion(Context context)
    {
        super(context);
        initPaints();
    }

    public MeterAnimtion(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPaints();
    }

    public MeterAnimtion(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints()
    {
        pointerPaint = new Paint();
        pointerPaint.setStrokeWidth(4);
        pointerPaint.setColor(Color.parseColor("#EC1C24"));
        pointerPaint.setAntiAlias(true);

        gradientPaint = new Paint();
        gradientPaint.setStrokeWidth(4);

        // The gradient runs from (0,0) to (100,100) and repeats, so the hub's shading depends on
        // where the circle lies in canvas coordinates.
        Shader mShader = new LinearGradient(0, 0, 100, 100,
                new int[]{Color.WHITE, Color.parseColor("#404042")},
                null, Shader.TileMode.REPEAT); // 一个材质,打造出一个线性梯度沿著一条线。

        gradientPaint.setShader(mShader);
        gradientPaint.setAntiAlias(true);

        shadowPaint = new Paint();
        shadowPaint.setStrokeWidth(4);
        shadowPaint.setColor(Color.parseColor("#55555555"));
        shadowPaint.setAntiAlias(true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Resumes only a loop that has run before; removing pending callbacks first leaves a
        // single chain of posts.
        if (isAnimationRunning)
        {
            handler.removeCallbacks(animationRunnable);
            handler.post(animationRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Ends the reposting chain so no frames are scheduled while the view is detached.
        handler.removeCallbacks(animationRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (isDrawing)
        {
            return;
        }

        isDrawing = true;
        // The flag is set before allocation and cleared on OutOfMemoryError, so a failed
        // allocation is tried again on the next draw.
        if (!isBitmapCreated)
        {
            try
            {
                isBitmapCreated = true;
                bitmap = Bitmap.createBitmap((int) canvasWidth, (int) canvasHeight, Bitmap.Config.ARGB_8888);
                bitmapCanvas = new Canvas(bitmap);
            }
            catch (OutOfMemoryError e)
            {
                isBitmapCreated = false;
                isDrawing = false;
                return;
            }
        }

        // currentValue times 11.25 degrees; for example, 4 gives 45 degrees, so the tip and tail
        // offsets are each length times 0.707 in x and in y.
        double _angle = currentValue * 10 * 1.125F;


        float _small_circle_x = 0F;
        float _tip_x = 0F;

        float _small_circle_y = 0F;
        float _tip_y = 0F;


        // At exactly 0, 90 and 180 degrees the zero component is set directly instead of being
        // left to the small residue of sin or cos.
        if (_angle == 90 || _angle == 0 || _angle == 180)
        {
            if (_angle == 90)
            {
                _small_circle_y = smallRadius * (float) Math.sin(_angle * Math.PI / 180);
                _tip_y = pointerLength * (float) Math.sin(_angle * Math.PI / 180);
                _small_circle_x = _tip_x = 0F;
            }
            else
            {
                _small_circle_x = smallRadius * (float) Math.cos(_angle * Math.PI / 180);
                _tip_x = pointerLength * (float) Math.cos(_angle * Math.PI / 180);
                _small_circle_y = _tip_y = 0F;
            }
        }
        else
        {
            _small_circle_y = smallRadius * (float) Math.sin(_angle * Math.PI / 180);
            _small_circle_x = smallRadius * (float) Math.cos(_angle * Math.PI / 180);

            _tip_y = pointerLength * (float) Math.sin(_angle * Math.PI / 180);
            _tip_x = pointerLength * (float) Math.cos(_angle * Math.PI / 180);
        }

        // The tip is the centre minus the tip offset and the tail is the centre plus the
        // small-circle offset, so the needle passes through the hub; the centre is (canvasWidth/2,
        // canvasHeight - bottomHeight), and the tip sits 2 px higher.
        float s_x = canvasWidth / 2 - _tip_x;
        float s_y = canvasHeight - _tip_y - bottomHeight - 2;
        float e_x = canvasWidth / 2 + _small_circle_x;
        float e_y = canvasHeight - bottomHeight + _small_circle_y;

        // Cleared on each frame so the previous needle position does not remain.
        bitmapCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

        // The shadow is drawn first and the needle and hub over it; each shadow is shifted
        // shadowOffset px right and down.
        bitmapCanvas.drawLine(s_x + shadowOffset, s_y + shadowOffset, e_x + shadowOffset, e_y + shadowOffset, shadowPaint);
        bitmapCanvas.drawLine(s_x, s_y, e_x, e_y, pointerPaint);

        bitmapCanvas.drawCircle(canvasWidth / 2 + shadowOffset, canvasHeight - bottomHeight + shadowOffset, circleSize, shadowPaint);
        bitmapCanvas.drawCircle(canvasWidth / 2, canvasHeight - bottomHeight, circleSize, gradientPaint);

        canvas.drawBitmap(bitmap, 0, 0, null);

        isDrawing = false;
    }

    /**
     * Set target value
     *
     * @param value Target value of the pointer
     */
    public void setValue(float value)
    {
        // Resetting stepCount restarts the slower first phase; the runnable must already be posted
        // for the pointer to reach the new target.
        targetValue = value;
        stepCount = 0;
    }

    /**
     * Set maximum width
     *
     * @param width,      View width
     * @param height,     View height
     * @param bottomH,    Distance from bottom of the View to the center
     * @param circlesize, Circle size in the center
     */
    public void setMAXWidth(float width, float height, float bottomH, float circlesize)
    {
        canvasWidth = width;
        canvasHeight = height;
        bottomHeight = bottomH;
        circleSize = circlesize;

        // For example, width 400 gives largeRadius 100 and pointerLength 83, since the small
        // radius is fixed at 17.
        largeRadius = width / 4;
        smallRadius = 17F;
        pointerLength = largeRadius - smallRadius;
    }

    /**
     * Reposts itself on every run, so once posted it keeps running while the view is attached.
     */
    public Runnable animationRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // stepCount / 80 and stepCount / 100 are integer divisions, so the extra term is 0 for
            // the first 80 steps. From then on it is 0.1 above 8 and 0.05 at or below 8. Upward
            // steps are therefore 0.1 then 0.2 above 8, and 0.1 then 0.05 at or below 8.
            if (currentValue < targetValue - 0.1F)
            {
                if (currentValue > 8)
                {
                    currentValue += 0.1F + (stepCount / 80 > 0.1F ? 0.1F : stepCount / 100);
                }
                else
                {
                    currentValue += 0.1F - (stepCount / 80 > 0.05F ? 0.05F : stepCount / 100);
                }

                frameDelay = 40;
                stepCount++;
            }
            else if (currentValue > targetValue + 0.1F)
            {
                // Mirrors the upward branch with the same step sizes.
                if (currentValue > 8)
                {
                    currentValue -= 0.1F + (stepCount / 80 > 0.1F ? 0.1F : stepCount / 100);
                }
                else
                {
                    currentValue -= 0.1F - (stepCount / 80 > 0.05F ? 0.05F : stepCount / 100);
                }

                frameDelay = 40;
                stepCount++;
            }
            else
            {
                // Within 0.1 of the target the needle jitters: random is 1 to 12, which places
                // currentValue between target-0.03 and target+0.08. It is redrawn faster at higher
                // values, every 30, 60 or 100 ms.
                int random = (int) (Math.random() * 12 + 1);

                if (currentValue > 12)
                {
                    frameDelay = 30;
                }
                else if (currentValue > 10)
                {
                    frameDelay = 60;
                }
                else
                {
                    frameDelay = 100;
                }

                currentValue = targetValue - 0.04F + random * 0.01F;
            }

            // Marks the loop as live for onAttachedToWindow, then redraws and schedules the next
            // frame.
            isAnimationRunning = true;
            invalidate();
            handler.postDelayed(animationRunnable, frameDelay);
        }
    };
}
