/*
 * A registration form for email, password and repeated password, shown behind a privacy notice
 * overlay that has to be accepted first. A scroll listener enables the agree button once the
 * notice has been read to its end; declining returns to the previous page and accepting hides the
 * overlay. Submitting validates the three fields, shows the waiting overlay, hides the keyboard
 * and sends a RegisterRequest with an encoded password through CloudApi.signUp. The response leads
 * either to saving the credentials, a success message and a return to the previous page, or to an
 * error message that singles out a duplicated account.
 */
package com.garmetra.edismart.user.page;

import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garmetra.edismart.CloudApi;
import com.garmetra.edismart.MainApplication;
import com.garmetra.edismart.R;
import com.garmetra.edismart.common.BasePage;
import com.garmetra.edismart.smartplug.widget.CustomImageButton;

import broadcast.ActionBroadcaster;

import api.model.RegisterRequest;
import api.model.StatusResponse;

import app.util2.JsonUtil;

import app.data.AppLog;

import prefs.AuthPrefs;
import prefs.EmailValidator;

public class UserSignUpPage extends BasePage implements View.OnLayoutChangeListener {

    private TextView accountError;
    private TextView passwordError;
    private TextView checkPasswordError;
    private EditText accountEdit;
    private EditText passwordEdit;
    private EditText checkPasswordEdit;

    public UserSignUpPage(Context context) {
        super(context);
        init();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.m_user_sign_up_page;
    }

    @Override
    protected void initViews() {
        accountError = (TextView) findViewById(R.id.user_name_layout);
        accountEdit = (EditText) findViewById(R.id.user_name_edit);
        passwordError = (TextView) findViewById(R.id.user_password_layout);
        passwordEdit = (EditText) findViewById(R.id.user_password_edit);
        passwordEdit.setTransformationMethod(PasswordTransformationMethod
                .getInstance());
        checkPasswordError = (TextView) findViewById(R.id.user_check_password_layout);
        checkPasswordEdit = (EditText) findViewById(R.id.user_check_password_edit);
        checkPasswordEdit.setTransformationMethod(PasswordTransformationMethod
                .getInstance());

        findViewById(R.id.sign_up_cancel_button).setOnClickListener(this);
        findViewById(R.id.sign_up_ok_button).setOnClickListener(this);

        setupPrivacyDialog();
    }

    private void setupPrivacyDialog() {
        // The notice is made visible each time the views are set up, so every new sign-up page
        // starts behind it.
        findViewById(R.id.privacy_layout).setVisibility(View.VISIBLE);
        ScrollView scrollView = (ScrollView) findViewById(R.id.privacy_webview);
        // The listener fires on each scroll change and gets the same ScrollView through the
        // lambda.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> enableAgreeOnScroll(scrollView));
        findViewById(R.id.privacy_no).setOnClickListener(this::onPrivacyDeclined);
        findViewById(R.id.privacy_yes).setOnClickListener(this::onPrivacyAccepted);
    }

    // the agree button is enabled once the privacy text has been scrolled to its end
    private void enableAgreeOnScroll(ScrollView scrollView) {
        // For example, with a child bottom of 2000, height 800 and scrollY 1200 the sum is 2000,
        // so the button is enabled; at scrollY 1000 it is 1800 and nothing changes.
        int bottom = scrollView == null ? 0 : scrollView.getChildAt(0).getBottom();
        int height = scrollView == null ? 0 : scrollView.getHeight() + scrollView.getScrollY();
        if (scrollView != null && bottom <= height) {
            // Nothing here disables the button again, so scrolling back up keeps it enabled.
            findViewById(R.id.privacy_yes).setEnabled(true);
        }
    }

    private void onPrivacyDeclined(View view) {
        ActionBroadcaster.create("previous.page").send(getContext());
    }

    private void onPrivacyAccepted(View view) {
        // Accepting only hides the overlay; nothing is stored, and a new page shows the notice
        // again.
        findViewById(R.id.privacy_layout).setVisibility(View.GONE);
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
    }

    @Override
    public void bindTopBar(CustomImageButton left, TextView title, CustomImageButton edit, CustomImageButton right, ImageView image) {
        setButton(left, left.getImageResource(), View.GONE, false);
        setButton(edit, left.getImageResource(), View.GONE, false);
        setButton(right, left.getImageResource(), View.GONE, false);
        image.setVisibility(View.GONE);
        title.setText(MainApplication.getInstance().getString(R.string.parse_sign_up_title));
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
        String checkPassword;

        switch (id) {
            case R.id.sign_up_ok_button:
                // Old error texts are cleared first so that only the current attempt's errors stay
                // visible.
                clearErrors();
                account = accountEdit.getText().toString();
                password = passwordEdit.getText().toString();
                checkPassword = checkPasswordEdit.getText().toString();
                if (validateInput(account, password, checkPassword)) {
                    // The request is sent only when validateInput returns true; otherwise the
                    // error texts set there are all the user sees.
                    submitSignUp(account, password);
                }
                break;
            case R.id.sign_up_cancel_button:
                ActionBroadcaster.create("previous.page").send(getContext());
                break;
        }
    }

    private void clearErrors() {
        accountError.setText("");
        passwordError.setText("");
        checkPasswordError.setText("");
    }

    /**
     * All three checks run independently: password "abc" with confirmation "abd" sets only the
     * confirmation error, while two empty passwords set both password errors.
     */
    private boolean validateInput(String account, String password, String checkPassword) {
        boolean valid = true;
        if (!EmailValidator.isValidEmail(account)) {
            valid = false;
            accountError.setText(getResources().getString(R.string.invalid_email));
        }
        if (password.isEmpty()) {
            valid = false;
            passwordError.setText(getResources().getString(R.string.m_entry_password));
        }
        // The isEmpty test marks the confirmation as wrong even when both fields are empty and
        // therefore equal.
        if (!checkPassword.equals(password) || password.isEmpty()) {
            valid = false;
            checkPasswordError.setText(getResources().getString(R.string.m_incorrect_password));
        }
        return valid;
    }

    private void submitSignUp(String account, String password) {
        ActionBroadcaster.create("waiting.page")
                .putExtra("waiting.page.visible", View.VISIBLE)
                .send(getContext());
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        imm.hideSoftInputFromWindow(getWindowToken(), 0);

        // The password is encoded with CloudApi.encodePassword, the same encoding the login page
        // uses for its change request, before going into the JSON body.
        String jsonData = new RegisterRequest(account, CloudApi.encodePassword(password), "chk").toJson();
        CloudApi cloudApi = new CloudApi();
        // The lambda reorders the callback values so onSignUpResult receives the password first,
        // then the account.
        cloudApi.signUp(jsonData, (json, ex) -> onSignUpResult(password, account, json, ex));
    }

    private void onSignUpResult(String password, String account, String json, Exception ex) {
        AppLog.debug("UserSignUp result json=, " + json);
        // The overlay is hidden first on every result, before the response is parsed.
        ActionBroadcaster.create("waiting.page")
                .putExtra("waiting.page.visible", View.INVISIBLE)
                .send(getContext());
        // Both flags start false, so a null or unparsable response falls through to the generic
        // sign-up error.
        boolean success = false;
        boolean isDuplicated = false;
        if (json != null) {
            StatusResponse obj = JsonUtil.fromJson2(json, StatusResponse.class);
            // Success needs status "ok" and message "Success", both ignoring case: "OK" with
            // "success" passes, but "ok" with any other message goes to the duplicate check.
            if (obj != null && obj.getStatus().equalsIgnoreCase("ok")
                    && obj.getMessage().equalsIgnoreCase("Success")) {
                success = true;
                AuthPrefs.setPassword(getContext(), password);
                // Saving these lets the login page prefill the new account's email and password
                // from AuthPrefs.
                AuthPrefs.setUsername(getContext(), account);
                String msg = getResources().getString(R.string.account_success_and_check_email);
                post(() -> showSuccessMessage(msg));
                ActionBroadcaster.create("previous.page").send(getContext());
            } else if (obj != null && obj.getMessage().contains("Duplicated")) {
                isDuplicated = true;
            }
        }

        // Any failure, whether a null response, a bad status or a duplicate, ends here with a
        // single posted message.
        if (!success) {
            final String msg;
            if (isDuplicated) {
                msg = getResources().getString(R.string.duplicated_sign_up_error);
            } else {
                msg = getResources().getString(R.string.sign_up_error);
            }
            post(() -> showErrorMessage(msg));
        }
    }

    private void showSuccessMessage(String msg) {
        showMessage(msg);
    }

    private void showErrorMessage(String msg) {
        showMessage(msg);
    }

}
