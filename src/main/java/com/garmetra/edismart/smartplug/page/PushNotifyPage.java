/*
 * Edits a device's push-notification settings: a master push switch, toggles for power, day, week
 * and month usage, reconnect and overtime events, and an overtime value capped at 120.
 * loadSettings copies the device controller's push data into boolean fields, and inflateLayout and
 * refreshViews paint them. onClick flips those fields and their icons locally, and saveSettings,
 * run from onStart, turns the fields back into a request sent through the device driver. Nothing
 * reaches the device until saveSettings runs, so the fields are the page's only working copy of
 * the settings. getData asks the driver for fresh data, and refresh reloads and repaints it.
 */
package com.garmetra.edismart.smartplug.page;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.garmetra.edismart.R;

import basicmodel.PushConfigBasic;
import app.data.DeviceConfig;
import app.dialog.MainFragment2;
import app.config.model.PushConfig;
import app.util2.AppUtil;
import app.util2.DialogHelper;

public class PushNotifyPage extends BasePage implements View.OnClickListener, BasePage.DataPage {

	private MainFragment2 parentFragment;
	private ImageButton pushSwitch, powerSwitch, usageDaySwitch, usageWeekSwitch, usageMonthSwitch, reconnSwitch,
			overtimePushSwitch;
	private EditText overtimeEdit;
	private RelativeLayout soundLayout;

	/**
	 * Working copy of the settings: filled by loadSettings, changed by onClick and the overtime
	 * watcher, and read by saveSettings.
	 */
	private boolean pushEnabled, powerEnabled, usageDayEnabled, usageWeekEnabled, usageMonthEnabled, reconnEnabled,
			overtimePushEnabled;
	/**
	 * Overtime as typed; empty or non-numeric text leaves it at 0, and only a positive value is
	 * written back into the edit box by refreshViews.
	 */
	private int overtimeValue;
	/**
	 * Upper bound enforced by the text watcher: typing 150 resets the field to 120.
	 */
	private int maxOvertime = 120;
	/**
	 * Guards the one-time TextWatcher registration, because refreshViews runs on every refresh and
	 * would otherwise stack another listener each time.
	 */
	private boolean overtimeWatcherAdded;
	/**
	 * Copied from DeviceConfig.model by loadSettings; it decides which rows are hidden and which
	 * request type saveSettings builds.
	 */
	private String deviceModel = "";

	public PushNotifyPage(MainFragment2 parent) {
		// The application context is passed up, so getContext() is not an Activity; the sound-row
		// branch of onClick adds FLAG_ACTIVITY_NEW_TASK for this reason.
		super(parent.getActivity().getApplicationContext());
		parentFragment = parent;
		initViews();
	}

	private void initViews() {
		// Settings load first because inflateLayout reads deviceModel and its final refreshViews
		// call paints the loaded flags.
		loadSettings();
		inflateLayout();
	}

	public void inflateLayout() {
		inflate(getContext(), R.layout.sp_pushnotify_page, this);

		/* Map Views */
		pushSwitch = (ImageButton) findViewById(R.id.sp_pushnotify_push_switch);
		powerSwitch = (ImageButton) findViewById(R.id.sp_pushnotify_power_switch);
		usageDaySwitch = (ImageButton) findViewById(R.id.sp_pushnotify_usage_day_switch);
		usageWeekSwitch = (ImageButton) findViewById(R.id.sp_pushnotify_usage_week_switch);
		usageMonthSwitch = (ImageButton) findViewById(R.id.sp_pushnotify_usage_month_switch);
		reconnSwitch = (ImageButton) findViewById(R.id.sp_pushnotify_reconn_switch);
		overtimePushSwitch = (ImageButton) findViewById(R.id.sp_pushnotify_overtime_push_switch);
		soundLayout = (RelativeLayout) findViewById(R.id.sp_pushnotify_sound);

		// Every switch and the sound row share onClick, which dispatches by view ID.
		pushSwitch.setOnClickListener(this);
		powerSwitch.setOnClickListener(this);
		usageDaySwitch.setOnClickListener(this);
		usageWeekSwitch.setOnClickListener(this);
		usageMonthSwitch.setOnClickListener(this);
		reconnSwitch.setOnClickListener(this);
		overtimePushSwitch.setOnClickListener(this);
		soundLayout.setOnClickListener(this);

		overtimeEdit = (EditText) findViewById(R.id.sp_pushnotify_overtime_edt);
		
		// deviceModel holds the DeviceConfig.model string and is matched by substring. "SP-1101W"
		// hides the three usage rows and the work row. "SP-2110W" hides only the usage rows. Every
		// other model shows all rows.
		if (deviceModel.contains("SP-1101W")) {
			findViewById(R.id.sp_pushnotify_usage_day_layout).setVisibility(View.GONE);
			findViewById(R.id.sp_pushnotify_usage_week_layout).setVisibility(View.GONE);
			findViewById(R.id.sp_pushnotify_usage_month_layout).setVisibility(View.GONE);
			findViewById(R.id.sp_pushnotify_work_layout).setVisibility(View.GONE);
		} else if (deviceModel.contains("SP-2110W")) {
			findViewById(R.id.sp_pushnotify_usage_day_layout).setVisibility(View.GONE);
			findViewById(R.id.sp_pushnotify_usage_week_layout).setVisibility(View.GONE);
			findViewById(R.id.sp_pushnotify_usage_month_layout).setVisibility(View.GONE);
		}

		refreshViews();
	}

	public void loadSettings() {
		deviceModel = DeviceConfig.getInstance().model;
		// Each flag comes from the controller's last push data; intToBoolean turns the stored int
		// into the toggle state, while overtime is kept as the raw number.
		pushEnabled = AppUtil.intToBoolean(parentFragment.getDeviceController().getPushNotifyData().events.pushEnable);		
		powerEnabled = AppUtil.intToBoolean(parentFragment.getDeviceController().getPushNotifyData().events.switchPush);
		usageDayEnabled = AppUtil.intToBoolean(parentFragment.getDeviceController().getPushNotifyData().events.budgetDayPush);
		usageWeekEnabled = AppUtil.intToBoolean(parentFragment.getDeviceController().getPushNotifyData().events.budgetWeekPush);
		usageMonthEnabled = AppUtil.intToBoolean(parentFragment.getDeviceController().getPushNotifyData().events.budgetMonthPush);
		reconnEnabled = AppUtil.intToBoolean(parentFragment.getDeviceController().getPushNotifyData().events.reconnectPush);
		overtimePushEnabled = AppUtil.intToBoolean(parentFragment.getDeviceController().getPushNotifyData().events.overtimePush);
		overtimeValue = parentFragment.getDeviceController().getPushNotifyData().events.overtime;
	}

	@Override
	public void refresh() {
		// Reloading first makes a refresh after getData show what the device reported, and it
		// overwrites any unsaved local toggles.
		loadSettings();
		if (pushEnabled) {

			findViewById(R.id.sp_pushnotify_push_table).setVisibility(View.VISIBLE);
			pushSwitch.setImageResource(R.drawable.m_on);
		} else {

			findViewById(R.id.sp_pushnotify_push_table).setVisibility(View.GONE);
			pushSwitch.setImageResource(R.drawable.m_off);
		}		
		refreshViews();
		
	}

	@Override
	public void onStart() {
		// Saving happens here: the page's current fields are pushed to the device through
		// saveSettings.
		saveSettings();
	}

	@Override
	public void onStop() {

	}

	@Override
	public void onBack() {
		// Only broadcasts the previous-page action; nothing is sent to the device from here.
		AppUtil.sendBroadcastAction(getContext(), "com.garmetra.airbox.smartplug.mainframe.action.previous");
	}

	@Override
	public void setTitle() {
		AppUtil.fadeTextResource(parentFragment.titleText, R.string.setting_camera_push);
	}

	@Override
	public void setBtnStyle(int style) {
		// Shows the save icon on the right button and hides the edit button.
		AppUtil.updateButtonImage(parentFragment.rightButton, R.drawable.sp_save, View.VISIBLE, style);
		AppUtil.updateButtonImage(parentFragment.editButton, parentFragment.editButton.getImageResource(), View.GONE, style);
	}

	private void refreshViews() {
		// The event table is visible only while the master push switch is on.
		if (pushEnabled) {
			findViewById(R.id.sp_pushnotify_push_table).setVisibility(View.VISIBLE);

			pushSwitch.setImageResource(R.drawable.m_on);
		} else {
			findViewById(R.id.sp_pushnotify_push_table).setVisibility(View.GONE);
			pushSwitch.setImageResource(R.drawable.m_off);
		}
		setToggleImages();
		// A zero overtime leaves the edit box untouched, so a fresh field stays empty instead of
		// showing 0.
		if (overtimeValue > 0)
			overtimeEdit.setText("" + overtimeValue);

		/* Limit the overtime value to the maximum */
		if (!overtimeWatcherAdded) {
		overtimeWatcherAdded = true;
		overtimeEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Empty or non-numeric text leaves _value at 0, and that 0 becomes overtimeValue.
				int _value = 0;
				try {
					_value = Integer.parseInt(overtimeEdit.getText().toString());
				} catch (NullPointerException | NumberFormatException exNumber) {

				}
				// The clamping setText fires afterTextChanged again with "120", which is in range,
				// so the nested pass stops. Typing 150 leaves the field at 120 and overtimeValue
				// at 120, and shows the over-max dialog.
				if (_value > maxOvertime) {
					overtimeEdit.setText("" + maxOvertime);
					_value = maxOvertime;
					String message = getResources().getString(R.string.sp_value_over_max) + " : " + maxOvertime;
					DialogHelper.showStringDialog(null, R.string.dialog_setup_failed_title, message,
							parentFragment.getFragmentManager());
				}
				overtimeValue = _value;
			}
		});
		}
	}

	private void setToggleImages() {
		// setToggleImage picks the on or off icon from each flag; the master switch is painted
		// separately because it also controls the table's visibility.
		AppUtil.setToggleImage(powerEnabled, powerSwitch);
		AppUtil.setToggleImage(usageDayEnabled, usageDaySwitch);
		AppUtil.setToggleImage(usageWeekEnabled, usageWeekSwitch);
		AppUtil.setToggleImage(usageMonthEnabled, usageMonthSwitch);
		AppUtil.setToggleImage(reconnEnabled, reconnSwitch);
		AppUtil.setToggleImage(overtimePushEnabled, overtimePushSwitch);
	}

	public void saveSettings() {

		// The SP-1101W model gets the smaller PushConfigBasic, which carries only the master,
		// power and reconnect flags; the usage and overtime settings are not sent.
		if (deviceModel.contains("SP-1101W")) {
			PushConfigBasic _data = new PushConfigBasic();
			_data.events.pushEnabled = AppUtil.booleanToInt(pushEnabled);
			_data.events.powerEnabled = AppUtil.booleanToInt(powerEnabled);
			_data.events.reconnEnabled = AppUtil.booleanToInt(reconnEnabled);
			String strJSON = parentFragment.getDeviceDriver().buildSetRequest(_data);
			parentFragment.getDeviceDriver().sendJob(7, strJSON, 0);
		} else {
			// For other models, overtime push with a 0 value is refused with a dialog and nothing
			// is sent. For example, overtime enabled with an empty field blocks the save until a
			// number is typed.
			if (overtimePushEnabled && overtimeValue == 0) {
				DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title,
						R.string.failed_setup_continuous_working, parentFragment.getFragmentManager());
			} else {
				PushConfig _data = new PushConfig();
				_data.events.pushEnable = AppUtil.booleanToInt(pushEnabled);
				_data.events.switchPush = AppUtil.booleanToInt(powerEnabled);
				_data.events.dayPush = AppUtil.booleanToInt(usageDayEnabled);
				_data.events.weekPush = AppUtil.booleanToInt(usageWeekEnabled);
				_data.events.monthPush = AppUtil.booleanToInt(usageMonthEnabled);
				_data.events.reconnectPush = AppUtil.booleanToInt(reconnEnabled);
				_data.events.overtimePush = AppUtil.booleanToInt(overtimePushEnabled);
				_data.events.overtime = overtimeValue;
				String strJSON = parentFragment.getDeviceDriver().buildSetRequest(_data);
				parentFragment.getDeviceDriver().sendJob(7, strJSON, 0);
			}

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sp_pushnotify_push_switch:
			// A toggle changes only the in-memory field and its icon; the device sees it on the
			// next saveSettings.
			pushEnabled = !pushEnabled;
			if (pushEnabled) {
				findViewById(R.id.sp_pushnotify_push_table).setVisibility(View.VISIBLE);
				pushSwitch.setImageResource(R.drawable.m_on);
			} else {
				findViewById(R.id.sp_pushnotify_push_table).setVisibility(View.GONE);
				pushSwitch.setImageResource(R.drawable.m_off);
			}
			break;
		case R.id.sp_pushnotify_power_switch:
			powerEnabled = !powerEnabled;
			AppUtil.setToggleImage(powerEnabled, powerSwitch);
			break;
		case R.id.sp_pushnotify_usage_day_switch:
			usageDayEnabled = !usageDayEnabled;
			AppUtil.setToggleImage(usageDayEnabled, usageDaySwitch);
			break;
		case R.id.sp_pushnotify_usage_week_switch:
			usageWeekEnabled = !usageWeekEnabled;
			AppUtil.setToggleImage(usageWeekEnabled, usageWeekSwitch);
			break;
		case R.id.sp_pushnotify_usage_month_switch:
			usageMonthEnabled = !usageMonthEnabled;
			AppUtil.setToggleImage(usageMonthEnabled, usageMonthSwitch);
			break;
		case R.id.sp_pushnotify_reconn_switch:
			reconnEnabled = !reconnEnabled;
			AppUtil.setToggleImage(reconnEnabled, reconnSwitch);
			break;
		case R.id.sp_pushnotify_overtime_push_switch:
			overtimePushEnabled = !overtimePushEnabled;
			AppUtil.setToggleImage(overtimePushEnabled, overtimePushSwitch);
			break;
		case R.id.sp_pushnotify_sound:
			
			// From Android O, notification sound is set per channel, so the system settings screen
			// for channel "edismart.channel" opens. NEW_TASK is required because getContext() is
			// the application context. Older versions use the app's own page navigation instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
				intent.putExtra(Settings.EXTRA_CHANNEL_ID, "edismart.channel");
				getContext().startActivity(intent);
			} else
				AppUtil.sendNextPage(getContext(), 11);
			break;
		default:
			break;
		}
	}

	/**
	 * Only asks the driver to refresh; the fields are reloaded in refresh.
	 */
	@Override
	public void getData() {
		parentFragment.getDeviceDriver().requestPushNotifyInfo();
	}

}
