/*
 * Shows and edits the plug's time zone, daylight-saving flag and system time, plus the night light
 * on models containing SP-2110W, as a page hosted by MainFragment2. loadZoneInfo copies values
 * from the host's device controller into fields. initViews and refresh push those fields into the
 * inflated layout. onClick turns taps into requests sent through the host's device driver. While a
 * request is pending, the tapped controls stay disabled until refresh, updateNightlight or
 * setDstFailed enables them again.
 */
package com.garmetra.edismart.smartplug.page;

import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;

import com.garmetra.edismart.R;

import app.config.DateTimeConfig;
import app.config.SystemConfig;
import app.data.AppLog;
import app.data.DeviceConfig;
import app.dialog.MainFragment2;
import app.feature.NightLightConfig;

import utils.DateFormatUtil;

import schedule.CloudScheduleData;
import schedule.ScheduleConfig;
import schedule.ScheduleResultData;
import schedule.SetScheduleData;

import app.util2.AppUtil;
import app.util2.DialogHelper;
import app.util2.EncodingHelper;
import app.util2.JsonUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Settings page for the plug's time zone, DST flag, system time and (on some models) the night
 * light. Branches on model: models containing SP-2101W_V3 read and write the cloud
 * schedule config, all others use the device's SystemConfig.
 */
public class DateTimePage extends BasePage implements View.OnClickListener {
	private ImageButton daylightSwitch;
	private TextView gmtText;
	private TextView systemTimeText;
	private TextView timeZoneText;
	private TextView locationText;
	private LinearLayout nightlightSwitchLayout;
	private LinearLayout nightlightColorLayout;
	/**
	 * The default pattern is 12-hour without an AM/PM marker; init replaces it only when the
	 * system 12/24 setting is present.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
	private MainFragment2 host;
	/**
	 * Uses the application context of the fragment's activity, so the fragment must already be
	 * attached. init runs at once, so loadZoneInfo reads the controller data before the layout is
	 * inflated.
	 */
	public DateTimePage(MainFragment2 fragment){
		super(fragment.getActivity().getApplicationContext());
		host = fragment;

		init();
	}

	private void init(){
		// The system value "24" selects the HH pattern, any other non-null value selects hh with
		// an AM/PM marker, and null keeps the field's default.
		String mode = Settings.System.getString(getContext().getContentResolver(), Settings.System.TIME_12_24);
		if(mode != null)
			if(mode.equals("24"))
				dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			else
				dateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss aa");

		loadZoneInfo();
		initViews();
	}

	/**
	 * Both branches fill gmtString, mDSTEnable and mTimeMillis, starting from the gmt string
	 * resource and appending the offset. Only the non-cloud branch sets mTimezoneIndex, city and
	 * the night-light fields.
	 */
	public void loadZoneInfo(){
		gmtString = getResources().getString(R.string.gmt);

		if(DeviceConfig.getInstance().model.contains("SP-2101W_V3")){
			mDSTEnable = AppUtil.intToBoolean(host.getDeviceController().getCloudScheduleData().getResult().getConfig().getDaylightEnable());
			int zoneHours = host.getDeviceController().getCloudScheduleData().getResult().getConfig().getDeviceTimezone();
			StringBuilder sb = new StringBuilder();
			sb.append(gmtString).append(":");
			// Pads the hour to two digits after its sign, so -5 appends ":-05:00", 8 appends
			// ":+08:00" and -11 appends ":-11:00". Minutes are always 00 because only whole hours
			// are read here.
			if(zoneHours < 0){
				sb.append("-");
				if(zoneHours > -10){
					sb.append("0").append(String.valueOf(-zoneHours));
				}else{
					sb.append(String.valueOf(-zoneHours));
				}
			}else{
				sb.append("+");
				if(zoneHours < 10){
					sb.append("0").append(String.valueOf(zoneHours));
				}else{
					sb.append(String.valueOf(zoneHours));
				}
			}
			sb.append(":").append("00");
			gmtString = sb.toString();
			AppLog.log("mGMT="+gmtString+",hour="+(zoneHours+ (mDSTEnable?1:0 ))+",mDSTEnable="+mDSTEnable);
			// The DST flag adds one hour to the offset used for the displayed time, e.g. zone 8
			// with DST enabled gives offset 9.
			mTimeMillis = DateFormatUtil.getTimeAtOffset(zoneHours + (mDSTEnable?1:0 ));
		}else{
			// A negative index gives the text "GMT ----", and an index past the end of the zone
			// array appends " ----" to the resource string.
			mTimezoneIndex = DeviceConfig.getInstance().timeZoneIndex;

			if(mTimezoneIndex >= 0){
				String[] _array = getResources().getStringArray(R.array.m_timezonelist_gmt);
				if(mTimezoneIndex < _array.length && mTimezoneIndex >= 0){
					// Splits the entry after its third character and inserts a colon, so a
					// five-character entry such as +0530 becomes +05:30.
					gmtString += _array[mTimezoneIndex].substring(0, 3) + ":" + _array[mTimezoneIndex].substring(3, _array[mTimezoneIndex].length());
				}
				else{
					gmtString += " ----";
				}
			}
			else{
				gmtString = "GMT ----";
			}
			mDSTEnable = AppUtil.intToBoolean(host.getDeviceController().getAdvanceData().datetime.daylightEnable);
			// Leaves mTimeMillis at its previous value when the device reports no system time.
			if(host.getDeviceController().getAdvanceData().status.systemTime != null)
				mTimeMillis = AppUtil.parseTimeMillis(host.getDeviceController().getAdvanceData().status.systemTime);
			city = host.getDeviceController().getAdvanceData().datetime.timezoneCity;
			nlEnabled = AppUtil.intToBoolean(host.getDeviceController().getAdvanceData().feature.nightlightEnable);
			nlColor = host.getDeviceController().getAdvanceData().feature.nightlightColor;

			// A stored color of "0" is shown and later sent as green.
			if(nlColor != null && nlColor.equals("0"))
				nlColor = "g";
		}
	}

	/**
	 * Text for both the GMT and the zone views, rebuilt on each loadZoneInfo.
	 */
	private String gmtString;
	private int mTimezoneIndex;
	/**
	 * The displayed DST state; onClick flips it before the device has answered.
	 */
	private boolean mDSTEnable;
	/**
	 * Device time in epoch milliseconds; 0 means unknown and suppresses the initial time text in
	 * initViews.
	 */
	private long mTimeMillis = 0;
	private String city;
	private boolean nlEnabled;
	private String nlColor;
	/**
	 * Inflates the layout into this page and binds the views. It must run after loadZoneInfo
	 * because it reads mDSTEnable, gmtString and mTimeMillis.
	 */
	public void initViews(){
		LayoutInflater.from(getContext()).inflate(R.layout.sp_date_time_page, this, true);

		daylightSwitch = (ImageButton) findViewById(R.id.sp_advance_daylight_switch);
		if(mDSTEnable)
			daylightSwitch.setImageResource(R.drawable.m_on);
		else
			daylightSwitch.setImageResource(R.drawable.m_off);

		gmtText = (TextView) findViewById(R.id.sp_advance_system_time_gmt);
		systemTimeText = (TextView) findViewById(R.id.sp_advance_system_time);
		timeZoneText = (TextView) findViewById(R.id.sp_advance_system_time_zone);
		locationText = (TextView) findViewById(R.id.sp_advance_system_location);
		nightlightSwitchLayout = (LinearLayout) findViewById(R.id.sp_advance_nightlight_switch_layout);
		nightlightColorLayout = (LinearLayout) findViewById(R.id.sp_advance_nightlight_color_layout);

		gmtText.setText(gmtString);

		daylightSwitch.setOnClickListener(this);

		findViewById(R.id.sp_advance_timezone).setOnClickListener(this);

		// Cloud models get no time text here; refresh fills it.
		if(!DeviceConfig.getInstance().model.contains("SP-2101W_V3")){
			if(mTimeMillis > 0)
				systemTimeText.setText(dateFormat.format(mTimeMillis));
		}

		findViewById(R.id.sp_advance_sync_time).setOnClickListener(this);
		findViewById(R.id.sp_advance_sync_time).setFocusableInTouchMode(true);

		// Only models containing SP-2110W show the night-light switch row and get click listeners
		// for the switch and the three color buttons.
		if(DeviceConfig.getInstance().model.contains("SP-2110W")){
			nightlightSwitchLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.sp_advance_nightlight_switch_divide_line).setVisibility(View.VISIBLE);

			findViewById(R.id.sp_advance_nightlight_switch).setOnClickListener(this);
			findViewById(R.id.sp_advance_nightlight_red).setOnClickListener(this);
			findViewById(R.id.sp_advance_nightlight_green).setOnClickListener(this);
			findViewById(R.id.sp_advance_nightlight_blue).setOnClickListener(this);
		}
	}

	@Override
	@UiThread
	public void refresh(){
		loadZoneInfo();
		AppUtil.setToggleImage(mDSTEnable, findViewById(R.id.sp_advance_daylight_switch));

		AppLog.log("mGmtView.setText="+gmtString);

		gmtText.setText(gmtString);
		timeZoneText.setText(gmtString);
		locationText.setText(city);
		systemTimeText.setText(dateFormat.format(new Date(mTimeMillis)));

		findViewById(R.id.sp_advance_daylight_switch).setEnabled(true);

		if(DeviceConfig.getInstance().model.contains("SP-2110W")){
			updateNightlight();
		}

		invalidate();
	}

	@Override
	public void onStart(){
		// Each start requests data again through requestTimeSync.
		requestTimeSync();
	}

	@Override
	public void onStop(){
	}

	@Override
	public void onBack(){
		AppUtil.sendBroadcastAction(getContext(), "com.garmetra.airbox.smartplug.mainframe.action.previous");
	}

	@Override
	public void setTitle(){
		AppUtil.fadeTextResource(host.titleText, R.string.ic_setting_camera_date);
	}

	@Override
	public void setBtnStyle(int style){

		AppUtil.updateButtonImage(host.rightButton, R.drawable.m_refresh, View.VISIBLE, style);
		AppUtil.updateButtonImage(host.editButton, host.editButton.getImageResource(), View.GONE, style);
	}

	@Override
	public void onClick(View view){
		switch(view.getId()){
			// Disables the switch and shows the m_onoff image while the request is pending.
			// mPreviousDSTEnable keeps the old value for saveDstState.
			case R.id.sp_advance_daylight_switch:{
				findViewById(R.id.sp_advance_daylight_switch).setEnabled(false);

				mPreviousDSTEnable = mDSTEnable;
				mDSTEnable = !mDSTEnable;
				((ImageView) view).setImageResource(R.drawable.m_onoff);

				if(DeviceConfig.getInstance().model.contains("SP-2101W_V3")){
					CloudScheduleData mCloudData  = host.getDeviceController().getCloudScheduleData();
					String plugSwitching = mCloudData.getResult().getConfig().getSwitching();
					ScheduleConfig scheduleConfig = mCloudData .getResult().getConfig();
					// Set before the offset is computed below, because mOffsetMinutes reads the flag
					// back from scheduleConfig.
					scheduleConfig.setDaylightEnable(AppUtil.booleanToInt(mDSTEnable));
					// offset in minutes, sent with inverted sign
					int mOffsetMinutes =  scheduleConfig.getDeviceTimezone() * 60 + (scheduleConfig.getDaylightEnable()==1?60:0);
					// Example: zone 8 with DST on gives 8*60+60 = 540 minutes, sent as -540.
					int mTimezoneOffset = -1 * mOffsetMinutes;
					// The first argument is the Base64 encoding of uid:username:password.
					SetScheduleData setAllScheduleData = new SetScheduleData(
							EncodingHelper.Base64Encoder.encode(host.getDeviceUid() + ":" + DeviceConfig.getInstance().username + ":" + DeviceConfig.getInstance().password),
							host.getDeviceUid(),
							DeviceConfig.getInstance().mac,
							new ScheduleResultData(mTimezoneOffset,plugSwitching,scheduleConfig )
					);
					String mJson2 = JsonUtil.toJsonPlain(setAllScheduleData);
					AppLog.log("setDayTime json="+mJson2);
					host.getDeviceDriver().setSchedule(4,mJson2, 0);
				}else{
					DateTimeConfig _data = new DateTimeConfig();
					// Sends "-1" as systemTime together with the new DST flag, and copies the zone
					// minute and city unchanged from the advance data.
					_data.status.systemTime = "-1";
					_data.datetime.daylightEnable = AppUtil.booleanToInt(mDSTEnable);

					_data.datetime.timezoneMinute = host.getDeviceController().getAdvanceData().datetime.timezoneMinute;
					_data.datetime.timezoneCity = host.getDeviceController().getAdvanceData().datetime.timezoneCity;

					String json = host.getDeviceDriver().buildSetRequest(_data);
					AppLog.log("JOB_SET_ADVANCE_DST json=" + json);
					host.getDeviceDriver().sendJob(4, json, 0);
				}
			}
			break;
			case R.id.sp_advance_timezone:{
				AppUtil.sendNextPage(getContext(), 16);
			}
			break;
			case R.id.sp_advance_sync_time:{
				// Compares the phone's zone and DST state with the plug's. It sends a request only
				// when they differ; otherwise it just shows the success dialog.
				int _timezone = AppUtil.detectTimezoneId(getContext());
				boolean _ds = AppUtil.isInDaylightTime(TimeZone.getDefault());

				AppLog.log(
						", city : "+city+" & "+AppUtil.getDefaultTimezoneName()+
								", _ds : "+_ds+" ,mDSTEnable: "+mDSTEnable
				);
				if(DeviceConfig.getInstance().model.contains("SP-2101W_V3")){
					CloudScheduleData mCloudData  = host.getDeviceController().getCloudScheduleData();
					ScheduleConfig scheduleConfig = mCloudData .getResult().getConfig();
					// Integer division truncates the phone's raw offset to whole hours, e.g.
					// 19800000 ms (+5:30) gives 5 and -12600000 ms (-3:30) gives -3.
					int zone = AppUtil.getDefaultRawOffset() / (3600000);
					AppLog.log(", zone : "+zone);
					// Counts as already synced only when both the DST flag and the hour match.
					if(_ds == (scheduleConfig.getDaylightEnable()==1?true:false) && zone == scheduleConfig.getDeviceTimezone()){
						DialogHelper.showMessageDialog(null, R.string.dialog_sync_time_title, R.string.m_setup_success, host.getFragmentManager());
						refresh();
					}else{
						String plugSwitching = mCloudData.getResult().getConfig().getSwitching();
						// Writes the phone's values into scheduleConfig before it is wrapped and
						// serialized, so the request carries the new zone and flag.
						scheduleConfig.setDaylightEnable(AppUtil.booleanToInt(_ds));
						scheduleConfig.setDeviceTimezone(zone);
						int mOffsetMinutes =  zone * 60 + (_ds?60:0);
						int mTimezoneOffset = -1 * mOffsetMinutes;
						SetScheduleData setAllScheduleData = new SetScheduleData(
								EncodingHelper.Base64Encoder.encode(host.getDeviceUid() + ":" + DeviceConfig.getInstance().username + ":" + DeviceConfig.getInstance().password),
								host.getDeviceUid(),
								DeviceConfig.getInstance().mac,
								new ScheduleResultData(mTimezoneOffset,plugSwitching,scheduleConfig )
						);
						String mJson2 = JsonUtil.toJsonPlain(setAllScheduleData);
						AppLog.log("setDayTime json="+mJson2);
						host.getDeviceDriver().setSchedule(4,mJson2, 0);
					}
				}else{
					// Non-cloud models count as synced when the phone's zone name contains the
					// plug's city and the DST flags agree.
					if(AppUtil.getDefaultTimezoneName().contains(city) && mDSTEnable == _ds)
						DialogHelper.showMessageDialog(null, R.string.dialog_sync_time_title, R.string.m_setup_success, host.getFragmentManager());
					else{
						DateTimeConfig _data = new DateTimeConfig();

						int[] _numberlist = getResources().getIntArray(R.array.m_timezonelist_number);
						// When no entry of the number array matches, the plug keeps its zone.
						if(_timezone >= 0 && _timezone < _numberlist.length)
							_data.datetime.timezoneMinute = _numberlist[_timezone];
						else
							_data.datetime.timezoneMinute = host.getDeviceController().getAdvanceData().datetime.timezoneMinute;
						_data.datetime.daylightEnable = AppUtil.booleanToInt(_ds);
						_data.datetime.timezoneCity = AppUtil.getDefaultTimezoneName();
						_data.status.systemTime = "-1";

						String json = host.getDeviceDriver().buildSetRequest(_data);
						host.getDeviceDriver().sendJob(5, json, 0);
					}
				}
			}
			break;
			// Each night-light tap disables all four controls, updates one field and sends the
			// whole enabled/color pair; updateNightlight enables the controls again.
			case R.id.sp_advance_nightlight_switch:{
				setNLBtnEnable(false);
				nlEnabled = !nlEnabled;
				sendNightlightSettings();
			}
			break;
			case R.id.sp_advance_nightlight_red:{
				setNLBtnEnable(false);
				nlColor = "r";
				sendNightlightSettings();
			}
			break;
			case R.id.sp_advance_nightlight_green:{
				setNLBtnEnable(false);
				nlColor = "g";
				sendNightlightSettings();
			}
			break;
			case R.id.sp_advance_nightlight_blue:{
				setNLBtnEnable(false);
				nlColor = "b";
				sendNightlightSettings();
			}
			break;
		}
	}

	/**
	 * Enables the night-light controls, draws the switch state and copies nlEnabled and nlColor
	 * into the controller's advance data, so a later loadZoneInfo reads the same values. The color
	 * row is shown only while the light is enabled.
	 */
	public void updateNightlight(){
		setNLBtnEnable(true);
		AppUtil.setToggleImage(nlEnabled, findViewById(R.id.sp_advance_nightlight_switch));

		SystemConfig advanceData = host.getDeviceController().getAdvanceData();
		advanceData.feature.nightlightEnable = AppUtil.booleanToInt(nlEnabled);
		advanceData.feature.nightlightColor = nlColor;

		if(nlEnabled){
			setNLColorVisible(View.VISIBLE);
			updateNightlightColors();
		}else{
			setNLColorVisible(View.GONE);
		}
	}

	private void setNLColorVisible(int visibility){
		nightlightColorLayout.setVisibility(visibility);
	}

	/**
	 * Highlights the selected button and paints the other two white; a color other than r, g or b
	 * leaves all backgrounds as they were.
	 */
	private void updateNightlightColors(){
		if(nlColor.equals("r")){
			findViewById(R.id.sp_advance_nightlight_red).setBackgroundColor(getResources().getColor(R.color.color_red));
			findViewById(R.id.sp_advance_nightlight_green).setBackgroundColor(getResources().getColor(R.color.color_white));
			findViewById(R.id.sp_advance_nightlight_blue).setBackgroundColor(getResources().getColor(R.color.color_white));
		}
		else if(nlColor.equals("g")){
			findViewById(R.id.sp_advance_nightlight_red).setBackgroundColor(getResources().getColor(R.color.color_white));
			findViewById(R.id.sp_advance_nightlight_green).setBackgroundColor(getResources().getColor(R.color.color_green));
			findViewById(R.id.sp_advance_nightlight_blue).setBackgroundColor(getResources().getColor(R.color.color_white));
		}
		else if(nlColor.equals("b")){
			findViewById(R.id.sp_advance_nightlight_red).setBackgroundColor(getResources().getColor(R.color.color_white));
			findViewById(R.id.sp_advance_nightlight_green).setBackgroundColor(getResources().getColor(R.color.color_white));
			findViewById(R.id.sp_advance_nightlight_blue).setBackgroundColor(getResources().getColor(R.color.color_blue));
		}
	}
	/**
	 * Sends both the enabled flag and the color, even when only one of them changed.
	 */
	private void sendNightlightSettings(){
		NightLightConfig data = new NightLightConfig();
		data.feature.enabled = AppUtil.booleanToInt(nlEnabled);
		data.feature.color = nlColor;

		String json = host.getDeviceDriver().buildSetRequest(data);
		host.getDeviceDriver().sendJob(6, json, 0);
	}
	private void setNLBtnEnable(Boolean enable){
		findViewById(R.id.sp_advance_nightlight_switch).setEnabled(enable);
		findViewById(R.id.sp_advance_nightlight_red).setEnabled(enable);
		findViewById(R.id.sp_advance_nightlight_green).setEnabled(enable);
		findViewById(R.id.sp_advance_nightlight_blue).setEnabled(enable);
	}


	/**
	 * Cloud settings are requested only for the V3 firmware with cloudSchedule == 1; every other case uses
	 * the local settings request.
	 */
	public void requestTimeSync(){
		if(DeviceConfig.getInstance().model.contains("SP-2101W_V3") && DeviceConfig.getInstance().cloudSchedule == 1){
			host.getDeviceDriver().restartSchedule();
		}else{
			host.getDeviceDriver().requestAdvanceInfo();
		}
	}

	private boolean mPreviousDSTEnable;
	/**
	 * Writes the DST value from before the last toggle into the advance data, so that setDstFailed
	 * restores the switch from it.
	 */
	public void saveDstState(){
		host.getDeviceController().getAdvanceData().datetime.daylightEnable = AppUtil.booleanToInt(mPreviousDSTEnable);
	}

	/**
	 * Enables the DST switch and resets mDSTEnable and its image from the advance data, undoing
	 * the flip made in onClick when saveDstState ran first.
	 */
	public void setDstFailed(){
		findViewById(R.id.sp_advance_daylight_switch).setEnabled(true);

		SystemConfig advanceData = host.getDeviceController().getAdvanceData();
		mDSTEnable = AppUtil.intToBoolean(advanceData.datetime.daylightEnable);
		AppUtil.setToggleImage(mDSTEnable, findViewById(R.id.sp_advance_daylight_switch));
	}
}
