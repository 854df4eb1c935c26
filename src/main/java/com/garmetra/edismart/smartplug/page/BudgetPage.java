/*
 * Budget settings page: it opens the usage and over-budget sub-pages and, on SP-2101W models, lets
 * the user edit the unit price per kWh. loadPrice caches the model and the rounded
 * DeviceConfig.unitPrice, and initViews and refresh show that price on the price button. The price
 * dialog is set up in onDialogResult, which disables OK and adds a watcher that trims input to
 * three decimals, enables OK only for values of at least 0.001 and clamps values above 10000.
 * onDialogAction then calls setPrice, which keeps the old DeviceConfig price in previousPrice,
 * writes the new one and sends a set request to the device. restorePrice writes previousPrice
 * back.
 */
package com.garmetra.edismart.smartplug.page;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garmetra.edismart.R;

import java.math.BigDecimal;

import app.config.UnitPriceConfig;

import app.data.DeviceConfig;

import app.dialog.DialogActionCallback;
import app.dialog.DialogResultListener;
import app.dialog.MainFragment2;

import app.util2.AppUtil;
import app.util2.DialogHelper;


public class BudgetPage extends BasePage implements View.OnClickListener, DialogActionCallback, DialogResultListener, BasePage.DataPage {

    private MainFragment2 fragment;
    /**
     * Starts empty, so the model check in initViews is false until loadPrice has run.
     */
    private String model = "";

    private BigDecimal price;
    /**
     * Stays null until the first setPrice, so restorePrice before that stores null in
     * DeviceConfig.
     */
    private BigDecimal previousPrice;



    public BudgetPage(MainFragment2 fragment) {
        super(fragment.getActivity().getApplicationContext());
        this.fragment = fragment;
        initialize();
    }



    private void initialize() {
        // loadPrice must run first, because initViews reads model and price.
        loadPrice();
        initViews();
    }



    public void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.sp_budget_page, this, true);

		setupControlLayouts();

        // only SP-2101W models show the price button
        if (model.contains("SP-2101W")) {
			Button _price = (Button) findViewById(R.id.sp_budget_price_setting_btn);
			_price.setText("" + (price));
			_price.setOnClickListener(this);
        }

    }



    public void loadPrice() {
        model = DeviceConfig.getInstance().model;
        // The shown price is the DeviceConfig value passed through AppUtil.roundMoney, not the raw
        // stored value.
        price = AppUtil.roundMoney(DeviceConfig.getInstance().unitPrice);
    }



	@Override
    public void refresh() {
        loadPrice();
		Button _price = (Button) findViewById(R.id.sp_budget_price_setting_btn);
		_price.setText("" + (price));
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
        AppUtil.fadeTextResource(fragment.titleText, R.string.sp_settings_budget_control);
    }



    @Override
    public void setBtnStyle(int style) {
        AppUtil.updateButtonImage(fragment.leftButton, R.drawable.m_back, View.VISIBLE, style);
        AppUtil.updateButtonImage(fragment.rightButton, fragment.rightButton.getImageResource(), View.GONE, style);
        AppUtil.updateButtonImage(fragment.editButton, fragment.editButton.getImageResource(), View.GONE, style);
    }



    private void setupControlLayouts() {
        int[] mLinear_ids = {
            R.id.sp_budget_usage_control,
            R.id.sp_budget_over_control
        };
        LinearLayout _Linear;
        for (int i = 0; i < mLinear_ids.length; i++) {
            // Ids missing from the inflated layout are skipped instead of failing.
            if ((_Linear = (LinearLayout) findViewById(mLinear_ids[i])) == null) continue;
            _Linear.setOnClickListener(this);
			_Linear.setFocusableInTouchMode(true);
        }
    }



    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sp_budget_usage_control:
                AppUtil.sendNextPage(getContext(), 17);
            break;

            case R.id.sp_budget_over_control:
                AppUtil.sendNextPage(getContext(), 7);
            break;

            case R.id.sp_budget_price_setting_btn:
                // The priceYesNo tag routes this dialog to onDialogResult for setup and to
                // onDialogAction for the buttons.
                DialogHelper.showCustomDialog(this, R.string.settings_power_price, R.string.m_ok, R.string.cancel, R.layout.sp_own_dialog_input_usage_price, "priceYesNo", fragment.getFragmentManager());
            break;

            default:
            break;
        }


    }



    public void restorePrice() {
        DeviceConfig.getInstance().unitPrice = previousPrice;
    }



    private void setPrice(String price) {
        // Records the old value before anything else; if the BigDecimal parse below throws,
        // previousPrice is already updated but the price is not.
        previousPrice = DeviceConfig.getInstance().unitPrice;
        this.price = new BigDecimal(price);
        // set into device config
        DeviceConfig.getInstance().unitPrice = new BigDecimal(price);

        // send command to device 
        UnitPriceConfig _data = new UnitPriceConfig();
        // The device receives the price as a double.
        _data.events.budgetUnitPrice = this.price.doubleValue();

        String strJSON = fragment.getDeviceDriver().buildSetRequest(_data);
        fragment.getDeviceDriver().sendJob(13, strJSON, 0);
    }



    @Override
    public void onDialogResult(String tag, Dialog dialog) {
        if (tag.equals("priceYesNo")) {
            final EditText mPriceEditView = (EditText) dialog.findViewById(R.id.sp_own_dialog_input_usage_price_kwh_price);
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            mPriceEditView.setText("" + (price));
            mPriceEditView.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }



                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() > 0) {
                        // 当输入的值不满足条件时，删除最新输入的字符
                        String[] _arrvalue = mPriceEditView.getText().toString().split("\\.");
                        // For example, typing 5 at start 5 in 1.2345 gives _index 5 - 1 - 1 = 3;
                        // deleting that character from 2345 leaves 234, so the text becomes 1.234.
                        if (_arrvalue.length > 1 && _arrvalue[1].length() > 3) {
                            StringBuffer _sb = new StringBuffer(_arrvalue[1]);
                            try {
                                // An edit starting in the integer part, such as replacing the
                                // whole text, gives a negative index; the decimals are cut to three.
                                int _index = start - _arrvalue[0].length() - 1;
                                if (_index < 0) {
                                    _sb.setLength(3);
                                } else {
                                    _sb.deleteCharAt(_index);
                                }
                                String _newS = _arrvalue[0] + "." + _sb.toString();

                                // setText runs the watcher again, but the text now has three
                                // decimals, so trimming stops.
                                mPriceEditView.setText(_newS);
                                mPriceEditView.setSelection(_newS.length());

                            } catch (StringIndexOutOfBoundsException e) {
                            }

                        }

                    }
                }



                @Override
                public void afterTextChanged(Editable s) {
					String _value = s.toString();
					if (_value != null) {
						try {
                            // Empty text or a lone dot fails to parse and lands in the catch,
                            // which disables OK.
                            float _Fvalue = Float.parseFloat(_value);
                            // 0.001 is the smallest value with three decimals; for example 0 or
                            // 0.000 keeps OK disabled.
                            if (_Fvalue >= 0.001) {
                                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                            } else {
                                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

                            }
                            if (_Fvalue > 10000) {
                                // Replacing the text runs the watcher again, and 10000.0 then
                                // passes both checks, which enables OK.
                                mPriceEditView.setText("10000.0");
                                String message = getResources().getString(R.string.sp_value_over_max) + " : " + 10000.0f;
                                DialogHelper.showStringDialog(null, R.string.dialog_setup_failed_title, message, fragment.getFragmentManager());
                            }
						} catch (NumberFormatException | NullPointerException e) {
							((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
						}
					}
				}
            });

        }
    }



    @Override
    public void onDialogAction(String tag, Dialog dialog, int which) {

        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:

                if (tag.equals("priceYesNo")) {
                    // setPrice throws NumberFormatException, an IllegalArgumentException, on text
                    // BigDecimal cannot parse; the catch skips cancel, so the dialog stays open.
                    try {
                        String _price = ((EditText) dialog.findViewById(R.id.sp_own_dialog_input_usage_price_kwh_price)).getText().toString();
                        if (_price != null) {
                            setPrice(_price);
                        }
                        dialog.cancel();
                    } catch (IllegalArgumentException e) {
                    }
                }
                break;


            case DialogInterface.BUTTON_NEGATIVE:
                dialog.cancel();
                break;

            default:
                break;
        }

    }



    @Override
    public void getData() {
        // Asks the device driver for the budget data used by this page.
        fragment.getDeviceDriver().requestBudgetInfo();
    }



}
