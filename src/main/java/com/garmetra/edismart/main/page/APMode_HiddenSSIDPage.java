/*
 * A form for joining a hidden Wi-Fi network, collecting the SSID, a channel, a security type, a
 * WEP key slot and a password with a show or hide toggle. The security spinner's position is
 * turned into securityIndex, counted back from the end of the list; that one number decides which
 * input groups are visible, whether validateInput demands a password, and which strings getAuth
 * and getEncry return. Certain device model strings get a different security list, which changes
 * securityCount and so the mapping. Focus, keyboard and toast calls are posted to the view's
 * message queue so they run on the UI thread.
 */
package com.garmetra.edismart.main.page;

import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.garmetra.edismart.R;

public class APMode_HiddenSSIDPage extends FrameLayout{
    //*************************************************
    // Variables
    //*************************************************
    private EditText ssidEdit;
    private Spinner channelSpinner;
    /**
     * Channel number, list position plus one, so the first item is channel 1; it stays 0 until the
     * spinner first reports a selection.
     */
    private int channel;
    private Spinner securitySpinner;
    /**
     * Number of entries in the security list chosen in the constructor; the first entry maps to
     * open.
     */
    private int securityCount;
    /**
     * Computed as securityCount - position. Example with six entries: positions 0 to 5 give 6
     * (open, no password), 5 (WEP), 4 (WPAPSK/TKIP), 3 (WPAPSK/AES), 2 (WPA2PSK/TKIP) and 1
     * (WPA2PSK/AES).
     */
    private int securityIndex;
    private LinearLayout wepLayout;
    private RadioGroup wepKeyGroup;
    private LinearLayout passwordLayout;
    private EditText passwordEdit;
    private ImageButton showPasswordButton;

    //*************************************************
    // Lifecycle
    //*************************************************
    public APMode_HiddenSSIDPage(Context context, String devModel) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.m_ap_mode_hidden_ssid_page, this, true);

        ssidEdit = (EditText)this.findViewById(R.id.m_ap_mode_hidden_edt_ssid);

        channelSpinner = (Spinner)this.findViewById(R.id.m_ap_mode_hidden_spn_channel);
        // The same adapter variable is reused for the security list below.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.m_ary_wifi_channel_2g, R.layout.m_lay_spinner_item);
        adapter.setDropDownViewResource(R.layout.m_lay_spinner_item);
        channelSpinner.setAdapter(adapter);

        channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                channel = position + 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The listener sets channel when the spinner reports this selection, not during this call.
        channelSpinner.setSelection(0);

        securitySpinner = (Spinner)this.findViewById(R.id.m_ap_mode_hidden_spn_security);

        int wifi_security;
        // Either of these model substrings selects a separate security list; any other model gets
        // the default list.
        if(devModel.contains("SP-2110W") || devModel.contains("SP-2101W_V3")){
            wifi_security = R.array.m_ary_wifi_security_for_2110W;
        }else {
            wifi_security = R.array.m_ary_wifi_security;
        }
        adapter = ArrayAdapter.createFromResource(context, wifi_security, R.layout.m_lay_spinner_item);
        // Read from the adapter before it is attached; every later index comparison depends on
        // this count.
        securityCount = adapter.getCount();
        adapter.setDropDownViewResource(R.layout.m_lay_spinner_item);
        securitySpinner.setAdapter(adapter);

        securitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                securityIndex = securityCount - position;

                // First list entry: no security, so the key and password groups are hidden along
                // with the keyboard.
                if(securityIndex == securityCount){
                    wepLayout.setVisibility(View.GONE);
                    passwordLayout.setVisibility(View.GONE);
                    hideKeyboardLater();
                }
                else if(securityIndex == 1){
                    wepLayout.setVisibility(View.GONE);
                    passwordLayout.setVisibility(View.VISIBLE);
                    requestFocusLater(passwordEdit);
                }
                else if(securityIndex == 2){
                    wepLayout.setVisibility(View.GONE);
                    passwordLayout.setVisibility(View.VISIBLE);
                    requestFocusLater(passwordEdit);
                }
                else if(securityIndex == 3){
                    wepLayout.setVisibility(View.GONE);
                    passwordLayout.setVisibility(View.VISIBLE);
                    requestFocusLater(passwordEdit);
                }
                else if(securityIndex == 4){
                    wepLayout.setVisibility(View.GONE);
                    passwordLayout.setVisibility(View.VISIBLE);
                    requestFocusLater(passwordEdit);
                }
                else{
                    // Any other index is WEP, which needs an index above 4 that is not the first
                    // entry, so at least six list entries; both groups show and the keyboard is
                    // hidden so a key slot can be picked.
                    wepLayout.setVisibility(View.VISIBLE);
                    passwordLayout.setVisibility(View.VISIBLE);
                    hideKeyboardLater();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        wepLayout = (LinearLayout)this.findViewById(R.id.m_ap_mode_hidden_lay_wep);
        wepKeyGroup = (RadioGroup)this.findViewById(R.id.m_ap_mode_hidden_grp_wep_key);

        passwordLayout = (LinearLayout)this.findViewById(R.id.m_ap_mode_hidden_lay_password);
        passwordEdit = (EditText)this.findViewById(R.id.m_ap_mode_hidden_edt_password);
        // The listener uses wepLayout and passwordLayout, so the first selection comes after them.
        securitySpinner.setSelection(0);
        showPasswordButton = (ImageButton)this.findViewById(R.id.m_ap_mode_hidden_btn_show_password);
        // The tag holds whether the password is shown; it starts false, so the text is masked.
        showPasswordButton.setTag(false);
        showPasswordButton.setOnClickListener(v-> togglePasswordVisibility(v));
    }

    //*************************************************
    // Logic
    //*************************************************
    private void togglePasswordVisibility(View v)
    {
        // Flips the stored flag first, then applies the matching icon and transformation below.
        showPasswordButton.setTag(!((Boolean)showPasswordButton.getTag()));
        if( true == ((Boolean)showPasswordButton.getTag()) )
        {
            showPasswordButton.setImageResource(R.drawable.m_on);
            // HideReturnsTransformationMethod shows the characters as plain text, while the
            // password method masks them.
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        else
        {
            showPasswordButton.setImageResource(R.drawable.m_off);
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }
    //*************************************************
    // ViewPage Lifecycle Trigger
    //*************************************************
    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);

        // isShown also requires visible ancestors, so the keyboard is hidden when a parent hides
        // this page.
        if(visibility == View.VISIBLE && this.isShown())
        {
            requestFocusLater(ssidEdit);
        }
        else
        {
            hideKeyboardLater();
        }
    }

    //*************************************************
    // Model
    //*************************************************
    public boolean validateInput(){
        // An empty SSID fails first, and the password check is not reached.
        if (ssidEdit.getText().toString().length() == 0)
        {
            postToast(getResources().getString(R.string.m_input_ssid));
            requestFocusLater(ssidEdit);
            return false;
        }
        else if(securityIndex != securityCount)
        {
            // A password is required for every choice except the open first entry, WEP included.
            if (passwordEdit.getText().toString().length() == 0)
            {
                postToast(getResources().getString(R.string.m_input_password));
                requestFocusLater(passwordEdit);
                return false;
            }
        }
        // Only reached on success, so the keyboard closes before the caller moves on.
        hideKeyboardLater();
        return true;
    }

    public String getSSID() {
        return ssidEdit.getText().toString();
    }

    public String getPassword() {
        return passwordEdit.getText().toString();
    }

    public int getChannel(){
        return channel;
    }

    public String getAuth(){
        if(securityIndex == securityCount)
            return "OPEN";
        else if(securityIndex == 1)
            return "WPA2PSK";
        else if(securityIndex == 2)
            return "WPA2PSK";
        else if(securityIndex == 3)
            return "WPAPSK";
        else if(securityIndex == 4)
            return "WPAPSK";
        // Reached for WEP indexes, so WEP reports auth OPEN together with encryption WEP from
        // getEncry.
        return "OPEN";
    }

    public String getEncry(){
        if(securityIndex == securityCount)
            return "NONE";
        else if(securityIndex == 1)
            return "AES";
        else if(securityIndex == 2)
            return "TKIP";
        else if(securityIndex == 3)
            return "AES";
        else if(securityIndex == 4)
            return "TKIP";
        // Only WEP indexes get here, since open and 1 to 4 return above.
        return "WEP";
    }

    public int getWEPKeyIndex(){
        // Returns the checked slot 1 to 4, or -1 when no key button is checked, as
        // getCheckedRadioButtonId then gives -1.
        if(wepKeyGroup.getCheckedRadioButtonId() == R.id.m_ap_mode_hidden_btn_wep_key_1)
            return 1;
        else if(wepKeyGroup.getCheckedRadioButtonId() == R.id.m_ap_mode_hidden_btn_wep_key_2)
            return 2;
        else if(wepKeyGroup.getCheckedRadioButtonId() == R.id.m_ap_mode_hidden_btn_wep_key_3)
            return 3;
        else if(wepKeyGroup.getCheckedRadioButtonId() == R.id.m_ap_mode_hidden_btn_wep_key_4)
            return 4;
        return -1;
    }

    //********************************************
    //        Display Message
    //********************************************
    public void postToast(final String message)
    {
        // Posting lets callers on any thread queue a toast, which appears centered when the UI
        // thread runs it.
        post(()-> showToast(message));
    }
    private void showToast(final String message)
    {
        Toast aToast = Toast.makeText(this.getContext(), message ,Toast.LENGTH_SHORT);
        aToast.setGravity(Gravity.CENTER , 0 , 0);
        aToast.show();
    }

    //*************************************************
    //		  Keyboard Control
    //*************************************************
    public void requestFocusLater(final EditText edt)
    {
        post(()-> requestFocus(edt));
    }

    private void requestFocus(final EditText edt)
    {
        // A null argument falls back to the SSID field.
        if(edt == null){
            ssidEdit.requestFocus();
            InputMethodManager inputManager = (InputMethodManager) ssidEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(ssidEdit, 0);
        }
        else
        {
            edt.requestFocus();
            InputMethodManager inputManager = (InputMethodManager)edt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(edt , 0);
        }
    }

    public void hideKeyboardLater()
    {
        post(()-> hideKeyboard());
    }
    private void hideKeyboard()
    {
        InputMethodManager inputManager = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses this page's window token, closing the soft keyboard for the window holding the
        // form.
        inputManager.hideSoftInputFromWindow(this.getWindowToken() , 0);
    }
}
