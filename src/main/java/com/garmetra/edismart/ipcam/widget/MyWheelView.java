/*
 * A five-row scrolling picker drawn from two bitmaps. Each item's text is redrawn into a content
 * bitmap at its entry in itemOffsets. An overlay is built once at layout and holds edge fades, a
 * blue guide bar and an optional unit label. Drags arrive through scrollByVelocity and
 * settleOnItem, and fast gestures through startFling; each path shifts the offsets and then snaps
 * the current row into place with alignToCurrent. A Handler bound to this view paces the fling and
 * the snap as timed messages on one thread.
 */
package com.garmetra.edismart.ipcam.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.garmetra.edismart.R;

public class MyWheelView extends View implements Handler.Callback {
    /**
     * Message codes on scrollHandler: WHAT_FLING drives stepFling every 25 ms, and WHAT_SCROLL
     * drives animateScrollStep every 20 ms.
     */
    private final static int WHAT_FLING = 1;
    private final static int WHAT_SCROLL = 2;

    public MyWheelView(Context context) {
        super(context);
        this.initPaints(context);
    }

    public MyWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initPaints(context);
    }

    /**
     * Placeholders until onLayout, which sets each padding to a twentieth of the height.
     */
    private int paddingTop = 20;
    private int paddingBottom = 20;
    private int viewWidth, viewHeight;

    /**
     * Used until the first layout, so rows placed by setAdapterList before then sit 110 pixels
     * apart.
     */
    private float itemHeight = 110.0F;
    private float contentHeight = 110.0F * 5.0F;

    /**
     * Seven empty strings until setAdapterList; with seven or fewer items scrollOffsets leaves the
     * rows still.
     */
    private String[] items = {"", "", "", "", "", "", ""};


    /**
     * scrollStep, scrollTarget and scrollDistance drive the snap started by alignToCurrent: the
     * step shrinks each tick while the distance counts up to the target.
     */
    private float scrollStep;

    /**
     * Built with this view as callback on the constructing thread's Looper, so flings and snaps
     * run there.
     */
    private Handler scrollHandler = new Handler(this);

    private float scrollTarget;
    private float scrollDistance;
    private boolean isFlinging;

    /**
     * Fling state: flingStep is the pixels moved per tick, flingOffsetAccum the total moved so
     * far, and flingDistance the goal; isFlinging blocks drags and settles until the goal is
     * reached.
     */
    private int flingStep;
    private float flingDistance;
    private int flingOffsetAccum;

    private Paint normalPaint;
    private Paint selectedPaint;
    private int currentIndex;
    private Bitmap textBitmap;
    private Bitmap overlayBitmap;
    private Canvas textCanvas;
    /**
     * Vertical position of each item's row in textBitmap, parallel to items; scrolling shifts
     * every entry and wraps any that leave the window by the height of the whole list.
     */
    private float[] itemOffsets;
    private String unitText;

    private void initPaints(Context context) {
        this.itemOffsets = new float[items.length];

        normalPaint = new Paint();
        normalPaint.setColor(Color.parseColor("#cccccc"));
        normalPaint.setAntiAlias(true);
        this.selectedPaint = new Paint();
        this.selectedPaint.setColor(Color.parseColor("#6cb3fc"));
        this.selectedPaint.setAntiAlias(true);

        currentIndex = 0;
    }


    /**
     * Works only while textCanvas is null, so the first successful layout builds the bitmaps and
     * later size changes keep them. On OutOfMemoryError it returns false with textCanvas still
     * null, so the next layout tries again.
     */
    private boolean buildBitmaps() {
        if (textCanvas == null) {
            setCurrentItem(currentIndex);
            try {
                // The laid-out height minus both paddings; onDraw places it
                // at paddingTop.
                textBitmap = Bitmap.createBitmap(viewWidth, viewHeight - (paddingTop + paddingBottom), Bitmap.Config.ARGB_8888);
                overlayBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);

                this.setBackgroundResource(R.drawable.ic_scroll_picker_bg);

                // Top and bottom quarters get white fades so edge rows blend out; integer
                // division, e.g. height 600 gives 150 and 450.
                float topBottomRectHeight = viewHeight / 4;
                float centerTop = viewHeight / 4 * 3;

                // opaque white fading to transparent white
                int norColor = 0x00FFFFFF;
                int focColor = 0xFFFFFFFF;

                int guideLineRadius = 5;

                Canvas gradientCanvas = new Canvas(overlayBitmap);
                Paint paint = new Paint();
                Shader topRectShader = new LinearGradient(0, 0, 0, topBottomRectHeight, focColor, norColor,
                        Shader.TileMode.CLAMP);
                paint.setShader(topRectShader);
                gradientCanvas.drawRect(guideLineRadius, guideLineRadius, viewWidth - guideLineRadius, topBottomRectHeight, paint);
                Shader bottomRectShader = new LinearGradient(0, centerTop, 0,
                        viewHeight, norColor, focColor, Shader.TileMode.CLAMP);
                paint.setShader(bottomRectShader);
                gradientCanvas.drawRect(guideLineRadius, centerTop, viewWidth - guideLineRadius, viewHeight - guideLineRadius, paint);

                Rect textRect = new Rect();
                selectedPaint.getTextBounds(items[currentIndex], 0, items[currentIndex].length(), textRect);
                // The bar spans the text height around the middle of the third row. With
                // itemHeight 100 and text height 60, top is 300 - 80 = 220 and bottom 200 + 80 =
                // 280, centred on 250, then both move down by paddingTop like the text bitmap.
                float guideLineTop = itemHeight * 3 - (textRect.height() + itemHeight) / 2;
                guideLineTop += paddingTop;
                float guideLineBottom = itemHeight * 2 + (textRect.height() + itemHeight) / 2;
                guideLineBottom += paddingTop;
                Paint guideLinePaint = new Paint();
                int guideLineColor;
                guideLineColor = Color.parseColor("#6cb3fc");
                guideLinePaint.setColor(guideLineColor);
                gradientCanvas.drawRect(viewWidth / 6, guideLineTop, viewWidth / 6 + viewWidth / 25, guideLineBottom, guideLinePaint);
                // Drawn right-aligned with a tenth of the width as margin, at three sevenths of
                // the row height.
                if (unitText != null) {

                    Paint unitPaint = new Paint();
                    int unitTextColor;
                    unitTextColor = Color.parseColor("#6cb3fc");
                    unitPaint.setColor(unitTextColor);
                    unitPaint.setTextSize(itemHeight / 7 * 3);
                    Rect unitRect = new Rect();
                    unitPaint.getTextBounds(unitText, 0, unitText.length(), unitRect);
                    float unitWidth = unitPaint.measureText(unitText);
                    float unitStart = viewWidth - unitWidth - viewWidth / 10;
                    float unitPading = 2;
                    float unitBase = itemHeight * 3 - unitRect.height() + unitPading;
                    gradientCanvas.drawText(unitText, unitStart, unitBase + paddingTop, unitPaint);
                }

                textCanvas = new Canvas(textBitmap);
            } catch (OutOfMemoryError ex) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sum of the steps passed to scrollOffsets since it was last zeroed; settleOnItem rounds it to
     * whole rows.
     */
    private float pendingOffset = 0;

    /**
     * Moves every row up by step, or down for a negative step. The step is added to pendingOffset
     * even when the rows cannot move. With 10 items of height 100 the window is -300 to 800, so an
     * entry pushed to -350 wraps to 650.
     */
    private void scrollOffsets(float step) {
        pendingOffset += step;
        if (this.itemOffsets == null) {
            return;
        }

        int count = this.itemOffsets.length;
        // Lists of seven or fewer items do not move here, though animateScrollStep still moves
        // them.
        if (count <= 7) {
            return;
        }


        for (int k = 0; k < count; ++k) {
            float temp = this.itemOffsets[k] - step;
            if (temp > (count - 2) * itemHeight) {
                temp -= count * itemHeight;
                this.itemOffsets[k] = temp;
            } else if (temp < -((count - 5 - 2) * itemHeight)) {
                temp += count * itemHeight;
                this.itemOffsets[k] = temp;
            } else {
                this.itemOffsets[k] = temp;
            }
            this.invalidate();
        }
    }


    /**
     * Commits a fling to currentIndex by the whole rows in flingDistance, rounded down, then wraps
     * into 0..count-1. With 10 items and itemHeight 100, index 2 and distance -530 give
     * floor(-5.3) = -6, so the index becomes -4 and wraps to 6.
     */
    private void normalizeIndex() {
        int count;
        if (this.itemOffsets == null || (count = this.itemOffsets.length) == 0) {
            return;
        }

        float step = this.flingDistance / this.itemHeight;

        this.currentIndex += (Math.floor(step));
        if (this.currentIndex < 0) {
            this.currentIndex = count - Math.abs(this.currentIndex) % count;
        }

        // An index above count wraps by modulo (13 becomes 3), and -10 wraps to 10 above; both
        // cases equal to count then drop to 0.
        if (this.currentIndex > count) {
            this.currentIndex = Math.abs(this.currentIndex) % count;
        }

        if (this.currentIndex == count) {
            this.currentIndex = 0;
        }
    }

    /**
     * One snap tick: halves scrollStep but never below one pixel, and stops on the tick that
     * reaches scrollTarget after trimming the overshoot. Target 40 moves 20, 10, 5, 2.5, 1.25, 1,
     * then 0.25 instead of 1, landing on 40 in seven ticks.
     */
    private void animateScrollStep() {
        // A zero target means the row is already in place, and no tick is posted.
        if (this.scrollTarget == 0) {
            return;
        }
        this.scrollStep /= 2;
        if (Math.abs(this.scrollStep) < 1) {
            if (this.scrollTarget > 0) {
                this.scrollStep = 1;
            } else {
                this.scrollStep = -1;
            }
        }
        this.scrollDistance += this.scrollStep;

        boolean isAnimating = true;

        if ((this.scrollTarget > 0 && this.scrollDistance >= this.scrollTarget) ||
                (this.scrollTarget < 0 && this.scrollDistance <= this.scrollTarget)) {
            this.scrollStep -= (this.scrollDistance - this.scrollTarget);
            isAnimating = false;
        }

        // Unlike scrollOffsets, this adds the step and has no seven-item limit, so short lists
        // still snap.
        int count = this.itemOffsets.length;
        for (int i = 0; i < this.itemOffsets.length; ++i) {
            float temp = this.itemOffsets[i];
            temp += this.scrollStep;

            if (temp > (count - 2) * itemHeight) {
                temp -= count * itemHeight;
            } else if (temp < -((count - 5 - 2) * itemHeight)) {
                temp += count * itemHeight;
            }
            this.itemOffsets[i] = temp;
        }

        this.invalidate();

        if (isAnimating) {
            scrollHandler.removeMessages(WHAT_SCROLL);
            scrollHandler.sendEmptyMessageDelayed(WHAT_SCROLL, 20);
        }
    }

    /**
     * Snaps the current row to the offset setCurrentItem gives it: three rows minus (itemHeight -
     * 1.5 × text height), measured with normalPaint. With itemHeight 100 and text height 40 that
     * is 260, so a row now at 230 gets a target of 30.
     */
    private void alignToCurrent() {
        if (this.itemOffsets == null) {
            return;
        }
        if (this.itemOffsets.length == 0 || this.currentIndex >= this.itemOffsets.length || this.currentIndex < 0) {
            return;
        }
        float offset = this.itemOffsets[this.currentIndex];

        Rect textRect = new Rect();
        normalPaint.getTextBounds(items[currentIndex], 0, items[currentIndex].length(), textRect);
        float halfHeight = textRect.height() / 2;
        halfHeight *= 3;

        this.scrollDistance = 0;
        this.scrollTarget = itemHeight * 3 - (itemHeight - halfHeight);
        this.scrollTarget -= offset;
        this.scrollStep = this.scrollTarget;

        // Dropping queued ticks first keeps a single snap loop running.
        scrollHandler.removeMessages(WHAT_SCROLL);
        scrollHandler.sendEmptyMessage(WHAT_SCROLL);
    }

    /**
     * One fling tick, reposted every 25 ms until done. It moves flingStep pixels in the sign of
     * flingDistance, capped at half a row; resetFlingState starts the step at that cap, so the
     * speed stays constant. With itemHeight 100 and distance 500 it moves 50 per tick and ends on
     * the tenth, when 500 exceeds 500 - 50, then commits the index and snaps.
     */
    public void stepFling() {
        if (this.flingDistance > 0) {
            scrollOffsets(this.flingStep);
            this.flingOffsetAccum += this.flingStep;
            this.flingStep++;

            if (this.flingStep > this.itemHeight / 2) {
                this.flingStep = (int) this.itemHeight / 2;
            }

            if (this.flingOffsetAccum > this.flingDistance - this.flingStep) {
                normalizeIndex();
                alignToCurrent();
                isFlinging = false;
                pendingOffset = 0;
                return;
            }

            if (this.flingStep < 1) {
                this.flingStep = 1;
            }
        } else {
            // Zero or negative distance: the step is kept negative, and the same cap and end test
            // apply mirrored.
            scrollOffsets(-Math.abs(this.flingStep));
            this.flingOffsetAccum -= Math.abs(this.flingStep);
            this.flingStep = -Math.abs(this.flingStep);
            this.flingStep--;

            if (Math.abs(this.flingStep) > this.itemHeight / 2) {
                this.flingStep = -(int) (this.itemHeight / 2);
            }

            if (this.flingOffsetAccum < this.flingDistance + this.flingStep) {
                normalizeIndex();
                alignToCurrent();

                isFlinging = false;
                pendingOffset = 0;
                return;
            }

            if (this.flingStep > -1) {
                this.flingStep = -1;
            }
        }

        scrollHandler.removeMessages(WHAT_FLING);
        scrollHandler.sendEmptyMessageDelayed(WHAT_FLING, 25);
    }

    /**
     * Zeroes the drag total so the next settleOnItem counts only later moves.
     */
    public void clearPendingOffset(float currentScrollerY) {
        pendingOffset = 0;
    }

    /**
     * Ignored during a fling. Above one row height the value becomes a fling of five times it;
     * above a fifth of a row the rows move by twice it, otherwise by it. With itemHeight 100: 150
     * flings 750 pixels, 50 moves 100, 10 moves 10.
     */
    public void scrollByVelocity(float currentScrollerY, float velocityY) {
        if (isFlinging) {
            return;
        }

        if (Math.abs(velocityY) > itemHeight) {
            velocityY *= 10;
            startFling(velocityY);

        } else if (Math.abs(velocityY) > itemHeight / 5) {
            float step = velocityY * 2;

            scrollOffsets(step);
        } else {
            float step = velocityY;

            scrollOffsets(step);
        }
    }

    public int getCurrentItem() {
        return this.currentIndex;
    }

    public String getCurrentText() {
        return this.items[this.currentIndex];
    }


    /**
     * Returning false also lets the Handler's own handleMessage receive the message.
     */
    @Override
    public boolean handleMessage(Message msg) {
        int what = msg.what;
        if (what == WHAT_FLING) {
            stepFling();
        } else if (what == WHAT_SCROLL) {
            animateScrollStep();
        }
        return false;
    }

    /**
     * A fling started during another first commits the old distance to currentIndex without
     * snapping, then starts over; the first tick runs at once.
     */
    public void startFling(float velocityY) {
        if (isFlinging) {
            scrollHandler.removeMessages(WHAT_FLING);
            normalizeIndex();
        }
        isFlinging = true;

        // the fling travels half of the given velocity
        flingDistance = velocityY * 0.5F;

        resetFlingState();
        stepFling();
    }

    public void resetFlingState() {
        scrollStep = 0;
        flingStep = (int) (itemHeight / 2);
        flingOffsetAccum = 0;
    }

    /**
     * Ends a drag by moving currentIndex by pendingOffset in whole rows, then snapping. Math.rint
     * rounds halves to even, so with itemHeight 100 an offset of -250 gives 2 and the index drops
     * by 2. pendingOffset itself stays until clearPendingOffset or the end of a fling zeroes it.
     */
    public void settleOnItem() {
        if (isFlinging) {
            return;
        }
        float step = Math.abs(pendingOffset);

        if (step == 0) {
            return;
        }
        if (this.itemOffsets == null) {
            return;
        }

        int count = this.itemOffsets.length;
        if (count == 0) {
            return;
        }
        if (pendingOffset < 0) {
            this.currentIndex -= Math.rint(step / this.itemHeight);
        } else {
            this.currentIndex += Math.rint(step / this.itemHeight);
        }

        // Same wrap as normalizeIndex, e.g. with 10 items -1 becomes 9.
        if (this.currentIndex < 0) {
            this.currentIndex = count - Math.abs(this.currentIndex) % count;
        }

        if (this.currentIndex > count) {
            this.currentIndex = Math.abs(this.currentIndex) % count;
        }

        if (this.currentIndex == count) {
            this.currentIndex = 0;
        }
        alignToCurrent();
    }

    public void redraw() {
        this.invalidate();
    }

    /**
     * Redraws every row into textBitmap each frame, centred horizontally with the baseline at the
     * row offset plus half the row's spare height. The current row uses the larger blue paint. The
     * overlay is drawn last so fades, bar and unit sit over the text; both bitmaps come from
     * layout, so drawing needs one first.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (this.items != null && this.itemOffsets != null) {
            textCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            for (int i = 0; i < this.itemOffsets.length; ++i) {
                float temp = this.itemOffsets[i];

                String text = this.items[i];

                Rect textRect = new Rect();
                selectedPaint.getTextBounds(text, 0, text.length(), textRect);
                float offset = (itemHeight - textRect.height()) / 2;

                if (i == this.currentIndex) {
                    float txtLength = selectedPaint.measureText(text);
                    textCanvas.drawText(text, (viewWidth - txtLength) / 2, temp + offset, selectedPaint);
                } else {
                    float txtLength = normalPaint.measureText(text);
                    textCanvas.drawText(text, (viewWidth - txtLength) / 2, temp + offset, normalPaint);
                }
            }
        }

        canvas.drawBitmap(textBitmap, 0, paddingTop, null);
        canvas.drawBitmap(overlayBitmap, 0, 0, null);
        super.onDraw(canvas);
    }

    /**
     * Splits the height into five rows between paddings of a twentieth each: 600 pixels give
     * paddings of 30, rows of 108, normal text 54 and selected text 86.4.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        this.viewWidth = getWidth();
        this.viewHeight = getHeight();
        paddingTop = viewHeight / 20;
        paddingBottom = viewHeight / 20;
        this.itemHeight = (float) (viewHeight - paddingTop - paddingBottom) / 5.0F;

        this.normalPaint.setTextSize(itemHeight / 2);
        this.selectedPaint.setTextSize(itemHeight / 5 * 4);

        buildBitmaps();
    }


    /**
     * The current item is clamped to the new list and the rows are placed around it.
     */
    public void setAdapterList(String[] items) {
        // For an empty list the index becomes 0 and setCurrentItem returns at once, leaving the
        // new offsets empty.
        this.items = items;
        if (this.currentIndex >= items.length) {
            this.currentIndex = Math.max(0, items.length - 1);
        }
        this.itemOffsets = new float[items.length];
        setCurrentItem(this.currentIndex);
    }

    /**
     * Makes item current and lays out all rows in order, starting three items before it and
     * wrapping, so it lands in the fourth slot. With 10 items, item 1, itemHeight 100 and text
     * height 40, items 8, 9, 0, 1 get -40, 60, 160, 260. An index past the end is ignored.
     */
    public void setCurrentItem(int item) {
        if (this.itemOffsets == null) {
            return;
        }
        if (item >= this.itemOffsets.length) {
            return;
        }

        this.currentIndex = item;
        item -= 3;
        while (item < 0) {
            item += this.itemOffsets.length;
        }
        Rect textRect = new Rect();
        normalPaint.getTextBounds(items[currentIndex], 0, items[currentIndex].length(), textRect);
        for (int i = 0; i < this.itemOffsets.length; i++) {
            this.itemOffsets[item] = i * itemHeight - (itemHeight - textRect.height() / 2 * 3);

            item++;
            if (item >= this.itemOffsets.length) {
                item -= this.itemOffsets.length;
            }
        }
    }

    /**
     * Read only when buildBitmaps runs, so it must be set before the first layout to appear.
     */
    public void setUnit(String unit) {
        this.unitText = unit;
    }

}
