/*
 * Collects a device name and a new password, entered twice, checks them, and sends the name and
 * password to the device as one "set" request. The constructor's caps limit the fields: the name
 * cap goes to NameFilter, which also drops unprintable characters when the cap is exactly 16, and
 * the password cap applies to both password fields. When the page becomes visible it focuses the
 * name field and opens the keyboard; any other visibility change hides the keyboard. Both steps
 * are posted so they run later on the UI thread. validateInput performs the checks on the values
 * that getDeviceName and getPassword return and that setup sends.
 */
package com.garmetra.edismart.main.page;

import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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

import app.config.BasicConfig;
import app.device2.CustomDevice;
import app.net.json.JsonCodec;

import com.garmetra.edismart.R;
import com.garmetra.sdk.LifeManager;

import app.util2.PrintableChars;

public class ChangeDefaultPage extends FrameLayout {

    private EditText nameEdit;
    private EditText passwordEdit, confirmEdit;
    private ImageButton showPwdButton;

    public ChangeDefaultPage(Context context, int nNameMaxLen, int nPasswordMaxLen) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.m_change_default_page, this, true);

        nameEdit = (EditText)findViewById(R.id.m_change_default_edt_name);
        passwordEdit = (EditText)findViewById(R.id.m_change_default_edt_new_password);
        confirmEdit = (EditText)findViewById(R.id.m_change_default_edt_confirm_password);
        showPwdButton = (ImageButton)findViewById(R.id.m_change_default_btn_show_pwd);

        // Printable-character filtering is on only for a cap of exactly 16; any other cap limits
        // length alone.
        if (nNameMaxLen == 16)
            nameEdit.setFilters(new InputFilter[] { new NameFilter(nNameMaxLen, true) });
        else
            nameEdit.setFilters(new InputFilter[] { new NameFilter(nNameMaxLen, false) });
        passwordEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(nPasswordMaxLen) });
        // Starts masked, which matches the button tag of false set below.
        passwordEdit.setTransformationMethod(new PasswordTransformationMethod());
        confirmEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(nPasswordMaxLen) });

        // The tag holds the reveal state as a Boolean. It must be set before the first click,
        // because casting a null tag to boolean would throw.
        showPwdButton.setTag(false);
        showPwdButton.setOnClickListener(view -> {
            onShowPwdClick(view);
        });
    }

    private void onShowPwdClick(View view)
    {
        // Flips the stored state. true shows both fields as plain text, and false masks both.
        showPwdButton.setTag(!(boolean)showPwdButton.getTag());
        if (true == (boolean)showPwdButton.getTag()) {
            showPwdButton.setImageResource(R.drawable.m_on);
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            confirmEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        else {
            showPwdButton.setImageResource(R.drawable.m_off);
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            confirmEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // isShown also checks every ancestor, so a page marked visible inside a hidden parent
        // hides the keyboard instead of focusing.
        if (visibility == VISIBLE && isShown())
            requestFocusLater(nameEdit);
        else
            hideKeyboardLater();
    }

    public boolean validateInput()
    {
        // The checks run in order: name, password, confirmation, match. The first failure shows
        // one toast, focuses that field and stops.
        if (nameEdit.getText().toString().length() == 0)
        {
            postToast(getResources().getString(R.string.m_device_name_empty));
            requestFocusLater(nameEdit);
            return false;
        }
        if (passwordEdit.getText().toString().length() == 0)
        {
            postToast(getResources().getString(R.string.m_input_password));
            requestFocusLater(passwordEdit);
            return false;
        }
        if (confirmEdit.getText().toString().length() == 0)
        {
            postToast(getResources().getString(R.string.m_input_password));
            requestFocusLater(confirmEdit);
            return false;
        }
        if (!passwordEdit.getText().toString().equals(confirmEdit.getText().toString()))
        {
            postToast(getResources().getString(R.string.m_incorrect_password));
            // On a mismatch both fields are cleared, so the user types both again.
            passwordEdit.setText("");
            confirmEdit.setText("");
            requestFocusLater(passwordEdit);
            return false;
        }

        // On success the keyboard is hidden before the caller continues.
        hideKeyboardLater();

        return true;
    }

    public void setDeviceName(String strName)
    {
        nameEdit.setText(strName);
    }

    public String getDeviceName()
    {
        return nameEdit.getText().toString();
    }

    public String getPassword()
    {
        return  passwordEdit.getText().toString();
    }

    public void showConnectError()
    {
        postToast(getResources().getString(R.string.m_unable_connect));
        // After a failed connection, focus returns to the name field so the user can edit it.
        requestFocusLater(nameEdit);
    }

    public void postToast(final String str)
    {
        post(() -> {
            showToast(str);
        });
    }

    private void showToast(String str)
    {
        Toast aToast = Toast.makeText(getContext(), str, Toast.LENGTH_SHORT);
        aToast.setGravity(Gravity.CENTER, 0, 0);
        aToast.show();
    }

    private void requestFocusLater(EditText edt)
    {
        post(() -> {
            focusAndShowKeyboard(edt);
        });
    }

    private void focusAndShowKeyboard(EditText edt)
    {
        // A null field falls back to the name field.
        if (edt == null){
            edt = nameEdit;
        }

        edt.requestFocus();
        // Selecting all the text makes the next keystrokes replace the old value.
        edt.selectAll();

        InputMethodManager inputManager = (InputMethodManager) edt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(edt, 0);
    }

    private void hideKeyboardLater()
    {
        post(() -> {
            hideKeyboard();
        });
    }

    private void hideKeyboard()
    {
        InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    public void setup(String strVendor, String strDUID, String strMacAddr, String strDevName, String strPassword, String strCGI)
    {
        BasicConfig data = new BasicConfig();
        data.setName(strDevName);
        data.setPassword(strPassword);

        // The request body sets the name and the new password.
        String strJSON = JsonCodec.toRequestJson(strVendor, strDUID, strMacAddr, "set", data);
        // Sent through the LifeManager singleton, with a device descriptor built from the DUID and
        // the given CGI path. This method returns nothing about the outcome.
        LifeManager.getInstance().customCGI(new CustomDevice(strDUID, strCGI, 1).toJson(), strJSON);
    }

    // Length filter that, when enabled, also drops characters rejected by PrintableChars.
    private static final class NameFilter extends InputFilter.LengthFilter {

        private boolean enabled;

        NameFilter(int max, boolean enable) {
            super(max);
            enabled = enable;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                   int dstart, int dend) {
            // LengthFilter returns null when the insertion fits unchanged. A non-null result is
            // the truncated text, and it is returned without the character check.
            CharSequence lengthSource = super.filter(source, start, end, dest, dstart, dend);
            if (lengthSource == null && enabled) {
                if (source instanceof SpannableStringBuilder) {
                    SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder) source;
                    // The loop walks backwards so that each deletion does not shift characters
                    // still to be checked. The edited source is then returned in place.
                    for (int i = end - 1; i >= start; i--) {
                        char currentChar = source.charAt(i);
                        if (!PrintableChars.isPrintable(currentChar)) {
                            sourceAsSpannableBuilder.delete(i, i+1);
                        }
                    }
                    return source;
                }
                else {
                    // A plain CharSequence cannot be edited, so a new string is built from the
                    // kept characters between start and end. For example, three typed characters
                    // with the middle one rejected leave two.
                    StringBuilder filteredStringBuilder = new StringBuilder();
                    for (int i = start; i < end; i++) {
                        char currentChar = source.charAt(i);
                        if (PrintableChars.isPrintable(currentChar)) {
                            filteredStringBuilder.append(currentChar);
                        }
                    }
                    return filteredStringBuilder.toString();
                }
            }
            else {
                return lengthSource;
            }
        }
    }
}
