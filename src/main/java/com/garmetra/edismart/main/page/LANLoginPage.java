/*
 * Holds a login form of username and password fields for a device identified by a duid and MAC
 * address. validateInput checks that both fields are filled; for an empty field it shows a
 * centered toast and moves the keyboard there. login2 then passes the credentials and a "get"
 * request to LifeManager's login. Toasts and keyboard changes are posted to the view's message
 * queue instead of running inline.
 */
package com.garmetra.edismart.main.page;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.net.json.JsonCodec;
import app.net.json.DeviceConfig;

import com.garmetra.edismart.R;
import com.garmetra.sdk.LifeManager;

import app.device2.CredentialDevice;

public class LANLoginPage extends FrameLayout {
    private String duid;
    private String macAddr;
    private EditText usernameInput;
    private EditText passwordInput;

    protected LANLoginPage() {
        super(null);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // isShown also requires every ancestor to be visible, so the keyboard opens on the
        // username field only when the page is really on screen; any other change hides it.
        if (visibility == View.VISIBLE && isShown()) {
            showKeyboardFor(usernameInput);
        } else {
            hideKeyboard();
        }
    }

    /**
     * Checks username before password, so with both empty only the username message appears;
     * returns true only when both hold at least one character.
     */
    public boolean validateInput() {
        if (usernameInput.getText().toString().length() == 0) {
            showErrorMessage(getResources().getString(R.string.m_input_username));
            showKeyboardFor(usernameInput);
            return false;
        }
        if (passwordInput.getText().toString().length() == 0) {
            showErrorMessage(getResources().getString(R.string.m_input_password));
            showKeyboardFor(passwordInput);
            return false;
        }
        hideKeyboard();
        return true;
    }

    public String getDUID() {
        return duid;
    }

    public String getMacAddr() {
        return macAddr;
    }

    public String getUsername() {
        return usernameInput.getText().toString();
    }

    public String getPassword() {
        return passwordInput.getText().toString();
    }

    private void showErrorMessage(final String errorMsg) {
        post(() -> showToast(errorMsg));
    }

    private void showToast(String errorMsg) {
        Toast toast = Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void showKeyboardFor(EditText edt) {
        post(() -> showKeyboard(edt));
    }

    /**
     * With a null argument it picks the username field if that is enabled, else the password
     * field, then focuses it and asks for the soft keyboard.
     */
    private void showKeyboard(EditText edt) {
        if (edt == null) {
            EditText aEdt = null;
            if (usernameInput.isEnabled()) {
                aEdt = usernameInput;
            } else {
                aEdt = passwordInput;
            }
            aEdt.requestFocus();
            InputMethodManager inputManager = (InputMethodManager)aEdt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(aEdt, 0);

        } else {
            edt.requestFocus();
            InputMethodManager inputManager = (InputMethodManager)edt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(edt, 0);
        }
    }

    public void hideKeyboard() {
        post(() -> hideKeyboardNow());
    }

    private void hideKeyboardNow() {
        InputMethodManager inputManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses this page's window token, so it hides the soft keyboard of the window showing this
        // page.
        inputManager.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Builds a "get" request from vendor, duid and macAddr with an empty DeviceConfig. The
     * credentials are read from the fields at call time.
     */
    public void login2(String strVendor, String strCGI) {
        DeviceConfig requestData = new DeviceConfig();
        String request = JsonCodec.toRequestJson(strVendor, duid, macAddr, "get", requestData);

        // Nothing here rejects empty fields; they are sent as empty strings unless validateInput
        // was checked before this call.
        LifeManager.getInstance().login(new CredentialDevice(duid,
                usernameInput.getText().toString(),
                passwordInput.getText().toString(), strCGI).toJson(), request);
    }
}
