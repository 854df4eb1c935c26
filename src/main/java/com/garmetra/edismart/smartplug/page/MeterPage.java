/*
 * Shows a smart plug's live current and power, a colour-coded load image, a meter chart and a
 * power toggle, using the DeviceConfig singleton and the fragment's device controller. The
 * constructor loads state and inflates the layout. Each refresh reloads state, animates the
 * readings in, unlocks the switch and asks the fragment to schedule the next update with 5000. A
 * switch tap flips the local state, sends a set request through the driver and writes DeviceConfig
 * at once. setSwitchDone, setSwitchEnable and saveSwitchState let callers re-enable the switch or
 * put back the stored state from before the tap.
 */
package com.garmetra.edismart.smartplug.page;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmetra.edismart.R;
import com.garmetra.edismart.smartplug.widget.MeterChart;

import app.config.PowerSwitchConfig;
import app.data.AppLog;
import app.data.DeviceConfig;
import app.dialog.MainFragment2;
import app.util2.AppUtil;

import java.lang.ref.WeakReference;

public class MeterPage extends BasePage implements View.OnClickListener{
	private ImageView powerLevelImage;
	private View meterButtonFun ;
	private boolean powerOn;
	/**
	 * lastPowerOn holds the toggle state from just before the latest tap, and saveSwitchState
	 * writes it back.
	 */
	private boolean lastPowerOn;
	/**
	 * These readings are filled by updateViews and read later by the animation-end callbacks, so
	 * the text shows whatever the fields hold when each animation finishes.
	 */
	private float currentAmp;
	private float currentWatt;
	private String deviceModel;
	private TextView tvHomeAmp;
	private TextView tvHomeWatt;
	private MainFragment2 fragment;
	private MeterChart meterChart;
	
	public MeterPage(MainFragment2 fragment) {
		super(fragment.getActivity().getApplicationContext());
		WeakReference<MainFragment2> weakRefenrence = new WeakReference<>(fragment);
		this.fragment = weakRefenrence.get();
		init();
	}
	
	/**
	 * Order matters: initViews reads powerOn and deviceModel, which loadState must fill first.
	 */
	private void init(){
		loadState();
		initViews();
	}
	
	/**
	 * The switch state is kept in DeviceConfig.powerSwitch and the model string in
	 * model. onClick and saveSwitchState write the same field.
	 */
	public void loadState(){
		//from local
		powerOn = AppUtil.intToBoolean(DeviceConfig.getInstance().powerSwitch);
		deviceModel = DeviceConfig.getInstance().model;
	}
	
	public void initViews(){
		// Inflates into this page itself, so the findViewById calls below search the page's own
		// children.
		LayoutInflater.from(getContext()).inflate(R.layout.sp_home_page, this, true);
		tvHomeAmp = ((TextView)findViewById(R.id.sp_home_info_txt_a));
		tvHomeWatt = ((TextView)findViewById(R.id.sp_home_info_txt_w));
		powerLevelImage = (ImageView) findViewById(R.id.sp_home_power_level);
		meterButtonFun = findViewById(R.id.meter_buttom_fun);
		AppUtil.setToggleImage(powerOn, findViewById(R.id.sp_home_power_switch));
		
		findViewById(R.id.sp_home_power_switch).setOnClickListener(this);
		findViewById(R.id.sp_home_info_button).setOnClickListener(this);
		findViewById(R.id.sp_home_usage_button).setOnClickListener(this);
		findViewById(R.id.sp_home_schedule_button).setOnClickListener(this);
		// The switch stays unclickable until refresh makes it clickable.
		findViewById(R.id.sp_home_power_switch).setClickable(false);
		
		AppLog.debug("MeterPage mModel="+deviceModel);

		// An exact match on SP-2110W hides the usage button. The check below is a case-insensitive
		// substring match, so a model such as SP-2101W_V3A also hides meterButtonFun.
		if(deviceModel.equals("SP-2110W")){
			findViewById(R.id.sp_home_usage_button).setVisibility(View.GONE);
		}
		if(deviceModel.toUpperCase().contains(("SP-2101W_V3").toUpperCase())){
			meterButtonFun.setVisibility(View.GONE);
		}else{
			meterButtonFun.setVisibility(View.VISIBLE);
		}
		
		//Instance Meter Chart here.
		meterChart = new MeterChart(getContext());
		((RelativeLayout)findViewById(R.id.sp_meter_root)).addView(meterChart);
	}

	@Override
	public void refresh() {
		loadState();
		updateViews();
		// Both enabled and clickable are set, because initViews left the switch unclickable and a
		// tap leaves it disabled.
		findViewById(R.id.sp_home_power_switch).setEnabled(true);
		findViewById(R.id.sp_home_power_switch).setClickable(true);
		// In this class only refresh restarts the update, while onClick, onStart and the schedule
		// button cancel it.
		fragment.scheduleUpdate(5000);
	}

	@Override
	public void onStart() {
		// Stops the periodic update before leaving the page. refresh starts it again.
		fragment.cancelUpdateTask();
		AppUtil.sendNextPage(getContext(), 8);
	}

	@Override
	public void onStop() {
		
	}

	@Override
	public void onBack() {
		AppUtil.sendBackResult(getContext(), Activity.RESULT_OK);
	}

	@Override
	public void setTitle() {
		AppUtil.fadeTextString(fragment.titleText, DeviceConfig.getInstance().deviceName);
	}

	@Override
	public void setBtnStyle(int style) {
		AppUtil.updateButtonImage(fragment.leftButton, R.drawable.m_back, 0, style);// back
		AppUtil.updateButtonImage(fragment.rightButton, R.drawable.m_top_setting, 0, style);// next
		// The edit button keeps its current image but is hidden, and the switch button is hidden
		// too, so of these four only back and settings stay shown.
		AppUtil.updateButtonImage(fragment.editButton, fragment.editButton.getImageResource(), View.GONE,style);// edit	
		fragment.switchButton.setVisibility(View.GONE);
	}
	
	/**
	 * The readings reset to zero first, so a plug that is off shows 0 amps, 0 watts and the green
	 * image. Real values come from the controller's login status only while powerOn is true.
	 */
	private void updateViews(){
		currentAmp = 0.0f;
		currentWatt = 0.0f;
		powerOn = AppUtil.intToBoolean(DeviceConfig.getInstance().powerSwitch);
		
		// An alarmType below -1, e.g. -2, requests page 9, but the rest of the update still runs.
		if(DeviceConfig.getInstance().alarmType < -1){
			AppUtil.sendNextPage(getContext(), 9);
		}
		
		if(powerOn){
			currentAmp = fragment.getDeviceController().getLoginData().status.currentAmpere;
			currentWatt = fragment.getDeviceController().getLoginData().status.currentWatt;
		}
		
		if(powerLevelImage != null){
			// Fades the level image out over 300 and picks its colour at the end from currentAmp:
			// below 6 is green, 6 up to below 12 is yellow, and 12 or more is orange. For example,
			// 7.5 gives yellow.
			AlphaAnimation _alpha = new AlphaAnimation(1.0f, 0.0f);
			_alpha.setDuration(300);
			_alpha.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					//final amp
					if(currentAmp < 6.0f){
						powerLevelImage.setImageResource(R.drawable.sp_plug_green);
					}else if(currentAmp < 12.0f){
						powerLevelImage.setImageResource(R.drawable.sp_plug_yellow);
					}else{
						powerLevelImage.setImageResource(R.drawable.sp_plug_orange);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}	
			});
			powerLevelImage.startAnimation(_alpha);
		}
		
		//amp 
		AnimationSet _anim1 = new AnimationSet(true);
					 // Slides the amp text down by two thirds of its current height while fading
					 // it to 0.3. A view not yet laid out has height 0 and only fades.
					 final TranslateAnimation _tran = new TranslateAnimation(0, 0, 0, tvHomeAmp.getHeight() * 2/ 3);
		final AlphaAnimation _alpha = new AlphaAnimation(1.0f, 0.3f);
		_alpha.setDuration(300);
		_tran.setDuration(300);
		_anim1.addAnimation(_alpha);
		_anim1.addAnimation(_tran);
		_anim1.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				float _value = currentAmp;
				// Truncates to one decimal rather than rounding: 3.47 becomes 34.7, is floored to
				// 34, and shows as 3.4.
				String _Svalue = String.valueOf((float) Math.floor(_value * 10.0f) / 10.0f);
				tvHomeAmp.setText(_Svalue);
				// The chart gets the untruncated value.
				meterChart.setValue(_value);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		tvHomeAmp.startAnimation(_anim1);
		
		//watt
		AnimationSet _anim2 = new AnimationSet(true);
		final TranslateAnimation _tran1 = new TranslateAnimation(0, 0, 0, tvHomeWatt.getHeight() * 2 / 3);
		final AlphaAnimation _alpha1 = _alpha;
		_alpha1.setDuration(300);
		_tran1.setDuration(300);
		_anim2.addAnimation(_alpha1);
		_anim2.addAnimation(_tran1);
		_anim2.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				float _value = currentWatt;
				String _Svalue =  String.valueOf((float) Math.floor(_value * 10.0f) / 10.0f);
				// At 100 or more the int cast drops the decimal, so 123.9 shows 123. Below that,
				// 45.67 shows 45.6.
				if(_value >= 100){// then no dec.
					_Svalue =  String.valueOf((int) _value);
				}
				tvHomeWatt.setText(_Svalue);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		tvHomeWatt.startAnimation(_anim2);
		// The toggle image updates at once, not after the animations.
		AppUtil.setToggleImage(powerOn, findViewById(R.id.sp_home_power_switch));
	}

	public void setSwitchDone(){
		// post queues the work on the view's UI thread, so callers on other threads can use it.
		post(()->refreshSwitch());
	}
	
	private void refreshSwitch(){
		findViewById(R.id.sp_home_power_switch).setEnabled(true);
		// Reloads powerOn from DeviceConfig so the toggle reflects what a caller stored there,
		// e.g. the value saveSwitchState put back.
		loadState();
		AppUtil.setToggleImage(powerOn, findViewById(R.id.sp_home_power_switch));
	}

	public void setSwitchEnable(){
		post(()->enableSwitch());
	}
	
	private void enableSwitch(){
		findViewById(R.id.sp_home_power_switch).setEnabled(true);
	}

	public void saveSwitchState(){
		// Only the stored state changes here. The toggle image follows when setSwitchDone or
		// refresh reloads it.
		DeviceConfig.getInstance().powerSwitch = AppUtil.booleanToInt(lastPowerOn);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.sp_home_power_switch:
				// The switch stays disabled until setSwitchDone, setSwitchEnable or refresh
				// enables it again, so repeated taps cannot stack commands.
				findViewById(R.id.sp_home_power_switch).setEnabled(false);
				// Periodic updates stop here, and refresh restarts them.
				fragment.cancelUpdateTask();
				lastPowerOn = powerOn;
				powerOn = !powerOn;
				// Both branches send a set request carrying the new value and store it in
				// DeviceConfig before any reply, so refresh reloads the new state.
				if (powerOn) {
	                String strJSON = "";
					PowerSwitchConfig _data = new PowerSwitchConfig();
					_data.feature.powerSwitch = AppUtil.booleanToInt(powerOn);
					strJSON = fragment.getDeviceDriver().buildSetRequest(_data);
					fragment.getDeviceDriver().sendJob(1, strJSON, 3);
					DeviceConfig.getInstance().powerSwitch = AppUtil.booleanToInt(powerOn);
				}else{
	                String strJSON = "";
					PowerSwitchConfig _data = new PowerSwitchConfig();
					_data.feature.powerSwitch = AppUtil.booleanToInt(powerOn);
					strJSON = fragment.getDeviceDriver().buildSetRequest(_data);
					fragment.getDeviceDriver().sendJob(1, strJSON, 3);
					DeviceConfig.getInstance().powerSwitch = AppUtil.booleanToInt(powerOn);
				}
				AppUtil.setToggleImage(powerOn, findViewById(R.id.sp_home_power_switch));
				break;
			case R.id.sp_home_usage_button:
				//send broadcastaction
				AppUtil.sendBroadcastAction(getContext(), "com.garmetra.edilife.smartplug.homeactivity.callback.action.orientation.landscape");
				break;
			case R.id.sp_home_info_button:
				AppUtil.sendNextPage(getContext(), 5);
				break;
			case R.id.sp_home_schedule_button:
				// Unlike the info button, the schedule button also cancels periodic updates before
				// moving to page 12.
				fragment.cancelUpdateTask();
				AppUtil.sendNextPage(getContext(), 12);
				break;
			default:
				break;
		}
	}
}
