/*
 * Edits the rules of one weekday, numbered Monday 1 through Sunday 7, showing them sorted by start
 * time together with a switch for the whole day, an add button and a slide-down menu with edit and
 * refresh items. loadSchedules takes the rules and the day flag from ScheduleUtil and DeviceConfig
 * and feeds a ScheduleListAdapter wrapped for list animation. Changes go to the fragment's device
 * driver as schedule requests. The static listMode records the action under way and steers
 * onStart, setBtnStyle and list touch handling. The set*Failed methods roll local state back using
 * the status and rule recorded when the action began.
 */
package com.garmetra.edismart.smartplug.page;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmetra.edismart.R;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;

import app.ui.adapter.EmptySectionAdapter;
import app.data.AppLog;
import app.data.DeviceConfig;
import app.data.TimeRule;
import app.dialog.MainFragment2;
import app.net.json.JsonCodec;
import app.ui.ScheduleListAdapter;
import app.util2.AppUtil;
import app.util2.DialogHelper;
import app.util2.ScheduleUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class ScheduleSettingPage extends BasePage implements View.OnClickListener
{

	/**
	 * Set false on every layout pass; while true, a touch release outside the menu slides it back
	 * up in onInterceptTouchEvent.
	 */
	private boolean                     menuOpen;
	private View                        menuView;
	/**
	 * Rule of the last toggle or delete in the adapter; setSingleSwitchFailed and
	 * setSingleDelFailed dereference it, so one of those actions must come first.
	 */
	private TimeRule                    selectedInfo;
	private float                       touchX;
	private float                       touchY;
	private DynamicListView             listView;
	private ScheduleListAdapter         listAdapter;
	/**
	 * Static, so every instance shares one mode: 0 after construction or a return from edit, 1 in
	 * edit mode, 2 when leaving to add a rule, 3 while a server refresh is requested.
	 */
	private static int                  listMode;
	/**
	 * Day flag before the last switch click, put back by setSchedulePowerFailed.
	 */
	private boolean                     previousStatus;
	/**
	 * Status passed with the last power toggle, applied to selectedInfo by setSingleSwitchFailed.
	 */
	private boolean                     pendingStatus;
	public int                          day;
	private boolean                     tableOn   = false;
	/**
	 * Sorted rules for this day, handed to the adapter at construction and refilled in place by
	 * loadSchedules rather than replaced.
	 */
	private ArrayList<TimeRule> scheduleList = new ArrayList<TimeRule>();
	private MainFragment2               fragment;

	public ScheduleSettingPage(MainFragment2 fragment, int day)
	{
		super(fragment.getActivity().getApplicationContext());
		this.fragment = fragment;
		this.day = day;
		initialize();
	}

	private void initialize()
	{
		WindowManager systemService = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		// Resets the shared mode for a new page. loadSchedules must precede initViews because the
		// switch image and adapter editing state read tableOn.
		listMode = 0;

		loadSchedules();
		initViews();
	}

	public void loadSchedules()
	{
		// Day numbers outside 1 to 7 match no case and leave tableOn unchanged.
		switch (day) {
			case 1:
				tableOn = DeviceConfig.getInstance().mondayOn;
				break;
			case 2:
				tableOn = DeviceConfig.getInstance().tuesdayOn;
				break;
			case 3:
				tableOn = DeviceConfig.getInstance().wednesdayOn;
				break;
			case 4:
				tableOn = DeviceConfig.getInstance().thursdayOn;
				break;
			case 5:
				tableOn = DeviceConfig.getInstance().fridayOn;
				break;
			case 6:
				tableOn = DeviceConfig.getInstance().saturdayOn;
				break;
			case 7:
				tableOn = DeviceConfig.getInstance().sundayOn;
				break;
		}
		ArrayList<TimeRule> _list = (ArrayList<TimeRule>) (ArrayList) ScheduleUtil.getDayRules(day);

		// A null rule list keeps the rules and order loaded before.
		if (_list == null)
			return;

		scheduleList.clear();
		for (int index = 0; index < _list.size(); index++) {
			TimeRule _info = (TimeRule) _list.get(index);
			// Each rule gets its position in ScheduleUtil's list before sorting, so the index
			// still refers to that list after the display order changes.
			_info.setIndex(index);
			scheduleList.add(_info);
		}

		// Orders by minute of day of the start time in the default time zone, ignoring the date:
		// 08:30 gives 510 and 22:00 gives 1320, so 510 - 1320 is negative and 08:30 comes first;
		// equal minutes compare as 0.
		Collections.sort(scheduleList, new java.util.Comparator<TimeRule>()
		{
			@Override
			public int compare(TimeRule scheduleInformation, TimeRule scheduleInformation2)
			{
				Calendar _c = Calendar.getInstance();
				_c.setTimeInMillis(scheduleInformation.getStartTime());
				int StartH = _c.get(Calendar.HOUR_OF_DAY);
				int StartM = _c.get(Calendar.MINUTE);
				_c.setTimeInMillis(scheduleInformation2.getStartTime());
				int StartH2 = _c.get(Calendar.HOUR_OF_DAY);
				int StartM2 = _c.get(Calendar.MINUTE);
				return (StartH * 60 + StartM) - (StartH2 * 60 + StartM2);
			}
		});
	}

	public void initViews()
	{
		LayoutInflater factory = LayoutInflater.from(getContext());
		LayoutInflater.from(getContext()).inflate(R.layout.sp_schedule_setting, this, true);
		// The menu is inflated without a parent, then added to the main layout at top right;
		// onLayout moves it above the visible area.
		menuView = factory.inflate(R.layout.sp_schedule_setting_menu, null);
		RelativeLayout schedule_setting_main_layout = (RelativeLayout) findViewById(R.id.schedule_setting_main_layout);
		RelativeLayout.LayoutParams parm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		parm.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		parm.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		schedule_setting_main_layout.addView(menuView, parm);
		listAdapter = new ScheduleListAdapter(getContext(), 0, scheduleList, day, fragment.getDeviceDriver());
		// The listener only records the rule and status of the latest action, for the failure
		// callbacks to undo it.
		listAdapter.setOnScheduleActionListener(new ScheduleListAdapter.ScheduleActionListener()
		{
			@Override
			public void onPowerToggle(TimeRule info, boolean status)
			{

				selectedInfo = info;

				pendingStatus = status;
			}

			@Override
			public void onDelete(TimeRule info)
			{
				selectedInfo = info;
			}
		});
		initListView();

		findViewById(R.id.sp_schedule_setting_schedule_table_switch).setOnClickListener(this);
		findViewById(R.id.sp_schedule_setting_add_schedule).setOnClickListener(this);
		findViewById(R.id.sp_schedule_setting_add_schedule).setFocusableInTouchMode(true);

		// menu 1.edit
		menuView.findViewById(R.id.sp_schedule_setting_menu_edit_schedule).setOnClickListener(this);
		// menu 2.refresh
		menuView.findViewById(R.id.sp_schedule_setting_menu_refresh_schedule).setOnClickListener(this);
		// Blur and gray overlays start hidden.
		hideBlurViews();
	}

	@Override
	public void refresh()
	{
		reloadSchedules();
	}

	@Override
	public void onStart()
	{
		// onStop leaves the mode at 1, so on return, unless setListMode changed it meanwhile, the
		// page resets to 0 and redraws its current list without a request; otherwise it fetches
		// the schedule, which sets mode 3.
		if (getListMode() == 1) {
			setListMode(0);
			refreshList(false);
			AppUtil.updateButtonImage(fragment.leftButton, R.drawable.m_back, 0, 1);
			AppUtil.updateButtonImage(fragment.editButton, R.drawable.m_top_edit, 0, 1);
			AppUtil.updateButtonImage(fragment.rightButton, R.drawable.m_refresh, 0, 1);

		} else {
			refreshFromServer();
		}
	}

	@Override
	public void onStop()
	{
		// Leaving the page enters edit mode: the list is reloaded, the add button hidden and
		// listMode set to 1 for the next onStart.
		enterEditMode();
	}

	@Override
	public void onBack()
	{

		AppUtil.sendBroadcastAction(getContext(), "com.garmetra.airbox.smartplug.mainframe.action.previous");
	}

	@Override
	public void setTitle()
	{
		AppUtil.setWeekdayText(fragment.titleText, day);
	}

	@Override
	public void setBtnStyle(int mode)
	{
		if (getListMode() == 1) {

			// In edit mode the right button becomes save while edit and back keep their current
			// images; otherwise back, edit and refresh icons are set.
			AppUtil.updateButtonImage(fragment.rightButton, R.drawable.sp_save, 0, mode);

			AppUtil.updateButtonImage(fragment.editButton, fragment.editButton.getImageResource(), 8, mode);

			AppUtil.updateButtonImage(fragment.leftButton, fragment.leftButton.getImageResource(), 8, mode);

		} else {
			AppUtil.updateButtonImage(fragment.leftButton, R.drawable.m_back, 0, mode);

			AppUtil.updateButtonImage(fragment.editButton, R.drawable.m_top_edit, 0, mode);

			AppUtil.updateButtonImage(fragment.rightButton, R.drawable.m_refresh, 0, mode);
		}

	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
			case R.id.sp_schedule_setting_schedule_table_switch:
				// The switch is disabled and shows a neutral image until updateSwitchView, run
				// through reloadSchedules, re-enables it with the final state.
				findViewById(R.id.sp_schedule_setting_schedule_table_switch).setEnabled(false);
				((ImageView) findViewById(R.id.sp_schedule_setting_schedule_table_switch)).setImageResource(R.drawable.m_onoff);
				// previousStatus lets setSchedulePowerFailed undo this change if the request
				// fails.
				previousStatus = tableOn;
				tableOn = !tableOn;
				// The new flag is written to DeviceConfig for this day before any request is sent.
				switch (day) {
					case 1:
						DeviceConfig.getInstance().mondayOn = tableOn;
						break;
					case 2:
						DeviceConfig.getInstance().tuesdayOn = tableOn;
						break;
					case 3:
						DeviceConfig.getInstance().wednesdayOn = tableOn;
						break;
					case 4:
						DeviceConfig.getInstance().thursdayOn = tableOn;
						break;
					case 5:
						DeviceConfig.getInstance().fridayOn = tableOn;
						break;
					case 6:
						DeviceConfig.getInstance().saturdayOn = tableOn;
						break;
					case 7:
						DeviceConfig.getInstance().sundayOn = tableOn;
						break;
				}
				AppLog.debug("sp_schedule_setting_schedule_table_switch=" + tableOn);
				// Models whose name contains SP-2101W_V3 merge every enabled day and send a full
				// schedule with setSchedule; other models send a weekly request as a job.
				if (DeviceConfig.getInstance().model.contains("SP-2101W_V3")) {
					if (DeviceConfig.getInstance().sundayOn)
						ScheduleUtil.mergeDay(7);
					if (DeviceConfig.getInstance().mondayOn)
						ScheduleUtil.mergeDay(1);
					if (DeviceConfig.getInstance().tuesdayOn)
						ScheduleUtil.mergeDay(2);
					if (DeviceConfig.getInstance().wednesdayOn)
						ScheduleUtil.mergeDay(3);
					if (DeviceConfig.getInstance().thursdayOn)
						ScheduleUtil.mergeDay(4);
					if (DeviceConfig.getInstance().fridayOn)
						ScheduleUtil.mergeDay(5);
					if (DeviceConfig.getInstance().saturdayOn)
						ScheduleUtil.mergeDay(6);
					final String strJSON = JsonCodec.toJson(ScheduleUtil.buildScheduleRequest(fragment.getDeviceDriver()));
					fragment.getDeviceDriver().setSchedule(11, strJSON, 0);
				} else {
					final String strJSON = fragment.getDeviceDriver().buildSetRequest(ScheduleUtil.buildWeeklyRequest());
					fragment.getDeviceDriver().sendJob(11, strJSON, 0);
				}
				break;
			case R.id.sp_schedule_setting_add_schedule:
				// A day holds at most 30 rules; at 30 or more the add action shows an error dialog
				// and stays on this page.
				if (scheduleList.size() >= 30) {
					DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.sp_schedule_max_size_info, fragment.getFragmentManager());
					return;
				}
				// Mode 2 is set before moving to the add page, which gets page number 0.
				listMode = 2;
				AppUtil.sendNextPage(getContext(), 0);
				break;
			case R.id.sp_schedule_setting_menu_edit_schedule:
				enterEditMode();
				break;

			case R.id.sp_schedule_setting_menu_refresh_schedule:
				refreshFromServer();
				break;
		}
	}

	private void enterEditMode()
	{
		// The mode is set before setBtnStyle and refresh because both read it: the save button
		// appears and refreshList hides the add button.
		listMode = 1;
		setBtnStyle(2);
		refresh(false);
	}

	private void refreshFromServer()
	{
		AppLog.debug("ScheduleSettingPage getData");
		listMode = 3;
		fragment.getDeviceDriver().requestScheduleForModel(DeviceConfig.getInstance().model);

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);

		// Places the menu right-aligned with its bottom edge at 0, just above the visible area;
		// every layout pass does this and marks the menu closed.
		menuView.layout(getWidth() - menuView.getWidth(), -menuView.getHeight(), getWidth(), 0);
		menuOpen = false;
	}

	/**
	 * 拦截event，目的在点击左侧空白处收回
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{

		if (event.getAction() == MotionEvent.ACTION_UP) {
			float _x = event.getX();
			float _y = event.getY();
			// Only a release outside the open menu's bounds closes it; returning true takes the
			// event from the child views.
			if (menuOpen && (_x < menuView.getLeft() || _y > menuView.getHeight() || _y < menuView.getTop())) {
				// Slides the menu up by its own height over 300 ms, then onAnimationEnd clears the
				// animation and lays it out at the hidden position onLayout uses.
				TranslateAnimation _anim = new TranslateAnimation(0, 0, 0, -menuView.getHeight());
				_anim.setDuration(300);
				_anim.setAnimationListener(new Animation.AnimationListener()
				{

					@Override
					public void onAnimationStart(Animation arg0)
					{
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{

					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						int right = getWidth();
						int top = -menuView.getHeight();
						int width = menuView.getWidth();
						int height = menuView.getHeight();
						menuView.clearAnimation();
						menuView.layout(right - width, top, right, top + height);
						menuOpen = false;
						hideBlurViews();
					}

				});
				menuView.startAnimation(_anim);
				return true;
			}
		}

		return super.onInterceptTouchEvent(event);
	}

	private void initListView()
	{
		listView = (DynamicListView) findViewById(R.id.sp_schedule_setting_schedule_list_content);
		switch (day) {
			case 1:
				((TextView) findViewById(R.id.sp_schedule_setting_schedule_table_name)).setText(R.string.sp_monday_schedule);
				break;
			case 2:
				((TextView) findViewById(R.id.sp_schedule_setting_schedule_table_name)).setText(R.string.sp_tuesday_schedule);
				break;
			case 3:
				((TextView) findViewById(R.id.sp_schedule_setting_schedule_table_name)).setText(R.string.sp_wednesday_schedule);
				break;
			case 4:
				((TextView) findViewById(R.id.sp_schedule_setting_schedule_table_name)).setText(R.string.sp_thursday_schedule);
				break;
			case 5:
				((TextView) findViewById(R.id.sp_schedule_setting_schedule_table_name)).setText(R.string.sp_friday_schedule);
				break;
			case 6:
				((TextView) findViewById(R.id.sp_schedule_setting_schedule_table_name)).setText(R.string.sp_saturday_schedule);
				break;
			case 7:
				((TextView) findViewById(R.id.sp_schedule_setting_schedule_table_name)).setText(R.string.sp_sunday_schedule);
				break;
		}
		ImageButton _schedule_table_switch = (ImageButton) findViewById(R.id.sp_schedule_setting_schedule_table_switch);
		// The switch image and adapter editing state follow tableOn, so loadSchedules must already
		// have run.
		if (tableOn) {
			listAdapter.enableEditing();
			_schedule_table_switch.setImageResource(R.drawable.m_on);
		} else {
			listAdapter.disableEditing();
			_schedule_table_switch.setImageResource(R.drawable.m_off);
		}

		EmptySectionAdapter animAdapter = new EmptySectionAdapter(listAdapter);
		animAdapter.setAbsListView(listView);
		// The animator is used on the next line, so setAbsListView must have produced one.
		if (animAdapter.getViewAnimator() == null) {
			throw new AssertionError();
		}
		// List items animate in after a 500 ms initial delay.
		animAdapter.getViewAnimator().setInitialDelayMillis(500);
		listView.setAdapter(animAdapter);
		listView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				// Every press records touchX and touchY; in edit mode, a press while an item is
				// swiped open only closes it and returns true so the list does not handle it.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchX = event.getX();
					touchY = event.getY();
					if (listMode == 1) {
						if (listAdapter != null) {
							int _pos = listAdapter.getOpenItemIndex();
							if (_pos >= 0) {
								listAdapter.closeOpenItems();
								return true;
							}
						}
					}
				}
				return false;
			}
		});
	}

	public void reloadSchedules()
	{
		loadSchedules();
		// updateSwitchView is posted to the view's queue so it runs on the UI thread after the
		// current work, re-enabling the switch disabled in onClick and redrawing the reloaded
		// rules.
		post(()->updateSwitchView());
	}

	private void updateSwitchView(){
		ImageButton _schedule_table_switch = (ImageButton) findViewById(R.id.sp_schedule_setting_schedule_table_switch);
		_schedule_table_switch.setEnabled(true);
		if (tableOn) {
			listAdapter.enableEditing();
			listAdapter.notifyDataSetChanged();
			_schedule_table_switch.setImageResource(R.drawable.m_on);
		} else {
			listAdapter.disableEditing();
			listAdapter.notifyDataSetChanged();
			_schedule_table_switch.setImageResource(R.drawable.m_off);
		}

	}

	public void setSchedulePowerFailed()
	{
		// tableOn and ScheduleUtil's day state go back to the value before the click;
		// loadSchedules then rereads tableOn from DeviceConfig for this day, so the switch shows
		// whatever that field holds.
		tableOn = previousStatus;
		ScheduleUtil.setDayEnabled(day, previousStatus);
		reloadSchedules();
	}

	public void setSingleSwitchFailed()
	{
		// selectedInfo must have been set by an earlier toggle or delete; a null value throws
		// here.
		selectedInfo.setRuleEnable(pendingStatus);
	}

	public void setSingleDelFailed()
	{
		// Puts the rule recorded by onDelete back into the day's rules and merges the day; the
		// list is not redrawn here.
		ScheduleUtil.addRule(day, selectedInfo);
		ScheduleUtil.mergeDay(day);
	}

	public void refresh(boolean animation)
	{
		// Hides overlays and swiped items, reloads rules from ScheduleUtil and redraws, sliding
		// the list only when asked.
		hideBlurViews();
		closeMenu();
		loadSchedules();
		refreshList(animation);

	}

	public void refreshList(boolean animation)
	{
		if (listAdapter != null) {

			if (animation == false) {
				listAdapter.notifyDataSetChanged();

			} else {
				// Slides the list up by its height over 400 ms, then fades it from 0.3 to full
				// alpha over 300 ms while notifying the adapter, so new data shows only after the
				// slide.
				TranslateAnimation _ainm = new TranslateAnimation(0, 0, 0, -listView.getHeight());
				_ainm.setDuration(400);
				_ainm.setAnimationListener(new Animation.AnimationListener()
				{

					@Override
					public void onAnimationStart(Animation animation)
					{

					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{

					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						AlphaAnimation _alpha = new AlphaAnimation(0.3f, 1f);
						_alpha.setDuration(300);
						listView.startAnimation(_alpha);
						listAdapter.notifyDataSetChanged();
					}

				});
				listView.startAnimation(_ainm);
			}
		}

		// The add button changes at once, not after the animation: hidden in mode 1, shown in
		// every other mode.
		if (listMode == 1) {
			hideAddButton();
		} else {
			showAddButton();
		}
	}

	private void closeMenu()
	{
		if (listAdapter != null) {
			// Closes swiped list items only; the top menu is closed by onInterceptTouchEvent.
			listAdapter.resetSwipeItems();
		}
	}

	private void hideBlurViews()
	{
		findViewById(R.id.sp_schedule_setting_my_blur_view).setVisibility(View.GONE);
		findViewById(R.id.sp_schedule_setting_my_gray_view).setVisibility(View.GONE);
	}

	/**
	 * Static accessors let other classes read and set the mode shared by all instances.
	 */
	public static int getListMode()
	{
		return listMode;
	}

	public static void setListMode(int listMode)
	{
		ScheduleSettingPage.listMode = listMode;
	}

	public void hideAddButton()
	{
		findViewById(R.id.sp_schedule_setting_add_schedule).setVisibility(View.GONE);
	}

	public void showAddButton()
	{
		findViewById(R.id.sp_schedule_setting_add_schedule).setVisibility(View.VISIBLE);
	}
}
