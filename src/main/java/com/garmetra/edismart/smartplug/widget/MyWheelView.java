/*
 * Draws a circular picker of text rows. Five rows fit the content area and the list wraps, so rows
 * past the end come back at the top. onLayout sizes the rows and paints and builds two bitmaps
 * once: an item layer that onDraw refills from itemOffsets on every frame, and a fixed overlay
 * with fade gradients, an indicator bar and optional unit text. Motion runs on the Handler.
 * continueFling steps the offsets every 25 ms, then updates the selection and posts settle ticks
 * every 20 ms that ease the selected row into its slot.
 */
package com.garmetra.edismart.smartplug.widget;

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

/**
 * Implements Handler.Callback so both message ids come back to handleMessage. The Handler is
 * created in the constructor, so the animation ticks run on the thread that created the view.
 */
public class MyWheelView extends View implements Handler.Callback
{
    // handler message ids
    private static final int MSG_CONTINUE_FLING          = 1;
    /**
     * MSG_CONTINUE_FLING repeats through continueFling every 25 ms, and
     * MSG_SCROLL_TO_CENTER_OFFSET repeats through settleToTarget every 20 ms.
     */
    private static final int MSG_SCROLL_TO_CENTER_OFFSET = 2;

    /**
     * Row height in pixels. The value 110 only sizes totalHeight in the constructors; onLayout
     * replaces it with a fifth of the height left after padding, e.g. a 500 px view with 25 px
     * padding each side gives 90.
     */
    private float itemHeight                    = 110f;
    private int viewHeight;
    private int viewWidth;
    private float totalHeight;
    /**
     * Covers only the content area between the paddings; rows are redrawn into it through
     * itemCanvas on every onDraw, and it is drawn at y = topPadding.
     */
    private Bitmap itemBitmap;
    /**
     * Full view height; painted once in prepareBitmaps and drawn unchanged over the item layer
     * afterwards.
     */
    private Bitmap overlayBitmap;
    /**
     * Stays null until prepareBitmaps succeeds, and that null check is what makes the bitmaps get
     * built only once.
     */
    private Canvas itemCanvas;
    private Paint selectPaint;
    private Paint dimPaint;
    // accumulated scroll distance of the current fling
    private float pendingScroll                  = 0f;

    private String[] items;
    /**
     * Top y of each row inside itemBitmap, parallel to items; the wrap limits in moveItems and
     * settleToTarget keep the values cycling, which makes the list circular.
     */
    private float[] itemOffsets;
    private int selectedIndex;

    // scroller detail properties
    private float scrollVelocity;
    /**
     * scrollDistance, scrollVelocity and scrollTarget belong to the settle animation; scrollStep,
     * scrollOffset and scrollAmount belong to the fling.
     */
    private float scrollDistance;
    private int scrollStep;
    private int scrollOffset;
    private float scrollAmount;
    private float scrollTarget;

    // top and bottom padding, in pixels
    private int topPadding                 = 20;
    /**
     * Both paddings are replaced by a twentieth of the view height in onLayout, so 20 only holds
     * before the first layout.
     */
    private int bottomPadding              = 20;

    // unit text
    private String unitText;

    private Handler handler;

    public MyWheelView(Context context)
    {
        super(context);
        // totalHeight starts here from the initial itemHeight of 110; onLayout replaces it with the
        // laid-out view height. Both bitmaps take their heights from it.
        totalHeight                 = 5f * itemHeight;
        // Seven empty rows until setAdapterList supplies a list; init takes the itemOffsets length
        // from this array, so it must be assigned before init runs.
        items                       = new String[]{ "", "", "", "", "", "", "" };
        handler                     = new Handler(this);
        init(context);
    }

    public MyWheelView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        totalHeight                 = 5f * itemHeight;
        items                       = new String[]{ "", "", "", "", "", "", "" };
        handler                     = new Handler(this);
        init(context);
    }

    private void init(Context context)
    {
        itemOffsets                 = new float[items.length];

        dimPaint                    = new Paint();
        dimPaint.setColor(Color.parseColor("#cccccc"));
        dimPaint.setAntiAlias(true);

        selectPaint                 = new Paint();
        selectPaint.setColor(Color.parseColor("#6cb3fc"));
        selectPaint.setAntiAlias(true);

        selectedIndex               = 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        viewWidth                   = getWidth();
        viewHeight                  = getHeight();
        // Padding and row height follow the laid-out height on every layout, e.g. 500 px gives 25
        // px padding and 90 px rows. Unselected text is then half a row high and selected text
        // four fifths of a row.
        topPadding                  = viewHeight / 20;
        bottomPadding               = viewHeight / 20;
        totalHeight                 = viewHeight;

        itemHeight                  = (float)(viewHeight - topPadding - bottomPadding) / 5f;

        dimPaint.setTextSize(itemHeight / 2f);
        selectPaint.setTextSize((itemHeight / 5f) * 4f);
        // The bitmaps take their sizes from these values only on the first successful call, so a
        // later size change keeps the bitmaps built at first.
        prepareBitmaps();
    }

    /**
     * When itemCanvas is still null, lays out offsets for the current selection, then allocates
     * both bitmaps and paints the overlay. Returns false on OutOfMemoryError; itemCanvas then
     * stays null, so the next layout tries again.
     */
    private boolean prepareBitmaps()
    {
        if (itemCanvas == null) {
            setCurrentItem(selectedIndex);
            try {
                // bitmap for scrolling items
                itemBitmap          = Bitmap.createBitmap(viewWidth, (int)totalHeight - (topPadding + bottomPadding), Bitmap.Config.ARGB_8888);
                // overlay bitmap with fade gradients, indicator bar and unit text
                overlayBitmap       = Bitmap.createBitmap(viewWidth, (int)totalHeight, Bitmap.Config.ARGB_8888);
                setBackgroundResource(R.drawable.sp_scroll_picker_bg);
                Canvas overlayCanvas= new Canvas(overlayBitmap);

                Paint paint         = new Paint();
                // The top quarter fades from opaque white to transparent and the bottom quarter
                // from transparent to white, both inset 5 px, so rows fade toward the edges.
                LinearGradient linearGradient = new LinearGradient(0, 0, 0, viewHeight / 4, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
                paint.setShader(linearGradient);
                overlayCanvas.drawRect(5, 5, viewWidth - 5, viewHeight / 4, paint);

                linearGradient      = new LinearGradient(0, viewHeight / 4 * 3, 0, viewHeight, 0x00FFFFFF, Color.WHITE, Shader.TileMode.CLAMP);
                paint.setShader(linearGradient);
                overlayCanvas.drawRect(5, viewHeight / 4 * 3, viewWidth - 5, viewHeight - 5, paint);

                Rect rect           = new Rect();
                selectPaint.getTextBounds(items[selectedIndex], 0, items[selectedIndex].length(), rect);
                // The bar spans exactly the selected text height (bottom minus top equals
                // rect.height()), centred 2.5 rows below the top padding. With 90 px rows, 50 px
                // text and 25 px padding it runs from 225 to 275. It uses the item selected when
                // the overlay is built.
                float top           = (itemHeight * 3f - (rect.height() + itemHeight) / 2f) + topPadding;
                float bottom        = (itemHeight * 2f + (rect.height() + itemHeight) / 2f) + topPadding;
                Paint linePaint     = new Paint();
                linePaint.setColor(Color.parseColor("#6cb3fc"));

                overlayCanvas.drawRect(viewWidth / 6, top, viewWidth / 6 + viewWidth / 25, bottom, linePaint);

                // Unit text is painted only here, so setUnit must be called before the first
                // layout for it to appear. It is right-aligned, a tenth of the width in from the
                // edge.
                if (unitText != null) {
                    Paint unitPaint = new Paint();
                    unitPaint.setColor(Color.parseColor("#6cb3fc"));
                    unitPaint.setTextSize((itemHeight / 7f) * 3f);

                    Rect unitRect = new Rect();
                    unitPaint.getTextBounds(unitText, 0, unitText.length(), unitRect);
                    float unitTextX     = viewWidth - unitPaint.measureText(unitText) - (viewWidth / 10);
                    float unitTextY     = itemHeight * 3f - unitRect.height() + 2f;
                    overlayCanvas.drawText(unitText, unitTextX, unitTextY + topPadding, unitPaint);
                }

                itemCanvas          = new Canvas(itemBitmap);
            }
            catch (OutOfMemoryError e) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Clearing with PorterDuff CLEAR empties the layer so rows from the previous frame don't
        // remain. Every row is then drawn at its offset, the selected one with the larger paint.
        if (items != null && itemOffsets != null) {
            itemCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            for (int i = 0; i < itemOffsets.length; i++) {
                float y                 = itemOffsets[i];
                String text             = items[i];

                Rect rect               = new Rect();
                selectPaint.getTextBounds(text, 0, text.length(), rect);

                // The selected paint's text bounds give the inset for every row, so each baseline
                // is offset + (itemHeight - selected text height) / 2.
                float centerOfItem      = (itemHeight - rect.height()) / 2f;
                if (i == selectedIndex) {
                    float textWidth     = selectPaint.measureText(text);
                    itemCanvas.drawText(text, (viewWidth - textWidth) / 2f, y + centerOfItem, selectPaint);
                }
                else {
                    float textWidth     = dimPaint.measureText(text);
                    itemCanvas.drawText(text, (viewWidth - textWidth) / 2f, y + centerOfItem, dimPaint);
                }
            }
        }

        // The item layer goes first at topPadding, so the overlay drawn at 0 puts its gradients
        // and bar over the rows.
        canvas.drawBitmap(itemBitmap, 0, topPadding, null);
        canvas.drawBitmap(overlayBitmap, 0, 0, null);

        super.onDraw(canvas);
    }

    /**
     * The selection is clamped to the new list and the rows are placed around it.
     */
    public void setAdapterList(String[] list)
    {
        items                       = list;
        // An empty list gives index 0 and zero offsets; setCurrentItem then returns without
        // placing anything.
        if (selectedIndex >= list.length) selectedIndex = Math.max(0, list.length - 1);
        itemOffsets                 = new float[list.length];
        setCurrentItem(selectedIndex);
    }


    /**
     * Ignores indexes at or past the end of itemOffsets. Otherwise it places every row in
     * wrap-around order, starting three items before the selection, so the selected item lands in
     * the fourth slot.
     */
    public void setCurrentItem(int item)
    {
        if (itemOffsets == null)    return;
        if (item >= itemOffsets.length) return;
        selectedIndex               = item;

        // E.g. with 7 items and selection 0, the start is -3, which wraps to 4, so items 4, 5, 6,
        // 0, 1, 2, 3 take slots 0 to 6.
        int indexOnScreen           = item - 3;
        while (indexOnScreen < 0)   indexOnScreen += itemOffsets.length;

        Rect rect                   = new Rect();
        dimPaint.getTextBounds(items[selectedIndex], 0, items[selectedIndex].length(), rect);

        for (int i = 0; i < itemOffsets.length; i++) {
            // Slot i sits at i * itemHeight minus a base of itemHeight less 1.5 times the text
            // height, halved with integer division first. With 90 px rows and 30 px text the base
            // is 45, so slots run -45, 45, 135, and the selection sits at 225.
            itemOffsets[indexOnScreen] = i * itemHeight - (itemHeight - ((rect.height() / 2) * 3));
            indexOnScreen ++;
            if (indexOnScreen >= itemOffsets.length)
                indexOnScreen -= itemOffsets.length;
        }
    }

    /**
     * Measures how far the selected row is from its slot-3 position and stores that as
     * scrollTarget, then starts the settle ticks. Removing any queued settle message first keeps
     * only one chain running.
     */
    private void scrollToSelected()
    {
        if (itemOffsets == null)    return;
        int size                    = itemOffsets.length;
        if (size == 0 || selectedIndex >= itemOffsets.length || selectedIndex < 0) return;

        float midIndex              = itemOffsets[selectedIndex];
        Rect rect                   = new Rect();

        dimPaint.getTextBounds(items[selectedIndex], 0, items[selectedIndex].length(), rect);
        scrollDistance              = 0f;
        scrollTarget                = 3 * itemHeight - (itemHeight - ((rect.height() / 2) * 3)) - midIndex;
        scrollVelocity              = scrollTarget;

        handler.removeMessages(MSG_SCROLL_TO_CENTER_OFFSET);
        handler.sendEmptyMessage(MSG_SCROLL_TO_CENTER_OFFSET);
    }

    /**
     * Shifts every row up by scroller pixels (down when negative) and keeps the running sum in
     * pendingScroll. Lists of seven rows or fewer return before moving. With 10 rows of 90 px, a
     * row above 720 wraps by -900 and one below -270 wraps by +900, so 730 becomes -170.
     */
    private void moveItems(float scroller)
    {
        pendingScroll               += scroller;
        if (itemOffsets == null)    return;
        int size                    = itemOffsets.length;
        if (size <= 7)              return;

        for (int i = 0; i < size; i++) {
            float curIndex          = itemOffsets[i] - scroller;
            if (curIndex > (size - 2) * itemHeight)
                itemOffsets[i]      = curIndex - itemHeight * size;
            else if (curIndex < -((size - 5 - 2) * itemHeight))
                itemOffsets[i]      = curIndex + itemHeight * size;
            else
                itemOffsets[i]      = curIndex;
            invalidate();
        }
    }

    /**
     * One fling tick. Rows move by scrollStep, which is added to scrollOffset and then grows by
     * one pixel per tick, capped at half a row (45 px for 90 px rows). The sign of scrollAmount
     * picks the direction. Once the next step would reach scrollAmount, the tick updates the
     * selection, starts the settle animation and clears pendingScroll. Otherwise it reposts itself
     * after 25 ms, replacing any queued tick.
     */
    public void continueFling()
    {
        if (scrollAmount > 0) {
            moveItems(scrollStep);
            scrollOffset            += scrollStep;
            scrollStep              ++;
            if (scrollStep > (int)itemHeight / 2)
                scrollStep          = (int)itemHeight / 2;
            if ((float)scrollOffset > scrollAmount - scrollStep) {
                snapToNearestItem();
                scrollToSelected();
                pendingScroll       = 0f;
                return;
            }
            else if (scrollStep < 1)
                scrollStep          = 1;
        }
        else {
            moveItems(-Math.abs(scrollStep));
            scrollOffset            -= Math.abs(scrollStep);
            scrollStep              = -Math.abs(scrollStep) - 1;
            if (Math.abs(scrollStep) > (int)itemHeight / 2)
                scrollStep          = -(int)itemHeight / 2;
            if ((float)scrollOffset < scrollAmount + scrollStep) {
                snapToNearestItem();
                scrollToSelected();
                pendingScroll       = 0f;
                return;
            }
            else if (scrollStep > -1)
                scrollStep          = -1;
        }


        handler.removeMessages(MSG_CONTINUE_FLING);
        handler.sendEmptyMessageDelayed(MSG_CONTINUE_FLING, 25);
    }


    /**
     * Advances the selection by whole rows of scrollAmount, rounded down, then wraps it into
     * range. With 10 items, selection 2 and scrollAmount -450 at 90 px rows, the selection becomes
     * -3, then 10 - 3 = 7.
     */
    private void snapToNearestItem()
    {
        if (itemOffsets == null)    return;
        int size                    = itemOffsets.length;
        if (size == 0)              return;
        selectedIndex               = (int) (selectedIndex + Math.floor(scrollAmount / itemHeight));

        if (selectedIndex < 0)
            selectedIndex           = size - (Math.abs(selectedIndex) % size);
        if (selectedIndex > size)
            selectedIndex           = Math.abs(selectedIndex) % size;

        // A negative multiple of size lands on size in the first branch (e.g. -10 gives 10 - 0),
        // and a value of exactly size skips the modulo branch, so both are mapped to 0 here.
        if (selectedIndex == size)
            selectedIndex           = 0;
    }

    public int getCurrentItem()
    {
        return selectedIndex;
    }

    /**
     * Only stores the text; it is painted when the overlay is built on the first layout.
     */
    public void setUnit(String unit)
    {
        unitText                    = unit;
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        switch (msg.what) {
            case MSG_CONTINUE_FLING:
                continueFling();
                break;
            case MSG_SCROLL_TO_CENTER_OFFSET:
                settleToTarget();
                break;
        }
        return false;
    }

    /**
     * One settle tick. The velocity halves each time but never drops below 1 px in the target's
     * direction, and it is added to scrollDistance. On reaching or passing scrollTarget, the last
     * step is trimmed by the overshoot so the total move equals scrollTarget exactly. For a target
     * of 40 the steps are 20, 10, 5, 2.5, 1.25, 1, then 0.25.
     */
    private void settleToTarget()
    {
        if (scrollTarget == 0f)     return;
        boolean nextdraw            = false;
        scrollVelocity              /= 2f;

        if (Math.abs(scrollVelocity) < 1f) {
            if (scrollTarget > 0)
                scrollVelocity      = 1f;
            else
                scrollVelocity      = -1f;
        }

        float tmpAmount             = scrollDistance + scrollVelocity;
        scrollDistance              = tmpAmount;
        float slop                  = scrollVelocity;
        if (scrollTarget > 0) {
            if (scrollDistance >= scrollTarget) {
                float c             = scrollDistance - scrollTarget;
                slop                -= c;
            }
            else
                nextdraw            = true;
        }
        else {
            if (scrollDistance <= scrollTarget) {
                float c             = scrollDistance - scrollTarget;
                slop                -= c;
            }
            else
                nextdraw            = true;
        }

        int size                    = itemOffsets.length;
        for (int i = 0; i < itemOffsets.length; i++) {
            // Rows move by +slop here, while moveItems subtracts its argument. The wrap limits
            // match moveItems, but this loop runs for any list length.
            float curIndex          = itemOffsets[i] + slop;
            if (curIndex > (size - 2) * itemHeight)
                itemOffsets[i]      = curIndex - itemHeight * size;
            else if (curIndex < -((size - 5 - 2) * itemHeight))
                itemOffsets[i]      = curIndex + itemHeight * size;
            else
                itemOffsets[i]      = curIndex;
        }
        invalidate();

        // Reposts after 20 ms until the target is reached, replacing any queued settle tick.
        if (nextdraw) {
            handler.removeMessages(MSG_SCROLL_TO_CENTER_OFFSET);
            handler.sendEmptyMessageDelayed(MSG_SCROLL_TO_CENTER_OFFSET, 20);
        }
    }
}
