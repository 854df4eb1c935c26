/*
 * Shows a login form whose username is preset and locked, so the user only enters the password,
 * plus a button that toggles whether the password is visible. validateInput rejects an empty
 * username or password with a toast and moves focus to that field. Callers then read the values
 * through the getters and call showIncorrectPassword when the login is refused. The button's tag
 * holds a Boolean visibility flag, and all toast, focus and keyboard work is posted to the view's
 * queue.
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

public class APMode_LoginPage extends FrameLayout {

    private EditText usernameField;
    private EditText passwordField;
    private ImageButton showPasswordButton;

    public APMode_LoginPage(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.m_login_page, this, true);

        usernameField = findViewById(R.id.m_login_username);
        passwordField = findViewById(R.id.m_login_password);
        showPasswordButton = findViewById(R.id.m_login_btn_show_pwd);
        // The tag starts false, matching the masked password; the toggle casts it back to Boolean,
        // so it must only ever hold a Boolean.
        showPasswordButton.setTag(false);
        showPasswordButton.setOnClickListener(view -> togglePasswordVisibility(view));

        // The username is fixed and not editable, so the user types only the password.
        usernameField.setText("admin");
        usernameField.setEnabled(false);
    }

    /**
     * Flips the tag first and then reads it: true shows the text plain with the m_on icon, and
     * false masks it again with the m_off icon.
     */
    private void togglePasswordVisibility(View view) {
        showPasswordButton.setTag(!(Boolean)showPasswordButton.getTag());
        if(true == (Boolean)showPasswordButton.getTag()){
            showPasswordButton.setImageResource(R.drawable.m_on);
            passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            showPasswordButton.setImageResource(R.drawable.m_off);
            passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // isShown also requires visible ancestors; when the page becomes shown the password field
        // takes focus, and otherwise the keyboard is hidden.
        if(visibility == VISIBLE && isShown()){
            focusLater(passwordField);
        } else {
            hideKeyboardLater();
        }
    }

    /**
     * The username is checked before the password, so each call shows at most one toast; success
     * hides the keyboard.
     */
    public boolean validateInput(){
        String username = usernameField.getText().toString();
        if(username.length() == 0){
            postToast(getResources().getString(R.string.m_input_username));
            focusLater(usernameField);
            return false;
        }

        String password = passwordField.getText().toString();
        if(password.length() == 0){
            postToast(getResources().getString(R.string.m_input_password));
            focusLater(passwordField);
            return false;
        }

        hideKeyboardLater();
        return true;
    }

    public String getUsername(){
        return usernameField.getText().toString();
    }

    public String getPassword(){
        return passwordField.getText().toString();
    }

    /**
     * Focus returns to the password field with its text kept; only a null argument to
     * focusAndShowKeyboard clears the field.
     */
    public void showIncorrectPassword(){
        postToast(getResources().getString(R.string.m_incorrect_password));
        focusLater(passwordField);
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
     * A null field clears the password and focuses it so the user starts a fresh entry.
     */
    private void focusAndShowKeyboard(EditText edt) {
        if (edt == null) {
            passwordField.setText("");
            passwordField.requestFocus();
            InputMethodManager inputManager = (InputMethodManager) passwordField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(passwordField, 0);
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
