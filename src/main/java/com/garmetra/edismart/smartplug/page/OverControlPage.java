/*
 * Edits the plug's over-current and over-power upper limits, caps each entry at a maximum chosen
 * from the device model and country code, and sends both limits to the device. The limits load
 * from the controller's budget data into BigDecimal fields and are shown as text. Both edit fields
 * are watched, and any entry above its cap is clamped with a dialog. onStart saves the values: it
 * parses both fields and skips the send when either fails to parse or has a whole part of zero or
 * less. Otherwise it updates the cached budget data and hands a set request to the driver.
 */
package com.garmetra.edismart.smartplug.page;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.garmetra.edismart.R;

import app.config.PowerLimitConfig;
import app.data.DeviceConfig;
import app.dialog.MainFragment2;
import app.util2.AppUtil;
import app.util2.DialogHelper;

import java.math.BigDecimal;

public class OverControlPage extends BasePage implements TextWatcher {
	private EditText ampEdit, wattEdit;
	private BigDecimal ampValue, wattValue;
	private MainFragment2 fragment;
	/**
	 * The caps are set by loadValues and read by afterTextChanged.
	 */
	private int maxAmpLimit;
	private int maxWattLimit;
	
	public OverControlPage(MainFragment2 fragment) {
		super(fragment.getActivity().getApplicationContext());
		this.fragment = fragment;
		init();
	}
	
	private void init(){
		loadValues();
		createView();
	}
	
	/**
	 * Runs again on every refresh, so the caps follow the current country code.
	 */
	public void loadValues(){
		//set default values
		ampValue = BigDecimal.valueOf(fragment.getDeviceController().getBudgetData().events.overAUpperLimit);
		wattValue = BigDecimal.valueOf(fragment.getDeviceController().getBudgetData().events.overWUpperLimit);
		int _country_code = fragment.getDeviceController().getBudgetData().basic.countryCode;
		
		//max value limit
		if(DeviceConfig.getInstance().model.contains("SP-2110W")){
			switch(_country_code){

			case 0:
			case 1:
				maxAmpLimit = 10;
				maxWattLimit = 1200;
				break;
			default:
				maxAmpLimit = 10;
				maxWattLimit = 2300;
				break;
			}
		}else{
			// For other models, codes 2, 3 and 4 have their own caps. Code 1 and any other code,
			// including 0, share 15 and 1800.
			switch(_country_code){
			case 1:
			default:
				maxAmpLimit = 15;
				maxWattLimit = 1800;
				break;
			case 2:
				maxAmpLimit = 16;
				maxWattLimit = 3680;
				break;
			case 3:
				maxAmpLimit = 13;
				maxWattLimit = 3120;
				break;
			case 4:
				maxAmpLimit = 10;
				maxWattLimit = 2400;
				break;
			}
		}

	}
	
	public void createView(){
		LayoutInflater.from(getContext()).inflate(R.layout.sp_over_control, this, true);
		ampEdit = (EditText) findViewById(R.id.sp_budget_over_a_txt);
		wattEdit = ((EditText) findViewById(R.id.sp_budget_over_w_txt));
		
		// Concatenation uses BigDecimal's toString, so a limit of 15.0 shows as 15.0.
		ampEdit.setText("" + ampValue);
		wattEdit.setText("" + wattValue);
		// The listeners attach after the first setText, so the loaded values are not checked
		// against the maximum until refresh sets them again.
		ampEdit.addTextChangedListener(this);
		wattEdit.addTextChangedListener(this);
	}

	@Override
	public void refresh() {
		// loadValues runs first so the fields show the cached limits, and these setText calls pass
		// through afterTextChanged.
		loadValues();
		if(ampEdit != null)
			ampEdit.setText("" + ampValue);
		if(wattEdit != null)
			wattEdit.setText("" + wattValue);
	}

	@Override
	public void onStart() {
		saveValues();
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
		AppUtil.fadeTextResource(fragment.titleText, R.string.sp_settings_over_control);
	}

	@Override
	public void setBtnStyle(int style) {
		AppUtil.updateButtonImage(fragment.leftButton, R.drawable.m_back, 0, style);// back
		AppUtil.updateButtonImage(fragment.rightButton, R.drawable.sp_save, 0, style);// next
		AppUtil.updateButtonImage(fragment.editButton, fragment.editButton.getImageResource(), View.GONE, style);// edit
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		float _value = 0.0f;
		// The field is identified by comparing the Editable's identity with each field's editable
		// text.
		if(s == ampEdit.getEditableText()){
			try{
				_value = Float.parseFloat(ampEdit.getText().toString());
			}catch(NullPointerException nex){
			}catch(NumberFormatException nfe){
				
			}
			// An empty or unparsable entry leaves _value at 0 and passes. Typing 20 with a cap of
			// 16 resets the text to 16, which re-enters this method but no longer exceeds the cap,
			// so there is no loop.
			if(_value > maxAmpLimit){
				ampEdit.setText("" + maxAmpLimit);
				String message = getResources().getString(R.string.sp_value_over_max);

				message = message+ " : " + maxAmpLimit;
				// The message is the over-max string followed by the cap, e.g. " : 16".
				DialogHelper.showStringDialog(null, R.string.dialog_setup_failed_title, message, fragment.getFragmentManager());
			}
		}else if(s == wattEdit.getEditableText()){
			try{
				_value = Float.parseFloat(wattEdit.getText().toString());
			}catch(NullPointerException nex){
			}catch(NumberFormatException nfe){
				
			}
			if(_value > maxWattLimit){
				wattEdit.setText("" + maxWattLimit);
				String message = getResources().getString(R.string.sp_value_over_max);

				message = message + " : " + maxWattLimit;
				DialogHelper.showStringDialog(null, R.string.dialog_setup_failed_title, message, fragment.getFragmentManager());
			}
		}
	}
	
	/**
	 * Sends the entered limits to the device.
	 */
	public void saveValues(){
		// If the watt field fails to parse, nothing is sent, although ampValue may already hold
		// the new entry.
		try{
			if(ampEdit != null)
				ampValue = new BigDecimal(ampEdit.getText().toString());
			if(wattEdit != null)
				wattValue = new BigDecimal(wattEdit.getText().toString());
		}catch(NumberFormatException nfe){
			return;
		}
		
		// check whether the value is zero or not.
		if(ampValue.intValue() <=0 || wattValue.intValue() <= 0){
			return;
		}
		
      String strJSON = "";
		PowerLimitConfig _data = new PowerLimitConfig();
		_data.events.overAUpperLimit = ampValue.doubleValue();
		_data.events.overWUpperLimit = wattValue.doubleValue();
		// The cached budget data is updated before sending, so a later loadValues shows the new
		// limits without waiting for a reply.
		fragment.getDeviceController().getBudgetData().events.overAUpperLimit = ampValue.doubleValue();
		fragment.getDeviceController().getBudgetData().events.overWUpperLimit = wattValue.doubleValue();
		strJSON = fragment.getDeviceDriver().buildSetRequest(_data);
		fragment.getDeviceDriver().sendJob(9, strJSON, 0);

	}
}
