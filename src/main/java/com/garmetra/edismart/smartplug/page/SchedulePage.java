/*
 * Shows the weekly schedule overview as seven day rows, each with a schedule bar, a label and an
 * off cover, and opens a single day's settings page when that day's detail view is tapped.
 * Construction inflates the layout, wires clicks and copies the per-day enabled flags from the
 * DeviceConfig singleton into dayOn. refreshBars later rereads those flags, dims or shows each row
 * and has every bar load its schedule through the fragment. onStart and getData ask the fragment's
 * device driver for the schedule of the configured model, while onBack and onClick move between
 * pages by broadcast.
 */
package com.garmetra.edismart.smartplug.page;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetra.edismart.R;
import com.garmetra.edismart.smartplug.widget.ScheduleBar;

import app.data.AppLog;
import app.data.DeviceConfig;
import app.dialog.MainFragment2;
import app.util2.AppUtil;

public class SchedulePage extends BasePage implements View.OnClickListener, BasePage.DataPage
{
	private ScheduleBar            sunBar;
	private ScheduleBar            monBar;
	private ScheduleBar            tueBar;
	private ScheduleBar            wedBar;
	private ScheduleBar            thuBar;
	private ScheduleBar            friBar;
	private ScheduleBar            satBar;
	/**
	 * Enabled flag per weekday, Monday at index 0 through Sunday at 6; updateDayCovers relies on
	 * its id arrays using this same order.
	 */
	private boolean[]              dayOn   = new boolean[7];
	/**
	 * Supplies the device driver, the shared title and toolbar buttons, and is handed to each bar
	 * so it can load its schedule.
	 */
	private MainFragment2          fragment;

	public SchedulePage(MainFragment2 fragment)
	{
		super(fragment.getActivity().getApplicationContext());
		this.fragment = fragment;
		initialize();
	}

	private void initialize()
	{
		initViews();
	}
	/**
	 * Copies the seven day flags in Monday-first order; it must run before updateDayCovers, which
	 * reads only this array.
	 */
	public void loadDayStates()
	{
		dayOn[0] = DeviceConfig.getInstance().mondayOn;
		dayOn[1] = DeviceConfig.getInstance().tuesdayOn;
		dayOn[2] = DeviceConfig.getInstance().wednesdayOn;
		dayOn[3] = DeviceConfig.getInstance().thursdayOn;
		dayOn[4] = DeviceConfig.getInstance().fridayOn;
		dayOn[5] = DeviceConfig.getInstance().saturdayOn;
		dayOn[6] = DeviceConfig.getInstance().sundayOn;
	}

	public void initViews()
	{
		// The layout is attached to this page first because every findViewById below searches its
		// inflated children.
		LayoutInflater.from(getContext()).inflate(R.layout.sp_schedule_main_page, this, true);
		setupDayClicks();
		loadDayStates();
		// Bars are looked up by id but not indexed by day; a bar missing from the layout stays
		// null, which refreshBars checks.
		sunBar = (ScheduleBar) findViewById(R.id.sp_schedule_main_form_sun_schedule_bar);
		monBar = (ScheduleBar) findViewById(R.id.sp_schedule_main_form_mon_schedule_bar);
		tueBar = (ScheduleBar) findViewById(R.id.sp_schedule_main_form_tue_schedule_bar);
		wedBar = (ScheduleBar) findViewById(R.id.sp_schedule_main_form_wed_schedule_bar);
		thuBar = (ScheduleBar) findViewById(R.id.sp_schedule_main_form_thu_schedule_bar);
		friBar = (ScheduleBar) findViewById(R.id.sp_schedule_main_form_fri_schedule_bar);
		satBar = (ScheduleBar) findViewById(R.id.sp_schedule_main_form_sat_schedule_bar);
	}

	@Override
	public void refresh()
	{
	}

	public void refreshBars()
	{
		// Flags are reread and covers updated before the bars reload, so the rows match
		// DeviceConfig as it is at the moment of the call.
		loadDayStates();
		updateDayCovers();
		if (sunBar != null) {
			sunBar.loadSchedule(fragment);
		}
		if (monBar != null) {
			monBar.loadSchedule(fragment);
		}
		if (tueBar != null) {
			tueBar.loadSchedule(fragment);
		}
		if (wedBar != null) {
			wedBar.loadSchedule(fragment);
		}
		if (thuBar != null) {
			thuBar.loadSchedule(fragment);
		}
		if (friBar != null) {
			friBar.loadSchedule(fragment);
		}
		if (satBar != null) {
			satBar.loadSchedule(fragment);
		}
	}

	@Override
	public void onStart()
	{
		// Starting the page only requests the schedule; the bars change only when refreshBars is
		// called.
		fragment.getDeviceDriver().requestScheduleForModel(DeviceConfig.getInstance().model);
	}

	@Override
	public void onStop()
	{
	}

	@Override
	public void onBack()
	{
		AppUtil.sendBroadcastAction(getContext(), "com.garmetra.airbox.smartplug.mainframe.action.previous");
	}

	@Override
	public void setTitle()
	{
		AppUtil.fadeTextResource(fragment.titleText, R.string.sp_settings_schedule);
	}

	@Override
	public void setBtnStyle(int mode)
	{
		AppUtil.updateButtonImage(fragment.rightButton, R.drawable.m_refresh, 0, mode);
		AppUtil.updateButtonImage(fragment.editButton, fragment.editButton.getImageResource(), 8, mode);
	}

	private void setupDayClicks()
	{
		// Row and detail ids are listed Monday first and both get this page as click listener,
		// skipping views absent from the layout; only the detail ids have a case in onClick.
		int[] mDayLayout_ids = new int[] { R.id.sp_schedule_main_form_monday, R.id.sp_schedule_main_form_tuesday, R.id.sp_schedule_main_form_wednesday, R.id.sp_schedule_main_form_thursday,
				R.id.sp_schedule_main_form_friday, R.id.sp_schedule_main_form_saturday, R.id.sp_schedule_main_form_sunday };
		int[] mDayDetails_ids = new int[] { R.id.sp_schedule_main_form_mon_detail, R.id.sp_schedule_main_form_tue_detail, R.id.sp_schedule_main_form_wed_detail,
				R.id.sp_schedule_main_form_thu_detail, R.id.sp_schedule_main_form_fri_detail, R.id.sp_schedule_main_form_sat_detail, R.id.sp_schedule_main_form_sun_detail };
		LinearLayout _layout;
		LinearLayout _detail;
		for (int i = 0; i < mDayLayout_ids.length; i++) {
			if((_layout= (LinearLayout) findViewById(mDayLayout_ids[i]))!=null){
			_layout.setEnabled(true);
			_layout.setOnClickListener(this);
			}
			if((_detail= (LinearLayout) findViewById(mDayDetails_ids[i]))!=null){
			_detail.setEnabled(true);
			_detail.setOnClickListener(this);
			}
		}
	}

	private void updateDayCovers()
	{
		// These arrays share dayOn's Monday-first order, so index i names one day in all three;
		// both lookups must find a view, as there is no null check.
		int[] mCoverView_ids = new int[] { R.id.sp_schedule_main_form_mon_off_cover, R.id.sp_schedule_main_form_tue_off_cover, R.id.sp_schedule_main_form_wed_off_cover,
				R.id.sp_schedule_main_form_thu_off_cover, R.id.sp_schedule_main_form_fri_off_cover, R.id.sp_schedule_main_form_sat_off_cover, R.id.sp_schedule_main_form_sun_off_cover, };
		int[] mTxtView_ids = new int[] { R.id.sp_schedule_main_form_mon_txt, R.id.sp_schedule_main_form_tue_txt, R.id.sp_schedule_main_form_wed_txt, R.id.sp_schedule_main_form_thu_txt,
				R.id.sp_schedule_main_form_fri_txt, R.id.sp_schedule_main_form_sat_txt, R.id.sp_schedule_main_form_sun_txt };
		int length = dayOn.length;
		for (int i = 0; i < length; i++) {
			ImageView _cover = (ImageView) findViewById(mCoverView_ids[i]);
			TextView txt = (TextView) findViewById(mTxtView_ids[i]);
			if (dayOn[i]) {
				// An enabled day clears the alpha byte and subtracts 0x01000000, which wraps in
				// int arithmetic to alpha 0xFF: 0x00336699 - 0x01000000 = 0xFF336699, fully opaque
				// text.
				_cover.setVisibility(View.GONE);
				int _color = txt.getCurrentTextColor();
				_color = _color & 0xFFFFFF;
				_color = _color - 0x01000000;
				txt.setTextColor(_color);
			} else {
				// A disabled day shows its cover and sets alpha to 0x77: 0x00336699 + 0x77000000 =
				// 0x77336699, a faded label. Clearing alpha first keeps repeated calls from
				// accumulating.
				_cover.setVisibility(View.VISIBLE);
				int _color = txt.getCurrentTextColor();
				_color = _color & 0xFFFFFF;
				_color = _color + 0x77000000;
				txt.setTextColor(_color);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		// On firmware whose version contains "SP-2101W_V3", a click with an invalid schedule only
		// refetches it and does not navigate. DeviceConfig.model must not be null.
		if (DeviceConfig.getInstance().model.contains("SP-2101W_V3")) {
			if (!DeviceConfig.getInstance().isScheduleValid()) {
				getData();
				return;
			}
		}
		// Detail views map Monday to 1 through Sunday to 7, the day number ScheduleSettingPage
		// takes; a click on a day row matches no case.
		switch (v.getId()) {
			case R.id.sp_schedule_main_form_mon_detail:
				AppUtil.sendNextPage(getContext(), 1);
				break;
			case R.id.sp_schedule_main_form_tue_detail:
				AppUtil.sendNextPage(getContext(), 2);
				break;
			case R.id.sp_schedule_main_form_wed_detail:
				AppUtil.sendNextPage(getContext(), 3);
				break;
			case R.id.sp_schedule_main_form_thu_detail:
				AppUtil.sendNextPage(getContext(), 4);
				break;
			case R.id.sp_schedule_main_form_fri_detail:
				AppUtil.sendNextPage(getContext(), 5);
				break;
			case R.id.sp_schedule_main_form_sat_detail:
				AppUtil.sendNextPage(getContext(), 6);
				break;
			case R.id.sp_schedule_main_form_sun_detail:
				AppUtil.sendNextPage(getContext(), 7);
				break;
		}
	}

	@Override
	public void getData()
	{
		AppLog.debug("SchedulePage getData");
		// Same request as onStart; onClick calls this instead of opening a day page when the
		// schedule check fails.
		fragment.getDeviceDriver().requestScheduleForModel(DeviceConfig.getInstance().model);
	}
}
