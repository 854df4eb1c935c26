/*
 * Shows, chosen by DeviceConfig.alarmType, either per-period energy use against budget limits or
 * the time stored for a current or power alarm. The constructor shows a waiting page, loads values
 * from DeviceConfig into fields and inflates the layout, capturing each period row's default
 * background and text colours. View content is filled only when refresh runs loadSettings and then
 * updateDisplay. Budget rows turn red when usage reaches an enabled limit and go back to the
 * captured defaults otherwise. The OK button moves to another page in budget mode, or otherwise
 * sends an alarm request through the fragment's device driver.
 */
package com.garmetra.edismart.smartplug.page;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garmetra.edismart.R;

import app.config.AlarmConfig;
import app.data.DeviceConfig;
import app.dialog.MainFragment2;
import app.util2.AppUtil;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PlugUsageAlarm  extends BasePage implements View.OnClickListener {
	private MainFragment2 fragment;

	// settings
	private int alarmType;
	/**
	 * Alarm times in epoch milliseconds, as passed to Date; a value of zero or below is not shown.
	 */
	private long currentAlarmTime;
	private long powerAlarmTime;
	/**
	 * Unit price from DeviceConfig; each period's money figure is AppUtil.safeMultiply of its
	 * usage and this price.
	 */
	private BigDecimal pricePerKwh;
	private BigDecimal dayUsage;
	private BigDecimal weekUsage;
	private BigDecimal monthUsage;
	private BigDecimal dayLimit;
	private BigDecimal weekLimit;
	private BigDecimal monthLimit;
	private boolean dayAlarmEnabled;
	private boolean weekAlarmEnabled;
	private boolean monthAlarmEnabled;
	// view
	private TextView errorMsgView;
	private TextView todayPowerView;
	private TextView weekPowerView;
	private TextView monthPowerView;
	private TextView currentAlarmView;
	private TextView powerAlarmView;
	private View titleView;
	private View dayLayout;
	private TextView todayPowerTitle;
	private View weekLayout;
	private TextView weekPowerTitle;
	private View monthLayout;
	private TextView monthPowerTitle;
	private View currentLayout;
	private View powerLayout;
	// layout defaults, restored when a highlight no longer applies
	private Drawable dayBackground;
	private Drawable weekBackground;
	private Drawable monthBackground;
	private ColorStateList todayPowerColors;
	private ColorStateList todayTitleColors;
	private ColorStateList weekPowerColors;
	private ColorStateList weekTitleColors;
	private ColorStateList monthPowerColors;
	private ColorStateList monthTitleColors;

	public PlugUsageAlarm(MainFragment2 fragment) {
		super(fragment.getActivity().getApplicationContext());
		this.fragment = fragment;
		this.init();
	}

	private void init() {
		// The waiting page is requested here, and updateDisplay is not called until refresh, so
		// the rows carry no loaded values until then.
		this.fragment.showWaitingPage(1);
		this.loadSettings();
		this.setupViews();
	}

	public void loadSettings() {
		this.alarmType = DeviceConfig.getInstance().alarmType;

		this.currentAlarmTime = DeviceConfig.getInstance().currentAlarmTime;
		this.powerAlarmTime = DeviceConfig.getInstance().powerAlarmTime;

		this.pricePerKwh = DeviceConfig.getInstance().unitPrice;
		this.dayUsage = AppUtil.roundMoney(DeviceConfig.getInstance().dayEnergy);
		this.weekUsage = AppUtil.roundMoney(DeviceConfig.getInstance().weekEnergy);
		this.monthUsage = AppUtil.roundMoney(DeviceConfig.getInstance().monthEnergy);
		this.dayLimit = AppUtil.roundMoney(DeviceConfig.getInstance().dayBudgetLimit);
		this.weekLimit = AppUtil.roundMoney(DeviceConfig.getInstance().weekBudgetLimit);
		this.monthLimit = AppUtil.roundMoney(DeviceConfig.getInstance().monthBudgetLimit);

		// dayBudgetEnabled gates the day highlight, weekBudgetEnabled the week one, and monthBudgetEnabled the month
		// one.
		this.dayAlarmEnabled = DeviceConfig.getInstance().dayBudgetEnabled;
		this.weekAlarmEnabled = DeviceConfig.getInstance().weekBudgetEnabled;
		this.monthAlarmEnabled = DeviceConfig.getInstance().monthBudgetEnabled;
	}

	public void setupViews() {
		LayoutInflater.from(this.getContext()).inflate(R.layout.sp_plug_setting_alarm, this, true);

		this.errorMsgView = (TextView) this.findViewById(R.id.error_msg);
		this.todayPowerView = (TextView) this.findViewById(R.id.plug_today_power);
		this.weekPowerView = (TextView) this.findViewById(R.id.plug_week_power);
		this.monthPowerView = (TextView) this.findViewById(R.id.plug_month_power);
		this.currentAlarmView = (TextView) this.findViewById(R.id.plug_current_alarm);
		this.powerAlarmView = (TextView) this.findViewById(R.id.plug_power_alarm);
		this.titleView = (View) this.findViewById(R.id.title);
		this.dayLayout = (View) this.findViewById(R.id.day_layout);
		this.todayPowerTitle = (TextView) this.findViewById(R.id.plug_today_power_title);
		this.weekLayout = (View) this.findViewById(R.id.week_layout);
		this.weekPowerTitle = (TextView) this.findViewById(R.id.plug_week_power_title);
		this.monthLayout = (View) this.findViewById(R.id.month_layout);
		this.monthPowerTitle = (TextView) this.findViewById(R.id.plug_month_power_title);
		this.currentLayout = (View) this.findViewById(R.id.current_layout);
		this.powerLayout = (View) this.findViewById(R.id.power_layout);

		// Captured right after inflation, before updateDisplay can paint any row red, so the else
		// branches there can restore the layout's own look.
		this.dayBackground = this.dayLayout.getBackground();
		this.weekBackground = this.weekLayout.getBackground();
		this.monthBackground = this.monthLayout.getBackground();
		this.todayPowerColors = this.todayPowerView.getTextColors();
		this.todayTitleColors = this.todayPowerTitle.getTextColors();
		this.weekPowerColors = this.weekPowerView.getTextColors();
		this.weekTitleColors = this.weekPowerTitle.getTextColors();
		this.monthPowerColors = this.monthPowerView.getTextColors();
		this.monthTitleColors = this.monthPowerTitle.getTextColors();

		// OK is the only view given a click listener on this page.
		this.findViewById(R.id.ok).setOnClickListener(this);
		this.findViewById(R.id.ok).setFocusableInTouchMode(true);
	}

	private void updateDisplay() {
		// An alarmType below -4 selects budget mode; -2 selects the current-alarm row; every other
		// value, such as -4, -3 or -1, shows the power-alarm row.
		if(this.alarmType < -4) {
			this.titleView.setVisibility(View.VISIBLE);
			this.dayLayout.setVisibility(View.VISIBLE);
			this.weekLayout.setVisibility(View.VISIBLE);
			this.monthLayout.setVisibility(View.VISIBLE);
 			this.currentLayout.setVisibility(View.GONE);
			this.powerLayout.setVisibility(View.GONE);

			this.errorMsgView.setText(R.string.usage_alarm_explain);

			BigDecimal dayMoney = AppUtil.safeMultiply(this.dayUsage, this.pricePerKwh);
			BigDecimal weekMoney = AppUtil.safeMultiply(this.weekUsage, this.pricePerKwh);
			BigDecimal monthMoney = AppUtil.safeMultiply(this.monthUsage, this.pricePerKwh);

			// Text is set only for usage above zero, so a zero period keeps whatever text the view
			// already had. The format is the usage, the kWh string, a slash, the money string and
			// then the money amount.
			if(this.dayUsage.compareTo(BigDecimal.ZERO)>0)this.todayPowerView.setText(this.dayUsage+getContext().getString(R.string.sp_kwh)+"/" + getContext().getString(R.string.money) + dayMoney);
			if(this.weekUsage.compareTo(BigDecimal.ZERO)>0)this.weekPowerView.setText(this.weekUsage+getContext().getString(R.string.sp_kwh)+"/" + getContext().getString(R.string.money) + weekMoney);
			if(this.monthUsage.compareTo(BigDecimal.ZERO)>0)this.monthPowerView.setText(this.monthUsage+getContext().getString(R.string.sp_kwh)+"/" + getContext().getString(R.string.money) + monthMoney);

			// The row is highlighted when usage has reached the limit and that period's alarm is
			// enabled; compareTo ignores scale, so usage 5.0 against a limit of 5.00 counts as
			// reached.
			if(this.dayUsage.compareTo(this.dayLimit) >= 0 && this.dayAlarmEnabled) {
				this.dayLayout.setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.my_red)));
				this.todayPowerView.setTextColor(Color.WHITE);
				this.todayPowerTitle.setTextColor(Color.WHITE);
			} else {
				this.dayLayout.setBackgroundDrawable(this.dayBackground);
				this.todayPowerView.setTextColor(this.todayPowerColors);
				this.todayPowerTitle.setTextColor(this.todayTitleColors);
			}

			if(this.weekUsage.compareTo(this.weekLimit) >= 0 && this.weekAlarmEnabled) {
				this.weekLayout.setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.my_red)));
				this.weekPowerView.setTextColor(Color.WHITE);
				this.weekPowerTitle.setTextColor(Color.WHITE);
			} else {
				this.weekLayout.setBackgroundDrawable(this.weekBackground);
				this.weekPowerView.setTextColor(this.weekPowerColors);
				this.weekPowerTitle.setTextColor(this.weekTitleColors);
			}

			if(this.monthUsage.compareTo(this.monthLimit) >= 0 && this.monthAlarmEnabled) {
				this.monthLayout.setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.my_red)));
				this.monthPowerView.setTextColor(Color.WHITE);
				this.monthPowerTitle.setTextColor(Color.WHITE);
			} else {
				this.monthLayout.setBackgroundDrawable(this.monthBackground);
				this.monthPowerView.setTextColor(this.monthPowerColors);
				this.monthPowerTitle.setTextColor(this.monthTitleColors);
			}
		} else {
			this.titleView.setVisibility(View.GONE);
			this.dayLayout.setVisibility(View.GONE);
			this.weekLayout.setVisibility(View.GONE);
			this.monthLayout.setVisibility(View.GONE);

			// The pattern uses the default locale and time zone; one formatter serves whichever
			// row is shown.
			@SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

			if(this.alarmType == -2) {
				this.currentLayout.setVisibility(View.VISIBLE);
				this.powerLayout.setVisibility(View.GONE);
				// A time of zero leaves the row's text unchanged.
				if(this.currentAlarmTime > 0L) {
					this.currentAlarmView.setText(this.getResources().getString(R.string.turn_off_while_current_at) + " " + simpleDateFormat.format(new Date(currentAlarmTime)));
				}
			} else {
				this.currentLayout.setVisibility(View.GONE);
				this.powerLayout.setVisibility(View.VISIBLE);
				if(this.powerAlarmTime > 0L) {
					this.powerAlarmView.setText(this.getResources().getString(R.string.turn_off_while_power_at) + " " + simpleDateFormat.format(new Date(powerAlarmTime)));
				}
			}
			this.errorMsgView.setText(R.string.current_power_alarm_explain);
		}
	}

	@Override
	public void refresh()  {
		// refresh is the only caller of updateDisplay, so loaded values reach the screen here.
		this.loadSettings();
		this.updateDisplay();
	}

	@Override
	public void onStart()  {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onBack() {

	}

	@Override
	public void setTitle() {		
		// The title shows deviceName, the same value the settings page shows as the name.
		AppUtil.fadeTextString(this.fragment.titleText, DeviceConfig.getInstance().deviceName);
	}

	@Override
	public void setBtnStyle(int animType) {
		// All three header buttons are hidden, each keeping its current image.
		AppUtil.updateButtonImage(this.fragment.leftButton, this.fragment.leftButton.getImageResource(), View.GONE, animType);
		AppUtil.updateButtonImage(this.fragment.rightButton, this.fragment.rightButton.getImageResource(), View.GONE, animType);
		AppUtil.updateButtonImage(this.fragment.editButton, this.fragment.editButton.getImageResource(),View.GONE, animType);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.ok:
			// Uses the same alarmType split as updateDisplay, so the button acts on the mode shown
			// after the last refresh; alarmType changes only when loadSettings runs.
			if(this.alarmType < -4) {
				AppUtil.sendNextPage(this.getContext(), 17);
			} else {
				AlarmConfig alarm = new AlarmConfig();
				alarm.events.powerOffAlarm = 31;
				// Built with buildDoRequest, unlike the password change on the settings page,
				// which uses buildSetRequest.
				String dataPut = this.fragment.getDeviceDriver().buildDoRequest(alarm);
				this.fragment.getDeviceDriver().sendJob(103, dataPut, 2);
			}
			break;
		}
	}
}
