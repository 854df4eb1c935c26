/*
 * Lets the user set a start and end time and pick weekdays for a time rule, either editing one
 * rule (mode 1) or adding a new one, then writes the result into the day rules kept by
 * ScheduleUtil and sends the schedule through the host's device driver. The constructor seeds the
 * times from the given rule or from the next hour, bindViews fills the screen, and onClick and
 * onTimeSet keep the hour, minute and day-selection fields current. onStart calls validate, which
 * requires a chosen day and a start before the end, then saveRule and checkOverlaps merge the
 * chosen period with each selected day's enabled rules that it touches. applySchedule, or
 * onDialogAction after the merge dialog, rebuilds those days and calls sendSchedule, while
 * setScheduleFailed restores each day from the rule lists recorded during the overlap pass.
 */
package com.garmetra.edismart.smartplug.page;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmetra.edismart.R;
import com.garmetra.edismart.smartplug.picker.time.TimePickerFragment;

import app.data.AppLog;
import app.data.DeviceConfig;
import app.data.TimeRule;
import app.dialog.DialogActionCallback;
import app.dialog.DialogResultListener;
import app.dialog.MainFragment2;
import app.net.json.JsonCodec;
import app.util2.AppUtil;
import app.util2.DialogHelper;
import app.util2.ScheduleUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Registers itself as the click, dialog and time-picker listener, so every user action on this
 * page comes back through onClick, onDialogAction and onTimeSet.
 */
public class ScheduleSettingsDetailPage extends BasePage implements View.OnClickListener, DialogResultListener, DialogActionCallback, TimePickerFragment.OnTimeSetListener {
    /**
     * Supplies the fragment manager for dialogs and pickers, the title and toolbar buttons, and
     * the device driver that sendSchedule writes to.
     */
    private MainFragment2 host;
    
    /**
     * 1 means edit: the repeat section is hidden, the title reads edit, and saveRule rewrites the
     * rule in place; any other value adds a rule to the selected days.
     */
    private int mode;
    /**
     * A separate TimeRule built from the incoming rule's values at construction, so it keeps the
     * times from before editing and is handed to ScheduleUtil.replaceRule beside the edited rule.
     */
    private TimeRule originalRule;
    /**
     * The incoming rule object itself when one is given, so saveRule's setters change that same
     * object; otherwise a default rule for the next hour.
     */
    private TimeRule ruleInfo;
    /**
     * Day the page was opened for, 1 to 7 with 1 as Monday, matching the Monday-first order of
     * dayButtonIds; values outside that range preselect nothing.
     */
    private int day;
    
    private Button startTimeButton;
    private Button endTimeButton;
    private RelativeLayout dayLayout;
    private TextView repeatTitle;
    
    /**
     * Times in effect for the save, as hour and minute; endHour may be 24 with endMinute 0 to mean
     * the end of the day, so 24:00 still compares after any start.
     */
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;
    /**
     * Enable flag given to every rule this page creates or edits; nothing in this class assigns it
     * after its initial true.
     */
    private boolean enabled = true;
    
    /**
     * Start and end read from ruleInfo once by loadTimes; the time pickers always open at these,
     * not at the last chosen time.
     */
    private int initStartHour;
    private int initStartMinute;
    private int initEndHour;
    private int initEndMinute;
    
    // merge
    private ArrayList<TimeRule> sunNewRules = new ArrayList<TimeRule>();
    /**
     * With sunNewRules above, one replacement list per day built by checkOverlaps: every rule that
     * is kept plus a single merged rule, written back when the day had an overlap.
     */
    private ArrayList<TimeRule> monNewRules = new ArrayList<TimeRule>();
    private ArrayList<TimeRule> tueNewRules = new ArrayList<TimeRule>();
    private ArrayList<TimeRule> wedNewRules = new ArrayList<TimeRule>();
    private ArrayList<TimeRule> thuNewRules = new ArrayList<TimeRule>();
    private ArrayList<TimeRule> friNewRules = new ArrayList<TimeRule>();
    private ArrayList<TimeRule> satNewRules = new ArrayList<TimeRule>();
    
    /**
     * One list per day holding every rule the day had when checkOverlaps ran, overlapping or not;
     * showMergeDialog lists them and setScheduleFailed writes them back.
     */
    private ArrayList<TimeRule> sunRemovedRules = new ArrayList<TimeRule>();
    private ArrayList<TimeRule> monRemovedRules = new ArrayList<TimeRule>();
    private ArrayList<TimeRule> tueRemovedRules = new ArrayList<TimeRule>();
    private ArrayList<TimeRule> wedRemovedRules = new ArrayList<TimeRule>();
    private ArrayList<TimeRule> thuRemovedRules = new ArrayList<TimeRule>();
    private ArrayList<TimeRule> friRemovedRules = new ArrayList<TimeRule>();
    private ArrayList<TimeRule> satRemovedRules = new ArrayList<TimeRule>();
    
    /**
     * 1 marks a day that the save writes to, index 0 Monday to 6 Sunday; set by selectDay, by
     * countSelectedDays with mode true and by applyEveryToDays.
     */
    private int[] dayFlags = new int[7];
    /**
     * Allocated fresh by each checkOverlaps run, so it is null until the first one; true for a day
     * whose new period touched at least one enabled rule.
     */
    private boolean[] overlapFlags;
    
    /**
     * Seven day buttons Monday first, then the every-day button at index 7; this order fixes the
     * meaning of the indices in dayButtons and dayChecked.
     */
    private int[] dayButtonIds = {
        R.id.sp_schedule_setting_detail_mon,
        R.id.sp_schedule_setting_detail_tue,
        R.id.sp_schedule_setting_detail_wed,
        R.id.sp_schedule_setting_detail_thu,
        R.id.sp_schedule_setting_detail_fri,
        R.id.sp_schedule_setting_detail_sat,
        R.id.sp_schedule_setting_detail_sun,
        R.id.sp_schedule_setting_detail_every
    };
    /**
     * Eight, counting the every-day button, so loops that mean only the seven days use dayCount -
     * 1.
     */
    private int dayCount = dayButtonIds.length;
    private Button[] dayButtons = new Button[dayCount];
    /**
     * Selection state per button, index 7 for every day; the click handlers keep it in step with
     * dayFlags.
     */
    private boolean[] dayChecked = new boolean[dayCount];
    
    
    /**
     * Needs host attached to an activity, since its application context builds the view; a null
     * info gives a new rule running from now to one hour later.
     */
    public ScheduleSettingsDetailPage(MainFragment2 host, TimeRule info, int mode, int day) {
        super(host.getActivity().getApplicationContext());
        this.host = host;
        
        // Default period: now to the same minute one hour later, of which loadTimes and bindViews
        // read only the hour and minute.
        long _Stime = System.currentTimeMillis();
        
        Calendar _c = Calendar.getInstance();
        _c.setTimeInMillis(_Stime);
        int shours = _c.get(Calendar.HOUR_OF_DAY);
        _c.set(Calendar.HOUR_OF_DAY, shours+1);
        long _Etime = _c.getTimeInMillis();
        
        // the hour wrapped past midnight, so end at 23:59 instead
        int ehours = _c.get(Calendar.HOUR_OF_DAY);
        // Example: at 23:20 the lenient calendar turns hour 24 into 0 of the next day, so 23 > 0
        // and the end becomes 23:59; at 14:20 the end is simply 15:20.
        if(shours > ehours) {
            _c.set(Calendar.HOUR_OF_DAY, 23);
            _c.set(Calendar.MINUTE, 59);
            _Etime = _c.getTimeInMillis();
        }
        this.mode = mode;
        this.originalRule = (info != null ? new TimeRule(info.getStartTime(), info.getEndTime(), info.isRuleEnable()) : new TimeRule(_Stime, _Etime, true));
        this.ruleInfo = (info == null ? new TimeRule(_Stime, _Etime, true) : info);
        this.day = day;
        
        // Runs before init so bindViews already paints the preselected day button and dayFlags
        // already holds that day.
        selectDay(day);
        
        init();
    }
    
    
    private void init() {
        loadTimes();
        bindViews();
    }
    
    /**
     * Fixes the picker defaults from ruleInfo's hour and minute in the default time zone; later
     * picker choices do not change them.
     */
    public void loadTimes() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ruleInfo.getStartTime());
        initStartHour = calendar.get(Calendar.HOUR_OF_DAY);
        initStartMinute = calendar.get(Calendar.MINUTE);
        
        calendar.setTimeInMillis(ruleInfo.getEndTime());
        initEndHour = calendar.get(Calendar.HOUR_OF_DAY);
        initEndMinute = calendar.get(Calendar.MINUTE);
    }
    
    public void bindViews() {
        // Inflates the layout into this page, which must happen before any findViewById below.
        LayoutInflater.from(getContext()).inflate(R.layout.sp_schedule_setting_detail_page, this, true);
        
        startTimeButton = (Button) findViewById(R.id.sp_schedule_setting_detail_start_time);
        endTimeButton = (Button) findViewById(R.id.sp_schedule_setting_detail_end_time);
        dayLayout = (RelativeLayout) findViewById(R.id.sp_schedule_setting_detail_day_body);
        repeatTitle = (TextView) findViewById(R.id.sp_schedule_setting_repeat_title);
        
        startTimeButton.setOnClickListener(this);
        startTimeButton.setFocusableInTouchMode(true);
        endTimeButton.setOnClickListener(this);
        endTimeButton.setFocusableInTouchMode(true);
        
        // Edit mode works on the single day it was opened for, so the repeat title and day picker
        // are hidden and dayFlags keeps only that day.
        if(mode == 1) {
            repeatTitle.setVisibility(View.GONE);
            dayLayout.setVisibility(View.GONE);
        } else {
            repeatTitle.setVisibility(View.VISIBLE);
            dayLayout.setVisibility(View.VISIBLE);
        }
        
        // listener
        for(int i=0;i<dayCount;i++) {
            dayButtons[i] = (Button) findViewById(dayButtonIds[i]);
            dayButtons[i].setOnClickListener(this);
            // When the list page is in mode 1 the day buttons still get the listener but cannot be
            // clicked.
            if(ScheduleSettingPage.getListMode() == 1) {
                dayButtons[i].setClickable(false);
            }
            // Only checked buttons are painted here; unchecked ones keep the layout's background.
            if(dayChecked[i]) {
                dayButtons[i].setBackgroundColor(getResources().getColor(R.color.item_bg));
            }
        }
        
        // load data
        TimeRule s = ruleInfo;
        if(s != null) {
            long _start = s.getStartTime();
            long _end = ruleInfo.getEndTime();

            SimpleDateFormat _simple = new SimpleDateFormat("HH:mm");
            startTimeButton.setText(_simple.format(new Date(_start)));
            
            Calendar _c = Calendar.getInstance();
            _c.setTimeInMillis(_end);
            
            // A stored end of 00:00 is shown as 24:00, meaning the end of the same day rather than
            // its start.
            if(_c.get(Calendar.HOUR_OF_DAY) == 0 && _c.get(Calendar.MINUTE) == 0) {
                endTimeButton.setText("24:00");
            } else {
                endTimeButton.setText(_simple.format(new Date(_end)));
            }

            _c.setTimeInMillis(_start);
            startHour = _c.get(Calendar.HOUR_OF_DAY);
            startMinute = _c.get(Calendar.MINUTE);
            
            _c.setTimeInMillis(_end);
            endHour = _c.get(Calendar.HOUR_OF_DAY);
            endMinute = _c.get(Calendar.MINUTE);
            
            // Turns that 00:00 end into hour 24 so the start-before-end check in validate passes
            // for a period running to midnight.
            normalizeEndTime();
        }
    }

    
    @Override
    public void refresh() {
    }

    
    @Override
    public void onStart() {
        // Saving starts here: validate shows an error dialog or goes on to saveRule.
        validate();
    }

    
    @Override
    public void onStop() {
    }

    
    @Override
    public void onBack() {
        // Leaving the page is left to whatever receives this broadcast action.
        AppUtil.sendBroadcastAction(getContext(), "com.garmetra.airbox.smartplug.mainframe.action.previous");
    }
    
    
    @Override
    public void setTitle() {
        if(mode == 1) {
            AppUtil.fadeTextResource(host.titleText, R.string.sp_edit_schedule); 
        } else {
            AppUtil.fadeTextResource(host.titleText, R.string.sp_add_schedule);
        }
    }

    
    @Override
    public void setBtnStyle(int mode) {
        AppUtil.updateButtonImage(host.leftButton, R.drawable.m_back, 0, mode);
        AppUtil.updateButtonImage(host.rightButton, R.drawable.sp_save, 0, mode);
        // Passes View.GONE for the edit button while keeping its current image; the other two get
        // the back and save icons.
        AppUtil.updateButtonImage(
            host.editButton,
            host.editButton.getImageResource(), View.GONE, mode);
    } 
    
    
    /**
     * Marks both dayChecked and dayFlags at index day - 1 for day 1 to 7; any other value leaves
     * every day unmarked, so validate reports that no day is chosen unless days are picked on
     * screen.
     */
    private void selectDay(int day) {
        switch (day) {
            case 1: {
                dayChecked[day-1] = true;
                dayFlags[day-1] = 1;
            }
            break;
            case 2: {
                dayChecked[day-1] = true;
                dayFlags[day-1] = 1;
            }
            break;
            case 3: {
                dayChecked[day-1] = true;
                dayFlags[day-1] = 1;
            }
            break;
            case 4: {
                dayChecked[day-1] = true;
                dayFlags[day-1] = 1;
            }
            break;
            case 5: {
                dayChecked[day-1] = true;
                dayFlags[day-1] = 1;
            }
            break;
            case 6: {
                dayChecked[day-1] = true;
                dayFlags[day-1] = 1;
            }
            break;
            case 7: {
                dayChecked[day-1] = true;
                dayFlags[day-1] = 1;
            }
            break;
            default:
            break;
        }
    }
    
    // Updates the "every day" button after a single day was toggled
    private void toggleDay(View _view, boolean _check) {
        // Called after the tapped day's flag was flipped; counting with mode true also copies the
        // seven day flags into dayFlags, which is what checkOverlaps later reads.
        int check = countSelectedDays(dayCount-1, true);
        // Any day tap while every day is on turns every day off; otherwise, when the tap makes all
        // seven days on, every day is turned on too.
        if(dayChecked[7]) {
            dayButtons[7].setBackgroundColor(-1);//White
            dayChecked[7] = false;
        } else {
            if(check == 7) {
                dayButtons[7].setBackgroundColor(getResources().getColor(R.color.item_bg));
                dayChecked[7] = true;
            }
        }
        _view.setBackgroundColor(_check == true ? getResources().getColor(R.color.item_bg) : -1);
    }
    
    // An end of 00:00 means the end of the day
    private void normalizeEndTime() {
        // Example: 00:00 becomes 24:00, which toMillis turns into midnight at the end of today
        // through the calendar's rollover.
        if(endHour == 0 && endMinute == 0) {
            endHour = 24;
        }
    }
    
    public int getDay() {
        return day;
    }
    
    /**
     * Today's date at the chosen hour and minute; getEndTime lands on tomorrow's midnight when
     * endHour is 24.
     */
    public long getStartTime() {
        return toMillis(startHour, startMinute);
    }
    
    public long getEndTime() {
        return toMillis(endHour, endMinute);
    }
    
    public void validate() {
        // Counts all eight buttons without touching dayFlags; zero means no day is chosen and
        // nothing is saved.
        if(countSelectedDays(dayCount, false) == 0) {
            DialogHelper.showMessageDialog(
                null,
                R.string.dialog_setup_failed_title,
                R.string.failed_no_schedule_choose,
                host.getFragmentManager());
            return;
        }
        
        // Start must be strictly earlier: 10:00 to 10:00 fails, while 23:00 to 24:00 passes
        // because the end hour is 24.
        if(startHour < endHour || (startHour == endHour && startMinute < endMinute)) {
            boolean show_merge_dialog = false;
            // Saving from here passes false, so applySchedule writes directly and the merge dialog
            // is not shown on this path.
            saveRule(show_merge_dialog);
        } else {
            DialogHelper.showMessageDialog(
                null,
                R.string.dialog_setup_failed_title,
                R.string.failed_setup_schedule,
                host.getFragmentManager());
        }
    }
    
    private void saveRule(boolean dialogcheck) {
        // Edit mode writes the chosen times into ruleInfo and hands it with originalRule to
        // ScheduleUtil.replaceRule for the opened day before the overlap pass.
        if (mode == 1) {
            long _start = toMillis(startHour, startMinute);
            long _end = toMillis(endHour, endMinute);
            
            TimeRule s = ruleInfo;
            if (s == null) {
                ruleInfo = new TimeRule(_start, _end, enabled);
            } else {
                s.setStartTime(_start);
                s.setEndTime(_end);
                s.setRuleEnable(enabled);
            }
            ScheduleUtil.replaceRule(day, ruleInfo, originalRule);
        }
        checkOverlaps(dialogcheck);
    } 
    
    /**
     * checkOverlaps
     */
    private void checkOverlaps(boolean dialogCheck) {
        // For each day in dayFlags, compares the chosen period with every stored rule, builds that
        // day's new and removed lists, and counts the enabled rules it overlaps; the result then
        // goes to applySchedule.
        int length = dayFlags.length;
        int count = 0;
        // Reset on each run so flags from an earlier save do not carry into this one.
        overlapFlags = new boolean[7];
        
        for(int i=0;i<length;i++) {
            if(dayFlags[i] == 1) {
                ArrayList<TimeRule> _list = ScheduleUtil.getDayRules(i+1);
                ArrayList<TimeRule> _new_list = new ArrayList<TimeRule>();
                ArrayList<TimeRule> _del_list = new ArrayList<TimeRule>();
                // Each day gets its own merged rule, which every merge below widens and which is
                // added to the day's new list once.
                TimeRule _new_info = new TimeRule(0L, 0L, enabled);
                // A null list for any selected day ends the whole pass here, so applySchedule is
                // not called and nothing is sent.
                if(_list == null)
                    return;
                
                for(int index=0;index<_list.size();index++) {
                    TimeRule _info = _list.get(index);
                    
                    Calendar _c = Calendar.getInstance();
                    _c.setTimeInMillis(_info.getStartTime());
                    int _startH = _c.get(Calendar.HOUR_OF_DAY);
                    int _startM = _c.get(Calendar.MINUTE);
                    
                    _c.setTimeInMillis(_info.getEndTime());
                    int _endH = _c.get(Calendar.HOUR_OF_DAY);
                    int _endM = _c.get(Calendar.MINUTE);
                    
                    // Compares in minutes of the day: 09:30 is 570.
                    int _start_time = (_startH * 60 + _startM);
                    int _end_time = (_endH * 60 + _endM);
                    
                    // A stored end of 00:00 counts as 1440, the end of the day, matching the 24:00
                    // the page uses.
                    if(_end_time == 0) _end_time = (24 * 60 + 0);
                    
                    int _new_start_time = (startHour * 60 + startMinute);
                    int _new_end_time = (endHour * 60 + endMinute);
                    
                    // When the stored start is before its end this reduces to new start <= old end
                    // and new end >= old start, so touching periods count: 10:00-12:00 against
                    // 12:00-13:00 gives 600 <= 780 and 720 >= 720 and merges, while 08:00-09:00
                    // against 10:00-11:00 fails as 540 < 600.
                    if((_new_start_time <= _start_time || _new_start_time <= _end_time)
                    && (_new_end_time >= _start_time || _new_end_time >= _end_time)) {
                        if(_info.isRuleEnable()) {
                            // The enabled rule is left out of the new list and folded into the
                            // merged rule instead.
                            _del_list.add(_info);
                            
                            int _new_s_h = 0;
                            int _new_s_m = 0;
                            int _new_e_h = 0;
                            int _new_e_m = 0;
                            
                            // Takes the earlier of the two starts, comparing hour first, then
                            // minute.
                            if(startHour > _startH) {
                                _new_s_h = _startH;
                                _new_s_m = _startM;
                            } else if(startHour == _startH) {
                                if(_startM < startMinute) {
                                    _new_s_h = startHour;
                                    _new_s_m = _startM;
                                    
                                } else {
                                    _new_s_h = startHour;
                                    _new_s_m = startMinute;
                                }
                                
                            } else {
                                _new_s_h = startHour;
                                _new_s_m = startMinute;
                            }
                            
                            // If either end is 00:00 the merged end is 24:00; otherwise the later
                            // of the two ends is taken the same way as the start.
                            if((endHour == 0 && endMinute == 0) || (_endH == 0 && _endM == 0)) {
                                _new_e_h = 24;
                                _new_e_m = 0;
                                
                            } else if(endHour < _endH) {
                                _new_e_h = _endH;
                                _new_e_m = _endM;
                                
                            } else if(endHour == _endH) {
                                if(_endM > endMinute) {
                                    _new_e_h = endHour;
                                    _new_e_m = _endM;
                                    
                                } else {
                                    _new_e_h = endHour;
                                    _new_e_m = endMinute;
                                }
                                
                            } else {
                                _new_e_h = endHour;
                                _new_e_m = endMinute;
                            }
                            
                            long _merged_start = toMillis(_new_s_h, _new_s_m);
                            long _merged_end = toMillis(_new_e_h, _new_e_m);
                            // A second overlap on the same day widens the merged rule already in
                            // the list: with new 10:00-12:00 against 09:00-10:30 and 11:30-13:00,
                            // the first gives 09:00-12:00, the second 10:00-13:00, and min and max
                            // make 09:00-13:00.
                            boolean _first_merge = !overlapFlags[i];
                            if(!_first_merge) {
                                _merged_start = Math.min(_merged_start, _new_info.getStartTime());
                                _merged_end = Math.max(_merged_end, _new_info.getEndTime());
                            }
                            _new_info.setStartTime(_merged_start);
                            _new_info.setEndTime(_merged_end);
                            overlapFlags[i] = true;
                            // count is the number of enabled rules overlapped across all selected
                            // days, not the number of days.
                            count++;
                            if(_first_merge) {
                                _new_list.add(_new_info);
                            }
                            
                        } else {
                            // A disabled rule that overlaps is kept as it is, in both lists, and
                            // does not raise count.
                            _del_list.add(_info);
                            _new_list.add(_info);
                        }
                        
                        // Stores the lists by day number, 1 Monday to 7 Sunday; the same list
                        // objects are stored again for each rule, so later additions still show in
                        // the fields.
                        switch(i+1) {
                            case 1:
                                monNewRules = _new_list;
                                monRemovedRules = _del_list;
                            break;
                            
                            case 2:
                                tueNewRules = _new_list;
                                tueRemovedRules = _del_list;
                            break;
                            
                            case 3:
                                wedNewRules = _new_list;
                                wedRemovedRules = _del_list;
                            break;
                            
                            case 4:
                                thuNewRules = _new_list;
                                thuRemovedRules = _del_list;
                            break;
                            
                            case 5:
                                friNewRules = _new_list;
                                friRemovedRules = _del_list;
                            break;
                            
                            case 6:
                                satNewRules = _new_list;
                                satRemovedRules = _del_list;
                            break;
                            
                            case 7:
                                sunNewRules = _new_list;
                                sunRemovedRules = _del_list;
                            break;
                        }
                        continue;
                    }
                    
                    // A rule the period does not touch stays in the day's new list and is also
                    // recorded as removed, so the removed list holds the full day.
                    _del_list.add(_info);
                    _new_list.add(_info);
                    
                    switch(i+1) {
                        case 1:
                            monNewRules = _new_list;
                            monRemovedRules = _del_list;
                            break;
                            
                        case 2:
                            tueNewRules = _new_list;
                            tueRemovedRules = _del_list;
                            break;
                            
                        case 3:
                            wedNewRules = _new_list;
                            wedRemovedRules = _del_list;
                            break;
                            
                        case 4:
                            thuNewRules = _new_list;
                            thuRemovedRules = _del_list;
                            break;
                            
                        case 5:
                            friNewRules = _new_list;
                            friRemovedRules = _del_list;
                            break;
                            
                        case 6:
                            satNewRules = _new_list;
                            satRemovedRules = _del_list;
                            break;
                            
                        case 7:
                            sunNewRules = _new_list;
                            sunRemovedRules = _del_list;
                            break;
                    }
                }
            }
        }
        // length is seven here, the size of dayFlags.
        applySchedule(dialogCheck, length, count);
    }
    
    private void applySchedule(boolean dialogCheck, int length, int count) {
        if(count > 0) {
            // True shows the merge dialog and leaves the writing to onDialogAction's yes button.
            if(dialogCheck) {
                showMergeDialog(count);
                
            } else {
                for(int i=0;i<7;i++) {
                    if(dayFlags[i] == 1) {
                        
                        //Overlap
                        if(overlapFlags[i]) {
                            // The day is rebuilt from its new list, kept rules plus the merged
                            // one, and mergeDay is then called on the result.
                            ScheduleUtil.clearDayRules(i+1);
                            ArrayList<TimeRule> _list;
                            switch(i+1) {
                                case 1:
                                    _list = monNewRules;
                                    break;
                                    
                                case 2:
                                    _list = tueNewRules;
                                    break;
                                    
                                case 3:
                                    _list = wedNewRules;
                                    break;
                                    
                                case 4:
                                    _list = thuNewRules;
                                    break;
                                    
                                case 5:
                                    _list = friNewRules;
                                    break;
                                    
                                case 6:
                                    _list = satNewRules;
                                    break;
                                    
                                case 7:
                                    _list = sunNewRules;
                                    break;
                                    
                                default:
                                    _list = satNewRules;
                                    break;
                            }
                            
                            for(int index=0;index<_list.size();index++) {
                                ScheduleUtil.addRule(i+1, _list.get(index));
                            }
                            ScheduleUtil.mergeDay(i+1);
                            
                        }
                        
                        //Always add
                        else {
                            // A selected day without an overlap gets the chosen period added even
                            // when other days merged; the size is taken before adding so a day
                            // that had no rules is also switched on.
                            int _listsize = ScheduleUtil.getDayRules(i + 1).size();
                            
                            long _start = toMillis(startHour, startMinute);
                            long _end = toMillis(endHour, endMinute);
                            
                            ScheduleUtil.addRule(i+1, new TimeRule(_start, _end, enabled));
                            ScheduleUtil.mergeDay(i+1);
                            
                            if (_listsize == 0) {
                                ScheduleUtil.setDayEnabled(i+1, true);
                            }
                        }
                        
                    }
                }
                
                sendSchedule();
            }
            
        } else {
            //Always Add
            for(int i=0;i<length;i++) {
                // Same add as above for each selected day; sendSchedule then runs once for all of
                // them.
                if(dayFlags[i] == 1) {
                    int _listsize = ScheduleUtil.getDayRules(i + 1).size();
                    
                    long _start = toMillis(startHour, startMinute);
                    long _end = toMillis(endHour, endMinute);
                    
                    ScheduleUtil.addRule(i+1, new TimeRule(_start, _end, enabled));
                    ScheduleUtil.mergeDay(i+1);
                    
                    if (_listsize == 0) {
                        ScheduleUtil.setDayEnabled(i+1, true);
                    }
                }
            }
            sendSchedule();
        }
    }
    
    /**
     * Builds one header line plus one line per overlapping day: the day label, then each rule as
     * start, the R.string.to text and end, joined by " / ", from that day's removed list, which
     * holds all its rules and not only the overlapping ones.
     */
    private void showMergeDialog(int count) {
        Calendar _c = Calendar.getInstance();
        SimpleDateFormat _simple = new SimpleDateFormat("HH:mm");
        ArrayList<String> _arrayMsg = new ArrayList<String>();
        
        _arrayMsg.add(getResources().getString(R.string.sp_overlap_information));
        for(int i=0;i<7;i++) {
            String _value = "";
            
            if(overlapFlags[i]) {
                
                ArrayList<TimeRule> _list;
                switch(i+1) {
                    case 1:
                        _value += "MON : ";
                        _list = monRemovedRules;
                        break;
                        
                    case 2:
                        _value += "TUE : ";
                        _list = tueRemovedRules;
                        break;
                        
                    case 3:
                        _value += "WED : ";
                        _list = wedRemovedRules;
                        break;
                        
                    case 4:
                        _value += "THU : ";
                        _list = thuRemovedRules;
                        break;
                        
                    case 5:
                        _value += "FRI : ";
                        _list = friRemovedRules;
                        break;
                        
                    case 6:
                        _value += "SAT : ";
                        _list = satRemovedRules;
                        break;
                        
                    case 7:
                        _value += "SUN : ";
                        _list = sunRemovedRules;
                        break;
                        
                    default:
                        _value += "SAT : ";
                        _list = satRemovedRules;
                        break;
                }
                
                for(int index=0;index<_list.size();index++) {
                    TimeRule s = _list.get(index);
                    if(index != 0) {
                        _value += " / ";
                    }
                    
                    _c.setTimeInMillis(s.getStartTime());
                    _value += _simple.format(new Date(_c.getTimeInMillis()));
                    
                    _value += " " + getContext().getString(R.string.to) + " ";
                    
                    _c.setTimeInMillis(s.getEndTime());
                    // A 00:00 end prints as 24:00, as on the end button.
                    if(_c.get(Calendar.HOUR_OF_DAY) == 0 && _c.get(Calendar.MINUTE) == 0) {
                        _value += "24:00";
                    }
                    else {
                        _value += _simple.format(new Date(_c.getTimeInMillis()));
                    }
                }
                _arrayMsg.add(_value);
            }
        }
        
        // The answer arrives in onDialogAction, since this page is passed as the listener.
        DialogHelper.showYesNoListDialog(
            this,
            R.string.dialog_merge_title,
            _arrayMsg,
            R.string.m_yes,
            R.string.m_no,
            host.getFragmentManager());
    }
    

    // Today at the given hour and minute
    private long toMillis(int hour, int min) {
        // Only hour and minute are set, so seconds and milliseconds are those of the call time and
        // two calls can differ slightly; hour 24 rolls over to 00:00 of tomorrow under the lenient
        // default calendar.
        Calendar _c = Calendar.getInstance();
        _c.set(Calendar.HOUR_OF_DAY, hour);
        _c.set(Calendar.MINUTE, min);
        return _c.getTimeInMillis();
    }
    
    /**
     * Sums dayChecked over the first length entries; with mode true it also copies them into
     * dayFlags, which has seven slots, so length must then be at most seven.
     */
    private int countSelectedDays(int length, boolean mode) {
        int sum = 0;
        for(int i=0;i<length;i++) {
            sum += AppUtil.booleanToInt(dayChecked[i]);
            if(mode) {
                dayFlags[i] = AppUtil.booleanToInt(dayChecked[i]);
            }
        }
        
        return sum;
    }
    
    /**
     * Sets all seven day flags from the every-day button; the caller updates the matching
     * dayChecked entries afterwards.
     */
    private void applyEveryToDays() {
        for (int i = 0; i < dayCount - 1; i++) {
            dayFlags[i] = AppUtil.booleanToInt(dayChecked[7]);
        }
    }
    
    private void sendSchedule() {
        // Models whose name contains that string get a JSON schedule request through setSchedule;
        // all others get the weekly request built by the driver and sent with sendJob.
        String version = DeviceConfig.getInstance().model;
        if(version.contains("SP-2101W_V3")) {
            String strJSON = JsonCodec.toJson(ScheduleUtil.buildScheduleRequest(host.getDeviceDriver()));
            host.getDeviceDriver().setSchedule(10, strJSON, 0);
        }
        else {
            String strJSON = host.getDeviceDriver().buildSetRequest(ScheduleUtil.buildWeeklyRequest());
            AppLog.log("setSchedule strJSON-->" + strJSON);
            host.getDeviceDriver().sendJob(10, strJSON, 0);
        }
    }
    
    // Restores the day rules as they were before the merge
    public void setScheduleFailed() {
        // For each selected day, clears its rules and re-adds its removed list, the snapshot taken
        // by checkOverlaps; a day that had no stored rules then gets back whatever its list held
        // before.
        for(int i=0;i<7;i++) {
            if(dayFlags[i] == 1) {
                ScheduleUtil.clearDayRules(i+1);
                
                ArrayList<TimeRule> _list;
                switch(i+1) {
                    case 1:
                        _list = monRemovedRules;
                        break;
                        
                    case 2:
                        _list = tueRemovedRules;
                        break;
                        
                    case 3:
                        _list = wedRemovedRules;
                        break;
                        
                    case 4:
                        _list = thuRemovedRules;
                        break;
                        
                    case 5:
                        _list = friRemovedRules;
                        break;
                        
                    case 6:
                        _list = satRemovedRules;
                        break;
                        
                    case 7:
                        _list = sunRemovedRules;
                        break;
                        
                    default:
                        _list = satRemovedRules;
                        break;
                }
                
                for (int index = 0; index < _list.size(); index++) {
                    ScheduleUtil.addRule(i + 1, _list.get(index));
                }
                ScheduleUtil.mergeDay(i + 1);
            }
        }
    } 
    
    
    @Override
    public void onClick(View v) {
        // Picker results come back in onTimeSet under the tags used here; day taps flip one flag
        // and let toggleDay sync the every-day button and dayFlags.
        switch (v.getId()) {
            case R.id.sp_schedule_setting_detail_start_time: {
                // Opens at the times loaded at construction rather than the current choice.
                TimePickerFragment newFragment = TimePickerFragment.newInstance(this, initStartHour, initStartMinute, true);
                newFragment.show(host.getFragmentManager(), "startPicker");
            }
            break;
            
            case R.id.sp_schedule_setting_detail_end_time: {
                TimePickerFragment newFragment = TimePickerFragment.newInstance(this, initEndHour, initEndMinute, true);
                newFragment.show(host.getFragmentManager(), "endPicker");
            }
            break;
            
            case R.id.sp_schedule_setting_detail_mon: {
                dayChecked[0] = !dayChecked[0];
                toggleDay(dayButtons[0], dayChecked[0]);
            }
            break;
            
            case R.id.sp_schedule_setting_detail_tue: {
                dayChecked[1] = !dayChecked[1];
                toggleDay(dayButtons[1], dayChecked[1]);
            }
            break;
            
            case R.id.sp_schedule_setting_detail_wed: {
                dayChecked[2] = !dayChecked[2];
                toggleDay(dayButtons[2], dayChecked[2]);
            }
            break;
            
            case R.id.sp_schedule_setting_detail_thu: {
                dayChecked[3] = !dayChecked[3];
                toggleDay(dayButtons[3], dayChecked[3]);
            }
            break;
            
            case R.id.sp_schedule_setting_detail_fri: {
                dayChecked[4] = !dayChecked[4];
                toggleDay(dayButtons[4], dayChecked[4]);
            }
            break;
            
            case R.id.sp_schedule_setting_detail_sat: {
                dayChecked[5] = !dayChecked[5];
                toggleDay(dayButtons[5], dayChecked[5]);
            }
            break;
            
            case R.id.sp_schedule_setting_detail_sun: {
                dayChecked[6] = !dayChecked[6];
                toggleDay(dayButtons[6], dayChecked[6]);
            }
            break;
            
            case R.id.sp_schedule_setting_detail_every: {
                // Flips every day, copies it into dayFlags first, then gives all eight buttons and
                // dayChecked entries the same state and colour.
                dayChecked[7] = !dayChecked[7];
                applyEveryToDays();
                
                final int _checked = getResources().getColor(R.color.item_bg);
                final int _unchecked = -1;
                
                for(int i=0;i<dayCount;i++) {
                    dayButtons[i].setBackgroundColor((dayChecked[7] ? _checked : _unchecked));
                    dayChecked[i] = dayChecked[7];
                }
            }
            break;
        }
    }

    
    @Override
    public void onDialogAction(String tag, Dialog dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
                // Only the merge dialog's yes applies the save; it repeats the direct-write branch
                // of applySchedule and then sends.
                if(tag.equals("yesno")) {
                    for(int i=0;i<7;i++) {
                        if(dayFlags[i] == 1) {
                            //Overlap
                            if(overlapFlags[i]) {
                                ScheduleUtil.clearDayRules(i+1);
                                ArrayList<TimeRule> _list;
                                switch(i+1) {
                                    case 1:
                                        _list = monNewRules;
                                        break;
                                        
                                    case 2:
                                        _list = tueNewRules;
                                        break;
                                        
                                    case 3:
                                        _list = wedNewRules;
                                        break;
                                        
                                    case 4:
                                        _list = thuNewRules;
                                        break;
                                        
                                    case 5:
                                        _list = friNewRules;
                                        break;
                                        
                                    case 6:
                                        _list = satNewRules;
                                        break;
                                        
                                    case 7:
                                        _list = sunNewRules;
                                        break;
                                        
                                    default:
                                        _list = satNewRules;
                                        break;
                                }
                                
                                for(int index=0;index<_list.size();index++) {
                                    ScheduleUtil.addRule(i+1, _list.get(index));
                                }
                                ScheduleUtil.mergeDay(i+1);
                            }
                            
                            //Always add
                            else {
                                int _listsize = ScheduleUtil.getDayRules(i + 1).size();
                                
                                long _start = toMillis(startHour, startMinute);
                                long _end = toMillis(endHour, endMinute);
                                
                                ScheduleUtil.addRule(i+1, new TimeRule(_start, _end, enabled));
                                ScheduleUtil.mergeDay(i+1);
                                
                                if (_listsize == 0) {
                                    ScheduleUtil.setDayEnabled(i+1, true);
                                }
                            }
                            
                        }
                    }
                    sendSchedule();
                    dialog.cancel();
                }
            }
            break;
            
            case DialogInterface.BUTTON_NEGATIVE: {
                if(tag.equals("yesno")) {
                    
                }
                // No just closes the dialog, so the merge and the new period are not written by
                // this page.
                dialog.cancel();
            }
        }
    }
    
    @Override
    public void onDialogResult(String tag, Dialog dialog) {
        
    } 
    
    
    /**
     * Updates the chosen times from a picker; the labels are formatted from today's millis for
     * that hour and minute.
     */
    @Override
    public void onTimeSet(String tag, int hourOfDay, int minute) {
        if (tag.equals("startPicker")) {
            startHour = hourOfDay;
            startMinute = minute;
            SimpleDateFormat _simple = new SimpleDateFormat("HH:mm");
            startTimeButton.setText(_simple.format(new Date(toMillis(startHour, startMinute))));
            
            // A new start can push the end later so the period stays valid.
            adjustEndAfterStart(_simple);
            
        } else if (tag.equals("endPicker")) {
            endHour = hourOfDay;
            endMinute = minute;
            SimpleDateFormat _simple = new SimpleDateFormat("HH:mm");
            
            // An end of 00:00 is stored as 24:00; the end is not checked against the start here,
            // validate does that on save.
            if(endHour == 0 && endMinute == 0) {
                normalizeEndTime();
                endTimeButton.setText("24:00");
            } else {
                endTimeButton.setText(_simple.format(new Date(toMillis(endHour, endMinute))));
            }
        }
    } 
    
    // Keeps the end time after the newly chosen start time
    private void adjustEndAfterStart(SimpleDateFormat _simple) {
        // When the end is not after the new start it moves to one hour after it: start 08:15 with
        // end 08:00 gives 09:15, and start 23:30 gives 24:30, which updateEndTime clamps.
        if(startHour > endHour || (startHour == endHour && startMinute >= endMinute)) {
            endHour = startHour+1;
            endMinute = startMinute;
            updateEndTime(_simple);

        } else if (startHour == 23 && startMinute == 59) {
            endHour = 24;
            endMinute = 0;
            endTimeButton.setText("24:00");
        }
    }
    
    private void updateEndTime(SimpleDateFormat _simple) {
        if(endMinute > 59) {
            endHour += 1;
            endMinute = 0;
        }
        
        // Any hour past 23 becomes 24:00, the end of the day: 24:30 is shown and stored as 24:00.
        if(endHour > 23) {
            endHour = 24;
            endMinute = 0;
            endTimeButton.setText("24:00");
        } else {
            endTimeButton.setText(_simple.format(new Date(toMillis(endHour, endMinute))));
        }
    }
}
