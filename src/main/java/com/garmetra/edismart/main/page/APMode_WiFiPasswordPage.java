/*
 * Asks for the password of one Wi-Fi network chosen from a survey result and shows that network's
 * SSID. For WEP networks only, it also shows a choice of four key indexes and limits the input to
 * 26 characters. validatePassword refuses an empty password with a toast and moves focus back to
 * the field. Callers then read the password, the key index and the same survey entry through the
 * getters. A button toggles whether the password is visible and keeps its state as a Boolean in
 * its tag, and toasts, focus and keyboard changes are posted to the view's queue.
 */
package com.garmetra.edismart.main.page;

import android.content.Context;
import android.text.InputFilter;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.net.json.WifiSurveyResponse.SurveyEntry;

import com.garmetra.edismart.R;

public class APMode_WiFiPasswordPage extends FrameLayout {

    private TextView ssidText;
    private EditText passwordEdit;
    private TextView wepKeyText;
    private RadioGroup wepKeyGroup;
    private ImageButton showPasswordButton;

    private SurveyEntry apData;

    /**
     * The entry and its encryption string must be non-null, since the constructor dereferences
     * both.
     */
    public APMode_WiFiPasswordPage(Context context, SurveyEntry data) {
        super(context);
        this.apData = data;
        LayoutInflater.from(context).inflate(R.layout.m_ap_mode_password_page, this, true);

        ssidText = findViewById(R.id.m_ap_mode_password_txt_ssid);
        wepKeyText = findViewById(R.id.m_ap_mode_password_txt_wep_key);
        wepKeyGroup = findViewById(R.id.m_ap_mode_password_grp_wep_key);
        passwordEdit = findViewById(R.id.m_ap_mode_password_edt_password);
        showPasswordButton = findViewById(R.id.m_ap_mode_password_btn_show_password);
        showPasswordButton.setTag(false);
        showPasswordButton.setOnClickListener(view -> togglePasswordVisibility(view));

        ssidText.setText(getResources().getString(R.string.m_ssid_) + apData.ssid);
        // The comparison with "WEP" is case-sensitive, so any other spelling takes the non-WEP
        // branch.
        if(apData.encryption.equals("WEP")){
            wepKeyText.setVisibility(VISIBLE);
            wepKeyGroup.setVisibility(VISIBLE);

            // Replaces any filters declared in the layout with a 26-character limit, applied only
            // for WEP networks.
            InputFilter[] edtfilter = {new InputFilter.LengthFilter(26)};
            passwordEdit.setFilters(edtfilter);
        } else {
            // Clearing the group means getWEPKeyIndex returns -1 for a non-WEP network, since the
            // hidden group cannot be checked by the user.
            wepKeyGroup.clearCheck();
            wepKeyText.setVisibility(GONE);
            wepKeyGroup.setVisibility(GONE);
        }
    }

    private void togglePasswordVisibility(View view) {
        // Flips the tag and then reads it: true shows the password plain with the m_on icon, and
        // false masks it with the m_off icon.
        showPasswordButton.setTag(!(Boolean)showPasswordButton.getTag());
        if(true == (Boolean)showPasswordButton.getTag()){
            showPasswordButton.setImageResource(R.drawable.m_on);
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            showPasswordButton.setImageResource(R.drawable.m_off);
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // isShown also requires visible ancestors; a page that becomes shown focuses the password
        // field, and otherwise the keyboard is hidden.
        if(visibility == VISIBLE && isShown()){
            focusLater(passwordEdit);
        } else {
            hideKeyboardLater();
        }
    }

    /**
     * Only emptiness is checked here; the length limit for WEP comes from the input filter set in
     * the constructor.
     */
    public boolean validatePassword(){
        String password = passwordEdit.getText().toString();
        if(password.length() == 0){
            postToast(getResources().getString(R.string.m_input_password));
            focusLater(passwordEdit);
            return false;
        }

        hideKeyboardLater();
        return true;
    }

    public SurveyEntry getData() {
        return apData;
    }

    public String getPassword(){
        return passwordEdit.getText().toString();
    }

    /**
     * Maps the checked radio button to an index from 1 to 4; -1 means no button is checked, which
     * is the state the constructor leaves for non-WEP networks.
     */
    public int getWEPKeyIndex(){
        if(wepKeyGroup.getCheckedRadioButtonId() == R.id.m_ap_mode_password_btn_wep_key_1){
            return 1;
        } else if(wepKeyGroup.getCheckedRadioButtonId() == R.id.m_ap_mode_password_btn_wep_key_2){
            return 2;
        } else if(wepKeyGroup.getCheckedRadioButtonId() == R.id.m_ap_mode_password_btn_wep_key_3){
            return 3;
        } else if(wepKeyGroup.getCheckedRadioButtonId() == R.id.m_ap_mode_password_btn_wep_key_4){
            return 4;
        }
        return -1;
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

    public void focusLater(EditText edt) {
        post(() -> {
            focusAndShowKeyboard(edt);
        });
    }

    /**
     * A null field falls back to the password field.
     */
    private void focusAndShowKeyboard(EditText edt) {
        if (edt == null) {
            passwordEdit.requestFocus();
            InputMethodManager inputManager = (InputMethodManager) passwordEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(passwordEdit, 0);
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
