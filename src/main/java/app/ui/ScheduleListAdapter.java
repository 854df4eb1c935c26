/*
 * Lists one day's time rules for the schedule settings page and sends changes to the device
 * through PlugJobManager. In list mode 1, a row can slide its settings panel aside to reveal a
 * delete confirmation. Per-position SwipeItem entries track each row's view and open state, and a
 * tap closes any open row before another opens. In other modes, rows show an on/off button that
 * flips the rule's enable flag. Deleting or toggling edits the day's rules through ScheduleUtil,
 * merges the day, then builds and sends job 12 as JSON, using a different request builder when the
 * device model contains the V3 string.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garmetra.edismart.R;
import com.garmetra.edismart.smartplug.page.ScheduleSettingPage;

import adapter.StableIdAdapter;
import app.data.AppLog;
import app.data.DeviceConfig;
import app.data.TimeRule;
import app.net.json.JsonCodec;
import app.util2.AppUtil;
import app.util2.PlugJobManager;
import app.util2.ScheduleUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ScheduleListAdapter extends StableIdAdapter<TimeRule> {
    /**
     * Builds the request strings and sends them to the device for both delete and toggle.
     */
    private PlugJobManager cgiManager;
    private Context context = null;
    private ArrayList<TimeRule> schedules = null;
    private LayoutInflater inflater = null;
    private ScheduleActionListener listener;
    /**
     * Indexed like schedules. resetSwipeItems fills it with closed, view-less entries, and getView
     * replaces or appends the entry for each row it builds.
     */
    private ArrayList<SwipeItem> swipeItems = new ArrayList<SwipeItem>();
    /**
     * Both stay -1 until the first global layout of a delete confirmation records its width and
     * left edge; the slide methods compare panel positions against them.
     */
    private int confirmWidth = -1;
    private int confirmLeft = -1;
    /**
     * False by default, so rows render gray until enableEditing is called.
     */
    private boolean selectable;
    /**
     * Day key passed to ScheduleUtil for rule lookup, removal, merging and packet building.
     */
    private int day;
    /**
     * Recorded from the delete confirmation view just before a closed row opens.
     */
    private float confirmBottom;
    private float confirmTop;

    /**
     * onDelete fires after the rule is removed locally but before the request is sent.
     * onPowerToggle receives the enable state as it was before the flip.
     */
    public interface ScheduleActionListener {
        void onDelete(TimeRule schedule);
        void onPowerToggle(TimeRule schedule, boolean enabled);
    }

    public void setOnScheduleActionListener(ScheduleActionListener listener) {
        this.listener = listener;
    }

    public ScheduleListAdapter(Context ctx, int textViewResourceId, ArrayList<TimeRule> _schedules, int day, PlugJobManager plugCgiManager) {
        this.context = ctx;
        schedules = _schedules;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.day = day;
        cgiManager = plugCgiManager;

        // Registers each initial rule with StableIdAdapter so getItemId can return a stable id for
        // it.
        for (int n = 0; n < schedules.size(); n++)
            addStableId(schedules.get(n));
    }

    /**
     * Drops all swipe state without animating. Each rule gets a closed entry with no view, and a
     * null list leaves swipeItems empty.
     */
    public void resetSwipeItems() {
        swipeItems.clear();
        if (schedules == null) {
            return;
        }
        for (int index = 0; index < schedules.size(); index++) {
           swipeItems.add(new SwipeItem(null, false));
        }
    }

    @Override
    public int getCount() {
        return schedules.size();
    }

    @Override
    public TimeRule getItem(int arg0) {
        return schedules.get(arg0);
    }

    @Override
    public long getItemId(int position) {
        // Defers to StableIdAdapter, which maps the item to the id registered in the constructor.
        return super.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(final int position, View v, ViewGroup viewG) {
        SwipeItem _schViewObj = null;

        // Reuses the existing entry for this position so its open flag survives a rebuild; every
        // branch still inflates a fresh row view.
        if(position < swipeItems.size()) {
            try {
                _schViewObj = swipeItems.get(position);
            } catch (IndexOutOfBoundsException e) {}

            if(_schViewObj.getItemView() != null) {
                v = inflater.inflate(R.layout.sp_schedule_setting_list_content, null);
            } else {
                v = inflater.inflate(R.layout.sp_schedule_setting_list_content, null);
            }
        } else {
            v = inflater.inflate(R.layout.sp_schedule_setting_list_content, null);
        }

        TimeRule info = schedules.get(position);
        final long _start_time = info.getStartTime();
        final long _end_time = info.getEndTime();
        final int _rule_index = info.getIndex();
        final boolean _enable = info.isRuleEnable();
        final View _settings = v.findViewById(R.id.sp_schedule_setting_list_content_schedule_settings);
        final View _delete_confirm = v.findViewById(R.id.sp_schedule_setting_list_content_confirm_delete_schedule);
        final ImageButton _schedule_onoff = (ImageButton)v.findViewById(R.id.sp_schedule_setting_list_content_schedule_onoff);
        final ImageButton _schedule_delete = (ImageButton)v.findViewById(R.id.sp_schedule_setting_list_content_delete_schedule);
        final TextView _schedule_start = (TextView)v.findViewById(R.id.sp_schedule_setting_list_content_schedule_start);
        final TextView _schedule_end = (TextView)v.findViewById(R.id.sp_schedule_setting_list_content_schedule_end);

        // list mode 1: rows show the delete controls
        if(ScheduleSettingPage.getListMode() == 1) {
            v.setEnabled(true);
            _delete_confirm.setVisibility(View.VISIBLE);
            _schedule_delete.setVisibility(View.VISIBLE);
            _schedule_delete.setEnabled(true);
            _settings.setVisibility(View.VISIBLE);
            _schedule_onoff.setVisibility(View.GONE);
            _schedule_onoff.setEnabled(false);

        } else {
            // Outside delete mode the row is disabled, the swipe controls are hidden, and only the
            // on/off button is active.
            v.setEnabled(false);
            _settings.setVisibility(View.GONE);
            _delete_confirm.setVisibility(View.GONE);
            _schedule_delete.setVisibility(View.GONE);
            _schedule_delete.setEnabled(false);
            _schedule_onoff.setVisibility(View.VISIBLE);
            _schedule_onoff.setEnabled(true);
        }

        String _startS = context.getString(R.string.sp_start_time)+ " ";
        String _endS = context.getString(R.string.sp_end_time)+ " ";
        // Start and end are epoch millis formatted in the device's default time zone, matching the
        // Calendar used below.
        SimpleDateFormat _simple = new SimpleDateFormat("HH:mm");
        _schedule_start.setText(_startS + _simple.format(new Date(_start_time)));
        Calendar _enddate = Calendar.getInstance();
        _enddate.setTimeInMillis(_end_time);
        // A midnight end is shown as 24:00, so a rule from 08:00 to 00:00 reads as ending at 24:00
        // rather than at 00:00.
        if(_enddate.get(Calendar.HOUR_OF_DAY) == 0 && _enddate.get(Calendar.MINUTE) == 0) {
            _schedule_end.setText(_endS + "24:00");
        } else {
            _schedule_end.setText(_endS + _simple.format(new Date(_end_time)));
        }

        if(ScheduleSettingPage.getListMode() == 1) {
            // On press, if any row is open, the tap only closes it. Otherwise it opens the next
            // page and stores this rule in DeviceConfig.selectedRule, disabling the panel while
            // doing so. Returning true consumes the gesture.
            _settings.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View buttonview, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if(getOpenItemIndex() >= 0) {
                            closeOpenItems();
                        } else {
                            buttonview.setEnabled(false);
                            closeOpenItems();
                            AppUtil.sendNextPage(context, 1);
                            DeviceConfig.getInstance().selectedRule = info;
                            buttonview.setEnabled(true);
                        }
                        return true;
                    }
                    return false;
                }
            });

            // Records the confirmation's size once layout gives it a nonzero width and height,
            // then removes itself so later layouts don't overwrite the values. Every row built in
            // mode 1 adds one, so the last row measured sets the shared fields.
            ViewTreeObserver vto = _delete_confirm.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (_delete_confirm.getWidth() == 0 || _delete_confirm.getHeight() == 0)
                        return;
                    confirmWidth = _delete_confirm.getWidth();
                    confirmLeft = _delete_confirm.getLeft();

                    ViewTreeObserver obs = _delete_confirm.getViewTreeObserver();
                    obs.removeGlobalOnLayoutListener(this);
                }
            });

            // On release, the handler first closes any open row, then toggles this row unless it
            // was the one open. Tapping the open row's button therefore only closes it. Returning
            // false lets the event continue to other handlers.
            _schedule_delete.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View buttonview, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        int openView = getOpenItemIndex();

                        if (openView >= 0)
                            closeOpenItems();

                        if (openView != position) {
                            try {
                                SwipeItem obj = swipeItems.get(position);
                                boolean isScrollRight = obj.isOpen();
                                if (!isScrollRight) {
                                    // Captured only when this row is about to open, before it
                                    // moves.
                                    confirmBottom = _delete_confirm.getBottom();
                                    confirmTop = _delete_confirm.getTop();
                                }
                                obj.animate();
                            } catch (IndexOutOfBoundsException | NullPointerException e) {
                            }
                        }
                    }
                    return false;
                }
            });

            // Removes and merges the rule locally, notifies the listener, then pushes the
            // schedule. V3 models get buildScheduleRequest JSON through setSchedule; others get a
            // weekly request through buildSetRequest and sendJob, both as job 12.
            _delete_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View buttonview) {
                    deleteSchedule(info);
                    if(listener != null)
                        listener.onDelete(info);
                    if(DeviceConfig.getInstance().model.contains("SP-2101W_V3")) {
                        String strJSON = JsonCodec.toJson(ScheduleUtil.buildScheduleRequest(cgiManager));
                        cgiManager.setSchedule(12, strJSON, 0);
                    } else {
                        String strJSON = cgiManager.buildSetRequest(ScheduleUtil.buildWeeklyRequest());
                        cgiManager.sendJob(12, strJSON, 0);
                    }
                }
            });
        } else {

            if (_enable)
                _schedule_onoff.setImageResource(R.drawable.m_on);
            else
                _schedule_onoff.setImageResource(R.drawable.m_off);

            // Captures the row's index and state for the click. togglePower rereads the live rule
            // by index, and the captured state is used only for logging.
            final int _rule_index1 = _rule_index;
            final boolean _enable1 = _enable;
            final ScheduleListAdapter e_ = this;
            _schedule_onoff.setOnClickListener(view -> e_.togglePower(_rule_index1, _enable1, view));
        }

        // Rows are drawn active only when the rule is enabled and editing is on; otherwise they
        // are grayed out.
        if(_enable && selectable) {
            v.setBackgroundColor(context.getResources().getColor(R.color.item_bg));
            _settings.setBackgroundColor(context.getResources().getColor(R.color.item_bg));
            _schedule_start.setTextColor(Color.BLACK);
            _schedule_end.setTextColor(Color.BLACK);
        } else {
            v.setBackgroundColor(context.getResources().getColor(R.color.my_gray_75));
            _settings.setBackgroundColor(context.getResources().getColor(R.color.my_gray_75));
            _schedule_start.setTextColor(context.getResources().getColor(R.color.my_gray));
            _schedule_end.setTextColor(context.getResources().getColor(R.color.my_gray));
        }

        // Stores the new view in this position's entry so later slides act on the row on screen.
        // If position is past the list's end, set throws and the view is appended instead; e.g.
        // with swipeItems empty, getView(0) has no entry, set(0) fails, and add creates entry 0.
        if(_schViewObj != null) {
            try {
                _schViewObj.setItemView(v);
                swipeItems.set(position, _schViewObj);
                return v;
            } catch (IndexOutOfBoundsException e) {
            }
        } else {
            try {
                swipeItems.set(position, new SwipeItem(v, false));
                return v;
            } catch (IndexOutOfBoundsException e) {
            }
        }

        swipeItems.add(new SwipeItem(v, false));
        return v;
    }

    /**
     * Disables the button and shows the intermediate m_onoff image, flips the rule's enable flag,
     * merges the day, and sends job 12. V3 models get the full schedule JSON, while others get
     * only this day's packet through buildSetRequestAlt. The button is re-enabled at the end, but
     * its image is not reset in this method.
     */
    private void togglePower(int _rule_index, boolean _enable, View _view) {
        _view.setEnabled(false);
        ((ImageButton)_view).setImageResource(R.drawable.m_onoff);
        // Uses the rule's getIndex value as the position in the day's current rule list.
        TimeRule _update_info = ScheduleUtil.getDayRules(day).get(_rule_index);
        TimeRule _old_info = new TimeRule(
                _update_info.getStartTime(), _update_info.getEndTime(), _update_info.isRuleEnable());
        boolean _power = _update_info.isRuleEnable();
        if (listener != null) listener.onPowerToggle(_update_info, _power);
        _update_info.setRuleEnable(!_power);
        ScheduleUtil.mergeDay(day);
        AppLog.debug("_schedule_onoff _power="+_power);
        if(DeviceConfig.getInstance().model.contains("SP-2101W_V3")) {
            String strJSON = JsonCodec.toJson(ScheduleUtil.buildScheduleRequest(cgiManager));
            AppLog.debug("JOB_SET_SCHEDULE_SINGLE V3 rule enable=" + _enable + "\n, json=" + strJSON);
            cgiManager.setSchedule(12, strJSON, 0);
        } else {
            String strJSON = cgiManager.buildSetRequestAlt(ScheduleUtil.buildDayPacket(day));
            AppLog.debug("JOB_SET_SCHEDULE_SINGLE rule enable=" + _enable + "\n, json=" + strJSON);
            cgiManager.sendJob(12, strJSON, 0);
        }
        _view.setEnabled(true);
    }

    /**
     * Queues a closing slide for each open entry and reports whether any were open. The open flag
     * flips only when the queued toggle runs on the main looper, so isOpen can still read true
     * right after this returns.
     */
    public boolean closeOpenItems() {
        boolean isAnyMove = false;
        if (swipeItems == null)
            return isAnyMove;

        SwipeItem schduleview;
        for (int count = 0; count < swipeItems.size(); count++) {
            schduleview = swipeItems.get(count);
            if (schduleview.isOpen()) {
                schduleview.animate();
                isAnyMove = true;
            }
        }

        return isAnyMove;
    }

    public void disableEditing() {
        selectable = false;
    }

    public void enableEditing() {
        selectable = true;
    }

    /**
     * Merges the day right after removal so the requests built next reflect the deletion.
     */
    private void deleteSchedule(TimeRule scheduleInformation) {
        ScheduleUtil.removeRule(day, scheduleInformation);
        ScheduleUtil.mergeDay(day);
    }

    /**
     * Swipe state for one row: its current view, whether the delete confirmation is revealed, and
     * whether a slide is running. animate queues a toggle on the main thread instead of toggling
     * directly.
     */
    private class SwipeItem {
        private View itemView;
        private boolean open;
        private boolean animating;
        private int retryCount;
        public Handler handler = new Handler(Looper.getMainLooper());
        // waits for a running slide to finish before toggling, giving up after a few retries
        private Runnable checkRunnable = new Runnable() {
            @Override
            public void run() {
                // animate resets retryCount to 0, so a busy row is rechecked six times, 300 ms
                // apart (about 1.8 s in all), before the toggle is dropped without changing the
                // open flag.
                if (retryCount > 5) {
                    return;
                }
                if (animating) {
                    handler.postDelayed(this, 300);
                    retryCount++;
                    return;
                }
                toggle();
            }
        };

        public SwipeItem(View view, boolean show) {
            itemView = view;
            open = show;
        }

        public boolean isOpen() {
            return open;
        }

        public View getItemView() {
            return itemView;
        }

        public void setItemView(View view) {
            itemView = view;
        }

        /**
         * An open row slides its settings panel back left, and a closed one slides it right. The
         * flag flips even when the slide returns early because the panel already sits at its
         * target.
         */
        private void toggle() {
            if (itemView == null)
                return;
            View _settings = itemView.findViewById(R.id.sp_schedule_setting_list_content_schedule_settings);
            View _delete = itemView.findViewById(R.id.sp_schedule_setting_list_content_confirm_delete_schedule);
            if (open) {
                slideLeft(_settings, _delete);
                open = false;
            } else {
                slideRight(_settings, _delete);
                open = true;
            }
        }

        public void animate() {
            retryCount = 0;
            handler.post(checkRunnable);
        }

        /**
         * Moves the settings panel right by its width minus one, uncovering the confirmation. The
         * early return treats confirmLeft + confirmWidth - 1 as the parked position; e.g.
         * confirmLeft 0 and confirmWidth 300 means a panel at left 299 is already open.
         */
        private void slideRight(final View hiddenview, final View showView) {
            final int left = hiddenview.getLeft();
            if (hiddenview.getLeft() == (confirmLeft + confirmWidth - 1))
                return;
            animating = true;
            // TranslateAnimation only moves the drawing, so the listener calls layout to place the
            // view, and its touch area follows.
            TranslateAnimation _anim = new TranslateAnimation(0, hiddenview.getWidth()-1, 0, 0);
            _anim.setDuration(200);
            _anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Normally the panel is still at its starting left here and nothing happens;
                    // if it has already moved, it is snapped to the final bounds at once.
                    if (hiddenview.getLeft() == left)
                        return;
                    int top = hiddenview.getTop();
                    int width = hiddenview.getWidth();
                    int height = hiddenview.getHeight();
                    hiddenview.clearAnimation();
                    // Final bounds are shifted right by width - 1; e.g. left 0 and width 300 give
                    // 299 to 599.
                    hiddenview.layout(left+width-1, top, left+width*2-1, top+height);
                    // Disabling the panel lets taps reach the confirmation underneath.
                    hiddenview.setEnabled(false);
                    showView.setEnabled(true);
                    itemView.invalidate();
                    // Clearing the flag lets a waiting checkRunnable carry out its toggle.
                    animating = false;
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    int top = hiddenview.getTop();
                    int width = hiddenview.getWidth();
                    int height = hiddenview.getHeight();
                    hiddenview.clearAnimation();
                    hiddenview.layout(left+width-1, top, left+width*2-1, top+height);
                    hiddenview.setEnabled(false);
                    showView.setEnabled(true);
                    itemView.invalidate();
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            hiddenview.startAnimation(_anim);
        }

        /**
         * The first argument is the settings panel being moved back, and the second is the
         * confirmation it covers again. The early return fires when the panel already sits at the
         * confirmation's left edge.
         */
        private void slideLeft(final View showView, final View hiddenview) {
            final int left = showView.getLeft();
            if (left == confirmLeft)
                return;
            animating = true;
            TranslateAnimation _anim = new TranslateAnimation(0, -showView.getWidth()+1, 0, 0);
            _anim.setDuration(200);
            _anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (showView.getLeft() == left)
                        return;
                    int top = showView.getTop();
                    int width = showView.getWidth();
                    int height = showView.getHeight();
                    showView.clearAnimation();
                    // Final bounds are shifted left by width - 1; e.g. left 299 and width 300 give
                    // 0 to 300.
                    showView.layout(left-width+1, top, left+1, top+height);
                    hiddenview.setEnabled(false);
                    showView.setEnabled(true);
                    itemView.invalidate();
                    animating = false;
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    int top = showView.getTop();
                    int width = showView.getWidth();
                    int height = showView.getHeight();
                    showView.clearAnimation();
                    showView.layout(left-width+1, top, left+1, top+height);
                    hiddenview.setEnabled(false);
                    showView.setEnabled(true);
                    itemView.invalidate();
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            showView.startAnimation(_anim);
        }

    }

    /**
     * Returns the lowest position whose entry is flagged open, or -1 if none is. A row whose close
     * is still queued counts as open.
     */
    public int getOpenItemIndex() {
        if (swipeItems == null)
            return -1;

        for (int count = 0; count < swipeItems.size(); count++) {
            if (swipeItems.get(count).isOpen())
                return count;
        }

        return -1;
    }
}
