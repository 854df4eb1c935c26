/*
 * A View that shows one day's on/off schedule as a horizontal bar over a quarter grid and opens a
 * dialog listing that day's entries when tapped. onLayout picks the day from this view's own id
 * and sets dayIndex, which loadSchedule uses on a background thread to copy the day's enabled flag
 * and minute string from DeviceConfig. That thread sets dataLoaded and posts a redraw, and onDraw
 * then paints each pixel column orange or grey by the minute it covers. A click normalizes the
 * string, builds scheduleItems and shows the dialog, whose onDialogResult callback fills a list or
 * a disabled message. loadSchedule must run before the first click, because showDayDialog reads
 * the fragment it stores.
 */
package com.garmetra.edismart.smartplug.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garmetra.edismart.R;

import app.data.DeviceConfig;
import app.data.SwitchItem;
import app.dialog.DialogActionCallback;
import app.dialog.DialogResultListener;
import app.dialog.MainFragment2;
import app.ui.ScheduleAdapter;

import app.util2.DialogHelper;
import app.util2.DisplayUtil;
import app.util2.ScheduleUtil;

import java.util.ArrayList;

public class ScheduleBar extends View implements View.OnClickListener, DialogActionCallback, DialogResultListener {

    /**
     * Cleared when a load starts and set when it ends, even on failure; while false, onDraw draws
     * the grey placeholder line.
     */
    private boolean dataLoaded = false;
    /**
     * Written by the load thread and read in onDialogResult to choose between the entry list and
     * the disabled message.
     */
    private boolean scheduleEnabled;
    private int barWidth;
    private int barHeight;
    /**
     * 1 to 5 for Monday to Friday, 6 for Saturday and 7 for Sunday, as set in onLayout;
     * loadSchedule and showDayDialog treat any other value as Saturday.
     */
    private int dayIndex;
    private MainFragment2 fragment;
    private Paint gridPaint = new Paint();
    /**
     * One character per minute of the day, where '1' marks a minute drawn orange; null until
     * loaded.
     */
    private String daySchedule;
    private Thread loadThread;

    /**
     * Created once at the size of the first draw: the background holds the grid lines, the bar
     * bitmap the colored segments.
     */
    private Bitmap barBitmap, backgroundBitmap;

    private Canvas barCanvas;

    /**
     * Built from daySchedule on each click and shown by the dialog's adapter.
     */
    ArrayList<SwitchItem> scheduleItems;

    public ScheduleBar(Context context) {
        super(context);
        new Handler();
    }

    public ScheduleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        new Handler();
    }

    public void loadSchedule(MainFragment2 fragment) {
        this.fragment = fragment;
        loadThread = new Thread() {
            @Override
            public void run() {
                // Reset inside the thread, so draws before it runs still see the previous state.
                dataLoaded = false;

                try {
                    String _daylist;
                    switch (dayIndex) {
                        case 1:
                            scheduleEnabled = DeviceConfig.getInstance().mondayOn;
                            _daylist = DeviceConfig.getInstance().scheduleMonday;
                            break;
                        case 2:
                            scheduleEnabled = DeviceConfig.getInstance().tuesdayOn;
                            _daylist = DeviceConfig.getInstance().scheduleTuesday;
                            break;
                        case 3:
                            scheduleEnabled = DeviceConfig.getInstance().wednesdayOn;
                            _daylist = DeviceConfig.getInstance().scheduleWednesday;
                            break;
                        case 4:
                            scheduleEnabled = DeviceConfig.getInstance().thursdayOn;
                            _daylist = DeviceConfig.getInstance().scheduleThursday;
                            break;
                        case 5:
                            scheduleEnabled = DeviceConfig.getInstance().fridayOn;
                            _daylist = DeviceConfig.getInstance().scheduleFriday;
                            break;
                        case 7:
                            scheduleEnabled = DeviceConfig.getInstance().sundayOn;
                            _daylist = DeviceConfig.getInstance().scheduleSunday;
                            break;
                        default:
                            scheduleEnabled = DeviceConfig.getInstance().saturdayOn;
                            _daylist = DeviceConfig.getInstance().scheduleSaturday;
                            break;
                    }

                    // If reading the configuration throws, this is skipped, the old value stays,
                    // and the finally block still marks the load finished.
                    daySchedule = _daylist;
                } catch (Exception ex) {
                } finally {
                    dataLoaded = true;
                    // postInvalidate is used because this runs off the UI thread.
                    postInvalidate();
                }
            }
        };

        loadThread.start();
    }


    @Override
    protected void onDraw(Canvas canvas) {

        // Quarter of the width in whole pixels; with barWidth 722 it is 180, putting the last line
        // at 720.
        int _partofW = barWidth / 4;

        // If either bitmap cannot be allocated, the frame draws nothing and barCanvas stays null
        // so the next draw tries again.
        if (barCanvas == null) {
            try {
                backgroundBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                barBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                barCanvas = new Canvas(barBitmap);
            } catch (OutOfMemoryError e) {
                return;
            }

            Canvas mTmpCanvas = new Canvas(backgroundBitmap);

            gridPaint.setColor(Color.parseColor("#b0b0b0"));
            gridPaint.setStrokeWidth(1f);

            // five vertical grid lines, keeping the outer ones inside the view
            for (int i = 0; i < 5; i++) {
                int _starX = i * _partofW;

                // Lines at 0 and, when the width divides by four, at barWidth would fall half
                // outside, so they move one pixel in.
                if (_starX == 0) {
                    _starX = 1;
                } else if (_starX == barWidth) {
                    _starX = _starX - 1;
                }

                mTmpCanvas.drawLine(_starX, 0, _starX, barHeight, gridPaint);
            }
        }

        // Read the field once, so the background load cannot change it between the check and its use.
        String daySchedule = this.daySchedule;

        if (!dataLoaded || daySchedule == null) {
            // Stroke of a fifth of the height in integer pixels; a height of 50 gives 10.
            gridPaint.setStrokeWidth(barHeight / 5);
            gridPaint.setColor(Color.parseColor("#939498"));
            canvas.drawBitmap(backgroundBitmap, 0, 0, null);
            canvas.drawLine(0, barHeight / 2, barWidth, barHeight / 2, gridPaint);
        } else {
            gridPaint.setStrokeWidth(barHeight / 5);

            int orange = Color.parseColor("#f6931e");
            int grey = Color.parseColor("#939498");

            // the schedule holds one character per minute of the day
            float _rate = 1440f / barWidth;

            synchronized (daySchedule) {
                // An empty schedule returns before anything is drawn, leaving this frame blank.
                if (daySchedule.length() < 1) return;

                // Paints columns 0 to barWidth - 2 as 1-pixel segments into barBitmap, over the
                // previous draw's pixels.
                for (int i = 0; i < (barWidth - 1); i++) {
                    boolean _isHere = false;

                    int index = (int) (i * _rate);

                    // Clamps to the last character when the string is shorter than the width
                    // expects.
                    if (index > daySchedule.length() - 1) {
                        index = daySchedule.length() - 1;
                    }

                    try {
                        if (daySchedule.charAt(index) == '1') {
                            _isHere = true;
                        }
                    } catch (ArrayIndexOutOfBoundsException ex) {
                        _isHere = false;
                    }

                    if (!_isHere) {
                        gridPaint.setColor(grey);
                    } else {
                        gridPaint.setColor(orange);
                    }

                    barCanvas.drawLine(i, barHeight / 2, i + 1, barHeight / 2, gridPaint);
                }
            }

            // Grid first, then the bar over it.
            canvas.drawBitmap(backgroundBitmap, 0, 0, null);
            canvas.drawBitmap(barBitmap, 0, 0, null);

        }

    }

    /**
     * Returns 1440 '0' characters, one off-minute per minute of the day.
     */
    private String buildEmptySchedule() {
        String _tmp = "";

        for (int i = 0; i < 1440; i++) {
            _tmp = _tmp + "0";
        }

        return _tmp;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);


        barWidth = getWidth();
        barHeight = getHeight();

        // A plain View's findViewById matches only itself, so this tests this view's own id; an id
        // matching none of the six listed ids falls through to Saturday.
        if (findViewById(R.id.sp_schedule_main_form_sun_schedule_bar) != null) {
            dayIndex = 7;
        } else if (findViewById(R.id.sp_schedule_main_form_mon_schedule_bar) != null) {
            dayIndex = 1;
        } else if (findViewById(R.id.sp_schedule_main_form_tue_schedule_bar) != null) {
            dayIndex = 2;
        } else if (findViewById(R.id.sp_schedule_main_form_wed_schedule_bar) != null) {
            dayIndex = 3;
        } else if (findViewById(R.id.sp_schedule_main_form_thu_schedule_bar) != null) {
            dayIndex = 4;
        } else if (findViewById(R.id.sp_schedule_main_form_fri_schedule_bar) != null) {
            dayIndex = 5;
        } else {
            dayIndex = 6;
        }

        // Registered on each layout pass; the view is its own click handler.
        setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {

        // A missing or wrongly sized schedule becomes all zeros, which is also stored, so later
        // draws show the bar all grey until the next load.
        if (daySchedule == null) {
            daySchedule = buildEmptySchedule();
        }

        if (daySchedule.length() != 1440) {
            daySchedule = buildEmptySchedule();
        }

        scheduleItems = ScheduleUtil.buildDisplayList(daySchedule);

        showDayDialog();
    }

    private void showDayDialog() {
        // Screen size is passed so the dialog can be sized to the display; needs the fragment set
        // by loadSchedule.
        DisplayMetrics metrics = DisplayUtil.getDisplayMetrics(fragment.getActivity().getWindowManager());

        // Only the title differs per day; the same list layout is used each time.
        switch (dayIndex) {
            case 1:
                DialogHelper.showMenuTitledLayout(this, R.string.sp_monday_schedule, R.layout.sp_own_dialog_schedule_list, 2, 0, metrics.widthPixels, metrics.heightPixels, fragment.getFragmentManager());
                break;
            case 2:
                DialogHelper.showMenuTitledLayout(this, R.string.sp_tuesday_schedule, R.layout.sp_own_dialog_schedule_list, 2, 0, metrics.widthPixels, metrics.heightPixels, fragment.getFragmentManager());
                break;
            case 3:
                DialogHelper.showMenuTitledLayout(this, R.string.sp_wednesday_schedule, R.layout.sp_own_dialog_schedule_list, 2, 0, metrics.widthPixels, metrics.heightPixels, fragment.getFragmentManager());
                break;
            case 4:
                DialogHelper.showMenuTitledLayout(this, R.string.sp_thursday_schedule, R.layout.sp_own_dialog_schedule_list, 2, 0, metrics.widthPixels, metrics.heightPixels, fragment.getFragmentManager());
                break;
            case 5:
                DialogHelper.showMenuTitledLayout(this, R.string.sp_friday_schedule, R.layout.sp_own_dialog_schedule_list, 2, 0, metrics.widthPixels, metrics.heightPixels, fragment.getFragmentManager());
                break;
            case 7:
                DialogHelper.showMenuTitledLayout(this, R.string.sp_sunday_schedule, R.layout.sp_own_dialog_schedule_list, 2, 0, metrics.widthPixels, metrics.heightPixels, fragment.getFragmentManager());
                break;
            default:
                DialogHelper.showMenuTitledLayout(this, R.string.sp_saturday_schedule, R.layout.sp_own_dialog_schedule_list, 2, 0, metrics.widthPixels, metrics.heightPixels, fragment.getFragmentManager());
                break;
        }
    }

    @Override
    public void onDialogResult(String tag, Dialog dialog) {
        // Only a result tagged "menu" fills the dialog; the list view and error text must both
        // exist in the dialog layout.
        if (tag.equals("menu")) {
            ListView _schedule_list = (ListView) dialog.findViewById(R.id.sp_own_dialog_schedule_list_content);
            TextView _sch_info = (TextView) dialog.findViewById(R.id.sp_own_dialog_schedule_list_error_msg);

            if (scheduleEnabled) {
                _sch_info.setVisibility(View.GONE);
                _schedule_list.setVisibility(View.VISIBLE);
                // Uses scheduleItems from the click that opened this dialog.
                _schedule_list.setAdapter(new ScheduleAdapter(getContext(), 0, scheduleItems, 0));
            } else {
                _schedule_list.setVisibility(View.GONE);
                _sch_info.setVisibility(View.VISIBLE);
                _sch_info.setText(R.string.sp_schedule_disable);
            }
        }
    }

    @Override
    public void onDialogAction(String tag, Dialog dialog, int which) {

    }
}
