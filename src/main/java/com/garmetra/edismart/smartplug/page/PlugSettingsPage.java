/*
 * Shows a smart plug's name, user and masked password from the shared DeviceConfig, hides rows by
 * model, and lets the user request a new name or change the password through tagged dialogs. The
 * constructor runs loadSettings and then setupViews, which inflates the layout, binds clicks and
 * fills the views; refresh reloads DeviceConfig and repaints the name and password. Row clicks
 * send next-page requests through AppUtil. The name and password texts open dialogs whose tag
 * routes both onDialogResult, which sets input limits, and onDialogAction, which validates and
 * applies the input. A password change sends an auth request to the device driver, then saves the
 * old name and password so restoreCredentials can write them back.
 */
package com.garmetra.edismart.smartplug.page;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetra.edismart.R;
import com.garmetra.edismart.smartplug.widget.CustomImageButton;

import java.lang.ref.WeakReference;

import app.config.AuthConfig;
import app.data.AppLog;
import app.data.DeviceConfig;
import app.dialog.DialogActionCallback;
import app.dialog.DialogResultListener;
import app.dialog.MainFragment2;
import app.util2.AppUtil;
import app.util2.CryptoHelper;
import app.util2.DialogHelper;

public class PlugSettingsPage extends BasePage implements View.OnClickListener, DialogActionCallback, DialogResultListener {

	/**
	 * Host fragment; it supplies the title text, the three header buttons, the device driver and
	 * controller, and refreshSettingsPage.
	 */
	private MainFragment2 fragment;

	private TextView nameView;
	private TextView usernameView;
	private TextView passwordView;

	private String deviceName;

	private String username;
	private String password;
	/**
	 * Snapshot taken by setPassWord; both previous fields are null until the first password
	 * change, so calling restoreCredentials before then writes null into deviceName and password.
	 */
	private String previousName;
	private String previousPassword;
	/**
	 * The empty default is overwritten in loadSettings before any view is built.
	 */
	private String model = "";

	public PlugSettingsPage(MainFragment2 fragment) {
		super(fragment.getActivity().getApplicationContext());
		WeakReference<MainFragment2> mFragment = new WeakReference<MainFragment2>(fragment);
		this.fragment = mFragment.get();
		this.init();
	}

	private void init() {
		// Must run first: setupViews fills the views from these fields and branches on model.
		this.loadSettings();
		this.setupViews();
	}

	/**
	 * The page shows deviceName as the name, username as the user and password as the password.
	 * DeviceConfig.model must not be null, because setupViews and onBack call contains on it.
	 */
	public void loadSettings() {
		this.deviceName = DeviceConfig.getInstance().deviceName;
		this.username = DeviceConfig.getInstance().username;
		this.password = DeviceConfig.getInstance().password;
		this.model = DeviceConfig.getInstance().model;
	}

	public void setupViews() {
		// Inflates into this page itself, so the findViewById calls below search the inflated
		// rows.
		LayoutInflater.from(this.getContext()).inflate(R.layout.sp_plug_setting_page, this, true);
		// Listeners are bound before the model checks below hide rows; a row set to GONE keeps its
		// listener but cannot be tapped.
		this.bindClickListeners();

		this.nameView = (TextView) this.findViewById(R.id.sp_plug_settings_name);
		this.passwordView = (TextView) this.findViewById(R.id.sp_plug_settings_password);
		this.usernameView = (TextView) this.findViewById(R.id.sp_plug_settings_username);

		this.nameView.setText(this.deviceName);
		this.usernameView.setText(this.username);
		this.passwordView.setText(this.password);
		// Must follow setText, because setHidePassWord counts the characters now in the view, so
		// an 8-character password shows as eight asterisks.
		setHidePassWord(this.passwordView);

		// Branches are tried in order and match differently: SP-1101W is a case-sensitive
		// substring, SP-2110W an exact match ignoring case, SP-2101W_V3 a substring after
		// upper-casing; any other model leaves the rows as the layout defines them.
		if(this.model.contains("SP-1101W")) {
			this.findViewById(R.id.sp_plug_settings_budget).setVisibility(View.GONE);
		} else if(this.model.equalsIgnoreCase("SP-2110W")) {
			//SP-2110W
			this.findViewById(R.id.sp_plug_settings_notify).setVisibility(View.GONE);
		}else if(this.model.toUpperCase().contains("SP-2101W_V3")) {
			//SP-2101W_V3
			this.findViewById(R.id.sp_plug_settings_notify).setVisibility(View.GONE);
			this.findViewById(R.id.sp_plug_settings_push).setVisibility(View.GONE);
			this.findViewById(R.id.sp_plug_settings_budget).setVisibility(View.GONE);
			// The schedule row is shown only when cloudSchedule is exactly 1.
			if(DeviceConfig.getInstance().cloudSchedule == 1){
				this.findViewById(R.id.sp_plug_settings_schedule).setVisibility(View.VISIBLE);
			}else{
				this.findViewById(R.id.sp_plug_settings_schedule).setVisibility(View.GONE);
			}
			AppLog.debug("V3 cloudSchedule="+DeviceConfig.getInstance().cloudSchedule);
		}
	}

	@Override
	public void refresh()  {
		this.loadSettings();
		// Only the name and password views are repainted; the username view keeps the text set in
		// setupViews.
		this.nameView.setText(this.deviceName);
		this.passwordView.setText(this.password);
		setHidePassWord(this.passwordView);
	}

	@Override
	public void onStart()  {

	}

	@Override
	public void onStop()  {

	}
	
	@Override
	public void onBack() {
		// Models containing SP-1101W return RESULT_OK through sendBackResult; all others broadcast
		// the previous-page action instead.
		if(this.model.contains("SP-1101W")) {
			AppUtil.sendBackResult(this.getContext(), Activity.RESULT_OK);
		} else {
			AppUtil.sendBroadcastAction(this.getContext(), "com.garmetra.airbox.smartplug.mainframe.action.previous");
		}
	}

	@Override
	public void setTitle() {
		AppUtil.fadeTextResource(this.fragment.titleText, R.string.sp_title_plugsettings);
	}



	@Override
	public void setBtnStyle(int animType) {
		// Only the back button stays visible; the right and edit buttons are hidden with their
		// current images kept.
		AppUtil.updateButtonImage(this.fragment.leftButton, R.drawable.m_back, View.VISIBLE, animType);
		AppUtil.updateButtonImage(this.fragment.rightButton, this.fragment.rightButton.getImageResource(), View.GONE, animType);
		AppUtil.updateButtonImage(this.fragment.editButton, this.fragment.editButton.getImageResource(),View.GONE, animType);
	}

	/**
	 * Writes back the snapshot from the last setPassWord; the pending name in DeviceConfig.newName
	 * is not touched.
	 */
	public void restoreCredentials() {
		DeviceConfig.getInstance().deviceName = this.previousName;
		DeviceConfig.getInstance().password = this.previousPassword;
	}

	/**
	 * Writes DeviceConfig.newName, not the deviceName this page shows; the name view is not updated here.
	 */
	private void setName(String newName) {
		DeviceConfig.getInstance().newName = newName;
		this.fragment.refreshSettingsPage();
	}

	private void setPassWord(String newPassWord) {

		// The current username and the new password are both encoded with CryptoHelper's encoder;
		// getBytes uses the platform default charset.
		CryptoHelper.Encoder mEncoder = CryptoHelper.getEncoder();
		String newEncodeUser = mEncoder.encodeToString(DeviceConfig.getInstance().username.getBytes());
		String newEncodePassWord = mEncoder.encodeToString(newPassWord.getBytes());

		AuthConfig authConfig = new AuthConfig();
		authConfig.basic.username = newEncodeUser;
		authConfig.basic.password = newEncodePassWord;
		// The request is built and queued before DeviceConfig changes, so local state still holds
		// the old password while the device is asked for the new one.
		String dataPut = this.fragment.getDeviceDriver().buildSetRequest(authConfig);
		this.fragment.getDeviceDriver().sendJob(3, dataPut, 0);

		// Must run before password is overwritten below, or restoreCredentials would restore the
		// new password.
		this.previousName = DeviceConfig.getInstance().deviceName;
		this.previousPassword = DeviceConfig.getInstance().password;

		DeviceConfig.getInstance().password = newPassWord;
	}

	private void bindClickListeners() {

		// V3 models bind only the advance and schedule rows, matching setupViews, which hides
		// notify, push and budget for them; this reads DeviceConfig directly, which equals
		// this.model because loadSettings ran just before.
		int[] linearLayouts;
		if(DeviceConfig.getInstance().model.toUpperCase().contains("SP-2101W_V3")) {
			linearLayouts = new int[]{
				R.id.sp_plug_settings_advance,
				R.id.sp_plug_settings_schedule,
			};
		}else{
			linearLayouts = new int[]{
				R.id.sp_plug_settings_notify,
				R.id.sp_plug_settings_push,
				R.id.sp_plug_settings_schedule,
				R.id.sp_plug_settings_advance,
				R.id.sp_plug_settings_budget,
			};
		}

		// Only name and password are clickable texts; the username view gets no listener.
		int[] texts = new int[]{
			R.id.sp_plug_settings_name,
			R.id.sp_plug_settings_password,
		};

		int[] buttons = new int[]{
			R.id.sp_plug_settings_reset_button,
			R.id.sp_plug_settings_help_button,
			R.id.sp_plug_settings_about_button
		};


		// Null checks skip any ID the inflated layout lacks.
		for(int i = 0; i < linearLayouts.length; i++) {
			LinearLayout linearLayout = (LinearLayout)this.findViewById(linearLayouts[i]);
			if(linearLayout != null) {
				linearLayout.setOnClickListener(this);
			}
		}

		for(int i = 0; i < texts.length; i++) {
			TextView v = (TextView)this.findViewById(texts[i]);
			if(v != null) {
				v.setOnClickListener(this);
			}
		}

		for(int i = 0; i < buttons.length; i++) {
			Button v = (Button)this.findViewById(buttons[i]);
			if(v != null) {
				v.setOnClickListener(this);
				v.setFocusableInTouchMode(true);
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Row clicks pass a page number to AppUtil.sendNextPage; the name and password texts open
		// dialogs tagged changeName and changePass, the tags that onDialogResult and
		// onDialogAction match on. Clicks on IDs with no case here do nothing.
		switch(view.getId()) {
			case R.id.sp_plug_settings_advance:
				AppUtil.sendNextPage(getContext(),0);
				break;
			case R.id.sp_plug_settings_budget:
				AppUtil.sendNextPage(getContext(),1);
				break;
			case R.id.sp_plug_settings_name:
				DialogHelper.showCustomDialog(this, R.string.dialog_change_name_title, R.string.m_ok, R.string.cancel, R.layout.sp_own_dialog_change_name, "changeName", this.fragment.getFragmentManager());
				break;
			case R.id.sp_plug_settings_notify:
				AppUtil.sendNextPage(getContext(),3);
				break;
			case R.id.sp_plug_settings_password:
				DialogHelper.showCustomDialog(this, R.string.m_change_password, R.string.m_ok, R.string.cancel, R.layout.sp_own_dialog_change_pw, "changePass", this.fragment.getFragmentManager());
				break;
			case R.id.sp_plug_settings_push:
				AppUtil.sendNextPage(getContext(),10);
				break;
			case R.id.sp_plug_settings_schedule:
				AppUtil.sendNextPage(getContext(),13);
				break;
		}
	}

	/**
	 * Replaces the view's text with one asterisk per character; an empty text stays empty.
	 */
	private void setHidePassWord(TextView textview){
		String str ="";
		int len = textview.getText().toString().length();
		for(int i=0;i<len;i++){
			str += "*";
		}
		textview.setText(str);
	}

	@Override
	public void onDialogResult(String tag, Dialog dialog) {
		// For changeName, this shows the current deviceName and limits the new name by the
		// device's nameMaxLength.
		if(tag.equals("changeName")) {
			((TextView)dialog.findViewById(R.id.sp_own_dialog_change_name_old_name)).setText(this.deviceName);
			EditText name =(EditText)dialog.findViewById(R.id.sp_own_dialog_change_name_new_name);
			int nNameMaxLen = 0;
			AppLog.debug("nNameMaxLen="+fragment.getDeviceController().getLoginData().basic.nameMaxLength);
			// A limit of 0 falls back to 24; otherwise the limit is one less than the device
			// value, capped at 78. Example: 33 gives 32, 100 gives 99 and then 78, and 1 gives 0,
			// which admits no characters.
			if(fragment.getDeviceController().getLoginData().basic.nameMaxLength==0){
				nNameMaxLen=24;
			}else{
				nNameMaxLen=fragment.getDeviceController().getLoginData().basic.nameMaxLength-1;
			}
			if(nNameMaxLen>78) nNameMaxLen=78;
			name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(nNameMaxLen)});
		}else if(tag.equals("changePass")) {
			EditText password =(EditText)dialog.findViewById(R.id.plug_settings_new_password);
			EditText confirm_password =(EditText)dialog.findViewById(R.id.plug_settings_cnew_password);
			// Both fields share the device's passwordMaxLength and start masked.
			password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(fragment.getDeviceController().getLoginData().basic.passwordMaxLength)});
			confirm_password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(fragment.getDeviceController().getLoginData().basic.passwordMaxLength)});
			password.setTransformationMethod(PasswordTransformationMethod.getInstance());
			confirm_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
			CustomImageButton settings_show_pw_button =(CustomImageButton)dialog.findViewById(R.id.settings_dialog_show_pw_button);
			// The button image doubles as the toggle state: m_off means masked, which matches the
			// masking just set on both fields.
			settings_show_pw_button.setImageResource(R.drawable.m_off);

			settings_show_pw_button.setOnClickListener(view -> {
				EditText passwordInner = dialog.findViewById(R.id.plug_settings_new_password);
				EditText confirmPassword = dialog.findViewById(R.id.plug_settings_cnew_password);

				if (settings_show_pw_button.getImageResource() == R.drawable.m_off) {
					settings_show_pw_button.setImageResource(R.drawable.m_on);
					passwordInner.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					confirmPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					settings_show_pw_button.setImageResource(R.drawable.m_off);
					passwordInner.setTransformationMethod(PasswordTransformationMethod.getInstance());
					confirmPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}

				// Once the masking changes, each caret is put back after the last character of its
				// field.
				String passwordText = passwordInner.getText().toString();
				passwordInner.setSelection(passwordText.length());

				String confirmPasswordText = confirmPassword.getText().toString();
				confirmPassword.setSelection(confirmPasswordText.length());
			});
		}
	}

	@Override
	public void onDialogAction(String tag, Dialog dialog, int which) {
		// Positive applies the input by tag and closes the dialog only when the input is valid;
		// negative always closes it.
		switch(which) {
		case DialogInterface.BUTTON_POSITIVE:
			if(tag.equals("changeName")) {
				EditText name =(EditText)dialog.findViewById(R.id.sp_own_dialog_change_name_new_name);
				String _new_name = name.getText().toString();
				// A whitespace-only name, such as three spaces, fails the trim check; the error
				// shows and the dialog stays open.
				if(_new_name.length() < 1 || _new_name.trim().length() < 1) {
					dialog.findViewById(R.id.sp_own_dialog_change_name_name_error).setVisibility(View.VISIBLE);
				} else {
					// setName calls the fragment's refreshSettingsPage before the dialog is
					// closed.
					this.setName(_new_name);
					dialog.cancel();
				}
			}
			else if(tag.equals("changePass")) {
				// A null result means checkNewPassword has already shown its message, so the
				// dialog is left open.
				String _new_pw = checkNewPassword(dialog);
				if(_new_pw != null) {
					this.setPassWord(_new_pw);
					dialog.cancel();
				}
			}

			break;
		case DialogInterface.BUTTON_NEGATIVE:
			dialog.cancel();
			break;
		}
	}

	/**
	 * The change-password dialog's new password, or null when a check fails: its message shows and the
	 * dialog stays open. The gateway's settings page uses the same dialog and checks.
	 */
	public static String checkNewPassword(Dialog dialog) {
		EditText password=(EditText)dialog.findViewById(R.id.plug_settings_new_password);
		EditText confirm_password =(EditText)dialog.findViewById(R.id.plug_settings_cnew_password);
		String _new_pw = password.getText().toString();
		String _cnew_pw = confirm_password.getText().toString();
		// Checks run in order and only the first failure's message shows: empty, then shorter than
		// 8, then mismatch. Example: abc with abcdefgh fails the length check before any mismatch
		// is seen.
		if(_new_pw.isEmpty() || _cnew_pw.isEmpty()) {
			((TextView)dialog.findViewById(R.id.sp_own_dialog_change_pw_password_error)).setText(R.string.sp_add_plug_no_password);
			dialog.findViewById(R.id.sp_own_dialog_change_pw_password_error).setVisibility(View.VISIBLE);
		} else if (_new_pw.length() < 8 || _cnew_pw.length() < 8) {
			((TextView)dialog.findViewById(R.id.sp_own_dialog_change_pw_password_error)).setText(R.string.m_err_password_len);
			dialog.findViewById(R.id.sp_own_dialog_change_pw_password_error).setVisibility(View.VISIBLE);
		} else if(!_new_pw.equals(_cnew_pw)) {
			((TextView)dialog.findViewById(R.id.sp_own_dialog_change_pw_password_error)).setText(R.string.sp_home_password_wrong);
			dialog.findViewById(R.id.sp_own_dialog_change_pw_password_error).setVisibility(View.VISIBLE);
		} else {
			return _new_pw;
		}
		return null;
	}

}
