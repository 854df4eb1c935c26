/*
 * Asks for a new password twice and returns it only when both entries pass the checks. The
 * show-password button flips a Boolean kept in its tag and switches both fields between plain and
 * masked text. Showing the page focuses the new-password field and opens the keyboard, and hiding
 * it dismisses the keyboard; both steps are posted to run later. getPassword calls validateInput
 * itself, so each call can show a toast and move the focus.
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

import com.garmetra.edismart.R;

public class ChangePasswordPage extends FrameLayout {

    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;
    private ImageButton showPwdButton;

    public ChangePasswordPage(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.m_change_pass_page, this, true);

        newPasswordEdit = (EditText)findViewById(R.id.m_change_default_edt_new_password);
        confirmPasswordEdit = (EditText)findViewById(R.id.m_change_default_edt_confirm_password);
        showPwdButton = (ImageButton)findViewById(R.id.m_change_default_btn_show_pwd);

        // Must be a Boolean before the first click, because onShowPwdClick unboxes the tag.
        showPwdButton.setTag(false);
        showPwdButton.setOnClickListener(view -> {
            onShowPwdClick(view);
        });
    }

    private void onShowPwdClick(View view)
    {
        // Flips the state. true reveals both fields, and false masks them.
        showPwdButton.setTag(!(boolean)showPwdButton.getTag());
        if (true == (boolean)showPwdButton.getTag()) {
            showPwdButton.setImageResource(R.drawable.m_on);
            newPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            confirmPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        else {
            showPwdButton.setImageResource(R.drawable.m_off);
            newPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            confirmPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE && isShown())
            requestFocusLater(newPasswordEdit);
        else
            hideKeyboardLater();
    }

    public boolean validateInput()
    {
        // The checks run in order: empty, shorter than 4 characters, empty confirmation, mismatch.
        // For example, "abc" passes the empty check but fails the length check.
        if (newPasswordEdit.getText().toString().length() == 0)
        {
            postToast(getResources().getString(R.string.m_input_password));
            requestFocusLater(newPasswordEdit);
            return false;
        }

        if (4 > newPasswordEdit.getText().toString().length())
        {
            postToast(getResources().getString(R.string.m_err_password_len_4));
            requestFocusLater(newPasswordEdit);
            return false;
        }

        if (confirmPasswordEdit.getText().toString().length() == 0)
        {
            postToast(getResources().getString(R.string.m_input_password));
            requestFocusLater(confirmPasswordEdit);
            return false;
        }

        if (!newPasswordEdit.getText().toString().equals(confirmPasswordEdit.getText().toString()))
        {
            postToast(getResources().getString(R.string.m_incorrect_password));
            // A mismatch clears both fields so that neither entry is kept.
            newPasswordEdit.setText("");
            confirmPasswordEdit.setText("");
            requestFocusLater(newPasswordEdit);
            return false;
        }

        // Success leaves the keyboard as it is.
        return true;
    }

    public String getPassword()
    {
        // A null result means validation failed and the user has already been shown the reason.
        if (validateInput())
            return  newPasswordEdit.getText().toString();

        return null;
    }

    public void postToast(final String str)
    {
        // View.post queues the toast on the UI thread, so this can be called from any thread.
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
        // A null field falls back to the new-password field.
        if (edt == null){
            edt = newPasswordEdit;
        }

        edt.requestFocus();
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
}
