/*
 * Collects a static IP address, mask, gateway and DNS server from four text fields during AP mode
 * setup. One shared input filter holds each field to a partial dotted address while the user
 * types. validateInputs later checks the fields in order, stops at the first failure, shows a
 * toast and moves focus to that field. Toasts, focus and keyboard changes are posted to the view's
 * queue rather than run at once, and callers read the values through the getters once validation
 * passes.
 */
package com.garmetra.edismart.main.page;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.garmetra.edismart.R;

public class APMode_IPPage extends FrameLayout {

    private EditText ipAddrField;
    private EditText maskField;
    private EditText gatewayField;
	private EditText dnsField;
	
	public APMode_IPPage(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.m_ap_mode_ip_page, this, true);

        ipAddrField = findViewById(R.id.m_ap_mode_ip_edt_ipaddr);
		maskField = findViewById(R.id.m_ap_mode_ip_edt_mask);
		gatewayField = findViewById(R.id.m_ap_mode_ip_edt_gateway);
		dnsField = findViewById(R.id.m_ap_mode_ip_edt_dns);

        // The same filter array goes to all four fields, which works because the lambda keeps no
        // per-field state; setFilters also replaces any filters the layout declared.
        InputFilter[] filters = new InputFilter[]{(source, start, end, dest, dstart, dend) -> filterIpInput(source, start, end, dest, dstart, dend)};
        ipAddrField.setFilters(filters);
        maskField.setFilters(filters);
        gatewayField.setFilters(filters);
        dnsField.setFilters(filters);
    }

    // Rejects an edit unless the result is a (partial) dotted address whose parts are at most 255.
    private static CharSequence filterIpInput(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if(end > start){
            String destTxt = dest.toString();
            String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
            // Allows one to four groups of one to three digits, each group after the first led by
            // a dot; a trailing dot such as "10.0." matches so the user can keep typing.
            if (!resultingTxt.matches("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
                return "";
            } else {
                // The regex guarantees each part is one to three digits, and split drops a
                // trailing empty part, so valueOf always receives a number here.
                String[] splits = resultingTxt.split("\\.");
                for (int i = 0; i < splits.length; i++) {
                    //noinspection ConstantConditions
                    if (Integer.valueOf(splits[i]) > 255) {
                        return "";
                    }
                }
            }
        }
        return null;
    }

	@Override
	protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
    	super.onVisibilityChanged(changedView, visibility);

		// isShown also requires every ancestor to be visible, so a page inside a hidden container
		// hides the keyboard instead of taking focus.
		if(visibility == VISIBLE && isShown()){
			focusLater(ipAddrField);
		} else {
			hideKeyboardLater();
		}
	}

	/**
	 * Checks the IP address, mask, gateway and DNS fields in that order and returns at the first
	 * bad one, so each call shows at most one toast; success hides the keyboard.
	 */
	public boolean validateInputs(){
        String ipaddr = ipAddrField.getText().toString();
        if(!isValidIp(ipaddr)){
			postToast(getResources().getString(R.string.m_input_ipaddr));
			focusLater(ipAddrField);
        	return false;
		}

        String mask = maskField.getText().toString();
        if(!isValidIp(mask)){
			postToast(getResources().getString(R.string.m_input_mask));
			focusLater(maskField);
        	return false;
		}

        String gateway = gatewayField.getText().toString();
        if(!isValidIp(gateway)){
			postToast(getResources().getString(R.string.m_input_gateway));
			focusLater(gatewayField);
        	return false;
		}

        String dns = dnsField.getText().toString();
        if(!isValidIp(dns)){
			postToast(getResources().getString(R.string.m_input_dns));
			focusLater(dnsField);
        	return false;
		}

		hideKeyboardLater();
        return true;
	}

    private boolean isValidIp(@NonNull String ipAddress) {
        String[] ipArray = ipAddress.split("\\.");
        return ipArray.length == 4;
    }

    public String getIPAddr(){
        return ipAddrField.getText().toString();
	}

    public String getMask(){
        return maskField.getText().toString();
	}

    public String getGateway(){
        return gatewayField.getText().toString();
	}

    public String getDNS(){
        return dnsField.getText().toString();
	}

	private void postToast(final String message) {
		post(() -> {
			showToast(message);
		});
	}

	private void showToast(String message) {
		Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Posting defers the focus until the view's queue runs, so it follows a visibility change or a
	 * toast posted earlier in the same call.
	 */
	public void focusLater(EditText edt) {
		post(() -> {
			focusAndShowKeyboard(edt);
		});
	}

	/**
	 * A null field falls back to the IP address field.
	 */
	private void focusAndShowKeyboard(EditText edt) {
		if (edt == null) {
			ipAddrField.requestFocus();
			InputMethodManager inputManager = (InputMethodManager) ipAddrField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(ipAddrField, 0);
		} else {
			edt.requestFocus();
			InputMethodManager inputManager = (InputMethodManager) edt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(edt, 0);
		}
	}

	public void hideKeyboardLater() {
		post(() -> {
			hideKeyboard();
		});
	}

	private void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
	}
}
