/*
 * Draws a looping picker that shows a list of strings in five rows and marks the middle row as the
 * selection. Item texts are redrawn every frame into contentBitmap from their y positions in
 * itemPositions. overlayBitmap, built once after the first layout, holds the top and bottom fades,
 * the selection bar and the optional unit label. Movement runs through a Handler on this view:
 * message 1 repeats onScrollTick every 25 ms until settleCurrentIndex picks the landing item, then
 * message 2 repeats snapStep every 20 ms until that item rests in its row.
 */
package com.garmetra.edismart.main.widget;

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
     * Starting value only; onLayout replaces it with one fifth of the height left after both
     * paddings.
     */
    private float itemHeight = 110;// px

    /**
     * onLayout sets both paddings to a twentieth of the view height; contentBitmap is shorter by
     * their sum and is drawn offset by paddingTop.
     */
    private  int paddingTop = 20;
    private  int paddingBottom = 20;
    /**
     * Starts at 550 from the initial 110 and is set to the layout height in onLayout; both
     * bitmaps are sized from it.
     */
    private float wheelHeight =  itemHeight * 5;

    /**
     * Holds only item texts and is cleared and repainted on every onDraw.
     */
    private Bitmap contentBitmap;
    /**
     * Full view height; its fades, selection bar and unit are painted once in createBitmaps and
     * drawn over the texts each frame.
     */
    private Bitmap overlayBitmap;
    private int viewWidth,viewHeight;

    /**
     * Doubles as the flag telling createBitmaps whether the bitmaps already exist.
     */
    private Canvas contentCanvas;
    /**
     * Seven empty strings until setAdapterList runs; itemPositions must keep the same length as
     * this array.
     */
    private  String[]   items =  {"","","","","","",""};
    private Paint  normalPaint, selectedPaint;
    private int currentIndex;//selectindex
    /**
     * Y offset of each item inside contentBitmap, indexed like items; values wrap around so the
     * list loops.
     */
    private float[] itemPositions;
    private String unit;

    private Handler handler = new Handler(this);
    private   float scrollAccumulator = 0; // moving value
    /**
     * Pixels moved per fling tick; it grows by one each tick up to half an item height and is
     * negative when contentLength is not positive.
     */
    private int scrollStep;// incremental value
    private float swipeVelocity;
    /**
     * Distance the current item still has to travel to its resting row; swipeVelocity and
     * movedDistance track the snap toward it.
     */
    private float targetOffset;
    private float movedDistance;
    /**
     * Its sign picks the fling direction in onScrollTick, and its size divided by itemHeight gives
     * how many items settleCurrentIndex advances.
     */
    private float contentLength;
    private int scrollOffset;

    public MyWheelView(Context context) {
        super(context);
        initPaints(context);
    }

    public MyWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    private void initPaints(Context context) {
        itemPositions = new float[items.length];
        normalPaint = new Paint();
        normalPaint.setColor(Color.parseColor("#cccccc"));
        normalPaint.setAntiAlias(true);
        selectedPaint = new Paint();
        selectedPaint.setColor(Color.parseColor("#6cb3fc"));
        selectedPaint.setAntiAlias(true);
        currentIndex = 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewWidth = getWidth();
        viewHeight = getHeight();
        wheelHeight = viewHeight;
        paddingTop = viewHeight/20;
        paddingBottom = viewHeight/20;
        // Example: a 500 px tall view gets 25 px paddings and itemHeight (500 - 50) / 5 = 90, so
        // normal text is 45 px and selected text 72 px.
        itemHeight  = (viewHeight - paddingTop - paddingBottom) / 5f;

        normalPaint.setTextSize(itemHeight/2);
        selectedPaint.setTextSize((itemHeight /5) * 4);

        // createBitmaps does nothing once contentCanvas exists, so only the first successful
        // layout sizes the bitmaps.
        createBitmaps();
    }


    private boolean createBitmaps() {
        if(contentCanvas == null) {
            setCurrentItem(currentIndex);
            try {
                contentBitmap = Bitmap.createBitmap(viewWidth,  (int)wheelHeight - (paddingTop+paddingBottom), Bitmap.Config.ARGB_8888);
                overlayBitmap = Bitmap.createBitmap(viewWidth, (int)wheelHeight, Bitmap.Config.ARGB_8888);

                setBackgroundResource(R.drawable.ic_scroll_picker_bg);
                Canvas canvas = new Canvas(overlayBitmap);
                Paint gradientPaint = new Paint();
                // The top quarter fades from opaque white to transparent and the bottom quarter
                // from transparent to white, dimming rows away from the middle.
                LinearGradient shader = new LinearGradient(0, 0, 0, viewHeight/4, 0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
                gradientPaint.setShader(shader);
                canvas.drawRect((float)5,(float)5,viewWidth-5,viewHeight/4,gradientPaint);
                shader = new LinearGradient(0, (viewHeight/4)*3, 0, viewHeight, 0x00FFFFFF, 0xFFFFFFFF, Shader.TileMode.CLAMP);
                gradientPaint.setShader(shader);
                canvas.drawRect(5, (viewHeight/4)*3, viewWidth-5, viewHeight-5, gradientPaint);

                Rect singleRect=new Rect();
                selectedPaint.getTextBounds(items[currentIndex], 0, items[currentIndex].length(), singleRect);
                // The bar is as tall as the selected text and centred on the middle row at 2.5
                // item heights: itemHeight 90, text height 50 and paddingTop 25 give 225 to 275.
                float _top = ((itemHeight*3) - ((float)singleRect.height()+itemHeight)/2)+paddingTop;
                float _bottom = (itemHeight*2)+((float)singleRect.height()+itemHeight)/2+paddingTop;
                Paint paint = new Paint();
                paint.setColor(Color.parseColor("#6cb3fc"));
                float x = viewWidth/6;
                canvas.drawRect(x,_top,x+viewWidth/25,_bottom,paint);

                // The unit is painted only here, so setUnit has to be called before the first
                // layout for it to show.
                if(unit!=null){
                    Paint paintUnit = new Paint();
                    paintUnit.setColor(Color.parseColor("#6cb3fc"));
                    paintUnit.setTextSize(itemHeight /7*3);
                    Rect rect_data=new Rect();
                    paintUnit.getTextBounds(unit, 0, unit.length(), rect_data);
                    float width = paintUnit.measureText(unit);
                    float _x = viewWidth - width - (viewWidth/10);
                    // The baseline sits one unit-text height above the bottom of the middle row,
                    // plus 2 px, then moves down by paddingTop.
                    float _y = itemHeight*3-rect_data.height()+2;
                    canvas.drawText(unit, _x, _y+paddingTop, paintUnit);
                }
                // Assigned last, so an OutOfMemoryError leaves contentCanvas null and the next
                // layout tries again.
                contentCanvas = new Canvas(contentBitmap);
            } catch (OutOfMemoryError e) {
                // unable to allocate memory
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //绘制内容
        if (items != null && itemPositions != null) {
            // Clearing to transparent first keeps texts from earlier frames from leaving trails.
            contentCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

            for (int count = 0; count < itemPositions.length; count++) {
                float _Yvalue = itemPositions[count];
                String _txt = items[count];

                //datail text position
                Rect singleRect=new Rect();
                selectedPaint.getTextBounds(_txt, 0, _txt.length(), singleRect);
                // Half the space the text leaves in its row is added to the item's y to get the
                // baseline; the selected paint measures every item.
                float _text_height  = (itemHeight - singleRect.height())/2f;

                 //draw text
                if(count == currentIndex){
                    float _txt_w =selectedPaint.measureText(_txt);
                    contentCanvas.drawText(_txt,(viewWidth - _txt_w)/2,_Yvalue+_text_height, selectedPaint);
                }else{
                    float _txt_w =normalPaint.measureText(_txt);
                    contentCanvas.drawText(_txt,(viewWidth - _txt_w)/2,_Yvalue+_text_height, normalPaint);
                }
            }
        }

        // Content is drawn below the top padding, and the overlay goes last so its fades and bar
        // cover the texts.
        canvas.drawBitmap(contentBitmap, 0, paddingTop, null);
        canvas.drawBitmap(overlayBitmap, 0, 0, null);
        super.onDraw(canvas);
    }


    public void setAdapterList(String[] list) {
        this.items = list;
        // Keeps the selection inside a shorter list; an empty list leaves it at 0, and
        // setCurrentItem then returns without touching positions.
        if(currentIndex >= list.length)
            currentIndex = Math.max(0, list.length - 1);
        // Positions are laid out by setCurrentItem, which createBitmaps also calls while no
        // bitmaps exist.
        itemPositions = new float[list.length];
        setCurrentItem(currentIndex);
    }

    public void setCurrentItem(int item) {
        if(itemPositions ==null)
            return ;
        if(item >=  itemPositions.length)
            return ;
        currentIndex = item ;
        // Item currentIndex - 3, wrapped, takes the first slot, so the current item lands in the
        // fourth slot; with 7 items and currentIndex 1 the walk starts at item 5.
        int index = item - 3;

        while(index<0)
            index = index + itemPositions.length;

        Rect singleRect=new Rect();
        normalPaint.getTextBounds(items[currentIndex], 0, items[currentIndex].length(), singleRect);

        for (int count = 0; count < itemPositions.length; count++) {
            // Each slot is shifted up by itemHeight minus one and a half text heights, with the
            // half taken by integer division (text height 25 gives 36, not 37.5). With itemHeight
            // 90 and text height 30 the shift is 45, so the current item sits at 3*90 - 45 = 225.
            itemPositions[index] = ( itemHeight * count- (itemHeight-((singleRect.height())/2*3))) ;
            index ++;
            if(index >= itemPositions.length)
                index = index - itemPositions.length;
        }
    }


    private void startSnapToCurrent(){
        if(itemPositions ==null)
            return ;
        int _listSize = itemPositions.length;
        if(_listSize == 0)
            return ;
        if(currentIndex >=  itemPositions.length )
            return ;
        if(currentIndex < 0)
            return ;

        float currentY = itemPositions[currentIndex];
        Rect singleRect=new Rect();
        normalPaint.getTextBounds(items[currentIndex], 0, items[currentIndex].length(), singleRect);

        movedDistance = 0;
        // toY repeats the formula setCurrentItem uses for the current item, so the snap returns it
        // to exactly that spot.
        float toY = (itemHeight*3) - (itemHeight-((singleRect.height())/2*3)) ;
        targetOffset = (toY - currentY);
        // The first snap step halves this, so the item covers half the distance on the first
        // frame.
        swipeVelocity  = targetOffset;
        handler.removeMessages(2);
        handler.sendEmptyMessage(2);

    }


    private void scrollItems(float y) {
        scrollAccumulator = scrollAccumulator + y;
        if(itemPositions ==null)
            return ;
        int _listSize = itemPositions.length;
        // Lists of seven or fewer items do not move, although the accumulator above still records
        // the distance.
        if(_listSize <=7)
            return ;
        for (int count = 0; count < _listSize; count++) {
            float _newY = itemPositions[count] - y;
            // Items pushed past either bound jump by the whole list height: with 10 items of 90 px
            // the bounds are 720 and -270, so an item moved to 750 reappears at -150.
            if(_newY > itemHeight* (_listSize-2)){
                 itemPositions[count] = _newY - (itemHeight * _listSize);
            }else if(_newY < -itemHeight * (_listSize-5-2) ){
                 itemPositions[count] = _newY + (itemHeight * _listSize);
            }else{
                 itemPositions[count] = _newY ;
            }

            invalidate();

        }

    }

    public void onScrollTick(){

        if (contentLength > 0) {

            scrollItems(scrollStep);

            scrollOffset = scrollOffset + scrollStep;
            scrollStep = scrollStep + 1;
            // The cast binds to itemHeight before the division, so a 90 px item caps the step at
            // 45.
            if(scrollStep > itemHeight/2){
                scrollStep = (int) itemHeight/2;
            }

            // Ends the fling when the next step would pass contentLength, then picks the landing
            // item and snaps it into place.
            if (scrollOffset > contentLength - scrollStep) {
                settleCurrentIndex();
                startSnapToCurrent();
                scrollAccumulator = 0;
                return;
            }

            if (scrollStep < 1) {
                scrollStep = 1;
            }
        } else {
            // Mirrors the branch above, with steps kept negative and capped at minus half an item
            // height.
            scrollItems(-Math.abs(scrollStep));
            scrollOffset = scrollOffset - Math.abs(scrollStep);
            scrollStep = -Math.abs(scrollStep) - 1;
            if(Math.abs(scrollStep) > itemHeight/2){
                scrollStep = -(int) (itemHeight/2);
            }

            if (scrollOffset < contentLength + scrollStep) {
                settleCurrentIndex();
                startSnapToCurrent();
                scrollAccumulator = 0;
                return;
            }

            if (scrollStep > -1) {
                scrollStep = -1;
            }
        }

        // Replacing any pending tick keeps a single fling loop, rescheduled every 25 ms until a
        // stop check returns.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 25);

    }

    private void settleCurrentIndex() {
        if(itemPositions == null){
            return ;
        }
        int _listSize = itemPositions.length;
        if(_listSize == 0)
            return ;

        // Advances by whole items scrolled, rounding down, then wraps into range. With 7 items and
        // itemHeight 90, index 5 and contentLength 300 give 8, wrapped to 1; index 2 and
        // contentLength -400 give -3, wrapped to 4.
        float _Fvalue = (contentLength / itemHeight);
        currentIndex = (int) (currentIndex + Math.floor(_Fvalue));
        if(currentIndex<0)
            currentIndex = _listSize - Math.abs(currentIndex)%_listSize;
        if(currentIndex > _listSize)
            currentIndex = Math.abs(currentIndex)%_listSize;
        // Catches an index equal to the list size, which the negative branch yields for multiples
        // of it: -7 becomes 7 - 0 = 7, then 0 here.
        if(currentIndex == _listSize)
            currentIndex = 0;
    }

    public int getCurrentItem() {
        return currentIndex;
    }

    public String  getCurrentText(){
        return  items[currentIndex];
    }

    public void setUnit(String unit){
        this.unit = unit;
    }

    //refresh handle
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                onScrollTick();
            }
            break;
            case 2:{
                snapStep();
            }
            break;
            default:
                break;
        }
        // Returning false lets the Handler's own handleMessage run too, and a plain Handler's does
        // nothing.
        return false;
    }

    private void snapStep() {
        if (targetOffset == 0) {
            return;
        }

        // Each frame moves half the last step, but at least 1 px toward the target: a 40 px snap
        // moves 20, 10, 5, 2.5, 1.25, 1 and a trimmed 0.25.
        swipeVelocity /= 2;
        if (Math.abs(swipeVelocity) < 1) {
            if (targetOffset > 0) {
                swipeVelocity = 1;
            } else {
                swipeVelocity = -1;
            }
        }

        movedDistance += swipeVelocity;
        float _move = swipeVelocity;
        boolean nextdraw = false;

        if(targetOffset > 0){
            if (movedDistance >= targetOffset) {
                // The overshooting step is cut back so the moves total exactly targetOffset, and
                // nextdraw stays false to end the chain.
                _move = _move - (movedDistance - targetOffset);
            } else  {
                nextdraw =  true;
            }
        }else{
            if (movedDistance <= targetOffset) {
                _move = _move - ((movedDistance - targetOffset));
            } else {
                nextdraw =  true;
            }
        }
        int _listSize = itemPositions.length;

        for (int count = 0; count < itemPositions.length; count++) {
            // Items move by adding, the opposite sign to scrollItems, and use the same wrap
            // bounds.
            float _newY = itemPositions[count] + _move;
            if(_newY > itemHeight* (_listSize-2)){
                itemPositions[count] = _newY - (itemHeight * _listSize);
            }else if(_newY < -itemHeight * (_listSize-5-2) ){
                itemPositions[count] = _newY + (itemHeight * _listSize);
            }else{
                itemPositions[count] = _newY ;
            }
        }

        invalidate();
        if (nextdraw) {
            handler.removeMessages(2);
            handler.sendEmptyMessageDelayed(2, 20);
        }
    }
}
