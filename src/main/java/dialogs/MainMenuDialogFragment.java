/*
 * Builds a popup menu with entries for mode, help, change password and logout, anchored at the
 * top-left of the window and shifted down by yOffset. Callers set deviceMode and yOffset before it
 * is shown; both are written to the saved state and read back, so a recreated fragment keeps them.
 * Each entry dismisses the dialog and then calls the matching MenuListener method on the host
 * activity, which must implement that interface.
 */
package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garmetra.edismart.R;

public class MainMenuDialogFragment extends DialogFragment
{
	private LinearLayout modeLayout;
	private LinearLayout helpLayout;
	private LinearLayout changePasswordLayout;
	
	private LinearLayout logoutLayout;
	private TextView modeText;
	
	/**
	 * Picks the mode label: true shows the device-mode string, false the location-mode string.
	 */
	private boolean deviceMode;
	
	/**
	 * Added to the window's y position in onActivityCreated.
	 */
	private int yOffset;
	
	private static final String KEY_DEVICE_MODE = "deviceMode";
	private static final String KEY_Y_OFFSET = "yOffset";
	
	public interface MenuListener
	{
		void onModeSelected();
		void onHelp();
		void onLogout();
		void onChangePassword();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		if(savedInstanceState != null)
		{
			// Saved values take precedence over setter values; the current field is the fallback
			// when a key is absent.
			deviceMode = savedInstanceState.getBoolean(KEY_DEVICE_MODE, deviceMode);
			yOffset = savedInstanceState.getInt(KEY_Y_OFFSET, yOffset);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.m_dialog_menu);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.m_dialog_main_menu, null);
		
		modeLayout = v.findViewById(R.id.m_main_menu_dlg_lay_mode);
		helpLayout = v.findViewById(R.id.m_main_menu_dlg_lay_help);
		modeText = v.findViewById(R.id.m_main_menu_dlg_txt_mode);
		changePasswordLayout = v.findViewById(R.id.m_main_menu_dlg_lay__change_pass);
		logoutLayout = v.findViewById(R.id.m_main_menu_dlg_lay__logout);
		
		if(deviceMode)
		{
			modeText.setText(R.string.m_device_mode);
		}
		else
		{
			modeText.setText(R.string.m_localtion_mode);
		}
		
		modeLayout.setOnClickListener(this::onModeClicked);
		helpLayout.setOnClickListener(this::onHelpClicked);
		logoutLayout.setOnClickListener(this::onLogoutClicked);		
		changePasswordLayout.setOnClickListener(this::onChangePasswordClicked);
		
		builder.setView(v);
		return builder.create();
	}
	
	private void onModeClicked(View v)
	{
		getDialog().dismiss();
		// The host activity is cast to MenuListener, so an activity that does not implement it
		// throws ClassCastException here.
		MenuListener listener = (MenuListener) getActivity();
		listener.onModeSelected();
	}
	
	private void onHelpClicked(View v)
	{
		getDialog().dismiss();
		MenuListener listener = (MenuListener) getActivity();
		listener.onHelp();
	}
	
	private void onLogoutClicked(View v)
	{
		getDialog().dismiss();
		MenuListener listener = (MenuListener) getActivity();
		listener.onLogout();
	}
	
	private void onChangePasswordClicked(View v)
	{
		getDialog().dismiss();
		MenuListener listener = (MenuListener) getActivity();
		listener.onChangePassword();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Back and taps outside the menu both close it.
		getDialog().setCancelable(true);
		getDialog().setCanceledOnTouchOutside(true);

		Window window = getDialog().getWindow();
		window.setWindowAnimations(R.style.m_dialog_menu_anim);
		window.setGravity(Gravity.TOP | Gravity.LEFT);
		WindowManager.LayoutParams wl = window.getAttributes();
		// Adds to the existing y, e.g. a window y of 0 and a yOffset of 120 places the menu 120
		// pixels below the top edge.
		wl.y += yOffset;
		// Pushes the edited attributes back to the window so the new position takes effect.
		getDialog().onWindowAttributesChanged(wl);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_DEVICE_MODE, deviceMode);
		outState.putInt(KEY_Y_OFFSET, yOffset);
	}
	
	/**
	 * Only affects the label if called before onCreateDialog runs.
	 */
	public void setDeviceMode(boolean b)
	{
		deviceMode = b;
	}
	
	/**
	 * Only affects placement if called before onActivityCreated runs.
	 */
	public void setYOffset(int nY)
	{
		yOffset = nY;
	}
}
