/*
 * Shows the on/off schedule for a single weekday. getData puts the page in its waiting state and
 * asks the driver for the schedule of the current model. loadSchedule reads that day's enabled
 * flag and schedule string from DeviceConfig and ends in one of three states: error, disabled
 * message, or a list built by ScheduleUtil. showWaiting, showError and showSchedule each leave
 * exactly one of the waiting view, message and list visible.
 */
package com.garmetra.edismart.smartplug.page;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garmetra.edismart.R;

import app.ui.ScheduleAdapter;
import app.data.AppLog;
import app.data.DeviceConfig;
import app.data.SwitchItem;
import app.dialog.MainFragment2;
import app.util2.AppUtil;
import app.util2.ScheduleUtil;

import java.util.ArrayList;

public class ScheduleListPage extends BasePage implements BasePage.DataPage {

	private MainFragment2 parentFragment;
	/**
	 * Weekday number used by setTitle and loadSchedule: 1 to 5 read Monday to Friday, 7 reads
	 * Sunday, and any other value reads Saturday.
	 */
	private int day;

	public ScheduleListPage(MainFragment2 parent, int day) {
		super(parent.getActivity().getApplicationContext());
		parentFragment = parent;
		this.day = day;
		initViews();
	}

	private void initViews() {
		inflateLayout();
	}

	public void inflateLayout() {
		inflate(getContext(), R.layout.sp_schedule_list_page, this);
	}

	@Override
	public void refresh() {
		
		
	}

	@Override
	public void onStart() {
		
	}

	@Override
	public void onStop() {
		
		
	}

	@Override
	public void onBack() {
		AppUtil.sendBroadcastAction(getContext(), "com.garmetra.airbox.smartplug.mainframe.action.previous");
		
	}

	@Override
	public void setTitle() {
		AppUtil.setWeekdayText(parentFragment.titleText, day);
		
	}

	@Override
	public void setBtnStyle(int style) {
		// Hides both the right and edit buttons, so this page offers no save or edit action.
		AppUtil.updateButtonImage(parentFragment.rightButton, parentFragment.rightButton.getImageResource(), View.GONE, style);
		AppUtil.updateButtonImage(parentFragment.editButton, parentFragment.editButton.getImageResource(), View.GONE, style);
		
	}

	@Override
	public void getData() {
		AppLog.log("ScheduleListPage getData");
		showWaiting();
		parentFragment.getDeviceDriver().requestScheduleForModel(DeviceConfig.getInstance().model);	
	}
	
	public void loadSchedule() {
		String _daylist = null;
		boolean mScheduleSwitch = false;
		// default sits before case 7, so 6 and any value outside 1 to 7 read the Saturday fields;
		// day 0, for example, shows Saturday's schedule.
		switch (day) {
		case 1:
			mScheduleSwitch = DeviceConfig.getInstance().mondayOn;
			_daylist = DeviceConfig.getInstance().scheduleMonday;
			break;
		case 2:
			mScheduleSwitch = DeviceConfig.getInstance().tuesdayOn;
			_daylist = DeviceConfig.getInstance().scheduleTuesday;
			break;
		case 3:
			mScheduleSwitch = DeviceConfig.getInstance().wednesdayOn;
			_daylist = DeviceConfig.getInstance().scheduleWednesday;
			break;
		case 4:
			mScheduleSwitch = DeviceConfig.getInstance().thursdayOn;
			_daylist = DeviceConfig.getInstance().scheduleThursday;
			break;
		case 5:
			mScheduleSwitch = DeviceConfig.getInstance().fridayOn;
			_daylist = DeviceConfig.getInstance().scheduleFriday;
			break;
		default:
			mScheduleSwitch = DeviceConfig.getInstance().saturdayOn;
			_daylist = DeviceConfig.getInstance().scheduleSaturday;
			break;
		case 7:
			mScheduleSwitch = DeviceConfig.getInstance().sundayOn;
			_daylist = DeviceConfig.getInstance().scheduleSunday;
			break;
		}

		// A missing string, or one shorter than 1440 characters, is treated as unusable and shows
		// the error view.
		if (_daylist == null) {
			showError();
			return;
		}

		if (_daylist.length() < 1440) {
			showError();
			return;
		}

		// A disabled day skips parsing and shows the disabled message even when its string is
		// valid.
		if (!mScheduleSwitch) {
			
			showSchedule (null,mScheduleSwitch);
			return;
		}
		// The raw casts adapt the list returned by buildDisplayList to ArrayList<SwitchItem> for
		// showSchedule.
		ArrayList<SwitchItem> _list = (ArrayList<SwitchItem>) (ArrayList) ScheduleUtil.buildDisplayList(_daylist);
		showSchedule((ArrayList) _list,mScheduleSwitch);

	}
	public void showWaiting() {
		findViewById(R.id.schedule_error_msg).setVisibility(View.GONE);
		findViewById(R.id.schedule_list).setVisibility(View.GONE);
		findViewById(R.id.schedule_waiiting).setVisibility(View.VISIBLE);
	}
	private void showSchedule (ArrayList<SwitchItem> _list, boolean oneDayOnOff) {
		findViewById(R.id.schedule_waiiting).setVisibility(View.GONE);
		/* Schedule disabled */
		
		if (!oneDayOnOff) {
			// The disabled state reuses the error view with the disabled text and hides the list.
			TextView _error = (TextView) findViewById(R.id.schedule_error_msg);
			_error.setVisibility(View.VISIBLE);
			_error.setText(R.string.sp_schedule_disable);
			ListView _schedule_list = (ListView) findViewById(R.id.schedule_list);
			_schedule_list.setVisibility(View.GONE);
			return;
		}
		
		findViewById(R.id.schedule_error_msg).setVisibility(View.GONE);
		ListView _schedule_list = (ListView) findViewById(R.id.schedule_list);
		_schedule_list.setVisibility(View.VISIBLE);
		// A new adapter is set on each call, replacing any earlier list.
		_schedule_list.setAdapter(new ScheduleAdapter(getContext(), 0, _list, 1));

		
	}
	public void showError() {
		findViewById(R.id.schedule_waiiting).setVisibility(View.GONE);
		findViewById(R.id.schedule_error_msg).setVisibility(View.VISIBLE);
		findViewById(R.id.schedule_list).setVisibility(View.GONE);
	}
	
}
