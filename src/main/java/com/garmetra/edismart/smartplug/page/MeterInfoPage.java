/*
 * Shows the plug's live current and power, its energy use and cost for today, the week and the
 * month, and the time of its last toggle. initViews inflates the layout and calls refreshData,
 * which reads totals and price from DeviceConfig and live values from the host controller's login
 * data. refresh repeats this and asks the host to schedule the next update in 5000 ms.
 */
package com.garmetra.edismart.smartplug.page;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmetra.edismart.R;

import app.data.DeviceConfig;
import app.dialog.MainFragment2;

import app.util2.AppUtil;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MeterInfoPage extends BasePage {

	private TextView currentAmpereText;
	private TextView powerText;
	private TextView todayPowerText;
	private TextView weekPowerText;
	private TextView monthPowerText;
	private TextView todayMoneyText;
	private TextView weekMoneyText;
	private TextView monthMoneyText;
	private TextView timeTitleText;

	/**
	 * Filled by refreshData and empty until then, so initViews must call refreshData before
	 * checking the model.
	 */
	private String model = "";

	private MainFragment2 host;

	public MeterInfoPage(MainFragment2 fragment){
		super(fragment.getActivity().getApplicationContext());
		host = fragment;

		init();
	}

	private void init(){
		initViews();
	}

	public void initViews(){
		LayoutInflater.from(getContext()).inflate(R.layout.sp_meter_info_page, this, true);
		currentAmpereText = (TextView) findViewById(R.id.sp_info_current_ampe);
		powerText = (TextView) findViewById(R.id.sp_info_power_info);
		todayPowerText = (TextView) findViewById(R.id.sp_info_plug_today_power);
		weekPowerText = (TextView) findViewById(R.id.sp_info_plug_week_power);
		monthPowerText = (TextView) findViewById(R.id.sp_info_plug_month_power);
		todayMoneyText = (TextView) findViewById(R.id.sp_info_plug_today_money);
		weekMoneyText = (TextView) findViewById(R.id.sp_info_plug_week_money);
		monthMoneyText = (TextView) findViewById(R.id.sp_info_plug_month_money);
		timeTitleText = (TextView) findViewById(R.id.sp_info_plug_time_tittle);

		refreshData();

		// Models containing SP-2110W hide the current-usage row.
		if(model.contains("SP-2110W")){
			findViewById(R.id.sp_info_current_usage_layout).setVisibility(View.GONE);
		}
	}

	public void refreshData(){
		model = DeviceConfig.getInstance().model;

		// weekEnergy feeds the week row, monthEnergy the month row, dayEnergy the today row; unitPrice is
		// the multiplier for every cost row.
		BigDecimal week_power = DeviceConfig.getInstance().weekEnergy;
		BigDecimal month_power = DeviceConfig.getInstance().monthEnergy;

		BigDecimal day_power = DeviceConfig.getInstance().dayEnergy;
		BigDecimal price_per_kwh = DeviceConfig.getInstance().unitPrice;

		// All three start at 0; a plug_timer of 0 means no toggle time is known.
		float current_ampere = 0;
		float power_info = 0;
		long plug_timer = 0;

		// Current and power are read only when powerSwitch is 1; otherwise both stay 0, showing
		// "0.0" and the green level.
		if(DeviceConfig.getInstance().powerSwitch == 1){
			current_ampere = host.getDeviceController().getLoginData().status.currentAmpere;
			power_info = host.getDeviceController().getLoginData().status.currentWatt;
			timeTitleText.setText(R.string.sp_meter_info_time);
		}

		// A null lastToggleTime leaves plug_timer at 0, which skips the on-since section below.
		if(host.getDeviceController().getLoginData().status.lastToggleTime != null)
			plug_timer = AppUtil.parseTimeMillis(host.getDeviceController().getLoginData().status.lastToggleTime);

		// Cost is energy times the unitPrice value, e.g. 2.5 kWh × 0.2 = 0.5.
		BigDecimal week_money = AppUtil.safeMultiply(week_power, price_per_kwh);
		BigDecimal day_money = AppUtil.safeMultiply(day_power, price_per_kwh);

		BigDecimal month_money = AppUtil.safeMultiply(month_power,price_per_kwh);


		// Each value is rounded to three places, half up, then printed as a double, so 1.2345
		// shows 1.235 and 2.5 shows 2.5 rather than 2.500. A negative value leaves the previous
		// text in place.
		if(month_power.compareTo(BigDecimal.ZERO) >= 0)
			monthPowerText.setText(month_power.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue() + " " + getContext().getString(R.string.sp_kwh));
		if(week_power.compareTo(BigDecimal.ZERO) >= 0)
			weekPowerText.setText(week_power.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue() + " " + getContext().getString(R.string.sp_kwh));
		if(day_power.compareTo(BigDecimal.ZERO) >= 0)
			todayPowerText.setText(day_power.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue() + " " + getContext().getString(R.string.sp_kwh));

		if(month_money.compareTo(BigDecimal.ZERO) >= 0)
			monthMoneyText.setText(getContext().getString(R.string.money)+month_money.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue());
		if(week_money.compareTo(BigDecimal.ZERO) >= 0)
			weekMoneyText.setText(getContext().getString(R.string.money)+week_money.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue());
		if(day_money.compareTo(BigDecimal.ZERO) >= 0)
			todayMoneyText.setText(getContext().getString(R.string.money) + day_money.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue());

		if(power_info >= 0){
			// Rounds to one decimal, e.g. 3.46 gives Math.round(34.6) = 35, shown as 3.5.
			String _value = String.valueOf(Math.round(power_info * 10)/10f);
			powerText.setText(_value);
		}

		if(current_ampere >= 0){
			String _value = String.valueOf(Math.round(current_ampere * 10)/10f);
			currentAmpereText.setText(_value);
		}

		ImageView power_level = (ImageView) findViewById(R.id.sp_info_power_level);

		// Level thresholds in amperes: up to 6 is green, over 6 up to 12 is yellow, above 12 is
		// orange; e.g. 8.0 is yellow.
		if(current_ampere <= 6)
			power_level.setImageResource(R.drawable.sp_plug_green);
		else if(current_ampere <= 12)
			power_level.setImageResource(R.drawable.sp_plug_yellow);
		else
			power_level.setImageResource(R.drawable.sp_plug_orange);


		// compareTo ignores scale, so a price of 0.00 also hides the cost rows; INVISIBLE keeps
		// their space in the layout.
		if(price_per_kwh.compareTo(BigDecimal.ZERO) == 0){
			monthMoneyText.setVisibility(View.INVISIBLE);
			weekMoneyText.setVisibility(View.INVISIBLE);
			todayMoneyText.setVisibility(View.INVISIBLE);
		} else {
			monthMoneyText.setVisibility(View.VISIBLE);
			weekMoneyText.setVisibility(View.VISIBLE);
			todayMoneyText.setVisibility(View.VISIBLE);
		}

		if(plug_timer > 0){
			TextView plug_year = (TextView) findViewById(R.id.sp_info_on_from_year);
			TextView plug_month = (TextView) findViewById(R.id.sp_info_on_from_month);
			TextView plug_day = (TextView) findViewById(R.id.sp_info_on_from_days);
			TextView plug_time = (TextView) findViewById(R.id.sp_info_on_from_time);

			SimpleDateFormat simple1 = new SimpleDateFormat("yyyy");
			plug_year.setText(simple1.format(new Date(plug_timer)));

			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(plug_timer);
			// Calendar.MONTH counts from 0, so JAN covers index 0 and each later index maps to its
			// abbreviation.
			String _month = "JAN";
			if(c.get(Calendar.MONTH) == 1)
				_month = "FEB";
			else if(c.get(Calendar.MONTH) == 2)
				_month = "MAR";
			else if(c.get(Calendar.MONTH) == 3)
				_month = "APR";
			else if(c.get(Calendar.MONTH) == 4)
				_month = "MAY";
			else if(c.get(Calendar.MONTH) == 5)
				_month = "JUN";
			else if(c.get(Calendar.MONTH) == 6)
				_month = "JUL";
			else if(c.get(Calendar.MONTH) == 7)
				_month = "AUG";
			else if(c.get(Calendar.MONTH) == 8)
				_month = "SEP";
			else if(c.get(Calendar.MONTH) == 9)
				_month = "OCT";
			else if(c.get(Calendar.MONTH) == 10)
				_month = "NOV";
			else if(c.get(Calendar.MONTH) == 11)
				_month = "DEC";

			plug_month.setText(_month);

			SimpleDateFormat simple2 = new SimpleDateFormat("dd");
			plug_day.setText(simple2.format(new Date(plug_timer)));

			// HH gives 24-hour time regardless of the system 12/24 setting.
			SimpleDateFormat simple3 = new SimpleDateFormat("HH:mm");
			plug_time.setText(simple3.format(new Date(plug_timer)));
		}
	}

	@Override
	public void refresh(){
		refreshData();
		host.scheduleUpdate(5 * 1000);
	}

	@Override
	public void onStart(){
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
		AppUtil.fadeTextResource(host.titleText, R.string.sp_title_heater);
	}

	@Override
	public void setBtnStyle(int style){
		AppUtil.updateButtonImage(host.rightButton, host.rightButton.getImageResource(), View.GONE, style);
		AppUtil.updateButtonImage(host.editButton, host.editButton.getImageResource(), View.GONE, style);
	}
}
