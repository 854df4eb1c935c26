package com.garmetra.edismart.smartplug.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.View;

import com.garmetra.edismart.R;
import com.garmetra.edismart.smartplug.page.MeterHistoryPage;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * A view present some record histories record data by several forms.
 */
public class FormView extends View
{
    private boolean isBackground;
    private int xRow;
    private int yRow;
    private int backgroundColor;
    private int backgroundLineColor;
    private int xRowTextColor;
    private int yRowTextColor;
    private int lineColor;
    private int pointColor;
    private int dataMode;
    private int formStyle;

    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private Bitmap backgroundBitmap;
    private float leftMargin;
    private float rightMargin;
    private float bottomMargin;
    private Paint backgroundPaint;
    private Paint valueTextPaint;
    private Paint gridPaint;
    private Paint textPaint;
    private Paint pointPaint;
    private Paint linePaint;

    /**
     * The view keeps its own list; the constructors and setDataList copy the elements in.
     */
    private ArrayList<Float> dataList = new ArrayList<Float>();
    private float price;
    private float maxY;
    private String[] xRowTextArray;
    private String xUnit;
    private String yUnit;

    private float viewWidth;
    private float viewHeight;
    /**
     * Always seven labels; computeYScale fills them top-down as rate*6 down to 0.
     */
    private String[] yLabels = {"0", "0", "0", "0", "0", "0", "0"};

    /**
     * Construct FormView, with default data
     *
     * @param context The context
     * @param x_row   Row count of X row
     * @param y_row   Row count of Y row
     */
    public FormView(Context context, int x_row, int y_row)
    {
        super(context);
        xRow = x_row;
        yRow = y_row;

        init();
    }

    /**
     * Construct FormView, only contain background
     *
     * @param context      The context
     * @param x_row        Row count of X row
     * @param y_row        Row count of Y row
     * @param isbackground If use this constructer to construct the FormView, this param will be true, make the
     *                     FormView only contain background.
     */
    public FormView(Context context, int x_row, int y_row, boolean isbackground)
    {
        super(context);
        xRow = x_row;
        yRow = y_row;
        isBackground = isbackground;
        init();
    }

    /**
     * Construct FormView, can contain some record data
     *
     * @param context The context
     * @param list    Record data list
     * @param price   Unit price
     * @param x_row   Row count of X row
     * @param y_row   Row count of Y row
     */
    public FormView(Context context, ArrayList<Float> list, BigDecimal price, int x_row, int y_row)
    {
        super(context);
        xRow = x_row;
        yRow = y_row;
        if (list != null)
        {
            for (int i = 0; i < list.size(); i++)
            {
                dataList.add(list.get(i));
            }
        }

        // price must not be null.
        this.price = price.floatValue();
        init();
    }

    private void init()
    {
        backgroundColor = Color.WHITE;
        backgroundLineColor = this.getResources().getColor(R.color.page_bg);
        yRowTextColor = this.getResources().getColor(R.color.top_bar_tittle);
        xRowTextColor = Color.parseColor("#6D6E70");
        pointColor = Color.parseColor("#F6921E");
        lineColor = this.getResources().getColor(R.color.top_bar_tittle);

        // With no data, 24 zero points are plotted; the two constructors without a list always
        // take this path.
        if (dataList.size() < 1)
        {
            for (int i = 0; i < 24; i++)
            {
                dataList.add(0F);
            }
        }
    }

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);

        // Paints and bitmaps are built here on first draw and again after resetCanvas. Colour
        // setters therefore take effect only then. An OutOfMemoryError, or a view with no size
        // yet, skips the frame.
        if (bitmap == null || backgroundBitmap == null || bitmapCanvas == null)
        {
            if (!prepareBitmaps())
            {
                return;
            }
        }

        //Only draw background && return
        if (isBackground)
        {
            Canvas _tmpCanvas = new Canvas(backgroundBitmap);

            _tmpCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

            _tmpCanvas.drawRect(0, 0, viewWidth, viewHeight - bottomMargin, backgroundPaint);

            // The grid step is always one eighth of the plot height, whatever yRow is. Lines are
            // drawn at 1..yRow-1.
            float _line_height = (viewHeight - bottomMargin) / 8F;
            for (int i = 1; i < yRow; i++)
            {
                _tmpCanvas.drawLine(0, i * _line_height, viewWidth, i * _line_height, gridPaint);
            }

            canvas.drawBitmap(backgroundBitmap, 0, 0, null);
            return;
        }

        // Any non-zero style adds one column.
        int _x_row;
        if (formStyle == 0)
        {
            _x_row = xRow;
        }
        else
        {
            _x_row = xRow + 1;
        }

        // Example: width 1000, margins 100 and 66.7, 24 columns give (1000 - 166.7) / 23 ≈ 36.2
        // per column.
        float _line_width = (viewWidth - (leftMargin + rightMargin)) / (_x_row - 1);
        float _line_height = (viewHeight - bottomMargin) / 8F;
        // Form type 1 plots each value multiplied by price.
        int _type = MeterHistoryPage.getFormType();
        // Must run before plotting, because it sets maxY and yLabels.
        this.computeYScale();
        bitmapCanvas = new Canvas(bitmap);

        Canvas _tmpCanvas = new Canvas(backgroundBitmap);

        _tmpCanvas.drawColor(getContext().getResources().getColor(R.color.top_bar_bg));
        _tmpCanvas.drawRect(0, 0, viewWidth, viewHeight - bottomMargin, backgroundPaint);

        // Labels are right-aligned to the width of yLabels[0], the widest value. They start two
        // thirds of the way into the spare left margin.
        float _txt_x = (leftMargin - textPaint.measureText(yLabels[0])) * 2F / 3F;
        float _first_txt_w = textPaint.measureText(yLabels[0]);
        Rect _rect = new Rect();
        textPaint.getTextBounds(yLabels[0], 0, yLabels[0].length(), _rect);

        for (int i = 1; i < yRow; i++)
        {
            _tmpCanvas.drawLine(0, i * _line_height, viewWidth, i * _line_height, gridPaint);
            String _txt = yLabels[i - 1];
            float _txt_w = textPaint.measureText(_txt);
            _tmpCanvas.drawText(yLabels[i - 1], _first_txt_w - _txt_w + _txt_x, i * _line_height + _rect.height() / 2, textPaint);
        }

        String _typetext = yUnit;
        float _txt_w = textPaint.measureText(_typetext);

        // yUnit and xUnit must be set before drawing, because their text is measured here.
        _tmpCanvas.drawText(_typetext, _first_txt_w - _txt_w + _txt_x, viewHeight - bottomMargin - 3F, textPaint);
        int _x_txt_height = 0;

        for (int i = 0; i < _x_row; i++)
        {
            float _x = leftMargin + i * _line_width;

            _tmpCanvas.drawLine(_x, 0, _x, viewHeight - bottomMargin, gridPaint);
            String _ValueS = "";
            // With an array, columns beyond its length get no text. Without one, the column index
            // is shown.
            if (xRowTextArray != null)
            {
                if (i < xRowTextArray.length)
                {
                    _ValueS = xRowTextArray[i];
                }
            }
            else
            {
                _ValueS += i;
            }

            if (formStyle == 3 || formStyle == 2)
            {
                _x += _line_width / 2F;
            }

            valueTextPaint.getTextBounds(_ValueS, 0, _ValueS.length(), _rect);
            // The tallest X label is tracked so xUnit can be centred against it.
            if (_x_txt_height < _rect.height())
            {
                _x_txt_height = _rect.height();
            }

            _tmpCanvas.drawText(_ValueS, _x - valueTextPaint.measureText("" + i) / 2F, viewHeight, valueTextPaint);
        }

        valueTextPaint.getTextBounds(xUnit, 0, xUnit.length(), _rect);
        _tmpCanvas.drawText(xUnit, viewWidth - rightMargin + valueTextPaint.measureText(xUnit) / 2F, viewHeight - (_rect.height() - _x_txt_height) / 2, valueTextPaint);

        // The points layer is reused, so it is cleared. The background bitmap is fully repainted
        // above.
        bitmapCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        int _listsize = dataList.size();
        // drawLines takes 4 floats per segment, and n points make n-1 segments. For example, 24
        // points give 92 floats, and a single point or none gives an empty array.
        float[] _drawarray = new float[_listsize > 0 ? ((_listsize - 1) * 2) * 2 : 0];
        int _index = 0;
        for (int i = 0; i < _listsize; i++)
        {
            float _value = dataList.get(i);
            if (_type == 1)
            {
                // Rounded to one decimal: 0.37 * 2.5 = 0.925 gives round(9.25) / 10 = 0.9.
                _value = Math.round(_value * price * 10) / 10f;
            }
            float _x = leftMargin + i * _line_width;
            if (formStyle == 1 || formStyle == 2)
            {
                _x += _line_width / 2F;
            }

            float _rateY = (viewHeight - bottomMargin - _line_height) / maxY;
            float _y = viewHeight - bottomMargin - _line_height - _rateY * _value;

            bitmapCanvas.drawCircle(_x, _y, _line_height / 6F, pointPaint);

            // Stops once the segment array is full. The point for this index is already drawn.
            if (_drawarray.length <= _index + 1)
            {
                break;
            }

            // Inner points end one segment and start the next
            if (i != 0 && i != (_listsize - 1))
            {
                _drawarray[_index] = _x;
                _index++;

                _drawarray[_index] = _y;
                _index++;
            }

            _drawarray[_index] = _x;
            _index++;

            _drawarray[_index] = _y;
            _index++;
        }

        // The line goes onto the background layer, so the points bitmap drawn over it covers the
        // line joints.
        _tmpCanvas.drawLines(_drawarray, linePaint);

        canvas.drawBitmap(backgroundBitmap, 0, 0, null);
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
    }

    private boolean prepareBitmaps()
    {
        viewHeight = getHeight();
        viewWidth = getWidth();
        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);

        gridPaint = new Paint();
        gridPaint.setColor(backgroundLineColor);
        gridPaint.setStrokeWidth(2);

        textPaint = new Paint();
        // Replaced below once the view has a size.
        textPaint.setTextSize(18F);
        textPaint.setColor(yRowTextColor);
        textPaint.setAntiAlias(true);

        valueTextPaint = new Paint();
        valueTextPaint.setColor(xRowTextColor);
        valueTextPaint.setAntiAlias(true);

        pointPaint = new Paint();
        pointPaint.setColor(pointColor);
        pointPaint.setStrokeWidth(1);
        pointPaint.setAntiAlias(true);

        linePaint = new Paint();
        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(2);
        linePaint.setAntiAlias(true);
        if (viewHeight > 0 && viewWidth > 0)
        {
            int _width = (int) viewWidth;
            int _height = (int) viewHeight;

            try
            {
                this.bitmap = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
                this.backgroundBitmap = Bitmap.createBitmap((int) viewWidth, (int) viewHeight, Bitmap.Config.ARGB_8888);
                this.bitmapCanvas = new Canvas(this.bitmap);
            }
            catch (OutOfMemoryError e)
            {
                return false;
            }

            // Example: 1000 x 600 gives margins 100, 66.7 and 40, value text 26.7 and Y text 20.
            leftMargin = viewWidth / 10F;
            rightMargin = viewWidth / 15F;
            bottomMargin = viewHeight / 15F;

            valueTextPaint.setTextSize(bottomMargin * 2F / 3F);
            textPaint.setTextSize(leftMargin / 5);
        }

        return viewHeight > 0 && viewWidth > 0;
    }

    /**
     * Set form style
     *
     * @param style 0----no shift
     *              1----data points shifted by half a column
     *              2----data points and X row text shifted by half a column
     *              3----X row text shifted by half a column
     *              Any non-zero style adds one more X row column.
     */
    public void setFormStyle(int style)
    {
        formStyle = style;
    }

    public void setDataMode(int mode)
    {
        dataMode = mode;
    }

    /**
     * Return current data mode
     *
     * @return current data mode
     */
    public int getDataMode()
    {
        return dataMode;
    }

    /**
     * Set unit price
     *
     * @param price Unit price
     */
    public void setPrice(float price)
    {
        this.price = price;
    }

    /**
     * Reset Canvas, so the bitmaps are rebuilt on the next draw
     */
    public void resetCanvas()
    {
        // Nulling one field is enough to make draw rebuild paints and bitmaps.
        bitmapCanvas = null;
        invalidate();
    }

    /**
     * Set data list
     *
     * @param list Data list
     */
    public void setDataList(ArrayList<Float> list)
    {
        // A null list is ignored. This does not redraw.
        if (list == null)
        {
            return;
        }
        dataList.clear();
        for (int i = 0; i < list.size(); i++)
        {
            dataList.add(list.get(i));
        }
    }

    /**
     * Calculate the value of Y row from data
     */
    public void computeYScale()
    {
        if (dataList == null)
        {
            return;
        }

        // Each value is taken as drawn: form type 1 rounds value*price to one decimal first.
        maxY = 0;

        int _type = MeterHistoryPage.getFormType();

        for (int i = 0; i < dataList.size(); i++)
        {
            float _value = dataList.get(i);
            if (_type == 1)
            {
                _value *= price;
                _value = Math.round(_value * 10) / 10f;
            }

            if (_value > maxY)
            {
                maxY = _value;
            }
        }

        // The step is at least 1, and the axis top is 7 steps. Example: max 50 gives rate 8, maxY
        // 56 and labels 48 down to 8, then 0.
        int _rate = (int) Math.ceil(maxY / yLabels.length);

        if (_rate == 0)
        {
            _rate = 1;
        }

        maxY = yLabels.length * _rate;
        yLabels[0] = _rate * 6 + "";
        yLabels[1] = _rate * 5 + "";
        yLabels[2] = _rate * 4 + "";
        yLabels[3] = _rate * 3 + "";
        yLabels[4] = _rate * 2 + "";
        yLabels[5] = _rate * 1 + "";
        yLabels[6] = "0";
    }

    /**
     * Set X row numbers
     *
     * @param size X row numbers
     */
    public void setXRow(int size)
    {
        xRow = size;
    }

    /**
     * Set Y row numbers
     *
     * @param size Y row numbers
     */
    public void setYRow(int size)
    {
        yRow = size;
    }

    /**
     * Set background color
     *
     * @param color background color
     */
    @Override
    public void setBackgroundColor(int color)
    {
        // Does not call View.setBackgroundColor. It only colours the plot area, and only after the
        // next paint rebuild.
        backgroundColor = color;
    }

    /**
     * Set background grid line color
     *
     * @param color background grid line color
     */
    public void setBackgroundLineColor(int color)
    {
        backgroundLineColor = color;
    }

    /**
     * Set data line color
     *
     * @param color data line color
     */
    public void setLineColor(int color)
    {
        lineColor = color;
    }

    /**
     * Set data point color
     *
     * @param color data point color
     */
    public void setPointColor(int color)
    {
        pointColor = color;
    }

    /**
     * Set X row text color
     *
     * @param color X row text color
     */
    public void setXRowTextColor(int color)
    {
        xRowTextColor = color;
    }

    /**
     * Set Y row text color
     *
     * @param color Y row text color
     */
    public void setYRowTextColor(int color)
    {
        yRowTextColor = color;
    }

    /**
     * Set the unit which is in the bottom right of FormView
     *
     * @param unit The unit text
     */
    public void setXUnit(String unit)
    {
        xUnit = unit;
    }

    /**
     * Set the unit which is in the top left of FormView
     *
     * @param unit The unit text
     */
    public void setYUnit(String unit)
    {
        yUnit = unit;
    }

    /**
     * Set X row text array
     *
     * @param array X row text array
     */
    public void setXRowTextArray(String[] array)
    {
        xRowTextArray = array;
    }

}
