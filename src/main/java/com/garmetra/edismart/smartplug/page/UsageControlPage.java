/*
 * A settings page that keeps daily, weekly and monthly usage limits in fields, each held both in
 * kWh and in money through the unit price. loadSettings fills the fields from DeviceConfig and the
 * controller's budget data, and initViews inflates the layout and wires the clicks. After that,
 * the spinners, toggles and input dialogs change only the fields. saveSettings checks that every
 * row in use has a nonzero limit, writes the values back to DeviceConfig and the budget data, then
 * builds a NotificationConfig request and sends it through the device driver. displayMode decides
 * whether the row text and dialog input are kWh (0) or money (1); the "yesno" and "priceYesNo"
 * dialogs are filled in onDialogResult and applied in onDialogAction.
 */
package com.garmetra.edismart.smartplug.page;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.garmetra.edismart.R;

import java.math.BigDecimal;

import app.dialog.DialogActionCallback;
import app.dialog.DialogResultListener;
import app.dialog.MainFragment2;

import app.config.UnitPriceConfig;

import app.config.model.NotificationConfig;

import app.ui.SpinnerNameAdapter;
import app.data.AppLog;
import app.data.DeviceConfig;
import app.util2.AppUtil;
import app.util2.DialogHelper;

/**
 * Settings page for daily, weekly and monthly usage limits. Each row has a turn-off toggle and a
 * push/mail choice, and its value can be shown in kWh or in money. Edits stay in fields until
 * onStart sends them.
 */
public class UsageControlPage extends BasePage implements View.OnClickListener, DialogActionCallback, DialogResultListener {
	/**
	 * Source of the context, the title and header buttons, the fragment manager, the controller's
	 * budget data and the device driver used throughout the page.
	 */
	private MainFragment2 fragment;
	/**
	 * Turn-off toggles per row; saveSettings writes them to DeviceConfig
	 * day/week/monthBudgetEnabled and sends them as dayEnable, weekEnable and monthEnable.
	 */
	private boolean dailyTurnOff;
	private boolean weeklyTurnOff;
	private boolean monthlyTurnOff;
	/**
	 * Mail choice per row, true for spinner positions 2 and 3; the push flags below are true for
	 * positions 1 and 3.
	 */
	private boolean dailyNotify;
	private boolean weeklyNotify;
	private boolean monthlyNotify;
	private boolean dailyPush;
	private boolean weeklyPush;
	private boolean monthlyPush;
	/**
	 * Row text views cached by initViews; applyUsageValue writes into them and the "yesno" dialog
	 * prefills from them.
	 */
	private TextView dailyUsageView;
	private TextView weeklyUsageView;
	private TextView monthlyUsageView;
	/**
	 * Row being edited in the input dialog: 0 daily, 1 weekly, 2 monthly; set by onClick and read
	 * by onDialogResult and onDialogAction.
	 */
	private int	   editingUsageType;
	/**
	 * Price per kWh as of the last loadSettings, used to convert between the kWh and money fields.
	 */
	private BigDecimal kwhPrice;
	/**
	 * Start at zero and are replaced by loadSettings, which the constructor runs before any view
	 * reads them.
	 */
	private BigDecimal dailyKwh   = BigDecimal.ZERO;
	private BigDecimal weeklyKwh  = BigDecimal.ZERO;
	private BigDecimal monthlyKwh = BigDecimal.ZERO;
	private BigDecimal dailyMoney = BigDecimal.ZERO;
	private BigDecimal weeklyMoney = BigDecimal.ZERO;
	private BigDecimal monthlyMoney = BigDecimal.ZERO;
	/**
	 * 0 shows kWh, 1 shows money; every change is ++ then %2, so it only alternates between the
	 * two.
	 */
	private int displayMode;
	/**
	 * Kept as a field so resetPrice and the cancel path of the price dialog can swap its image
	 * back.
	 */
	private ImageButton powerMoneySwitch;

    /**
     * Uses the application context of the fragment's activity; init then loads the settings and
     * builds the views.
     */
    public UsageControlPage(MainFragment2 fragment) {
        super(fragment.getActivity().getApplicationContext());
		this.fragment = fragment;
        init();
    }

	private void init() {
		// Must come before initViews, which reads the limit fields and toggle flags to fill the
		// rows.
		loadSettings();
		initViews();
	}
	
	/**
	 * Limits are rounded with roundMoney, and money values are price × kWh via safeMultiply, so a
	 * price of 0.5 and a daily limit of 12 give a daily money limit of about 6. Any edits still
	 * held in the fields are overwritten.
	 */
	public void loadSettings() {
		kwhPrice = DeviceConfig.getInstance().unitPrice;
		dailyKwh = AppUtil.roundMoney(DeviceConfig.getInstance().dayBudgetLimit);
		weeklyKwh = AppUtil.roundMoney(DeviceConfig.getInstance().weekBudgetLimit);
		monthlyKwh = AppUtil.roundMoney(DeviceConfig.getInstance().monthBudgetLimit);
		dailyMoney = AppUtil.safeMultiply(kwhPrice, dailyKwh);
		weeklyMoney = AppUtil.safeMultiply(kwhPrice, weeklyKwh);
		monthlyMoney = AppUtil.safeMultiply(kwhPrice, monthlyKwh);
		dailyTurnOff = DeviceConfig.getInstance().dayBudgetEnabled;
		weeklyTurnOff = DeviceConfig.getInstance().weekBudgetEnabled;
		monthlyTurnOff = DeviceConfig.getInstance().monthBudgetEnabled;
		// The notify and push choices come from the controller's budget data as ints, not from
		// DeviceConfig.
		dailyNotify = AppUtil.intToBoolean(fragment.getDeviceController().getBudgetData().events.dayBudgetNotify);
		weeklyNotify = AppUtil.intToBoolean(fragment.getDeviceController().getBudgetData().events.weekBudgetNotify);
		monthlyNotify = AppUtil.intToBoolean(fragment.getDeviceController().getBudgetData().events.monthBudgetNotify);
		dailyPush = AppUtil.intToBoolean(fragment.getDeviceController().getBudgetData().events.dayBudgetPush);
		weeklyPush = AppUtil.intToBoolean(fragment.getDeviceController().getBudgetData().events.weekBudgetPush);
		monthlyPush = AppUtil.intToBoolean(fragment.getDeviceController().getBudgetData().events.monthBudgetPush);
		AppLog.log("mUsageDailyPush="+ dailyPush +",mUsageWeeklyNotify="+ weeklyNotify);
	}

	public void initViews() {
		// attachToRoot is true, so the layout becomes this page's child and findViewById on the
		// page finds every row.
		LayoutInflater.from(getContext()).inflate(R.layout.sp_usage_control_page, this, true);
		setupSpinners();
		setupButtons();
		AppUtil.setToggleImage(dailyTurnOff, findViewById(R.id.sp_usage_daily_usage_turnoff));

		AppUtil.setToggleImage(weeklyTurnOff, findViewById(R.id.sp_usage_weekly_usage_turnoff));

		AppUtil.setToggleImage(monthlyTurnOff, findViewById(R.id.sp_usage_monthly_usage_turnoff));

		// The rows start in kWh, matching displayMode's initial 0.
		dailyUsageView = (TextView) findViewById(R.id.sp_usage_daily_usage);
		weeklyUsageView = (TextView) findViewById(R.id.sp_usage_weekly_usage);
		monthlyUsageView = (TextView) findViewById(R.id.sp_usage_monthly_usage);

		dailyUsageView.setText(dailyKwh.toString());
		weeklyUsageView.setText(weeklyKwh.toString());
		monthlyUsageView.setText(monthlyKwh.toString());

		// A tap on a row value opens the input dialog for that row through onClick.
		dailyUsageView.setOnClickListener(this);
		weeklyUsageView.setOnClickListener(this);
		monthlyUsageView.setOnClickListener(this);
	}
	
	@Override
	public void refresh() {
		loadSettings();
		
		if (displayMode == 1) 
			showMoneyView();
		else 
			showPowerView();
		
		// Creates new adapters and new listeners on each call.
		setupSpinners();
	}
	
	@Override
	public void onStart() {
		// saveSettings can return early on a zero limit, in which case nothing is stored or sent.
		saveSettings();
	}
	
	@Override
	public void onStop() {
	}
	
	@Override
	public void onBack() {
        // Asks the main frame, by broadcast, to go to the previous page.
        AppUtil.sendBroadcastAction(getContext(), "com.garmetra.airbox.smartplug.mainframe.action.previous");
	}

	@Override
	public void setTitle() {
		AppUtil.fadeTextResource(fragment.titleText, R.string.sp_settings_usage_control);
	}

	@Override
	public void setBtnStyle(int fadeMode) {
		// The right header button shows the save icon with visibility 0 (VISIBLE); the edit button
		// keeps its current image but is set GONE.
		AppUtil.updateButtonImage(fragment.rightButton, R.drawable.sp_save, 0, fadeMode);

		AppUtil.updateButtonImage(fragment.editButton, fragment.editButton.getImageResource(),
								  View.GONE, fadeMode);
	}

	/**
	 * Routes the unit switch and the three turn-off buttons to onClick; the null check skips any
	 * id that the inflated layout lacks.
	 */
	private void setupButtons() {
		powerMoneySwitch = (ImageButton)findViewById(R.id.sp_usage_swith_power_money);
		powerMoneySwitch.setOnClickListener(this);
		int mImagebtn_ids[] = {
				R.id.sp_usage_daily_usage_turnoff,
				R.id.sp_usage_weekly_usage_turnoff,
				R.id.sp_usage_monthly_usage_turnoff,
		};
		ImageButton mImagebtn;
		for (int index = 0; index < mImagebtn_ids.length; index++ ) {
			mImagebtn = (ImageButton) findViewById(mImagebtn_ids[index]);
			if (mImagebtn != null) {
				mImagebtn.setOnClickListener(this);
			}
		}
	}
	
	/**
	 * Every row's spinner gets the same four entries in this order: off, push, mail, both. The
	 * position numbers in setSpinnerSelection and in the listeners depend on this order.
	 */
	private void setupSpinners() {
		/* daily spinner */
		Spinner mDaily_spinner = (Spinner) findViewById(R.id.sp_usage_daily_usage_notify);
		String[] mList = {
				getContext().getResources().getString(R.string.sp_off),
				getContext().getResources().getString(R.string.setting_camera_push),
				getContext().getResources().getString(R.string.settings_edit_mail),
				getContext().getResources().getString(R.string.push_email),

		};
		SpinnerNameAdapter mAdapter = new SpinnerNameAdapter(mList);
		mDaily_spinner.setAdapter(mAdapter);
		
		/* weekly spinner */
		Spinner mWeekly_spinner = (Spinner) findViewById(R.id.sp_usage_weekly_usage_notify);

		mAdapter = new SpinnerNameAdapter(mList);
		mWeekly_spinner.setAdapter(mAdapter);
		
		/* Monthly spinner */
		Spinner mMonthly_spinner = (Spinner) findViewById(R.id.sp_usage_monthly_usage_notify);

		mAdapter = new SpinnerNameAdapter(mList);
		mMonthly_spinner.setAdapter(mAdapter);
		
		// Turns each row's two flags into one spinner position before the listeners are attached.
		setSpinnerSelection(dailyPush, dailyNotify, mDaily_spinner);
		setSpinnerSelection(weeklyPush, weeklyNotify, mWeekly_spinner);
		setSpinnerSelection(monthlyPush, monthlyNotify, mMonthly_spinner);
		AppUtil.setToggleImage(dailyTurnOff, findViewById(R.id.sp_usage_daily_usage_turnoff));
		AppUtil.setToggleImage(weeklyTurnOff, findViewById(R.id.sp_usage_weekly_usage_turnoff));
		AppUtil.setToggleImage(monthlyTurnOff, findViewById(R.id.sp_usage_monthly_usage_turnoff));
		
		/* Daily, push / mail / none selection */
		mDaily_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Turns the chosen position back into the two daily flags; only the fields change
            // here.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Get selected state, and store it in localdata,
                // Do not update to apk or device here
                // Saving in 'save button'.
                switch(position) {
                    case 1: // Push
                        dailyPush = true;
                        dailyNotify = false;
                        break;
                    case 2: // Mail
                        dailyPush = false;
                        dailyNotify = true;
                        break;
                    case 3: // Both
                        dailyPush = true;
                        dailyNotify = true;
                        break;
                    // Position 0 and any other position clear both flags.
                    default: // OFF
                        dailyPush = false;
                        dailyNotify = false;
                        break;
                }
                
                // If the notify mailbox record is empty,
                // show warning in daily row
    			updateWarning(dailyNotify, R.id.sp_usage_daily_warn);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
		
		/* Weekly, push / mail / none selection */
		mWeekly_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Same mapping as the daily listener, applied to the weekly flags and the weekly
            // warning.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	// Get selected state, and store it in localdata,
                // Do not update to apk or device here
                // Saving in 'save button'.
            	switch(position) {
                    case 1: // Push
                    	weeklyPush = true;
                    	weeklyNotify = false;
                    	break;
                    case 2: // Mail
                    	weeklyPush = false;
                    	weeklyNotify = true;
                        break;
                    case 3: // Both
                    	weeklyPush = true;
                    	weeklyNotify = true;
                        break;
                    default: // OFF
                    	weeklyPush = false;
                    	weeklyNotify = false;
                        break;
                }
                
                // If the notify mailbox record is empty,
                // show warning in weekly row
    			updateWarning(weeklyNotify, R.id.sp_usage_weekly_warn);

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
		
		/* Monthly, push / mail / none selection */
		mMonthly_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Same mapping again, for the monthly flags and the monthly warning.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	// Get selected state, and store it in localdata,
                // Do not update to apk or device here
                // Saving in 'save button'.
            	switch(position) {
                case 1: // Push
                	monthlyPush = true;
                	monthlyNotify = false;
                    break;
                case 2: // Mail
                	monthlyPush = false;
                	monthlyNotify = true;
                    break;
                case 3: // Both
                	monthlyPush = true;
                	monthlyNotify = true;
                    break;
                default: // OFF
                	monthlyPush = false;
                	monthlyNotify = false;
                    break;
                }
                
                // If the notify mailbox record is empty,
                // show warning in monthly row
    			updateWarning(monthlyNotify, R.id.sp_usage_monthly_warn);

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
	}

	/**
	 * Shows the money unit views and hides the kWh ones with INVISIBLE, which keeps their layout
	 * space. It then writes the money values into the same text views that hold kWh in the other
	 * mode.
	 */
	private void showMoneyView() {
		findViewById(R.id.sp_usage_daily_usage_money_view).setVisibility(VISIBLE);
		findViewById(R.id.sp_usage_weekly_usage_money_view).setVisibility(VISIBLE);
		findViewById(R.id.sp_usage_monthly_usage_money_view).setVisibility(VISIBLE);
		findViewById(R.id.sp_usage_daily_usage_power_view).setVisibility(INVISIBLE);
		findViewById(R.id.sp_usage_weekly_usage_power_view).setVisibility(INVISIBLE);
		findViewById(R.id.sp_usage_monthly_usage_power_view).setVisibility(INVISIBLE);

		// Set money value
		TextView _daily =(TextView) findViewById(R.id.sp_usage_daily_usage);
		TextView _weeks =(TextView) findViewById(R.id.sp_usage_weekly_usage);
		TextView _month =(TextView) findViewById(R.id.sp_usage_monthly_usage);
		_daily.setText(dailyMoney.toString());
		_weeks.setText(weeklyMoney.toString());
		_month.setText(monthlyMoney.toString());
	}
    
	
	/**
	 * Reverse of showMoneyView: the kWh unit views become visible and the rows show the kWh
	 * fields.
	 */
	private void showPowerView() {
		findViewById(R.id.sp_usage_daily_usage_money_view).setVisibility(INVISIBLE);
		findViewById(R.id.sp_usage_weekly_usage_money_view).setVisibility(INVISIBLE);
		findViewById(R.id.sp_usage_monthly_usage_money_view).setVisibility(INVISIBLE);
		findViewById(R.id.sp_usage_daily_usage_power_view).setVisibility(VISIBLE);
		findViewById(R.id.sp_usage_weekly_usage_power_view).setVisibility(VISIBLE);
		findViewById(R.id.sp_usage_monthly_usage_power_view).setVisibility(VISIBLE);
		
		// Set power value
		TextView _daily =(TextView) findViewById(R.id.sp_usage_daily_usage);
		TextView _weeks =(TextView) findViewById(R.id.sp_usage_weekly_usage);
		TextView _month =(TextView) findViewById(R.id.sp_usage_monthly_usage);
		_daily.setText(dailyKwh.toString());
		_weeks.setText(weeklyKwh.toString());
		_month.setText(monthlyKwh.toString());
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Each row opens the same input layout under the id "yesno"; only the title and
		// editingUsageType differ.
		case R.id.sp_usage_daily_usage:
			DialogHelper.showCustomDialog(this,
					R.string.sp_daily_usage,
					R.string.m_ok, R.string.cancel,
					R.layout.sp_own_dialog_input_usagecontrol,
					"yesno",
					fragment.getFragmentManager());
			// The numbering 0, 1, 2 must match applyUsageValue, where 2 falls into its default
			// branch, and the switch in onDialogResult.
			editingUsageType = 0;

			break;
		case R.id.sp_usage_monthly_usage:
			DialogHelper.showCustomDialog(this,
					R.string.sp_month_usage,
					R.string.m_ok, R.string.cancel,
					R.layout.sp_own_dialog_input_usagecontrol,
					"yesno",
					fragment.getFragmentManager());
			editingUsageType = 2;
			break;
		case R.id.sp_usage_weekly_usage:
			DialogHelper.showCustomDialog(this,
					R.string.sp_week_usage,
					R.string.m_ok, R.string.cancel,
					R.layout.sp_own_dialog_input_usagecontrol,
					"yesno",
					fragment.getFragmentManager());
			editingUsageType = 1;
			break;
		// Toggles flip the field and its image only; nothing is stored until saveSettings.
		case R.id.sp_usage_weekly_usage_turnoff:
			weeklyTurnOff = !weeklyTurnOff;
			AppUtil.setToggleImage(weeklyTurnOff, findViewById(R.id.sp_usage_weekly_usage_turnoff));
			
			break;
		case R.id.sp_usage_daily_usage_turnoff:
			dailyTurnOff = !dailyTurnOff;
			AppUtil.setToggleImage(dailyTurnOff, findViewById(R.id.sp_usage_daily_usage_turnoff));
			
			break;
		case R.id.sp_usage_monthly_usage_turnoff:
			monthlyTurnOff = !monthlyTurnOff;
			AppUtil.setToggleImage(monthlyTurnOff, findViewById(R.id.sp_usage_monthly_usage_turnoff));
			
			break;

		case R.id.sp_usage_swith_power_money:
			// Alternates the mode: 0 becomes 1 and 1 becomes 0.
			displayMode ++;
			displayMode %= 2;

			if (displayMode == 1) {// display latest money value
				((ImageButton)v).setImageResource(R.drawable.sp_trans_2);
				// A price of zero or less cannot give money values, so this opens the price dialog
				// instead of the money view. Mode stays 1 with the money image until the dialog is
				// answered, and cancel flips it back in onDialogAction.
				if (kwhPrice.floatValue()<=0) {
					DialogHelper.showCustomDialog(this,
							R.string.settings_power_price,
							R.string.m_ok,
							R.string.cancel,
							R.layout.sp_own_dialog_input_usage_price,
							"priceYesNo",
							fragment.getFragmentManager());
				} else {
					showMoneyView();
				}
			} else { // display power value
				((ImageButton)v).setImageResource(R.drawable.sp_trans_1);
				showPowerView();
			}

			break;
		}
	}

	/**
	 * Inverse of the spinner listeners: both gives 3, push only gives 1, mail only gives 2,
	 * neither gives 0.
	 */
	private void setSpinnerSelection(boolean pushOn, boolean notifyOn, Spinner spinner) {
		if(pushOn && notifyOn){
			spinner.setSelection(3);
    	}
    	else if(pushOn) {
    		spinner.setSelection(1);
    	}
        else if(notifyOn) {
        	spinner.setSelection(2);
        }
        else {
        	spinner.setSelection(0);
        }
	}

    /**
     * With mail off the warning is always GONE. With mail on, it is VISIBLE when the stored SMTP
     * username is null or empty.
     */
    private void updateWarning(boolean notifyOn, int warnViewId) {
    	if(notifyOn == true) {
    		String addr = fragment.getDeviceController().getBudgetData().storage.smtpUsername;
    		if(addr == null) {
    			findViewById(warnViewId).setVisibility(VISIBLE);
    		}
    		else {
    			if(addr.length() < 1) {
    				findViewById(warnViewId).setVisibility(VISIBLE);
    			}
    			else {
    				findViewById(warnViewId).setVisibility(GONE);
    			}
    		}
    		
    	}
    	else {
    		findViewById(warnViewId).setVisibility(GONE);
    	}
    }
    
    /**
     * Takes the dialog text in the displayed unit. Text that BigDecimal cannot parse, such as an
     * empty string, returns at once with nothing changed.
     */
    private void applyUsageValue(String value, int type) {
    	TextView _sender = null;
    	BigDecimal _valueBigD;
    	
    	try {
    		_valueBigD = new BigDecimal(value);
    	} catch (NumberFormatException e) {
    		return;
    	}
    	// Rounds to three decimals, half up, so "1.23456" becomes 1.235 and "2.0005" becomes
    	// 2.001.
    	_valueBigD = _valueBigD.setScale(3, BigDecimal.ROUND_HALF_UP);

		try {
			switch (type) {
				case 0:
					// In kWh mode, sets the kWh limit and derives money as value × price. In money
					// mode, sets money and derives kWh as value ÷ price. compareTo ignores scale,
					// so 5 and 5.000 count as equal and skip the update.
					if (_valueBigD.compareTo(dailyKwh) != 0 && displayMode == 0) {
						dailyKwh = _valueBigD;
						dailyMoney = AppUtil.safeMultiply(_valueBigD, kwhPrice);
					} else if (_valueBigD.compareTo(dailyMoney) != 0 && displayMode == 1) {
						dailyMoney = _valueBigD;
						// If a helper throws, the catch blocks below swallow it before _sender is
						// assigned, so the row text is left unchanged.
						dailyKwh = AppUtil.safeDivide(_valueBigD, kwhPrice);
					}
					_sender = dailyUsageView;
					break;
				case 1:
					if (_valueBigD.compareTo(weeklyKwh) != 0 && displayMode == 0) {
						weeklyKwh = _valueBigD;
						weeklyMoney = AppUtil.safeMultiply(_valueBigD, kwhPrice);
					} else if (_valueBigD.compareTo(weeklyMoney) != 0 && displayMode == 1) {
						weeklyMoney = _valueBigD;
						weeklyKwh = AppUtil.safeDivide(_valueBigD, kwhPrice);
					}
					_sender = weeklyUsageView;
					break;
				default:
					if (_valueBigD.compareTo(monthlyKwh) != 0 && displayMode == 0) {
						monthlyKwh = _valueBigD;
						monthlyMoney = AppUtil.safeMultiply(_valueBigD, kwhPrice);
					} else if (_valueBigD.compareTo(monthlyMoney) != 0 && displayMode == 1) {
						monthlyMoney = _valueBigD;
						monthlyKwh = AppUtil.safeDivide(_valueBigD, kwhPrice);
					}
					_sender = monthlyUsageView;
					break;
			}
		} catch (NullPointerException e) {

		} catch (ArithmeticException e) {

		} catch (IllegalArgumentException e) {

		}

    	// The row shows the rounded value in the unit currently displayed.
    	if (_sender != null)
    		_sender.setText(_valueBigD.toString());
	}
    
    /**
     * Sets the stored unit price to zero and forces kWh mode and its switch image. The kwhPrice
     * field and the row text are left as they are.
     */
    public void resetPrice() {
    	DeviceConfig.getInstance().unitPrice = new BigDecimal(0);
    	
    	displayMode = 0;
    	powerMoneySwitch.setImageResource(R.drawable.sp_trans_1);
    }


    /**
     * Checks the limits, copies the page state into DeviceConfig and the budget data, and sends
     * the usage request.
     */
    public void saveSettings() {
    	
    	NotificationConfig _data = new NotificationConfig();
    	
    	// This runs before the zero-limit checks, so a rejected save still leaves smtpNotifyEnable at
    	// 1. Nothing here sets it back to 0.
    	if (dailyNotify || monthlyNotify || weeklyNotify) {
    		fragment.getDeviceController().getBudgetData().storage.smtpNotifyEnable = 1;
    	}
    	// The request carries whatever smtpNotifyEnable the budget data holds after the step
    	// above.
    	_data.storage.smtpNotifyEnable = fragment.getDeviceController().getBudgetData().storage.smtpNotifyEnable;
		_data.events.dayNotify = AppUtil.booleanToInt(dailyNotify);
		_data.events.weekNotify = AppUtil.booleanToInt(weeklyNotify);
		_data.events.monthNotify = AppUtil.booleanToInt(monthlyNotify);
		
		// The check reads the row text, which holds money in mode 1, so the zero test works in
		// either unit.
		TextView _daily =(TextView) findViewById(R.id.sp_usage_daily_usage);
		TextView _weeks =(TextView) findViewById(R.id.sp_usage_weekly_usage);
		TextView _month =(TextView) findViewById(R.id.sp_usage_monthly_usage);
		
		// Empty or unparseable text leaves a limit at 0, which fails the check below if that row
		// is in use.
		float dailyLimit = 0;
		float weeklyLimit = 0;
		float monthlyLimit =0;
		try {
			dailyLimit = Float.parseFloat(_daily.getText().toString());
		} catch (NumberFormatException e) {
			
		} catch (NullPointerException e1) {
		}
		
		try {
			weeklyLimit = Float.parseFloat(_weeks.getText().toString());
		} catch (NumberFormatException e) {
			
		} catch (NullPointerException e1) {
		}
		
		try {
			monthlyLimit = Float.parseFloat(_month.getText().toString());
		} catch (NumberFormatException e) {
			
		} catch (NullPointerException e1) {
		}
		
		// Only the first failing row is reported, and return skips every store and the send.
		// Example: daily text "0.000" parses to 0.0, so with daily turn-off on, the daily failure
		// dialog shows and nothing is sent.
		if (dailyLimit==0 && (dailyTurnOff || dailyNotify || dailyPush)) {
			DialogHelper.showMessageDialog(null,
					R.string.dialog_setup_failed_title,
					R.string.failed_setup_usage_daily,
					fragment.getFragmentManager()
			);
			return;
		} else if (weeklyLimit==0 && (weeklyTurnOff || weeklyNotify || weeklyPush)) {
			DialogHelper.showMessageDialog(null,
					R.string.dialog_setup_failed_title,
					R.string.failed_setup_usage_weekly,
					fragment.getFragmentManager()
			);
			return;
		} else if (monthlyLimit==0 && (monthlyTurnOff || monthlyNotify || monthlyPush)) {
			DialogHelper.showMessageDialog(null,
					R.string.dialog_setup_failed_title,
					R.string.failed_setup_usage_monthly,
					fragment.getFragmentManager()
			);
			return;
		}
		// Limits are always sent in kWh from the fields, whatever unit the rows show.
		_data.events.dayUpperLimit = dailyKwh.doubleValue();
		_data.events.weekUpperLimit = weeklyKwh.doubleValue();
		_data.events.monthUpperLimit = monthlyKwh.doubleValue();

		_data.events.dayEnable = AppUtil.booleanToInt(dailyTurnOff);
		_data.events.weekEnable = AppUtil.booleanToInt(weeklyTurnOff);
		_data.events.monthEnable = AppUtil.booleanToInt(monthlyTurnOff);

	    // Like smtpNotifyEnable, pushEnable is only ever raised to 1 here.
	    if (dailyPush || weeklyPush || monthlyPush) {
	    	fragment.getDeviceController().getBudgetData().events.pushEnable = 1;
	    }
	    _data.events.pushEnable = fragment.getDeviceController().getBudgetData().events.pushEnable;
	    _data.events.dayPush = AppUtil.booleanToInt(dailyPush);
	    _data.events.weekPush = AppUtil.booleanToInt(weeklyPush);
	    _data.events.monthPush = AppUtil.booleanToInt(monthlyPush);
	    
		// The kWh limits go to dayBudgetLimit/weekBudgetLimit/monthBudgetLimit and the turn-off flags to
		// dayBudgetEnabled/weekBudgetEnabled/monthBudgetEnabled; loadSettings reads them back from the same fields.
		DeviceConfig.getInstance().dayBudgetLimit = new BigDecimal(dailyKwh.doubleValue());
		DeviceConfig.getInstance().weekBudgetLimit = new BigDecimal(weeklyKwh.doubleValue());
		DeviceConfig.getInstance().monthBudgetLimit = new BigDecimal(monthlyKwh.doubleValue());
		DeviceConfig.getInstance().dayBudgetEnabled = dailyTurnOff;
		DeviceConfig.getInstance().weekBudgetEnabled = weeklyTurnOff;
		DeviceConfig.getInstance().monthBudgetEnabled = monthlyTurnOff;
		
		// Stores the choices in the budget data so a later loadSettings reads back the same
		// spinner states.
		fragment.getDeviceController().getBudgetData().events.dayBudgetNotify = AppUtil.booleanToInt(dailyNotify);
		fragment.getDeviceController().getBudgetData().events.weekBudgetNotify = AppUtil.booleanToInt(weeklyNotify);
		fragment.getDeviceController().getBudgetData().events.monthBudgetNotify = AppUtil.booleanToInt(monthlyNotify);
		fragment.getDeviceController().getBudgetData().events.dayBudgetPush = AppUtil.booleanToInt(dailyPush);
		fragment.getDeviceController().getBudgetData().events.weekBudgetPush = AppUtil.booleanToInt(weeklyPush);
		fragment.getDeviceController().getBudgetData().events.monthBudgetPush = AppUtil.booleanToInt(monthlyPush);

		// Clear the current page state when its usage limit no longer applies
		switch(DeviceConfig.getInstance().alarmType) {
		case -32:
			if (DeviceConfig.getInstance().dayEnergy.compareTo(DeviceConfig.getInstance().dayBudgetLimit) < 0 || !DeviceConfig.getInstance().dayBudgetEnabled)
				DeviceConfig.getInstance().alarmType = -1;
			break;
		case -16:
			if (DeviceConfig.getInstance().weekEnergy.compareTo(DeviceConfig.getInstance().weekBudgetLimit) < 0 || !DeviceConfig.getInstance().weekBudgetEnabled)
				DeviceConfig.getInstance().alarmType = -1;
			break;
		case -8:
			if (DeviceConfig.getInstance().monthEnergy.compareTo(DeviceConfig.getInstance().monthBudgetLimit) < 0 || !DeviceConfig.getInstance().monthBudgetEnabled)
				DeviceConfig.getInstance().alarmType = -1;
			break;
		}

		// Built and queued as job 9 only after all local state has been written.
		String strJSON = fragment.getDeviceDriver().buildSetRequest(_data);
		AppLog.log("sendUsageConfig strJSON=" + strJSON);
		fragment.getDeviceDriver().sendJob(9, strJSON, 0);
	}
    
    /**
     * Stores the new rate in DeviceConfig.unitPrice and sends it with command 13. The kwhPrice field
     * is read only by loadSettings.
     */
    private void setPrice(String price) {
    	
    	// Text BigDecimal cannot parse throws NumberFormatException, an IllegalArgumentException,
    	// before anything is stored; onDialogAction catches it and keeps the dialog open.
    	BigDecimal mKWHPrice = new BigDecimal(price);
    	
    	// Store locally and post back to device
    	DeviceConfig.getInstance().unitPrice = new BigDecimal(price);
    	// The device request carries the price as a double.
    	UnitPriceConfig _data = new UnitPriceConfig();
		_data.events.budgetUnitPrice = mKWHPrice.doubleValue();
		String strJSON = fragment.getDeviceDriver().buildSetRequest(_data);
        fragment.getDeviceDriver().sendJob(13, strJSON, 0);
    }

	@Override
	public void onDialogResult(String dialogId, final Dialog dialog) {
        // The price dialog starts with OK disabled and the text prefilled with a rounded zero; the
        // watcher below enables OK once a valid price is typed.
        if (dialogId.equals("priceYesNo")) {
        	final EditText mPriceEditView = (EditText)dialog.findViewById(R.id.sp_own_dialog_input_usage_price_kwh_price);
        	((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        	mPriceEditView.setText(""+AppUtil.roundMoney(new BigDecimal(0)));
        	mPriceEditView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                	// Keeps at most three decimals. It finds the typed character inside the
                	// fraction as start − integer length − 1 and removes it. If the edit was
                	// before the dot, the index is negative and the fraction is cut to three.
                	// Example: typing 5 at start 5 in "1.2345" gives index 3 and the text "1.234".
                	// setText runs this watcher again, but the fraction then has three digits, so
                	// no further change happens.
                	String _value;
                	
                	if (s.length()>0){
                		_value = mPriceEditView.getText().toString();
                    	String[] _arrvalue = _value.split("\\.");
        				if (_arrvalue.length>1) {
        					if (_arrvalue[1].length()>3) {
    							StringBuffer _sb = new StringBuffer(_arrvalue[1]);
    							try {
    								int _index = start - _arrvalue[0].length() - 1;
    								if (_index < 0) {
    									_sb.setLength(3);
    								} else {
    									_sb.deleteCharAt(_index);
    								}
	    							String _newS = _arrvalue[0] + "." + _sb.toString();
	    							mPriceEditView.setText(_newS);
	    		                	mPriceEditView.setSelection(_newS.length());
    							} catch (StringIndexOutOfBoundsException e) {
    							}
        					}
        				}
                	}
                }

                @Override
                public void afterTextChanged(Editable s) {
                	// OK is enabled only for values of at least 0.001; empty text fails parseFloat
                	// and disables it. A value above 10000 is replaced by "10000.0" with a
                	// message, and that setText re-enters the watcher, where 10000.0 passes the
                	// check.
                	float _Fvalue;
                	String _value = s.toString();
                	if (_value!=null) {
                		try {
                    		_Fvalue = Float.parseFloat(_value);
                    		if (_Fvalue >= 0.001) {
                        		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    		} else {
                    			((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    		}
                    		if ( _Fvalue > 10000) {
                    			mPriceEditView.setText("10000.0");
                    			String message = getResources().getString(R.string.sp_value_over_max) + " : " +"10000.0";
                    			DialogHelper.showStringDialog(null,
												R.string.dialog_setup_failed_title,
												message,
												fragment.getFragmentManager());
                    		}
                		} catch (NumberFormatException e) {
                			((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                		} catch (NullPointerException e1) {
                			((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                		}
                	}
                }
            });

        } else if (dialogId.equals("yesno")) {
        	// The unit label follows displayMode, so the user types in the unit the rows show.
        	final TextView _unitSymbol = (TextView) dialog.findViewById(R.id.sp_own_dialog_input_usagecontrol_unit);
        	if (displayMode==0) {
            	_unitSymbol.setText(R.string.sp_kwh);
        	} else {
        		_unitSymbol.setText(R.string.money);
        	}
        	
        	final EditText mEditView = (EditText)dialog.findViewById(R.id.sp_own_dialog_input_usagecontrol_kwh_price);
        	
        	// Prefills from the row text, which already holds the displayed unit.
        	switch (editingUsageType) {
    		case 0:
    			mEditView.setText(dailyUsageView.getText());
    			break;
    		case 1:
    			mEditView.setText(weeklyUsageView.getText());
    			break;
    		case 2:
    			mEditView.setText(monthlyUsageView.getText());
    			break;
        	}
        	
        	mEditView.addTextChangedListener(new TextWatcher() {
        		// changed is true only when the text grew, so afterTextChanged trims after
        		// insertions and skips deletions.
        		private boolean changed;
                private int changeStart, previousLength=0;

				@Override
				public void beforeTextChanged(CharSequence s, int start,
											  int count, int after) {

					previousLength = s.length();
					changeStart = start;
					changed = false;
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
										  int before, int count) {

					// OK turns on when text is added and off when the field is emptied; other
					// edits leave it as it is.
					if(s.length()>previousLength){
						changed = true;
						((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					}else if(s.length() == 0){
						((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					}
				}

				@Override
				public void afterTextChanged(Editable s) {
					String _value1, _value2;
					String _value;
	
					// The s.delete calls below re-enter this watcher: beforeTextChanged clears
					// changed and the text shrinks, so the nested pass does nothing.
					if(changed) {
						_value = s.toString();
						String[] _arrvalue = _value.split("\\.");
						if (_arrvalue.length>0) {
							_value1 = _arrvalue[0];
							if (_arrvalue.length>1) {
								_value2 = _arrvalue[1];
								// Text that starts with "." has an empty integer part, which
								// counts as "0".
								if (_value1.length()==0) {
									_value1 = "0";
								}
								// A fourth decimal removes the character just typed at
								// changeStart, so "1.2345" typed in order stays "1.234".
								if (_value2.length()>3) {
									try {
										s.delete(changeStart, changeStart+1);
									} catch (StringIndexOutOfBoundsException e) {
									}
								}
							}
							if (_value1.length()>1) {
								// Strips leading zeros from a local copy only, to count real
								// digits. The loop stops at one character, so "0007" counts as "7"
								// and "000" as "0".
								while (_value1.charAt(0)=='0') {
									_value1 = _value1.substring(1);
									if (_value1.length()==1) {
										break;
									}
								}
							}
							// More than 10 integer digits in kWh mode, or 14 in money mode,
							// removes the character just typed; for example, an eleventh kWh digit
							// is rejected.
							if ((_value1.length() > 10 && displayMode==0) || (_value1.length() > 14 && displayMode==1)) {
								try {
									s.delete(changeStart, changeStart+1);
								} catch (StringIndexOutOfBoundsException e) {
								} catch (NumberFormatException ex) {
								}
							}
						}
					}
				}
	        });
		}
	}
	
	@Override
	public void onDialogAction(String dialogId, Dialog dialog, int which) {
		// OK on the price dialog stores and sends the price and closes the dialog only if setPrice
		// did not throw. OK on the input dialog applies the value to the row being edited and
		// closes it.
		switch (which) {
		case AlertDialog.BUTTON_POSITIVE:
			if (dialogId.equals("priceYesNo")) {
				EditText mPriceEditView = (EditText) dialog.findViewById(R.id.sp_own_dialog_input_usage_price_kwh_price);
				String mPrice = mPriceEditView.getText().toString();
				
				try {
					setPrice(mPrice);
					dialog.cancel();
				} catch (IllegalArgumentException e) {
					
				}

			} else if (dialogId.equals("yesno")) {
				EditText mEditView = (EditText)dialog.findViewById(R.id.sp_own_dialog_input_usagecontrol_kwh_price);
				String value = mEditView.getText().toString();
				
				applyUsageValue(value, editingUsageType);
				dialog.cancel();
			}
			break;
		case AlertDialog.BUTTON_NEGATIVE:
			if (dialogId.equals("priceYesNo")) {
				if (powerMoneySwitch != null) {
					// Cancelling the price dialog undoes the switch press: mode 1 goes back to 0
					// with the kWh image. The rows still show kWh, because that path never called
					// showMoneyView.
					displayMode ++;
					displayMode %= 2;
											
					if (displayMode == 0) {
						powerMoneySwitch.setImageResource(R.drawable.sp_trans_1);
					} else {
						powerMoneySwitch.setImageResource(R.drawable.sp_trans_2);
					}
				}
			}
			// Cancel on either dialog closes it; for "yesno" the fields stay unchanged.
			dialog.cancel();
			break;
		default:
			break;
		}
	}

}
