/*
 * Manual add form for a camera device, with UID, MAC, username and password fields and a show/hide
 * toggle for the password. Callers run validateInput before reading the getters or calling
 * connectDevice, which passes the upper-cased UID and MAC, the credentials, and the given vendor
 * and cloud IP to LifeManager as CameraDevice JSON. Keyboard focus follows visibility: when the
 * page is shown, the UID field gets focus; otherwise the keyboard is hidden. Focus, keyboard and
 * toast work is posted to the view's queue.
 */
package com.garmetra.edismart.main.page;

import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.device2.CameraDevice;
import app.net.json.DeviceInfo;

import com.garmetra.edismart.R;
import com.garmetra.sdk.LifeManager;

public class ManuallyAddPage extends FrameLayout {

    // UI
    private EditText uidEdit;
    private EditText macEdit;
    private EditText usernameEdit;
    private EditText passwordEdit;
    private ImageButton showPwdButton;

    /**
     * DeviceInfo handed in by the caller and returned unchanged; nothing else in this page reads
     * it.
     */
    private DeviceInfo tunnel;


    public ManuallyAddPage(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.m_manually_add_page, this, true);


        uidEdit = (EditText)findViewById(R.id.m_manually_uid);
        macEdit = (EditText)findViewById(R.id.m_manually_macaddr);
        usernameEdit = (EditText)findViewById(R.id.m_manually_username);
        passwordEdit = (EditText)findViewById(R.id.m_manually_password);
        showPwdButton = (ImageButton)findViewById(R.id.m_manually_btn_show_pwd);
        // The tag holds the password visibility as a Boolean; it starts false (masked), and the
        // toggle's cast needs it to be set.
        showPwdButton.setTag(false);

        showPwdButton.setOnClickListener(this::onTogglePassword);
    }
    private void onTogglePassword(View v) {
        // Flips the tag first and then applies the new state: true shows plain text with the on
        // icon, false masks the text with the off icon.
        showPwdButton.setTag(!(Boolean)showPwdButton.getTag());
        if(true == (Boolean)showPwdButton.getTag())
        {
            showPwdButton.setImageResource(R.drawable.m_on);
            //showDevicePassword
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        else
        {
            showPwdButton.setImageResource(R.drawable.m_off);
            //hideDevicePassword
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }


    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // isShown also requires every ancestor to be visible, so a VISIBLE page inside a hidden
        // parent hides the keyboard instead.
        if (visibility == VISIBLE && isShown()) {
            requestFocusOn(uidEdit);
        } else {
            hideKeyboard();
        }
    }

    public void setTunnel(DeviceInfo data) {
        tunnel = null;
        tunnel = data;
    }
    public DeviceInfo getTunnel() {
        return tunnel;
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, showing its message and
     * focusing that field; e.g. a 64-character UID with an 11-character MAC gives the MAC length
     * message and returns false. Only when all checks pass is the keyboard hidden and true
     * returned.
     */
    public boolean validateInput() {
        // The UID must be 64 characters and the MAC address 12
        if (uidEdit.getText().toString().length() == 0) {
            showMessage(getResources().getString(R.string.m_input_uid));
            requestFocusOn(uidEdit);
        } else if (uidEdit.getText().toString().length() != 64) {
            showMessage(getResources().getString(R.string.m_input_uid_len));
            requestFocusOn(uidEdit);
        } else if (macEdit.getText().toString().length() == 0) {
            showMessage(getResources().getString(R.string.m_input_mac));
            requestFocusOn(macEdit);
        } else if (macEdit.getText().toString().length() != 12) {
            showMessage(getResources().getString(R.string.m_input_mac_len));
            requestFocusOn(macEdit);
        } else if (usernameEdit.getText().toString().length() == 0) {
            showMessage(getResources().getString(R.string.m_input_username));
            requestFocusOn(usernameEdit);
        } else if (passwordEdit.getText().toString().length() == 0) {
            showMessage(getResources().getString(R.string.m_input_password));
            requestFocusOn(passwordEdit);
        } else {
            hideKeyboard();
            return true;
        }
        return false;
    }
    /**
     * Upper-cased, like the MAC getter, while username and password keep their case.
     */
    public String getDUID() {
        return uidEdit.getText().toString().toUpperCase();
    }
    public String getMacAddr() {
        return macEdit.getText().toString().toUpperCase();
    }
    public String getUsername() {
        return usernameEdit.getText().toString();
    }
    public String getPassword() {
        return passwordEdit.getText().toString();
    }

    // ---------------------------------------------------------------------------------------------
    public void showMessage(String str) {
        post(() -> makeToast(str));
    }
    private void makeToast(String str) {
        Toast aToast = Toast.makeText(getContext(), str, Toast.LENGTH_SHORT);
        aToast.setGravity(Gravity.CENTER, 0, 0);
        aToast.show();
    }

    // ---------------------------------------------------------------------------------------------
    public void requestFocusOn(EditText edt) {
        post(() -> showKeyboardFor(edt));
    }
    private void showKeyboardFor(EditText edt) {
        // A null field falls back to the UID field.
        if (edt == null) {
            uidEdit.requestFocus();
            InputMethodManager inputManager = (InputMethodManager) uidEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(uidEdit, 0);
        } else {
            edt.requestFocus();
            InputMethodManager inputManager = (InputMethodManager) edt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(edt, 0);
        }
    }

    // ---------------------------------------------------------------------------------------------
    public void hideKeyboard() {
        post(this::hideKeyboardNow);
    }
    /**
     * Hides the keyboard for whichever view in this page's window holds it.
     */
    private void hideKeyboardNow() {
        InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Reads the fields at call time, so it follows a successful validateInput.
     */
    public void connectDevice(String strVendor, String strCloudIP) {
        LifeManager.getInstance().connect(new CameraDevice(getDUID(), strVendor, strCloudIP, getMacAddr(), getUsername(), getPassword(), 5).toJson());
    }
}
