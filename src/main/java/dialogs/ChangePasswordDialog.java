/*
 * Shows a dialog that collects a device name and, unless a random password was requested, a new
 * password typed twice, then hands both to a PasswordConfirmListener. onCreate binds the views and
 * input filters. The done button runs validateInputs, which writes the message for the first
 * failing rule to the error text and moves focus to the field at fault. Focus changes and keyboard
 * hiding are posted to the shared Handler, so they run after the current click or visibility
 * callback returns. When randomPassword is set, the password fields are hidden and a generated
 * value is passed instead of typed text.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garmetra.edismart.R;

import app.password.PasswordGenerator;
import app.util2.PrintableChars;

public class ChangePasswordDialog extends Dialog implements View.OnSystemUiVisibilityChangeListener
{
	private EditText nameEdit;
	private EditText etNewPassword;
	private EditText etConfirmPassword;
	private ImageButton ibShowPasswd;
	private Button doneButton;
	private TextView tvErrorInfo;
	
	/**
	 * Caps taken from the constructor; a nameMaxLength of exactly 16 also turns on printable-only
	 * filtering in onCreate.
	 */
	private int nameMaxLength;
	private int passwordMaxLength;

	private View defaultLayout;
	
	/**
	 * When true, the typed password fields are hidden and ignored, and validation stops after the
	 * name check.
	 */
	private boolean randomPassword;
	private PasswordConfirmListener listener;
	
	/**
	 * Every focus request and keyboard-mode change is posted through this one handler, so they run
	 * in the order they were posted.
	 */
	private Handler handler = new Handler();
	/**
	 * Holds the field most recently given focus by focusAndShowKeyboard.
	 */
	private EditText focusedInput;
	
	public ChangePasswordDialog(Activity context, int nNameMaxLen, int nPasswordMaxLen, boolean randomPass, PasswordConfirmListener lisener)
	{
		super(context, R.style.m_dialog);
		nameMaxLength = nNameMaxLen;
		passwordMaxLength = nPasswordMaxLen;
		listener = lisener;
		randomPassword = randomPass;
		// The back key cannot close the dialog; onDoneClicked is the only path here that dismisses
		// it.
		setCancelable(false);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m_own_dailog_change_default);
		if (randomPassword)
			findViewById(R.id.change_default_pass_layout).setVisibility(View.GONE);
		defaultLayout = findViewById(R.id.m_dialog_default_layout);
		defaultLayout.setOnSystemUiVisibilityChangeListener(this);
		
		nameEdit = (EditText) findViewById(R.id.m_dialog_default_edt_name);
		etNewPassword = (EditText) findViewById(R.id.m_dialog_default_edt_new_password);
		etConfirmPassword = (EditText) findViewById(R.id.m_dialog_default_edt_confirm_password);
		ibShowPasswd = (ImageButton) findViewById(R.id.m_dialog_default_btn_show_pwd);
		tvErrorInfo = (TextView) findViewById(R.id.m_own_dialog_new_default_error);
		doneButton = (Button) findViewById(R.id.ic_done);

		// Exactly 16 keeps that length and drops non-printable characters; any other value is
		// capped at 78 with no character check, e.g. 100 becomes 78 and 32 stays 32.
		if(nameMaxLength == 16)
		{
			nameEdit.setFilters(new InputFilter[]{new NameInputFilter(nameMaxLength, true)});
		} else {
			nameEdit.setFilters(new InputFilter[]{new NameInputFilter(nameMaxLength > 78?78:nameMaxLength, false)});
		}
		etNewPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(passwordMaxLength)});
		etNewPassword.setTransformationMethod(new PasswordTransformationMethod());
		etConfirmPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(passwordMaxLength)});
		
		// The tag holds the show-password state as a Boolean; togglePasswordVisibility unboxes it,
		// so it must be set before the first click.
		ibShowPasswd.setTag(false);
		ibShowPasswd.setOnClickListener(this::togglePasswordVisibility);
		doneButton.setOnClickListener(this::onDoneClicked);
	}

	private void togglePasswordVisibility(View v)
	{
		// The state is flipped first, so the branch below applies the new state: starting from
		// false, the first tap shows plain text and the m_on icon.
		ibShowPasswd.setTag(!(Boolean)ibShowPasswd.getTag());
		if(true == (Boolean)ibShowPasswd.getTag())
		{
			ibShowPasswd.setImageResource(R.drawable.m_on);
			etNewPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			etConfirmPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		}
		else
		{
			ibShowPasswd.setImageResource(R.drawable.m_off);
			etNewPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
			etConfirmPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
	}

	private void onDoneClicked(View view)
	{
		// Without a listener the click just closes the dialog and skips validation.
		if(listener != null)
		{
			if(validateInputs())
			{
				// The random password is generated here, at confirm time, so nothing typed in the
				// hidden fields is used.
				if (randomPassword)
					listener.onConfirm(nameEdit.getText().toString(), PasswordGenerator.generate(10));//new password just be Random key
				else
					listener.onConfirm(nameEdit.getText().toString(), etNewPassword.getText().toString());
				// Dismiss runs after the listener returns; the keyboard-hidden mode is then queued
				// on the handler.
				dismiss();
				scheduleRestoreSoftInputMode();
			}
		}
		else
		{
			dismiss();
			scheduleRestoreSoftInputMode();
		}
	}
	
	@Override
	public void onSystemUiVisibilityChange(int visibility)
	{
		// View.VISIBLE is 0, so any nonzero flag set, or a dialog that is no longer showing, hides
		// the soft input instead of refocusing the name.
		if (visibility == View.VISIBLE && isShowing())
		{
			requestFocusLater(nameEdit);
		}
		else
		{
        	scheduleRestoreSoftInputMode();
		}
	}
	
	/**
	 * Checks run in a fixed order and stop at the first failure: blank name, then, only without
	 * randomPassword, empty new password, new password under 8 characters, empty confirmation, and
	 * mismatch. Returns true only when all checks pass.
	 */
	public boolean validateInputs()
	{
		// trim() also rejects a name made only of spaces, such as three blanks.
		if(nameEdit.getText().toString().length() == 0 || nameEdit.getText().toString().trim().length() == 0)
		{
			tvErrorInfo.setText(this.getContext().getResources().getString(R.string.m_device_name_empty));
			requestFocusLater(nameEdit);
			return false;
		}
		if(randomPassword)
		{
			scheduleRestoreSoftInputMode();
			return true;
		}
		if(etNewPassword.getText().toString().length() == 0)
		{
			tvErrorInfo.setText(this.getContext().getResources().getString(R.string.m_input_password));
			requestFocusLater(etNewPassword);
			return false;
		}
		// A 7-character password fails here even when the confirmation matches it.
		if(8 > etNewPassword.getText().toString().length())
		{
			tvErrorInfo.setText(this.getContext().getResources().getString(R.string.m_err_password_len));
			requestFocusLater(etNewPassword);
			return false;
		}
		if(etConfirmPassword.getText().toString().length() == 0)
		{
			tvErrorInfo.setText(this.getContext().getResources().getString(R.string.m_input_password));
			requestFocusLater(etConfirmPassword);
			return false;
		}
		// On a mismatch both fields are cleared so the user retypes the pair from the start.
		if(false == etNewPassword.getText().toString().equals(etConfirmPassword.getText().toString()))
		{
			tvErrorInfo.setText(this.getContext().getResources().getString(R.string.m_incorrect_password));
			etNewPassword.setText("");
			etConfirmPassword.setText("");
			requestFocusLater(etNewPassword);
			return false;
		}
		scheduleRestoreSoftInputMode();
		return true;
	}
	
	private void requestFocusLater(EditText edt)
	{
		// Posted rather than run at once, so focus and the keyboard are applied after the current
		// event handling returns.
		handler.post(() -> focusAndShowKeyboard(edt));
	}
	
	private void focusAndShowKeyboard(EditText edt)
	{
		focusedInput = edt;
		// A null field falls back to the name field.
		if (focusedInput == null)
			focusedInput = nameEdit;
		focusedInput.requestFocus();
		// Selecting the existing text lets the next keystrokes replace it.
		focusedInput.selectAll();
		InputMethodManager inputManager = (InputMethodManager) focusedInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(focusedInput, 0);
	}
	
	private void scheduleRestoreSoftInputMode()
	{
		handler.post(this::restoreSoftInputMode);
	}
	
	private void restoreSoftInputMode()
	{
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	/**
	 * Receives the name and the password, typed or generated, once the done button passes
	 * validation.
	 */
	public interface PasswordConfirmListener
	{
		void onConfirm(String strName, String strPassword);
	}

	// Length filter that can also drop characters that are not printable
	private static final class NameInputFilter extends InputFilter.LengthFilter
	{
		private boolean filterInvalidChars;

		NameInputFilter(int max, boolean enable)
		{
			super(max);
			filterInvalidChars = enable;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			// LengthFilter returns null when the whole insertion fits and a shortened or empty
			// sequence otherwise; only the null case goes on to the character check.
			CharSequence lengthSource = super.filter(source, start, end, dest, dstart, dend);
			if (lengthSource == null && filterInvalidChars)
			{
				if (source instanceof SpannableStringBuilder)
				{
					SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder) source;
					// Walks backward so deleting index i leaves the indexes of earlier characters
					// unchanged; the builder is edited in place and then returned.
					for (int i = end - 1; i >= start; i--)
					{
						char currentChar = source.charAt(i);

						if (!PrintableChars.isPrintable(currentChar))
						{
							sourceAsSpannableBuilder.delete(i, i + 1);
						}
					}
					return source;
				} else
				{
					// Other sources are copied, keeping only the printable characters between
					// start and end.
					StringBuilder filteredStringBuilder = new StringBuilder();
					for (int i = start; i < end; i++)
					{
						char currentChar = source.charAt(i);

						if (PrintableChars.isPrintable(currentChar))
						{
							filteredStringBuilder.append(currentChar);
						}
					}
					return filteredStringBuilder.toString();
				}
			}
			else
			{
				// A truncated result from the length check is returned as is, without the
				// printable check.
				return lengthSource;
			}
		}
	}
}
