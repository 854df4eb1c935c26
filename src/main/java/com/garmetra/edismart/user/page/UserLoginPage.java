/*
 * Collects an email and password, validates them locally and logs in through CloudApi, showing a
 * shared waiting overlay by broadcast while the request runs. Stored credentials from AuthPrefs
 * prefill the fields; on success they are saved again, the logout flag is set to 0 and the main
 * fragment is requested. Failure messages from the server are matched by substring to pick a user
 * message, and a "reset password" reply leads to a password change request followed, on status
 * "ok", by a second login with the same credentials. Each outcome hides the overlay except that
 * retry, which leaves it showing until the second result arrives.
 */
package com.garmetra.edismart.user.page;

import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmetra.edismart.CloudApi;
import com.garmetra.edismart.MainApplication;
import com.garmetra.edismart.R;
import com.garmetra.edismart.common.BasePage;
import com.garmetra.edismart.common.MainToast;
import com.garmetra.edismart.smartplug.widget.CustomImageButton;

import broadcast.ActionBroadcaster;

import api.model.ChangePasswordRequest;
import api.model.StatusResponse;

import app.util2.JsonUtil;

import app.data.AppLog;

import prefs.AuthPrefs;

import prefs.EmailValidator;

public class UserLoginPage extends BasePage {

    /**
     * Error TextViews below the two inputs; they are cleared before each attempt and filled by
     * validateInput.
     */
    private TextView accountError;
    private TextView passwordError;
    private EditText accountEdit;
    private EditText passwordEdit;

    public UserLoginPage(Context context) {
        super(context);
        init();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.m_user_login_page;
    }

    @Override
    protected void initViews() {
        accountError = findViewById(R.id.user_name_layout);
        accountEdit = findViewById(R.id.user_name_edit);
        passwordError = findViewById(R.id.user_password_layout);

        passwordEdit = findViewById(R.id.user_password_edit);
        passwordEdit.setTransformationMethod(PasswordTransformationMethod
                .getInstance());

        findViewById(R.id.login_cancel_button).setOnClickListener(this);
        findViewById(R.id.login_ok_button).setOnClickListener(this);
        findViewById(R.id.login_forget_password_tv).setOnClickListener(this);

        // Prefills both fields from the credentials saved by the last successful login or sign-up.
        accountEdit.setText(AuthPrefs.getUsername(getContext()));
        passwordEdit.setText(AuthPrefs.getPassword(getContext()));

    }

    @Override
    public void bindTopBar(CustomImageButton left, TextView title, CustomImageButton edit,
                           CustomImageButton right, ImageView image) {
        setButton(left, left.getImageResource(), View.GONE, false);
        setButton(edit, left.getImageResource(), View.GONE, false);
        setButton(right, left.getImageResource(), View.GONE, false);
        image.setVisibility(View.GONE);
        title.setText(MainApplication.getInstance().getString(R.string.parse_login_title));
    }

    @Override
    public void release() {

    }

    @Override
    public void onLeftClick() {

    }

    @Override
    public void onEditClick() {

    }

    @Override
    public void onRightClick() {

    }

    @Override
    protected void onViewClick(int id) {
        String account;
        String password;

        switch (id) {
            case R.id.login_cancel_button:
                ActionBroadcaster.create("previous.page").send(getContext());
                break;
            case R.id.login_forget_password_tv:
                //reset password
                ActionBroadcaster.create("reset.password").send(getContext());
                break;
            case R.id.login_ok_button:
                // Clearing first keeps a message from the previous attempt from lingering beside a
                // field that is now valid.
                clearErrors();
                account = accountEdit.getText().toString();
                password = passwordEdit.getText().toString();
                // The overlay is only shown once input passes validation, so a rejected form never
                // leaves it visible.
                if (validateInput(account, password)) {
                    ActionBroadcaster.create("waiting.page")
                            .putExtra("waiting.page.visible", View.VISIBLE)
                            .send(getContext());
                    InputMethodManager imm = (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getWindowToken(), 0);
                    }
                    login(account, password);
                }
                break;
        }
    }

    private void clearErrors() {
        accountError.setText("");
        passwordError.setText("");
    }

    private void login(String account, String password) {
        CloudApi cloudApi = new CloudApi();
        // The lambda reorders the callback values so onLoginResult receives the password first,
        // then the account.
        cloudApi.login(account, password, (isSuccess, msg) -> onLoginResult(password, account, isSuccess, msg));
    }

    private void onLoginResult(String password, String account, boolean isSuccess, String msg) {
        AppLog.debug("Login msg isSuccess=" + isSuccess + ",msg=" + msg);
        // Branches are tested in order by substring, so a message containing both "pending
        // account" and "incorrect account information" is treated as pending.
        if (isSuccess) {
            ActionBroadcaster.create("waiting.page")
                    .putExtra("waiting.page.visible", View.INVISIBLE)
                    .send(getContext());
            AuthPrefs.setPassword(getContext(), password);
            AuthPrefs.setUsername(getContext(), account);
            AuthPrefs.setLogoutFlag(getContext(), 0);
            ActionBroadcaster.create("action.show.mainFragment").send(getContext());
        } else if (msg != null && msg.contains("pending account")) {
            // View.post runs the message on the UI thread, whichever thread delivers the login
            // callback.
            post(() -> showEmailInCheckMessage());
            ActionBroadcaster.create("waiting.page")
                    .putExtra("waiting.page.visible", View.INVISIBLE)
                    .send(getContext());
        } else if (msg != null && msg.contains("incorrect account information")) {
            post(() -> showIncorrectAccountMessage());
            ActionBroadcaster.create("waiting.page")
                    .putExtra("waiting.page.visible", View.INVISIBLE)
                    .send(getContext());
        } else if (msg != null && msg.contains("reset password")) {
            // the server asks for a password change before login; change it and log in again
            ChangePasswordRequest changePasswordRequest = new ChangePasswordRequest(account, CloudApi.encodePassword(password), CloudApi.getResetKey());
            // The change request carries the account, the password encoded with
            // CloudApi.encodePassword and CloudApi's reset key; the waiting overlay stays visible
            // meanwhile.
            CloudApi cloudApi = new CloudApi();
            cloudApi.changePassword(changePasswordRequest, (result, ex) -> onChangePasswordResult(password, account, result, ex));
        } else {
            post(() -> showLoginFailedMessage());
            ActionBroadcaster.create("waiting.page")
                    .putExtra("waiting.page.visible", View.INVISIBLE)
                    .send(getContext());
        }
    }

    private void showEmailInCheckMessage() {
        showMessage(getResources().getString(R.string.result_email_in_check));
    }

    private void showIncorrectAccountMessage() {
        showMessage(getResources().getString(R.string.incorrect_account));
    }

    private void onChangePasswordResult(String password, String account, String result, Exception ex) {
        AppLog.debug("CmdChangePassJson result=" + result);
        // Starts false, so a null result, JSON that JsonUtil cannot parse or any status other than
        // "ok" all end in the failure toast.
        boolean changed = false;
        if (result != null) {
            StatusResponse json = JsonUtil.fromJson2(result, StatusResponse.class);
            // Status is compared with exact case here, so "OK" counts as a failure.
            if (json != null && json.getStatus().equals("ok")) {
                changed = true;
                AuthPrefs.setPassword(getContext(), password);
                AuthPrefs.setUsername(getContext(), account);
                AuthPrefs.setLogoutFlag(getContext(), 0);

                // Logs in again with the unchanged account and password, and the outcome is
                // handled by onLoginResult as before.
                login(account, password);
            }
        }

        if (!changed) {
            // Failure is reported as a long toast, and the overlay is then hidden because no
            // further request follows.
            MainToast.getInstance().postToast(getContext(), getContext().getString(R.string.m_setup_failed), Toast.LENGTH_LONG);
            ActionBroadcaster.create("waiting.page")
                    .putExtra("waiting.page.visible", View.INVISIBLE)
                    .send(getContext());
        }
    }

    private void showLoginFailedMessage() {
        showMessage(getResources().getString(R.string.parse_login_failed));
    }

    /**
     * Both checks always run, so both errors can show at once: an account "abc" with an empty
     * password sets both texts and returns false.
     */
    private boolean validateInput(String account, String password) {
        boolean valid = true;
        if (!EmailValidator.isValidEmail(account)) {
            accountError.setText(getResources().getString(R.string.invalid_email));
            valid = false;
        }
        // Only an empty password is rejected here; any other value, spaces included, passes to the
        // server.
        if (password.isEmpty()) {
            passwordError.setText(getResources().getString(R.string.m_entry_password));
            valid = false;
        }
        return valid;
    }
}
