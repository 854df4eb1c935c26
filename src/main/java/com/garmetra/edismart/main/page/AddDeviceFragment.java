/*
 * Drives the add-device screen. A ViewFlipper holds a stack of setup pages, and Next/Back clicks,
 * local broadcasts and SDK replies (onDeviceCallback) move the flow through easy setup, manual
 * add, gateway QR scanning and an AP-mode path. The AP-mode path joins the device's own Wi-Fi,
 * pushes home Wi-Fi settings, and then registers the device in the cloud. Two pieces of state are
 * shared: the setupStep AtomicInteger says which flow is active, and the numeric state of the
 * static apModePage gates nearly every AP-mode callback, so replies only act when they arrive in
 * the expected state. Pages are pushed with showNextPage and unwound with
 * backToPage/showPreviousPage, which work only on the main thread, hence the many ...Later
 * wrappers that post to pageFlipper. After the device leaves its own Wi-Fi, a chain of cloud calls
 * (device-list check, optional delete, connect, set name and password, reboot, add) runs inside a
 * three-minute window that each failing step checks before it retries.
 */
package com.garmetra.edismart.main.page;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.net.json.DeviceConfig;
import app.net.json.DeviceData;
import app.net.json.JsonCodec;
import app.net.json.SearchResult;
import app.net.json.SearchResultParser;
import app.net.json.WifiSurveyResponse;

import com.garmetra.edismart.CloudApi;
import com.garmetra.edismart.MainApplication;
import com.garmetra.edismart.R;
import com.garmetra.edismart.common.MainToast;
import com.garmetra.edismart.common.db.DatabaseManager;
import com.garmetra.edismart.main.page.gateway.Gateway_CheckPage;
import com.garmetra.edismart.main.page.gateway.Gateway_ScanPage;
import com.garmetra.sdk.LifeManager;
import com.google.gson.reflect.TypeToken;

import api.model.DeviceBase;
import api.model.DeviceInfo;
import api.model.DeviceListChangeRequest;
import api.model.DeviceListRequest;
import api.model.DeviceListResponse;
import api.model.TokenResponse;

import app.config.BasicConfig;
import app.config.RebootConfig;
import app.data.AppLog;
import app.device2.CameraDevice;
import app.device2.Device;
import app.device2.CredentialDevice;
import app.wifi.WifiUtils;
import app.executor.FeatureFlags;
import app.executor.JobExecutor;
import app.cloud.CloudClient;
import broadcast.ActionBroadcaster;
import app.password.PasswordGenerator;
import request.RequestStatus;
import schedule.callback.ResponseCallback;
import dialog.DialogBuilder;
import listener.DialogCallback;
import app.callback.ImageCallback;
import app.task.TaskResult;
import app.error.TaskException;
import thread.BackgroundTask;
import device.ota.OtaManager;
import schedule.client.ScheduleClient;
import app.util2.EncodingHelper;
import app.util2.JsonUtil;
import dialogs.ChangePasswordDialog;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddDeviceFragment extends Fragment
{
	private TextView titleText;
	private ImageButton leftButton;
	private ImageButton rightButton;
	private ImageButton editButton;
	/**
	 * Holds the page stack. The displayed child is the current page, and checks on its exact class
	 * decide what every button, broadcast and callback below does.
	 */
	private ViewFlipper pageFlipper;
	private ImageView newNotifyIcon;
	/**
	 * Four slide animations shared by every page change. The two out animations get listeners in
	 * onCreateView that refresh the top bar once a transition ends.
	 */
	private Animation inFromLeftAnim;
	private Animation outToRightAnim;
	private Animation inFromRightAnim;
	private Animation outToLeftAnim;

	/**
	 * Overlay placed over the content frame. showMessage, startProgress and hideAsync on it
	 * bracket each long-running step.
	 */
	private WaitingPage waitingPage;
	private AddDevicePage addDevicePage;
	/**
	 * Static, so the AP-mode page and its numeric state are reachable from the static
	 * waitForWifiSetup and from AddDialogCallback. resetPages replaces it each time the view is
	 * created.
	 */
	private static APMode_ScanPage apModePage;

	/**
	 * Active flow. It is an AtomicInteger so the same object can be handed to AddDevicePage, and
	 * any step the page sets is then seen here too.
	 */
	private AtomicInteger setupStep=new AtomicInteger(SETUP_INIT);
	/**
	 * Flow values for setupStep. SETUP_INIT means no flow has begun yet and the list page is idle.
	 */
	private static final  int SETUP_INIT=0;
	private static final  int SETUP_EASYSETUP=1;
	private static final  int SETUP_APMODE=2;
	private static final  int SETUP_MANUALLYADD=3;
	private static final  int SETUP_GATEWAY=4;

	/**
	 * Counts re-queries of the Wi-Fi setup result in onWifiResultCallback. The extra polling of
	 * result 2 for one model family stops once it reaches 15.
	 */
	static int retryCount=0;
	/**
	 * Counts retry.server broadcasts that repeat the device-list check. onNextAction resets it
	 * when an AP-mode attempt starts.
	 */
	private static int serverRetryCount=0;
	/**
	 * Name and password sent to the device as the 'set' request, with extra pointing at
	 * targetDevice. It is built only after the cloud list shows no conflict, and the state 15/16
	 * paths read it.
	 */
	private BasicConfig deviceSetupInfo;
	/**
	 * Device being registered, created in onWifiRestoreAction at state 13. Its id, MAC, nickname
	 * and password feed every later cloud request and connect call.
	 */
	private DeviceInfo targetDevice;
	/**
	 * cloudScheduleDone turns true on the first OK reply. cloudScheduleRetries counts failed
	 * attempts and caps each burst at three.
	 */
	private boolean cloudScheduleDone;
	private int cloudScheduleRetries;
	/**
	 * Set by AddDialogCallback when the upgrade prompt is declined. showUpgradeFwDialog clears it
	 * before each prompt.
	 */
	private boolean upgradeAsked=false;
	/**
	 * Search result whose firmware was too old. uploadFirmware reads its model to choose the
	 * firmware resource.
	 */
	private SearchResult firmwareSearchData;

	/**
	 * Start of the current retry window. Each cloud retry compares lastActionTime + timeoutMillis
	 * with the clock, and each user confirmation resets it to now.
	 */
	private static long lastActionTime=0;
	/**
	 * Automatic reconnects after a failed connect in states 15/16. After three, the count returns
	 * to 0 and the user is asked instead.
	 */
	private static long connectRetryCount=0;
	/**
	 * 3 * 60 * 1000 = 180000 ms, the window shared by every cloud retry path below.
	 */
	private static long timeoutMillis= 3 * 60 * 1000;
	/**
	 * Dialog where the user enters the device name and password. It is cancelled on errors and
	 * when the reboot login succeeds.
	 */
	private ChangePasswordDialog loginDialog;
	/**
	 * Gates the manual Wi-Fi list. When it is false, resumeSetup and Next on the list page do not
	 * start a scan, and updateBarsAfterBack keeps the refresh button hidden.
	 */
	public static boolean manualAddEnabled=false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflates the frame, wires the top bar, builds the animations and pages, then registers
		// both receivers. onDestroyView removes the same two registrations.
		AppLog.debug("AddFragment onCreateView");
		View view=inflater.inflate(R.layout.m_frame, container, false);
		titleText=(TextView) view.findViewById(R.id.m_main_frame_top_txt_title);
		leftButton=(ImageButton) view.findViewById(R.id.m_main_frame_top_btn_left);
		editButton=(ImageButton) view.findViewById(R.id.m_main_frame_top_btn_edit);
		rightButton=(ImageButton) view.findViewById(R.id.m_main_frame_top_btn_right);
		pageFlipper=(ViewFlipper) view.findViewById(R.id.m_main_frame_lay_page);
		newNotifyIcon=(ImageView)view.findViewById(R.id.m_main_frame_top_txt_new_notify);

		leftButton.setOnClickListener(this::onLeftButtonClick);
		editButton.setOnClickListener(this::onEditButtonClick);
		rightButton.setOnClickListener(this::onRightButtonClick);

		titleText.setText(getResources().getText(R.string.m_add_device));
		newNotifyIcon.setVisibility(View.GONE);

		inFromLeftAnim=AnimationUtils.loadAnimation(view.getContext(), R.anim.m_in_from_left);
		outToRightAnim=AnimationUtils.loadAnimation(view.getContext(), R.anim.m_out_to_right);
		inFromRightAnim=AnimationUtils.loadAnimation(view.getContext(), R.anim.m_in_from_right);
		outToLeftAnim=AnimationUtils.loadAnimation(view.getContext(), R.anim.m_out_to_left);
		// The end of a forward slide (showNextPage's default out animation) is where the new
		// page's title, buttons and focus are set, through updateBarsAfterNext.
		outToRightAnim.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				updateBarsAfterNext();
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
		});
		// The end of a backward slide triggers updateBarsAfterBack, which also drops any pages
		// stacked after the one now shown.
		outToLeftAnim.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				updateBarsAfterBack();
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
		});
		// The overlay sits in the content frame beside the flipper, not inside it, so it never
		// shows up in page-class lookups or index counts.
		waitingPage=new WaitingPage(getActivity());
		waitingPage.setVisibility(View.GONE);
		((FrameLayout) view.findViewById(R.id.m_main_frame_lay_content)).addView(waitingPage);

		// resetPages must run first. It creates addDevicePage and the static apModePage, and
		// resumeSetup dereferences both straight away.
		resetPages();
		resumeSetup();

		// System scan results arrive through a global registration. The page actions below come
		// only through LocalBroadcastManager.
		IntentFilter scanFilter=new IntentFilter();
		scanFilter.addAction(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		getActivity().registerReceiver(wifiScanReceiver, scanFilter);

		// Each action here maps to one branch of pageActionReceiver.
		IntentFilter ifilter=new IntentFilter();
		ifilter.addAction("com.garmetra.edilife.addfragment.callback.action.next");
		ifilter.addAction("com.garmetra.edilife.addfragment.callback.action.back");
		ifilter.addAction("com.garmetra.edilife.addfragment.callback.action.backadd");
		ifilter.addAction("com.garmetra.edilife.mainframe.callback.action.wifi.connect");
		ifilter.addAction("com.garmetra.edilife.mainframe.callback.action.wifi_waiting");
		ifilter.addAction("com.garmetra.edilife.mainframe.callback.action.wifi.restore");
		ifilter.addAction("com.garmetra.edilife.mainframe.callback.action.retry");
		ifilter.addAction("com.garmetra.edilife.mainframe.callback.action.ap.scan.retry");
		ifilter.addAction("com.garmetra.edilife.mainframe.callback.action.retry.server");
		ifilter.addAction("camera.requested");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(pageActionReceiver, ifilter);

		return view;
	}

	private void onLeftButtonClick(View view)
	{
		handleBackClick();
	}

	private void onEditButtonClick(View view)
	{
		onEditAction();
	}

	private void onRightButtonClick(View view)
	{
		handleNextClick();
	}

	public void resumeSetup()
	{
		// If the phone is already on the device's Wi-Fi, AP mode starts with a device search.
		// Otherwise the manual list scan starts when it is enabled.
		if (apModePage.isConnectedToDevWifi())
		{
			// This happens only from SETUP_INIT, so a flow already under way is not restarted.
			if (setupStep.get() == SETUP_INIT)
			{
				waitingPage.showMessage(null);
				setupStep.set(SETUP_APMODE);
				apModePage.setDefault();
				apModePage.logConnectState();
				// Replies to the search reach onWifiSearchResult through onApModeCallback, which
				// accepts them only in state 4.
				apModePage.search2();
			}
		}
		else if (manualAddEnabled)
		{
			showAddDevice();
		}

	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		// Hiding the fragment unwinds to the list page. The null check covers calls before
		// onCreateView has built the flipper.
		if (hidden && pageFlipper != null)
		{
			resetToAddDevicePage();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Gateway QR scanning restarts on resume and is stopped in onDestroyView. Both match the
		// current page by exact class.
		if (pageFlipper.getCurrentView().getClass().equals(Gateway_ScanPage.class))
		{
			((Gateway_ScanPage) pageFlipper.getCurrentView()).startScan();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		AppLog.debug("AddFragment onPause");
	}

	@Override
	public void onDestroyView()
	{
		AppLog.debug("AddFragment onDestroyView");
		// Removes the two receivers registered in onCreateView. Otherwise they would keep calling
		// into a destroyed view.
		getActivity().unregisterReceiver(wifiScanReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(pageActionReceiver);
		if (pageFlipper.getCurrentView().getClass().equals(Gateway_ScanPage.class))
		{
			((Gateway_ScanPage) pageFlipper.getCurrentView()).stopScan();
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		AppLog.debug("AddFragment onDestroy");
		super.onDestroy();
	}

	public void handleBackClick()
	{
		Class clsCurr;

		// Back works only while the left button is enabled and shown. It is therefore ignored
		// during slides (showNextPage and showPreviousPage disable it) and while a setup step
		// hides the bar.
		if (leftButton.isEnabled() && leftButton.isShown())
		{
			clsCurr=pageFlipper.getCurrentView().getClass();
			// On the first page, Back leaves the add screen through the leave.add broadcast.
			if (AddDevicePage.class == clsCurr)
			{
				sendLeaveAddBroadcast();
			}
			else if (SETUP_EASYSETUP == setupStep.get())
			{ // easy setup back
				resetToAddDevicePage();
			}
			else if (SETUP_MANUALLYADD == setupStep.get())
			{
				// Manual add stops a running scan, or disconnects the device when leaving the
				// change-default page. Either way it then unwinds to the list page.
				clsCurr=pageFlipper.getCurrentView().getClass();
				if (ManuallyAddScanPage.class == clsCurr)
				{
					ManuallyAddScanPage page=(ManuallyAddScanPage) pageFlipper.getCurrentView();
					page.stopScan();
				}
				else
				{
					clsCurr=pageFlipper.getCurrentView().getClass();
					if (ChangeDefaultPage.class == clsCurr)
					{
						ManuallyAddScanPage pageManually=(ManuallyAddScanPage) findChildByClass(ManuallyAddScanPage.class);
						if (pageManually != null)
						{
							LifeManager.getInstance().disconnect( new Device(pageManually.getDUID()).toJson());
						}
					}
				}
				resetToAddDevicePage();
			}
			else if (SETUP_APMODE == setupStep.get())
			{
				clsCurr=pageFlipper.getCurrentView().getClass();
				// On the AP login or change-default page, a session at state 6 or later is torn
				// down: disconnect if on the device Wi-Fi, set state 1, and restore Wi-Fi. State 1
				// makes onWifiRestoreAction reset the bar without an error message.
				if (APMode_ChangeDefaultPage.class == clsCurr)
				{
					APMode_ChangeDefaultPage page=(APMode_ChangeDefaultPage) pageFlipper.getCurrentView();
					page.hideKeyboardLater();
					if (apModePage != null && apModePage.getState() >= 6)
					{
						waitingPage.showMessage(null);
						if (apModePage.isConnectedToDevWifi()) apModePage.disconnectDevice();
						apModePage.setState(1);
						apModePage.restoreWifi();
					}
				}
				else
				{
					clsCurr=pageFlipper.getCurrentView().getClass();
					if (APMode_LoginPage.class == clsCurr)
					{
						APMode_LoginPage page=(APMode_LoginPage) pageFlipper.getCurrentView();
						page.hideKeyboardLater();
						if (apModePage != null && apModePage.getState() >= 6)
						{
							waitingPage.showMessage(null);
							if (apModePage.isConnectedToDevWifi()) apModePage.disconnectDevice();
							apModePage.setState(1);
							apModePage.restoreWifi();
						}
					}
					else
					{
						clsCurr=pageFlipper.getCurrentView().getClass();
						// Leaving the scan page ends the AP session the same way, whatever the
						// state.
						if (APMode_ScanPage.class == clsCurr)
						{
							waitingPage.showMessage(null);
							if (apModePage.isConnectedToDevWifi()) apModePage.disconnectDevice();
							apModePage.setState(1);
							apModePage.restoreWifi();
						}
						else
						{
							clsCurr=pageFlipper.getCurrentView().getClass();
							// The password, IP and hidden-SSID pages all return to the scan page
							// rather than one step back.
							if (APMode_WiFiPasswordPage.class == clsCurr) backToApScanLater();
							else
							{
								clsCurr=pageFlipper.getCurrentView().getClass();
								if (APMode_IPPage.class == clsCurr) backToApScanLater();
								else
								{
									clsCurr=pageFlipper.getCurrentView().getClass();
									if (APMode_HiddenSSIDPage.class == clsCurr) backToApScanLater();
									else
									{
										clsCurr=pageFlipper.getCurrentView().getClass();
										// From the result page, the AP state returns to 0 before
										// unwinding to the list.
										if (APMode_ResultPage.class == clsCurr)
										{
											apModePage.setState(0);
											resetToAddDevicePage();
										}
									}
								}
							}
						}
					}
				}

			}
			else if ((pageFlipper.getCurrentView().getClass()) == (Gateway_ScanPage.class))
			{
				Gateway_ScanPage page=(Gateway_ScanPage) pageFlipper.getCurrentView();
				page.stopScan();
				resetToAddDevicePage();
			}
			else
			{
				// Any other page steps back one page.
				showPreviousPageLater();
			}
		}
	}

	public void onEditAction()
	{

	}

	public void handleNextClick()
	{
		// Next acts by current page within the active flow. Most branches validate input, show the
		// overlay, and fire a request whose answer comes back through onDeviceCallback.
		Class clsCurr=pageFlipper.getCurrentView().getClass();
		if ((AddDevicePage.class == clsCurr) && manualAddEnabled)
		{
			showAddDevice();
		}
		else if (SETUP_EASYSETUP == setupStep.get())
		{
			clsCurr=pageFlipper.getCurrentView().getClass();
			if (ChangeDefaultPage.class == clsCurr)
			{
				ChangeDefaultPage page=(ChangeDefaultPage) pageFlipper.getCurrentView();
				if (page.validateInput())
				{
					waitingPage.showMessage(null);
					// Easy setup on the change-default page sends the new name and password for
					// the device chosen on the list page.
					page.setup("GARMETRA", addDevicePage.getSelectedDUID(), addDevicePage.getSelectedMac(), page.getDeviceName(), page.getPassword(), "/edilife.cgi");
				}
			}
			else
			{
				clsCurr=pageFlipper.getCurrentView().getClass();
				if (LANLoginPage.class == clsCurr)
				{
					LANLoginPage page=(LANLoginPage) pageFlipper.getCurrentView();
					if (page.validateInput())
					{
						waitingPage.showMessage(null);
						page.login2("GARMETRA", "/edilife.cgi");
					}
				}

			}
		}
		else if (SETUP_MANUALLYADD == setupStep.get())
		{
			clsCurr=pageFlipper.getCurrentView().getClass();
			if (ManuallyAddPage.class == clsCurr)
			{
				ManuallyAddPage page=(ManuallyAddPage) pageFlipper.getCurrentView();
				if (page.validateInput())
				{
					waitingPage.showMessage(null);
					// Manual add starts with a connect through the cloud address. Its reply is job
					// 1 in onManualAddCallback, which then logs in.
					page.connectDevice("GARMETRA", LifeManager.getInstance().LIFE_CLOUD_IP);
				}
			}
			else
			{
				clsCurr=pageFlipper.getCurrentView().getClass();
				if (ChangeDefaultPage.class == clsCurr)
				{
					ChangeDefaultPage page=(ChangeDefaultPage) pageFlipper.getCurrentView();
					if (page.validateInput())
					{
						// The manual scan page still sits lower in the flipper and supplies the
						// DUID and MAC. Without it, only an error is logged and no request is
						// sent.
						ManuallyAddScanPage pageManually=(ManuallyAddScanPage) findChildByClass(ManuallyAddScanPage.class);
						if (pageManually != null)
						{
							waitingPage.showMessage(null);
							page.setup("GARMETRA", pageManually.getDUID(), pageManually.getMacAddr(), page.getDeviceName(), page.getPassword(), "/edilife.cgi");
						}
						else
						{
							Log.e("Manually add", "Unable to get mac address");
						}

					}
				}
			}
		}
		else if (SETUP_APMODE == setupStep.get())
		{
			clsCurr=pageFlipper.getCurrentView().getClass();
			if (APMode_LoginPage.class == clsCurr)
			{
				APMode_LoginPage page=(APMode_LoginPage) pageFlipper.getCurrentView();
				if (page.validateInput())
				{
					waitingPage.showMessage(null);
					// The typed password is stored on apModePage first, then the login request is
					// sent.
					apModePage.setDevPassword(page.getPassword());
					apModePage.sendLoginCgi("GARMETRA", "/edilife.cgi");
				}
			}
			else
			{
				clsCurr=pageFlipper.getCurrentView().getClass();
				if (APMode_ScanPage.class == clsCurr)
				{
					// Next on the scan page acts as refresh. The button stays grey and disabled
					// until onSiteSurveyCallback re-enables it with a new survey.
					setButtonState(rightButton, R.drawable.m_top_refresh_gray, View.VISIBLE, false);
					APMode_ScanPage page=(APMode_ScanPage) pageFlipper.getCurrentView();
					page.sendDoCgi("GARMETRA", "/edilife.cgi");
					page.clearSurvey();
					waitingPage.showMessage(null);
				}
				else
				{
					clsCurr=pageFlipper.getCurrentView().getClass();
					if (APMode_WiFiPasswordPage.class == clsCurr)
					{
						APMode_WiFiPasswordPage page=(APMode_WiFiPasswordPage) pageFlipper.getCurrentView();
						if (page.validatePassword())
						{
							// All three buttons hide for the Wi-Fi setup, which gets a 120 * 1000
							// = 120000 ms progress bar. onSetupWifiCallback and
							// onWifiResultCallback continue from here.
							setButtonState(leftButton, -1, View.INVISIBLE, false);
							setButtonState(editButton, -1, View.INVISIBLE, false);
							setButtonState(rightButton, -1, View.INVISIBLE, false);
							waitingPage.startProgress(120 * 1000, null);
							apModePage.setupSelectedWifi("GARMETRA", "/edilife.cgi", page.getWEPKeyIndex(), page.getPassword(), 0, null, null, null, null);
						}
					}
					else
					{
						clsCurr=pageFlipper.getCurrentView().getClass();
						if (APMode_HiddenSSIDPage.class == clsCurr)
						{
							APMode_HiddenSSIDPage page=(APMode_HiddenSSIDPage) pageFlipper.getCurrentView();
							if (page.validateInput())
							{
								setButtonState(leftButton, -1, View.INVISIBLE, false);
								setButtonState(editButton, -1, View.INVISIBLE, false);
								setButtonState(rightButton, -1, View.INVISIBLE, false);
								waitingPage.startProgress(120 * 1000, null);
								apModePage.setupWifi("GARMETRA", "/edilife.cgi", page.getSSID(), null, null, page.getChannel(), page.getAuth(), page.getEncry(), page.getWEPKeyIndex(), page.getPassword(), 0, null, null, null, null);
							}
						}
						else
						{
							clsCurr=pageFlipper.getCurrentView().getClass();
							if (APMode_IPPage.class == clsCurr)
							{
								APMode_IPPage page=(APMode_IPPage) pageFlipper.getCurrentView();
								if (page.validateInputs())
								{
									setButtonState(leftButton, -1, View.INVISIBLE, false);
									setButtonState(editButton, -1, View.INVISIBLE, false);
									setButtonState(rightButton, -1, View.INVISIBLE, false);
									// The IP page reuses the earlier network choice. A listed
									// network (channel and signal both not -1) takes its password
									// from the password page unless it is open. A hidden network
									// takes every field from the hidden-SSID page. Both send the
									// flag argument as 1 with the IP page's address, mask, gateway
									// and DNS.
									WifiSurveyResponse.SurveyEntry data=apModePage.getSelectedData();
									APMode_HiddenSSIDPage pageHidden;
									APMode_WiFiPasswordPage pagePwd;

									if (data.channel != -1 && data.signalStrength != -1)
									{
										if (data.encryption.equalsIgnoreCase("NONE"))
										{
											waitingPage.startProgress(120 * 1000, null);
											apModePage.setupSelectedWifi("GARMETRA", "/edilife.cgi", 1, null, 1, page.getIPAddr(), page.getMask(), page.getGateway(), page.getDNS());
										}
										else
										{
											pagePwd=(APMode_WiFiPasswordPage) findChildByClass(APMode_WiFiPasswordPage.class);
											if (pagePwd != null)
											{
												waitingPage.startProgress(120 * 1000, null);
												apModePage.setupSelectedWifi("GARMETRA", "/edilife.cgi", pagePwd.getWEPKeyIndex(), pagePwd.getPassword(), 1, page.getIPAddr(), page.getMask(), page.getGateway(), page.getDNS());
											}
											else
											{
												// If the page that holds the password is no longer
												// stacked, the flow returns to the scan page.
												backToApScanLater();
												Log.e("AP Mode", "can not find password page");
											}
										}
									}
									else
									{
										pageHidden=(APMode_HiddenSSIDPage) findChildByClass(APMode_HiddenSSIDPage.class);
										if (pageHidden != null)
										{
											waitingPage.startProgress(120 * 1000, null);
											apModePage.setupWifi("GARMETRA", "/edilife.cgi", pageHidden.getSSID(), null, null, pageHidden.getChannel(), pageHidden.getAuth(), pageHidden.getEncry(), pageHidden.getWEPKeyIndex(), pageHidden.getPassword(), 1, page.getIPAddr(), page.getMask(), page.getGateway(), page.getDNS());
										}
										else
										{
											backToApScanLater();
											Log.e("AP Mode", "can not find hidden ssid page");
										}
									}
								}
							}
							else
							{
								clsCurr=pageFlipper.getCurrentView().getClass();
								// Done on a result or gateway-check page leaves the add screen.
								// For AP result 2, the device session is also closed and Wi-Fi
								// restored.
								if (APMode_ResultPage.class == clsCurr || Gateway_CheckPage.class == clsCurr)
								{
									if (isVisible())
									{
										sendLeaveAddBroadcast();
										if (APMode_ResultPage.class == clsCurr && ((APMode_ResultPage) pageFlipper.getCurrentView()).getResult() == 2)
										{
											apModePage.disconnectDevice();
											apModePage.restoreWifi();
										}
									}

								}
							}
						}
					}
				}

			}
		}
	}

	private void onNextAction(final Context context, final Intent intent)
	{
		// Handles the 'next' broadcast sent by the pages. Past the first two pages only the AP
		// scan page reacts. An entry whose channel and signal are both not -1 is a listed network;
		// otherwise the hidden-SSID form is shown.
		Class clsCurr=pageFlipper.getCurrentView().getClass();

		if (AddDevicePage.class != clsCurr && InputMacLastDigitPage.class != clsCurr)
		{
			clsCurr=pageFlipper.getCurrentView().getClass();
			if (APMode_ScanPage.class == clsCurr)
			{
				APMode_ScanPage page=(APMode_ScanPage) pageFlipper.getCurrentView();
				WifiSurveyResponse.SurveyEntry data=page.getSelectedData();
				String devModel=page.getLoginData().basic.model;

				if (data.channel != -1 && data.signalStrength != -1)
				{
					// An open network needs no password page, so setup starts at once with key
					// index -1 and a null password.
					if (data.encryption.toUpperCase().equals("NONE"))
					{
						setButtonState(leftButton, -1, View.INVISIBLE, false);
						setButtonState(editButton, -1, View.INVISIBLE, false);
						setButtonState(rightButton, -1, View.INVISIBLE, false);
						waitingPage.startProgress(120 * 1000, null);
						apModePage.setupSelectedWifi("GARMETRA", "/edilife.cgi", -1, null, 0, null, null, null, null);
						apModePage.setIsHiddenSSID(false);
					}
					else
					{
						showWifiPasswordPageLater(page.getSelectedData());
						apModePage.setIsHiddenSSID(false);
					}
				}
				else
				{
					// The device model is passed to the hidden-SSID page, and setIsHiddenSSID
					// records which path was taken.
					showHiddenSsidPageLater(devModel);
					apModePage.setIsHiddenSSID(true);
				}
			}
			return;
		}
		else
		{
			clsCurr=pageFlipper.getCurrentView().getClass();
			// The MAC-digits page belongs to AP mode, so the step is forced to AP mode before the
			// checks below.
			if (InputMacLastDigitPage.class == clsCurr)
			{
				setupStep.set(SETUP_APMODE);
			}

			if (SETUP_EASYSETUP == setupStep.get())
			{
				waitingPage.showMessage(null);
				// Easy setup connects to the selected device through the SDK using the list's DUID
				// and MAC. Replies arrive in onDeviceCallback.
				LifeManager.getInstance().connect(new CameraDevice(addDevicePage.getSelectedDUID(), "GARMETRA", LifeManager.getInstance().LIFE_CLOUD_IP, addDevicePage.getSelectedMac(), "admin", "1234", 6).toJson());
			}
			else if (SETUP_INIT == setupStep.get() && AddDevicePage.class == clsCurr)
			{
				// With no flow chosen yet, the first Next from the list page asks for the last MAC
				// digits.
				showInputMacPageLater();
			}
			else if (SETUP_APMODE == setupStep.get())
			{
				String ssid;
				clsCurr=pageFlipper.getCurrentView().getClass();
				// From the list page, the SSID is the chosen entry. From the digits page, it is a
				// fixed prefix, a space and the two digits. If the digits come back null, nothing
				// happens.
				if ((AddDevicePage.class == clsCurr)) ssid=addDevicePage.getSelectedSSID();
				else
				{
					String digit=((InputMacLastDigitPage) pageFlipper.getCurrentView()).getLastTwoDigits();
					if (digit == null) return;
					ssid="EdiPlug.Setup " + digit;
					InputMethodManager imm=(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(pageFlipper.getWindowToken(), 0);
				}

				// A fresh AP attempt clears the server retry count and any device left over from a
				// previous run.
				serverRetryCount=0;
				targetDevice=null;
				String str=String.format(getResources().getString(R.string.m_connect_to), ssid);

				if (apModePage == null) apModePage=new APMode_ScanPage(pageFlipper.getContext());
				apModePage.setDefault();
				apModePage.setDevSSID(ssid);
				AppLog.debug("connect2DeviceWiFi----->");
				// Below API 29 (Q), the bar hides and a 'connecting to' message shows before
				// joining. From Q on, connectToDeviceWifi is called without them.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
				{
					waitingPage.showMessage(str);
					setButtonState(leftButton, -1, View.INVISIBLE, false);
					setButtonState(editButton, -1, View.INVISIBLE, false);
					setButtonState(rightButton, -1, View.INVISIBLE, false);
					apModePage.connectToDeviceWifi(true);
				}
				else
				{
					apModePage.connectToDeviceWifi(true);
				}
			}
			else if (SETUP_MANUALLYADD == setupStep.get())
			{
				showManualScanPageLater();
			}
			else if (SETUP_GATEWAY == setupStep.get())
			{
				showGatewayScanLater();
			}

		}
	}

	private void onWifiConnectAction(final Context context, final Intent intent)
	{
		Class clsCurr;
		// From state 3 on, being on the device Wi-Fi either starts the search (state 3) or
		// reconnects over LAN, first dropping an old session from state 6. Not being on it
		// restores Wi-Fi. Below state 3, this can only report a failure on the list page.
		if (apModePage != null && apModePage.getState() >= 3)
		{
			AppLog.debug("onReceiveChildWiFiConnect getState=" + apModePage.getState());
			if (apModePage.isConnectedToDevWifi())
			{
				if (apModePage.getState() == 3)
				{
					apModePage.logConnectState();
					apModePage.search2();
				}
				else
				{
					if (apModePage.getState() >= 6) apModePage.disconnectDevice();
					apModePage.connectByLan("GARMETRA");
				}
			}
			else
			{
				Log.e("AP Mode", "connect to device WiFi Failed");
				apModePage.restoreWifi();
			}
		}
		else
		{
			clsCurr=pageFlipper.getCurrentView().getClass();
			if (AddDevicePage.class == clsCurr)
			{
				waitingPage.hideAsync();
				addDevicePage.showUnableToConnect();
				setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
				setButtonState(editButton, -1, View.INVISIBLE, false);
				setButtonState(rightButton, R.drawable.m_top_refresh, View.VISIBLE, true);
			}
			else
			{
				Log.e("AP Mode", "onReceiveChildWiFiConnect err");
			}
		}
	}

	private void onWifiWaitingAction(final Context context, final Intent intent)
	{
		Class clsCurr=pageFlipper.getCurrentView().getClass();
		// Shows which device SSID is being joined, but only while the digits page is current.
		if (InputMacLastDigitPage.class == clsCurr)
		{
			String str=String.format(getResources().getString(R.string.m_connect_to), apModePage.getDevSSID());
			waitingPage.showMessage(str);
		}
		else
		{
			Log.e("AP Mode", "onReceiveChildWiFiWaiting err");
		}
	}

	private void onWifiRestoreAction(final Context context, final Intent intent)
	{
		if (apModePage == null)
		{
			return;
		}
		AppLog.debug("onReceiveChildWiFiRestore ssid=" + apModePage.getRestoreSSID() + ",state=" + apModePage.getState());
		Class clsCurr;
		// State 13 is set when the device reports Wi-Fi result 0, so a restore here starts
		// registration. If the phone has internet, it asks for name and password; otherwise it
		// first asks the user to check Wi-Fi/LTE.
		if (apModePage.getState() == 13)
		{
			// The new device record carries the fixed default credentials and the model from the
			// earlier login data. applyCredentials replaces the name and password later.
			final DeviceInfo device=new DeviceInfo(apModePage.getDevUID(), apModePage.getDevMacAddr(),"admin","1234",apModePage.getLoginData().basic.model);
			if (WifiUtils.isNetworkConnected(getActivity())) showLoginProgress(device);
			else
			{
				AppLog.debug("showChangeDefauleDialog showWifiManualRestoreDialog");
				showRestoreDialogOnUi(( dialog,  which) -> onRestoreDialogConfirm(device, dialog, which));
			}
		}
		else if (apModePage.getState() >= 1 && apModePage.getState() < 13)
		{
			// States 1 to 12 mean the session ended before success. The overlay goes, and the bar
			// and setupStep return to their idle values.
			waitingPage.hideAsync();
			clsCurr=pageFlipper.getCurrentView().getClass();
			if (AddDevicePage.class == clsCurr)
			{
				setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
				setButtonState(editButton, -1, View.INVISIBLE, false);
				setButtonState(rightButton, R.drawable.m_top_refresh, View.VISIBLE, true);
				setupStep.set(SETUP_INIT);
			}
			else
			{
				clsCurr=pageFlipper.getCurrentView().getClass();
				if (InputMacLastDigitPage.class == clsCurr)
				{
					setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
					setButtonState(editButton, -1, View.INVISIBLE, false);
					setButtonState(rightButton, R.drawable.m_top_refresh, View.GONE, true);
					setupStep.set(SETUP_INIT);
				}
				else
				{
					resetToAddDevicePage();
				}
			}
			// State 2 is set by uploadFirmware, so its restore shows the upgrade-complete message.
			// State 1 is set on deliberate exits and shows nothing. Other states report that the
			// device could not be reached.
			if (apModePage.getState() == 2)
				new DialogBuilder().setPositiveButton(R.string.m_ok).setMessage(R.string.m_upgrade_fw_compelete).show(getFragmentManager());
			else if (apModePage.getState() != 1)
				addDevicePage.showUnableToConnect();
		}
		else
		{
			Log.e("AP Mode", "onReceiveChildWiFiRestore err");
		}
	}
	/**
	 * Confirming the check-network dialog restarts the three-minute window before the
	 * name/password dialog opens.
	 */
	private void onRestoreDialogConfirm(DeviceInfo device,DialogInterface dialog,int which){
		lastActionTime=System.currentTimeMillis();
		showLoginProgress(device);
	}

	/**
	 * Connects to the registered device through the cloud domain with the fixed default
	 * credentials. The reply is job 1, handled by onConnectCallback in states 15 and 16.
	 */
	private void connectToDevice()
	{
		LifeManager.getInstance().connect(new CameraDevice(targetDevice.getDevId(), "GARMETRA", LifeManager.getInstance().LIFE_CLOUD_DOMAIN, targetDevice.getMac(), "admin", "1234", 0).toJson());
	}


	/**
	 * Builds the dialog on the UI thread because its callers include network callbacks. Each
	 * caller passes a lambda that resets lastActionTime and then retries its own step.
	 */
	private void showRestoreDialogOnUi(DialogInterface.OnClickListener Rightlistener){
	    getActivity().runOnUiThread(   () ->  buildRestoreDialog(Rightlistener) );
	}

	/**
	 * Not cancelable and with only a positive button, so the flow continues only when the user
	 * confirms.
	 */
	private void buildRestoreDialog(DialogInterface.OnClickListener Rightlistener){
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        apModePage.getSelectedData();
        String str = getResources().getString(R.string.check_wifi_lte);
        builder.setMessage(str);
        builder.setPositiveButton(getResources().getString(R.string.m_yes), Rightlistener);
        builder.setCancelable(false);
        builder.show();
    }
	/**
	 * The dialog's length limits come from the device's login data (name and password maximum
	 * lengths). Its result goes to applyCredentials.
	 */
	private void showLoginProgress(DeviceInfo device){
		targetDevice=device;
		loginDialog = new ChangePasswordDialog(getActivity(), apModePage.getLoginData().basic.nameMaxLen,apModePage.getLoginData().basic.passwordMaxLen,true,
				( name,  password)->applyCredentials(name,password));
		loginDialog.show();
	}

	/**
	 * Entering a name and password starts the three-minute window and the device-list check. The
	 * cloud schedule is set up only when the model passes isSp2101wV3 and the device reports
	 * support.cloud.schedule 1.
	 */
	private void applyCredentials(String name,String password){
		waitingPage.showMessage(getString(R.string.wait_3_min));
		// Puts the entered name and password on targetDevice. onDeviceListResult compares the
		// nickname, and later requests send the password.
		targetDevice.updateCredentials(name,password);
		lastActionTime=System.currentTimeMillis();
		requestDeviceList();
		if (MainApplication.environment.isSp2101wV3(apModePage.getLoginData().basic.model) && apModePage.getLoginData().properties.supportCloudSchedule == 1)
		{
			cloudScheduleDone=false;
			cloudScheduleRetries=0;
			setCloudScheduleDefault();
		}
	}

	private void setCloudScheduleDefault(){
		// Sends the default schedule at most three times in a row. FAIL and IO_EXCEPTION increment
		// cloudScheduleRetries and call again, OK sets cloudScheduleDone, and any other status
		// stops without counting. For example, three failures leave retries at 3, after which only
		// checkCloudSchedule can start another burst.
		if (cloudScheduleRetries < 3)
		{
			ScheduleClient.Companion companion=ScheduleClient.Companion;
			// The schedule body carries a Base64 string built from the device id and the fixed
			// login joined by colons, plus the device id and MAC.
			String json=companion.buildDefaultScheduleJson(EncodingHelper.Base64Encoder.encode(targetDevice.getDevId() + ":admin:1234"), targetDevice.getDevId(), targetDevice.getMac());
			AppLog.debug("setCloudScheduleDefault");
			companion.getInstance(MainApplication.environment).setSchedule(json, new ResponseCallback()
			{
				@Override
				public void onResponse(String response, RequestStatus requestStatus, Exception e)
				{
					switch (requestStatus)
					{
					case OK:
						cloudScheduleDone=true;
						break;
					case FAIL:
					case IO_EXCEPTION:
						cloudScheduleRetries++;
						setCloudScheduleDefault();
						break;
					default:
						break;
					}
				}
			});
		}
	}

	public void checkCloudSchedule(){
		// Restarts the schedule only for qualifying models that report support, when it has not
		// yet succeeded and a full burst of three has failed. It is called at later steps (list
		// check passed, set-password login) so a temporary outage can still be recovered.
		if(MainApplication.environment.isSp2101wV3(apModePage.getLoginData().basic.model) && apModePage.getLoginData().properties.supportCloudSchedule == 1 && !cloudScheduleDone && cloudScheduleRetries >= 3){
			cloudScheduleRetries=0;
			setCloudScheduleDefault();
		}
	}


	private void requestDeviceList(){
		// State 14 marks the cloud device-list check. Its reply is handled by onDeviceListResult.
		apModePage.setState(14);
	    new CloudApi().post(new  DeviceListRequest(CloudApi.getToken()),( json,  ex)->onDeviceListResult(json,ex) );
	}
	private void onDeviceListResult(String json,Exception e){
		AppLog.debug("RequestDeviceList ="+json);
		// Checks the account's device list. A device matching by MAC or id (ignoring case) is a
		// duplicate device, and a matching nickname is a duplicate name. A duplicate device is
		// deleted first. With no conflict the flow goes to state 15 and connects. A duplicate name
		// alone reopens the dialog with a toast.
		Type collectionType =new TypeToken<List<DeviceListResponse>>() {}.getType();
		String errorMessage=null;
		boolean duplicatedName=false;
		boolean duplicatedDevice=false;
		if(json!=null&&e==null){
			List<DeviceListResponse> requestListData=JsonUtil.fromJsonWithStringAdapter(json, collectionType);
			DeviceInfo duplicateDevice=null;
			if (requestListData != null && requestListData.size() >= 1)
			{
				// Only the first element of the response is read.
				DeviceListResponse data=requestListData.get(0);
				List<DeviceInfo> deviceBeans=(List) data.getDevices();
				if (deviceBeans != null)
				{
					for (DeviceInfo target : deviceBeans)
					{
						// When several entries match, the last match becomes duplicateDevice.
						if (targetDevice.getMac().equalsIgnoreCase(target.getMac()) || targetDevice.getDevId().equalsIgnoreCase(target.getDevId()))
						{
							duplicatedDevice=true;
							duplicateDevice=target;
						}
						if (targetDevice.getNickname().equalsIgnoreCase(target.getNickname()))
						{
							duplicatedName=true;
							errorMessage=getResources().getString(R.string.result_device_name_in_use);
						}
					}
				}
			}

			AppLog.debug("RequestDeviceList  duplicatedName=" + duplicatedName + ",duplicatedDevice=" + duplicatedDevice);
			// The delete request removes the old entry by id. dupName is true only when the
			// matched entry has a different nickname and some entry already uses the new one.
			// Example: old entry 'Lamp' with the same MAC, another entry 'Desk', new name 'Desk'
			// gives delete, then reopen the name dialog.
			if(duplicatedDevice){
				DeviceBase device=new DeviceBase(targetDevice.getDevId());
				ArrayList<DeviceBase> dels=new ArrayList<>();
				dels.add(device);
				DeviceListChangeRequest delete=new DeviceListChangeRequest(CloudApi.getToken(),  null, dels, "plug");
				boolean dupName=false;
				if (duplicateDevice.getNickname().equals(targetDevice.getNickname())) dupName=false;
				else
				{
					if (duplicatedName) dupName=true;
				}
				requestDelete(delete,dupName);
			}
			// With no conflict, the name and password become the device's 'set' request and state
			// 15 begins. The connect reply continues in onConnectCallback.
			if (!duplicatedName && !duplicatedDevice)
			{
				errorMessage=null;
				deviceSetupInfo=new BasicConfig();
				deviceSetupInfo.setPassword(targetDevice.getPassword());
				deviceSetupInfo.setName(targetDevice.getNickname());
				deviceSetupInfo.extra = targetDevice;
				apModePage.setState(15);
				connectToDevice();
				checkCloudSchedule();
			}

		}else{
			// On a request failure, it retries while inside the window: without internet it asks
			// the user first, otherwise it retries at once. Past the window, the result page shows
			// failure 203.
			if (lastActionTime + timeoutMillis > System.currentTimeMillis())
			{
				if (!WifiUtils.isNetworkConnected(getActivity()))
				{
					showRestoreDialogOnUi(( dialog,  which)->onDeviceListRetry(dialog,which));
				}
				else
				{
					requestDeviceList();
				}
			}
			else
			{
				showSetupFailed();
			}
		}
		// Runs for a duplicate name without a duplicate device. The dialog is cancelled and
		// reopened on the UI thread so another name can be entered, and a toast explains why.
		if(errorMessage!=null&&!duplicatedDevice){
			waitingPage.hideAsync();
			loginDialog.cancel();
			if(!duplicatedName){
				AppLog.debug("query fai showQuery_Result_fail" );
				showSetupFailed();
			}else{
				getActivity().runOnUiThread(  () ->reopenLoginDialog());
			}
			MainToast.getInstance().postToast(getActivity().getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
		}
	}

	/**
	 * Dialog confirmation starts a new window, then repeats the list request and the schedule
	 * check.
	 */
	private void onDeviceListRetry(DialogInterface dialog,int which){
		lastActionTime = System.currentTimeMillis();
		requestDeviceList();
		checkCloudSchedule();
	}

	private void reopenLoginDialog(){
		showLoginProgress(targetDevice);
	}



	/**
	 * Deletes the old cloud entry. duplicatedName decides whether the next step asks for a new
	 * name or connects to the device.
	 */
	private void requestDelete(DeviceListChangeRequest delete,boolean duplicatedName){
		new CloudApi().post(delete,(  json,  ex)   ->onDeleteResult(duplicatedName,delete,json,ex));
	}
	private void onDeleteResult(boolean duplicatedName,DeviceListChangeRequest delete,String delResult,Exception exDel){
		AppLog.debug("requestDelete result=" + delResult);
		String deleteMessage=null;
		Type StatusDeleteType=new TypeToken<List<TokenResponse>>()
		{}.getType();
		// Success needs at least one element whose status is 'ok' (ignoring case). Any other
		// status fails setup without a retry. No parsed list is handled like a network failure and
		// retried inside the window.
		List<TokenResponse> deleteRequests=JsonUtil.fromJsonWithStringAdapter(delResult, StatusDeleteType);
		if (deleteRequests != null)
		{
			if (deleteRequests.size() >= 1 && deleteRequests.get(0).getStatus().equalsIgnoreCase("ok"))
			{
				// With a name conflict still open, the user is asked again. Otherwise it proceeds
				// as the no-conflict path of onDeviceListResult does.
				if (duplicatedName)
				{
					getActivity().runOnUiThread(  ()-> reopenLoginAfterDelete());
				}
				else
				{
					deviceSetupInfo = new BasicConfig();
					deviceSetupInfo.setPassword(targetDevice.getPassword());
					deviceSetupInfo.setName(targetDevice.getNickname());
					deviceSetupInfo.extra = targetDevice;
					apModePage.setState(15);
					connectToDevice();
				}
				// Removes the first local record with the same DUID, makes the registerPush call
				// with that record's stored username and password, and informs the main activity
				// through the delete.dev broadcast.
				List<com.garmetra.edismart.common.db.DeviceData> mDataBase=DatabaseManager.getInstance().getAllDevices();
				for (int i=0; i < mDataBase.size(); i++)
				{
					if (mDataBase.get(i).getDuid().equals(targetDevice.getDevId()))
					{
						DatabaseManager.getInstance().removeDevice(mDataBase.get(i));
						CloudClient epns=new CloudClient(getActivity());
						epns.registerPush("EPNS", targetDevice.getDevId(), mDataBase.get(i).getUsername(), mDataBase.get(i).getPassword());
						break;
					}
				}
				Intent intent=new Intent();
				intent.putExtra("DUID", targetDevice.getDevId());
				intent.setAction("com.garmetra.edilife.mainactivity.callback.action.delete.dev");
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
			}
			else
			{
				deleteMessage=getResources().getString(R.string.m_setup_failed);
			}
		}else{
			if (lastActionTime + timeoutMillis > System.currentTimeMillis())
			{
				if (!WifiUtils.isNetworkConnected(getActivity()))
				{
					showRestoreDialogOnUi(( dialog,  which)->onDeleteRetry(delete,duplicatedName,dialog,which));
				}
				else
				{
					requestDelete(delete,duplicatedName);
				}
			}
			else
			{
				showSetupFailed();
			}
		}
		if(deleteMessage!=null){
			waitingPage.hideAsync();
			AppLog.debug("query fai RESULT_QUERY_RESULT_FAILED" );
			showSetupFailed();
		}
	}

	private void reopenLoginAfterDelete(){
		showLoginProgress(targetDevice);
	}
	private void onDeleteRetry(DeviceListChangeRequest delete,boolean duplicatedName,DialogInterface dialog,int which){
		lastActionTime=System.currentTimeMillis();
		requestDelete(delete, duplicatedName);
	}

	/**
	 * The retry broadcast sets state 12 and rejoins the device Wi-Fi with argument false, as the
	 * automatic reconnects do; starting the flow passes true.
	 */
	private void onApModeRetry(){
		AppLog.debug("onReceivedAPModeRetry");
		apModePage.setState(12);
		waitingPage.showMessage(null);
		apModePage.connectToDeviceWifi(false);
	}

	/**
	 * The ap.scan.retry broadcast also sets state 12, but returns to the scan page instead of
	 * reconnecting.
	 */
	private void onApModeBack(){
		AppLog.debug(  "onReceivedAPModBack");
		apModePage.setState(12);
		backToApScanLater();
	}

	/**
	 * requested.result 0 shows a denial toast, and 1 resumes the camera check on the list page. A
	 * missing extra reads as -1 and is ignored.
	 */
	private void onCameraRequested(Intent intent){
		Bundle bundle  = intent.getExtras();
		if (bundle != null)
		{
			int result = bundle.getInt("requested.result", -1);
			switch (result)
			{
			case 0:
				MainToast.getInstance().postToast(getActivity().getApplicationContext(), "Permission denied", Toast.LENGTH_LONG);
				break;
			case 1:
				Class clsCurr =  pageFlipper.getCurrentView().getClass();
				if (clsCurr.equals(AddDevicePage.class)){
					AddDevicePage page = (AddDevicePage) pageFlipper.getCurrentView();
					page.checkCameraAndNext();
				}
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Entry point for SDK replies: nJob selects the handler, nReturn is the outcome (0 is treated
	 * as success everywhere below), and bpData holds nDataSize bytes of payload. Job 90 passes
	 * only in AP mode at state 4. Other jobs go to the AP-mode or manual-add handler by setupStep.
	 * Replies for other steps, or before addDevicePage exists, are dropped.
	 */
	public void onDeviceCallback(String strDUID,int nJob,int nCustomID,byte[] bpData,int nDataSize,int nReturn){
		if(addDevicePage==null)return;
		if( nJob == 90){
			if(SETUP_APMODE==setupStep.get()&&apModePage.getState()==4) {
				onApModeCallback(strDUID, nJob, nCustomID, bpData, nDataSize, nReturn);
			}
		}else{
			if(SETUP_APMODE==setupStep.get()) onApModeCallback(strDUID, nJob, nCustomID, bpData, nDataSize, nReturn);
			else if(SETUP_MANUALLYADD==setupStep.get()) onManualAddCallback(strDUID, nJob, nCustomID, bpData, nDataSize, nReturn);
		}
	}
	public void onManualAddCallback(final String strDUID,final int nJob,final int nCustomID,final byte[] bpData,final int nDataSize,final int nReturn){
		ManuallyAddScanPage pageManuallyScan;
		Class clsCurr;
		// Acts only on replies for the DUID of the manual scan page still in the flipper. Job 1
		// replies lead to loginDevice, job 10 replies carry login data, job 11 with custom id 1
		// follows the change-default setup, and job 2 reports errors on the input pages.
		pageManuallyScan=(ManuallyAddScanPage) findChildByClass(ManuallyAddScanPage.class);

		if (pageManuallyScan != null&&pageManuallyScan.getDUID().equals(strDUID))
		{
			if (nJob == 1)
			{
				clsCurr=pageFlipper.getCurrentView().getClass();
				if (ManuallyAddScanPage.class == clsCurr)
				{
					// -21 is accepted like 0 here and in onConnectCallback. Any payload is parsed
					// as tunnel info before logging in.
					if (nReturn == 0 || nReturn == -21)
					{
						waitingPage.showMessage(null);
						if (nDataSize > 0)
						{
							app.net.json.DeviceInfo data=(app.net.json.DeviceInfo) JsonCodec.parseObject(new String(bpData, 0, nDataSize),app.net.json.DeviceInfo.class);
							pageManuallyScan.setTunnel(data);
						}
						pageManuallyScan.loginDevice("GARMETRA", pageManuallyScan.getUsername(), pageManuallyScan.getPassword(), "/edilife.cgi");
					}
					else
					{
						waitingPage.hideAsync();
						pageManuallyScan.showConnectFailed();
					}

				}
			}
			else if (nJob == 10)
			{
				clsCurr=pageFlipper.getCurrentView().getClass();
				if (ManuallyAddScanPage.class == clsCurr)
				{
					waitingPage.hideAsync();
					if (nReturn == 0)
					{
						DeviceData data=(DeviceData) JsonCodec.parseCommandObject(new String(bpData, 0, nDataSize),DeviceData.class);
						addDevicePage.setLoginData(data);
						// If the device still uses the fixed default login, the change-default
						// page is forced before saving. Otherwise the device is saved with the
						// entered credentials and the add screen closes.
						if (pageManuallyScan.getUsername().equals("admin") && pageManuallyScan.getPassword().equals("1234"))
						{
							showChangeDefaultPageLater();
						}
						else
						{
							LifeManager.getInstance().disconnect( new Device(strDUID).toJson());
							addDevicePage.saveDevice(data, pageManuallyScan.getDUID(), pageManuallyScan.getUsername(), pageManuallyScan.getPassword());
							sendLeaveAddBroadcast();
						}
					}
					else
					{
						LifeManager.getInstance().disconnect( new Device(strDUID).toJson());
						// -30 is shown as a wrong password, both here and in the AP-mode login
						// paths.
						if (nReturn == -30) pageManuallyScan.showIncorrectPassword();
						else pageManuallyScan.showLoginFailed();
					}
				}
			}
			else if (nJob == 11 && nCustomID == 1)
			{
				clsCurr=pageFlipper.getCurrentView().getClass();
				if (ChangeDefaultPage.class == clsCurr)
				{
					waitingPage.hideAsync();
					ChangeDefaultPage page=(ChangeDefaultPage) pageFlipper.getCurrentView();
					if (nReturn == 0)
					{
						// A result code other than 1 is only logged. The device is still saved
						// with the name and password from the page.
						DeviceData data=addDevicePage.getLoginData();
						int nResult=JsonCodec.parseCommandResultCode(new String(bpData, 0, nDataSize));
						if (nResult != 1) Log.e("Manually Add", "Failed to change default settings");
						LifeManager.getInstance().disconnect( new Device(strDUID).toJson());
						data.basic.name=page.getDeviceName();
						addDevicePage.saveDevice(data, strDUID, "admin", page.getPassword());
						sendLeaveAddBroadcast();
					}
					else if (nReturn == -20)
					{
						page.showConnectError();
					}
					else
					{
						Log.e("Manually Add", "Failed to change default settings=" + nReturn);
					}
				}
			}
			else if (nJob == 2)
			{
				clsCurr=pageFlipper.getCurrentView().getClass();
				if (ManuallyAddPage.class == clsCurr)
				{
					// Only -20 is acted on, ending the wait with an error on the current page.
					if (nReturn == -20)
					{
						waitingPage.hideAsync();
						pageManuallyScan.showLoginFailed();
					}
				}
				else
				{
					clsCurr=pageFlipper.getCurrentView().getClass();
					if (ChangeDefaultPage.class == clsCurr)
					{
						if (nReturn == -20)
						{
							waitingPage.hideAsync();
							ChangeDefaultPage page=(ChangeDefaultPage) pageFlipper.getCurrentView();
							page.showConnectError();
						}
					}
				}
			}
		}
	}
	public void onApModeCallback(final String strDUID,final int nJob,final int nCustomID,final byte[] bpData,final int nDataSize,final int nReturn){
		// Routes AP-mode replies. Jobs 90/92 go to the search handler, 1 to connect, 10 to login
		// and 2 to disconnect. Job 11 is split by nCustomID 1 to 6 into the change-default,
		// site-survey, time-setup, last-result, Wi-Fi-setup and Wi-Fi-result handlers.
		if (nJob == 90 || nJob == 92)
		{
			onWifiSearchResult(bpData, nDataSize);
		}
		else if (nJob == 1)
		{
			onConnectCallback(strDUID, bpData, nDataSize, nReturn);
		}
		else if (nJob == 10)
		{
			onLoginCallback(strDUID, bpData, nDataSize, nReturn);
		}
		else if (nJob == 2)
		{
			onDisconnectCallback(strDUID, nCustomID, bpData, nDataSize, nReturn);
		}
		else if (nJob == 11)
		{
			if (nCustomID == 1)
			{
				onChangeDefaultCallback(strDUID, nReturn);
			}
			else if (nCustomID == 2)
			{
				onSiteSurveyCallback(strDUID, nCustomID, bpData, nDataSize, nReturn);
			}
			else if (nCustomID == 3)
			{
				onSetupTimeCallback(strDUID, nCustomID, bpData, nDataSize, nReturn);
			}
			else if (nCustomID == 4)
			{
				onLastResultCallback(strDUID, nCustomID, bpData, nDataSize, nReturn);
			}
			else if (nCustomID == 5)
			{
				onSetupWifiCallback(strDUID, nCustomID, bpData, nDataSize, nReturn);
			}
			else if (nCustomID == 6)
			{
				onWifiResultCallback(strDUID, nCustomID, bpData, nDataSize, nReturn);
			}
		}
	}

	/**
	 * Adds the device to the account's cloud list. It is reached from state 17 in onLoginCallback
	 * after the reboot login succeeds.
	 */
	private void requestAddDevice(DeviceListChangeRequest requestAddDelete){
		new CloudApi().post(requestAddDelete,( json,  ex)->onAddDeviceResult(requestAddDelete,json,ex) );
	}
	private void onAddDeviceResult(DeviceListChangeRequest requestAddDelete,String result,Exception ex){
		AppLog.debug("requestAdd result="+result);
		String addMessage = null;
		boolean duplicateDevice=false;
		if (result != null&&ex==null)
		{
			Type StatusRequestType=new TypeToken<List<TokenResponse>>()
			{}.getType();
			List<TokenResponse> statusRequests=JsonUtil.fromJsonWithStringAdapter(result, StatusRequestType);
			// Status 'ok' gives result 0 and the result page, whose bar then presses Done by
			// itself after 2 s. A message containing 'device' gives result 202, a toast and the
			// result page. Anything else marks setup failed.
			if (statusRequests != null && statusRequests.size() >= 1 && statusRequests.get(0).getStatus().equalsIgnoreCase("ok"))
			{
				apModePage.setResult(0);
				showResultPageLater(apModePage.getDevType(), apModePage.getResult());
				waitingPage.hideAsync();
			}
			else
			{
				if (statusRequests != null && statusRequests.size() >= 1 && statusRequests.get(0).getMessage().contains("device"))
				{
					AppLog.debug("setCloud duplicate");
					apModePage.setResult(202);
					addMessage=getResources().getString(R.string.duplicated_device);
					duplicateDevice=true;
				}
				else
				{
					addMessage=getResources().getString(R.string.m_setup_failed);
					AppLog.debug("setCloud fail");
				}
			}
			if(addMessage!=null){
				loginDialog.cancel();
				waitingPage.hideAsync();
				MainToast.getInstance().postToast(getActivity().getApplicationContext(), addMessage, Toast.LENGTH_LONG);
				if(duplicateDevice ) showResultPageLater(apModePage.getDevType(), apModePage.getResult());
				else{
					AppLog.debug("setup fail RESULT_QUERY_RESULT_FAILED" );
					showSetupFailed();
				}
			}
		}else{
			// With no reply, the same window-and-network retry applies as for the list and delete
			// requests.
			if (lastActionTime + timeoutMillis > System.currentTimeMillis())
			{
				if (!WifiUtils.isNetworkConnected(getActivity()))
				{
					showRestoreDialogOnUi(  ( dialog,  which)->retryAddDevice(requestAddDelete,dialog,which));
				}
				else
				{
					requestAddDevice(requestAddDelete);
				}
			}
			else
			{
				showSetupFailed();
			}
		}
	}

	private void retryAddDevice(DeviceListChangeRequest requestAddDelete,DialogInterface dialog,int which){
		lastActionTime=System.currentTimeMillis();
		requestAddDevice(requestAddDelete);
	}

	private void onWifiSearchResult(final byte[] bpData,final int nDataSize){
		AppLog.debug("callback_WiFiAdd_Search nDataSize="+nDataSize);
		// Search replies are wanted only in state 4, so later or stray replies are ignored.
		if (apModePage == null || apModePage.getState() != 4) return;
		String search=new String(bpData, 0, nDataSize);
		SearchResultParser sp=new SearchResultParser();
		List<SearchResult> lst=sp.parseSearchResults(search);
		AppLog.debug("search="+search+",lst size="+(lst==null?"null":lst.size()));
		// Exactly one device found lets the flow continue. None found searches again. More than
		// one aborts and restores Wi-Fi.
		if (lst.size() == 1)
		{
			SearchResult data=lst.get(0);
			int nProtoVer=0;
			try
			{
				// An unparsable protocol version stays 0, which also means no DUID is stored.
				nProtoVer=Integer.parseInt( data.protocolVersion);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			apModePage.setDevProtocolVer(nProtoVer);
			apModePage.setDevMacAddr( data.macAddress);
			// Only protocol version 50000 provides the DUID; otherwise it is cleared.
			// onConnectCallback, onDisconnectCallback and onLoginCallback then return early, since
			// they require a non-null DUID.
			if (nProtoVer == 50000 )
			{
				apModePage.setDevUID( data.uid);
			}
			else
			{
				apModePage.setDevUID(null);
			}
			try
			{
				String ver= data.fwVersion;
				// Version parsing example, "v2.10b": the 'v' is dropped, "2.10b" fails the
				// [0-9.]{1,10} match, so the last character is cut (regionEnd is the full length),
				// giving "2.10" and 2.1. A version that still cannot be parsed throws, is caught,
				// and the flow goes on to connectByLan.
				if (ver.charAt(0) == 'v' || ver.charAt(0) == 'V') ver=ver.substring(1);
				Pattern ptn=Pattern.compile("[0-9\\.]{1,10}");
				Matcher m=ptn.matcher(ver);
				if (!m.matches())
				{
					ver=ver.substring(0, m.regionEnd() - 1);
				}
				float version=Float.parseFloat(ver);
				AppLog.debug("search smart login strFWVer="+data.fwVersion+",version="+version);
				String model= data.model;

				// Below 3.0, unless the model passes the prefix-and-V3 check, the upgrade prompt
				// replaces the LAN connection. A V2 suffix makes the prompt mandatory, with no
				// 'no' button.
				if (version < 3.0)
				{
					if (!model.startsWith("SP-2101W") || !model.endsWith("V3"))
					{
						waitingPage.hideAsync();
						AppLog.debug("uploadFW model=" + model + ",search type=" + apModePage.getSearchType());
						firmwareSearchData=data;
						if (model.endsWith("V2")) showUpgradeFwDialog(true);
						else showUpgradeFwDialog(false);
						return;
					}
				}
			}
			catch (Exception ee)
			{
				ee.printStackTrace();
			}
			apModePage.connectByLan( "GARMETRA");
		}
		else if (lst.size() == 0)
		{
			// With nothing found, the search repeats while the count is below 2 (from 0, two more
			// searches). Then search type 1 falls back to type 0 with a fresh count, and after
			// that Wi-Fi is restored.
			int nSearch=apModePage.getSearchTime();
			if (nSearch < 2)
			{
				apModePage.setSearchTime(++nSearch);
				apModePage.search2();
			}
			else
			{
				if (apModePage.getSearchType() == 1)
				{
					apModePage.setSearchTime(0);
					apModePage.setSearchType(0);
					apModePage.search2();
				}
				else
				{
					apModePage.setSearchTime(0);
					apModePage.restoreWifi();
					Log.e("AP Mode", "Search error");
				}
			}
		}
		else
		{
			apModePage.setSearchTime(0);
			apModePage.restoreWifi();
			Log.e("AP Mode", "AP Search too much");
		}

	}

	/**
	 * Marks failure with result 203 on the result page. The backadd broadcast later checks 203 to
	 * close the device session and restore Wi-Fi.
	 */
	private void showSetupFailed(){
		apModePage.setResult(203);
		showResultPageLater(apModePage.getDevType(), apModePage.getResult());
		if (loginDialog != null && loginDialog.isShowing())
		{
			loginDialog.cancel();
		}
		waitingPage.hideAsync();
	}

	private void onConnectCallback(final String strDUID,final byte[] bpData,final int nDataSize,final int nReturn){
		// Handles connect replies for the current DUID only. State 2 (firmware upgrade) ignores
		// them, and below state 5 nothing happens.
		if (apModePage == null || apModePage.getDevUID() == null || !apModePage.getDevUID().equals(strDUID)) return;
		if (apModePage.getState() == 2)
		{
			AppLog.debug("connect STATE_FW_UPGRADE return...............................");
			return;
		}
		AppLog.debug("connect getState ="+apModePage.getState());
		if (apModePage.getState() >= 5)
		{
			// A failure in states 15/16 (cloud connect after Wi-Fi setup) retries inside the
			// window. With internet it reconnects automatically up to three times and then asks;
			// without internet it asks first.
			if (nReturn != 0 && nReturn != -21)
			{
				if (apModePage.getState() == 15 || apModePage.getState() == 16)
				{
	                if (lastActionTime + timeoutMillis > System.currentTimeMillis())
	                {
	                    AppLog.debug("connecting fail ,retry again");
	                    if (!WifiUtils.isNetworkConnected(getActivity()))
	                    {
	                        showRestoreDialogOnUi(( dialog,  which)->onRetryConnectOk(dialog,which));
	                    }
	                    else
	                    {
	                        if (connectRetryCount < 3)
	                        {
	                            apModePage.disconnectDevice();
	                            connectToDevice();
	                            connectRetryCount++;
	                        }
	                        else
	                        {
	                            connectRetryCount=0;
	                            showRestoreDialogOnUi( ( dialog,  which)->onRetryConnectTimeout(dialog,which));
	                        }
	                    }
	                }
	                else
	                {
	                    showSetupFailed();
	                }
					return;
				}
				// State 10 rejoins the device Wi-Fi directly. Other failures wait 10 s; then, on
				// the device Wi-Fi, -24 restores Wi-Fi and other codes retry over LAN.
				if (apModePage.getState() == 10)
				{
					apModePage.connectToDeviceWifi(false);
					return;
				}
				sleepTenSeconds();
				if (apModePage.isConnectedToDevWifi())
				{
					if (nReturn == -24)
					{
						apModePage.restoreWifi();
						AppLog.debug("AP Mode callback_WiFi Add_Connect=" + nReturn);
					}
					else
					{
						apModePage.connectByLan("GARMETRA");
					}
				}
				else
				{
					// Off the device Wi-Fi, it restores only below state 13. From 13 on, the
					// success path has already restored Wi-Fi, so the failure is only logged.
					if (apModePage.getState() < 13)
					{
						apModePage.restoreWifi();
						AppLog.debug("AP Mode_WiFiAdd_Connect2=" + nReturn);
					}
					else
					{
						AppLog.debug("AP Mode_WiFiAdd_Connect3=" + nReturn);
					}
				}
			}
			else if (apModePage.getState() != 15 && apModePage.getState() != 16)
			{
				// Success outside states 15/16 continues the local session with the login request.
				apModePage.sendLoginCgi("GARMETRA", "/edilife.cgi");
			}
			else if (apModePage.getState() == 15)
			{
				// Connect success in state 15 logs in with the fixed default credentials, carrying
				// the 'set' request with the new name and password. Its reply reaches
				// onLoginCallback state 15.
				DeviceInfo devices=deviceSetupInfo.extra;
				String strJSON=JsonCodec.toJson(new CredentialDevice(devices.getDevId(),"admin","1234", "/edilife.cgi"));
				String strJSONData=JsonCodec.toRequestJson("GARMETRA", devices.getDevId(), devices.getMac(), "set", deviceSetupInfo);
				AppLog.debug("APmode login setPassord");
				LifeManager.getInstance().login(strJSON, strJSONData);
				checkCloudSchedule();
			}
			else
			{
				// Connect success in state 16 logs in with the new password and sends the 'do'
				// reboot request, as rebootDevice does.
				RebootConfig rebootData=new RebootConfig();
				DeviceInfo devices=deviceSetupInfo.extra;
				String strJSON=JsonCodec.toJson(new CredentialDevice(devices.getDevId(),"admin",devices.getPassword(), "/edilife.cgi"));
				String strJSONData=JsonCodec.toRequestJson("GARMETRA", deviceSetupInfo.extra.getDevId(), deviceSetupInfo.extra.getMac(), "do", rebootData);
				AppLog.debug("APmode login setReboot="+strJSONData);
				LifeManager.getInstance().login(strJSON, strJSONData);
			}
		}
	}

	/**
	 * Both dialog confirmations reset the window, drop the session and reconnect.
	 */
	private void onRetryConnectOk(DialogInterface dialog,int which){
		lastActionTime=System.currentTimeMillis();
		apModePage.disconnectDevice();
		connectToDevice();
	}
	private void onRetryConnectTimeout(DialogInterface dialog,int which){
		lastActionTime=System.currentTimeMillis();
		apModePage.disconnectDevice();
		connectToDevice();
	}

	private void onDisconnectCallback(final String strDUID,final int nCustomID,final byte[] bpData,final int nDataSize,final int nReturn){
		if (apModePage == null || apModePage.getDevUID() == null || !apModePage.getDevUID().equals(strDUID)) return;
		// Acts only below state 13. From state 11, a -20 or -25 is passed to onWifiResultCallback
		// as a failed result query. From state 6, any non-zero code waits 10 s and then reconnects
		// over LAN, or rejoins the device Wi-Fi.
		if (apModePage.getState() < 13)
		{
			if (apModePage.getState() >= 11)
			{
				if (nReturn == -20 || nReturn == -25)
				{
					onWifiResultCallback(strDUID, nCustomID, bpData, nDataSize, nReturn);
				}
				else Log.e("AP Mode", "callback_WiFiAdd_Disconnect=" + nReturn);
			}
			else if (apModePage.getState() >= 6)
			{
				if (nReturn != 0)
				{
					sleepTenSeconds();
					if (apModePage.isConnectedToDevWifi()) apModePage.connectByLan("GARMETRA");
					else apModePage.connectToDeviceWifi(false);
				}
			}
		}
	}

	private void onLoginCallback(final String strDUID,final byte[] bpData,final int nDataSize,final int nReturn)
	{	DeviceConfig data;
		// Login replies are handled by state: 6 is the first login, 15 the set-password login and
		// 16 the reboot login. For other states the current page decides. State 6 and most
		// outcomes of 15 and 16 return before the page checks.
		if (apModePage == null || apModePage.getDevUID() == null || !apModePage.getDevUID().equals(strDUID)) return;
		Class clsCurr=null;
		AppLog.debug("AP mode login state="+apModePage.getState()+",current page="+pageFlipper.getCurrentView().getClass().getSimpleName());
		if (apModePage.getState() == 6)
		{
			if (nReturn == 0)
			{
				// The login data is kept only if it parsed with a basic section; then the set
				// request is sent.
				data=(DeviceConfig) JsonCodec.parseCommandObject(new String(bpData, 0, nDataSize),DeviceConfig.class);
				if (data != null && data.basic != null) apModePage.setLoginData(data);
				apModePage.sendSetCgi("GARMETRA", "/edilife.cgi");
			}
			else
			{
				sleepTenSeconds();
				if (apModePage.isConnectedToDevWifi())
				{
					apModePage.disconnectDevice();
					apModePage.restoreWifi();
					Log.e("AP Mode", "callbackLogin 1st login=" + nReturn);
				}
				else
				{
					apModePage.connectToDeviceWifi(false);
				}
			}
			return;
		}
		else if(apModePage.getState() == 15)
		{
			if (nReturn == 0)
			{
				// The set-password login succeeded. rebootDevice moves to state 16 and logs in
				// again with the new password.
				rebootDevice();
				return;
			}
			else
			{
				// On -30, the login is retried with the new password instead of the default, still
				// carrying the set request.
				if (nReturn == -30 && apModePage.getState() == 15)
				{

					DeviceInfo devices=deviceSetupInfo.extra;
					String strJSON=JsonCodec.toJson(new CredentialDevice(devices.getDevId(),"admin", devices.getPassword(), "/edilife.cgi"));
					String strJSONData=JsonCodec.toRequestJson("GARMETRA", devices.getDevId(), devices.getMac(), "set", deviceSetupInfo);
					AppLog.debug("APmode login Error Pass setPassord");
					LifeManager.getInstance().login(strJSON, strJSONData);
					checkCloudSchedule();
					return;
				}
				else
				{
					// On the home SSID but without internet, it reconnects at once. Otherwise it
					// asks the user to check the connection.
					if(WifiUtils.isConnectedToSsid(getActivity(),apModePage.getRestoreSSID())&&!WifiUtils.isNetworkConnected(getActivity())){
						apModePage.disconnectDevice();
						connectToDevice();
					}else{
						AppLog.debug("STATE_SET_PASSWORD showWifiManualRestoreDialog");
						showRestoreDialogOnUi((dialog,which)->onRetryLoginOk(dialog,which));
					}
				}
			}
		}else if(apModePage.getState()== 16)
		{
			// The reboot login succeeded. The flow enters state 17, closes the dialog and the
			// device session, then adds the device to the cloud list.
			if (nReturn == 0)
			{
				if(loginDialog!=null&&loginDialog.isShowing()){
					loginDialog.cancel();
				}
				apModePage.setState(17);
				ArrayList<DeviceInfo> adds=new ArrayList<>();
				adds.add(deviceSetupInfo.extra);
				DeviceListChangeRequest requestAddDelete=new DeviceListChangeRequest(CloudApi.getToken(),  (ArrayList) adds, null, "plug");
				apModePage.disconnectDevice();
				requestAddDevice(requestAddDelete);
			}
			else
			{
				if (lastActionTime + timeoutMillis > System.currentTimeMillis())
				{
					if (!WifiUtils.isNetworkConnected(getActivity()))
					{
						showRestoreDialogOnUi(( dialog,  which)->onRetryLoginTimeout(dialog,which));
					}
					else
					{
						apModePage.disconnectDevice();
						connectToDevice();
					}
				}
				else
				{
					showSetupFailed();
				}
				return;
			}
		}
		clsCurr=pageFlipper.getCurrentView().getClass();

		// On the login page: 0 continues with the set request, -30 shows a wrong password, -20/-25
		// retry over LAN after 10 s, and other codes close the session.
		if (APMode_LoginPage.class == clsCurr)
		{
			if (apModePage.getState() >= 6)
			{
				if (nReturn == 0)
				{
					data=(DeviceConfig) JsonCodec.parseCommandObject(new String(bpData, 0, nDataSize),DeviceConfig.class);
					apModePage.setLoginData(data);
					apModePage.sendSetCgi("GARMETRA", "/edilife.cgi");
				}
				else if (nReturn == -30)
				{
					waitingPage.hideAsync();
					APMode_LoginPage page=(APMode_LoginPage) pageFlipper.getCurrentView();
					page.showIncorrectPassword();
				}
				else
				{
					sleepTenSeconds();
					if (apModePage.isConnectedToDevWifi())
					{
						if (nReturn == -20 || nReturn == -25)
						{
							apModePage.connectByLan("GARMETRA");
						}
						else
						{
							apModePage.disconnectDevice();
							apModePage.restoreWifi();
							Log.e("AP Mode", "callbackLogin login=" + nReturn);
						}
					}
					else
					{
						apModePage.connectToDeviceWifi(false);
					}
				}
			}
		}
		else if (apModePage.getState() >= 7 && pageFlipper.getCurrentView().getClass() == AddDevicePage.class)
		{
			if (nReturn == 0)
			{
				data=(DeviceConfig) JsonCodec.parseCommandObject(new String(bpData, 0, nDataSize), DeviceConfig.class);
				apModePage.setLoginData(data);
				apModePage.sendSetCgi("GARMETRA", "/edilife.cgi");
			}
			else if (nReturn == -30)
			{
				waitingPage.hideAsync();
				APMode_ChangeDefaultPage page=(APMode_ChangeDefaultPage) pageFlipper.getCurrentView();
				page.showLoginError();

			}
			else
			{
				sleepTenSeconds();
				if (apModePage.isConnectedToDevWifi())
				{
					if (nReturn == -20 || nReturn == -25)
					{
						apModePage.connectByLan("GARMETRA");
					}
					else
					{
						apModePage.disconnectDevice();
						apModePage.restoreWifi();
						AppLog.debug("AddFragment callbackLogin changedefault=" + nReturn);
					}
				}
				else
				{
					apModePage.connectToDeviceWifi(false);
				}
			}
		}
		else if (apModePage.getState() >= 6 && apModePage.getState() != 15)
		{
			if (apModePage.getState() == 6)
			{
				if (nReturn == 0)
				{
					data=(DeviceConfig) JsonCodec.parseCommandObject(new String(bpData, 0, nDataSize),DeviceConfig.class);
					apModePage.setLoginData(data);
					AppLog.debug("STATE_LOGIN type="+apModePage.getSearchType());
					waitingPage.hideAsync();
				}
				else if (nReturn == -30)
				{
					waitingPage.hideAsync();
					getActivity().runOnUiThread( () -> showIncorrectLoginToast() );
				}
				else
				{
					sleepTenSeconds();
					if (apModePage.isConnectedToDevWifi())
					{
						apModePage.disconnectDevice();
						apModePage.restoreWifi();
						Log.e("AP Mode", "callbackLogin 1st login=" + nReturn);
					}
					else
					{
						apModePage.connectToDeviceWifi(false);
					}
				}
			}
			else
			{
				if (nReturn == 0)
				{
					data=(DeviceConfig) JsonCodec.parseCommandObject(new String(bpData, 0, nDataSize),DeviceConfig.class);
					if (data != null) apModePage.setLoginData(data);
					// After a successful login, states 8, 9 and 12 resend the set, do and get
					// requests. State 10 resends the Wi-Fi setup, rebuilt from the pages still in
					// the flipper, and state 11 queries the result.
					if (apModePage.getState() == 8)
					{
						apModePage.sendSetCgi("GARMETRA", "/edilife.cgi");
					}
					else if (apModePage.getState() == 9)
					{
						apModePage.sendDoCgi("GARMETRA", "/edilife.cgi");
					}
					else if (apModePage.getState() == 12)
					{
						apModePage.sendGetCgi("GARMETRA", "/edilife.cgi");
					}

					else if (apModePage.getState() == 10)
					{
						WifiSurveyResponse.SurveyEntry dataSel=apModePage.getSelectedData();
						APMode_HiddenSSIDPage pageHidden;
						// The IP page is optional. Without it, the flag argument is 0 and no IP
						// fields are sent.
						APMode_IPPage pageIP=(APMode_IPPage) findChildByClass(APMode_IPPage.class);
						APMode_WiFiPasswordPage pagePwd;
						if (dataSel.channel != -1 && dataSel.signalStrength != -1)
						{
							if (dataSel.encryption.toUpperCase().equals("NONE"))
							{
								if (pageIP == null)
									apModePage.setupSelectedWifi("GARMETRA", "/edilife.cgi", 1, null, 0, null, null, null, null);
								else
									apModePage.setupSelectedWifi("GARMETRA", "/edilife.cgi", 1, null, 1, pageIP.getIPAddr(), pageIP.getMask(), pageIP.getGateway(), pageIP.getDNS());

							}
							else
							{
								pagePwd=(APMode_WiFiPasswordPage) findChildByClass(APMode_WiFiPasswordPage.class);
								if (pagePwd != null)
								{
									if (pageIP == null)
										apModePage.setupSelectedWifi("GARMETRA", "/edilife.cgi", pagePwd.getWEPKeyIndex(), pagePwd.getPassword(), 0, null, null, null, null);
									else
										apModePage.setupSelectedWifi("GARMETRA", "/edilife.cgi", pagePwd.getWEPKeyIndex(), pagePwd.getPassword(), 1, pageIP.getIPAddr(), pageIP.getMask(), pageIP.getGateway(), pageIP.getDNS());

								}
								else
								{
									apModePage.disconnectDevice();
									apModePage.restoreWifi();
									Log.e("AP Mode", "callbackLogin password");
								}
							}
						}
						else
						{
							pageHidden=(APMode_HiddenSSIDPage) findChildByClass(APMode_HiddenSSIDPage.class);
							if (pageHidden != null)
							{
								if (pageIP == null)
									apModePage.setupWifi("GARMETRA", "/edilife.cgi", pageHidden.getSSID(), null, null, pageHidden.getChannel(), pageHidden.getAuth(), pageHidden.getEncry(), pageHidden.getWEPKeyIndex(), pageHidden.getPassword(), 0, null, null, null, null);
								else
									apModePage.setupWifi("GARMETRA", "/edilife.cgi", pageHidden.getSSID(), null, null, pageHidden.getChannel(), pageHidden.getAuth(), pageHidden.getEncry(), pageHidden.getWEPKeyIndex(), pageHidden.getPassword(), 1, pageIP.getIPAddr(), pageIP.getMask(), pageIP.getGateway(), pageIP.getDNS());

							}
							else
							{
								apModePage.disconnectDevice();
								apModePage.restoreWifi();
								Log.e("AP Mode", "callbackLogin hidden ssid");
							}
						}
					}
					else if (apModePage.getState() == 11)
					{
						AppLog.debug("api_GetWiFiSetupResult");
						apModePage.sendQueryCgi("GARMETRA", "/edilife.cgi");
					}
					else
					{
						apModePage.getState();
					}
				}
				else
				{
					// From state 10, -20 reconnects at once without the 10 s wait.
					if (apModePage.getState() >= 10 && nReturn == -20)
					{
						if (apModePage.isConnectedToDevWifi())
							apModePage.connectByLan("GARMETRA");
						else
							apModePage.connectToDeviceWifi(false);
					}
					else
					{
						sleepTenSeconds();
						if (apModePage.isConnectedToDevWifi())
						{
							apModePage.disconnectDevice();
							apModePage.restoreWifi();
							Log.e("AP Mode", "callbackLogin=" + nReturn);
						}
						else
						{
							apModePage.connectToDeviceWifi(false);
						}
					}
				}
			}

		}

	}

	private void onRetryLoginOk(DialogInterface dialog,int which){
		lastActionTime=System.currentTimeMillis();
		apModePage.disconnectDevice();
		connectToDevice();
	}
	private void onRetryLoginTimeout(DialogInterface dialog,int which){
		lastActionTime=System.currentTimeMillis();
		apModePage.disconnectDevice();
		connectToDevice();
	}

	private void showIncorrectLoginToast()
	{
		Toast aToast=Toast.makeText(getActivity().getApplication(), R.string.m_incorrect_login, Toast.LENGTH_SHORT);
		aToast.setGravity(Gravity.CENTER, 0, 0);
		aToast.show();
		setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
		setButtonState(editButton, -1, View.GONE, false);
		setButtonState(rightButton, R.drawable.m_top_refresh, View.VISIBLE, true);
	}

	/**
	 * Enters state 16 and logs in with the new password, carrying a 'do' request with
	 * RebootConfig. The reply reaches onLoginCallback state 16.
	 */
	private void rebootDevice(){
		apModePage.setState(16);
		RebootConfig rebootData=new RebootConfig();
		DeviceInfo devices=deviceSetupInfo.extra;
		String strJSON=JsonCodec.toJson(new CredentialDevice(devices.getDevId(),"admin",devices.getPassword(), "/edilife.cgi"));
		String strJSONData=JsonCodec.toRequestJson("GARMETRA", deviceSetupInfo.extra.getDevId(), deviceSetupInfo.extra.getMac(), "do", rebootData);
		AppLog.debug("APmode login set="+strJSONData);
		LifeManager.getInstance().login(strJSON, strJSONData);
	}

	/**
	 * isV2toV3 omits the negative button. The 'ask.upgrade' tag routes the answer to
	 * AddDialogCallback.
	 */
	private void showUpgradeFwDialog(boolean isV2toV3)
	{
		upgradeAsked=false;
		DialogBuilder builder=new DialogBuilder().setCallback(dialogCallback).setPositiveButton(R.string.m_yes).setCancelable(false).setMessage(R.string.m_ask_upgrade_fw);
		if (!isV2toV3) builder.setNegativeButton(R.string.m_no);
		builder.show(getFragmentManager(), "ask.upgrade");
	}

	private void onChangeDefaultCallback(String strDUID,int nReturn){
		Class clsCurr;
		// Change-default replies act only on the list page from state 6. Success waits 5 s and
		// logs in again. Failures follow the usual 10 s wait, then reconnect or restore.
		if (apModePage == null || !apModePage.getDevUID().equals(strDUID)) return;
		clsCurr=pageFlipper.getCurrentView().getClass();
		if (AddDevicePage.class == clsCurr)
		{
			if (apModePage != null && apModePage.getState() >= 6)
			{
				if (nReturn != 0)
				{
					sleepTenSeconds();
					if (apModePage.isConnectedToDevWifi())
					{
						if (nReturn == -20 || nReturn == -25)
						{
							apModePage.connectByLan("GARMETRA");
						}
						else
						{
							apModePage.disconnectDevice();
							apModePage.restoreWifi();
							Log.e("AP Mode", "callbackChangeDefault=" + nReturn);
						}
					}
					else
					{
						apModePage.connectToDeviceWifi(false);
					}
				}
				else
				{
					try
					{
						Thread.sleep(5 * 1000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					apModePage.sendLoginCgi("GARMETRA", "/edilife.cgi");
				}

			}

		}
	}

	private void onSetupTimeCallback(String strDUID,int nCustomID,byte[] bpData,int nDataSize,int nReturn){
		if (apModePage == null || !apModePage.getDevUID().equals(strDUID)) return;

		// From state 8, a successful time setup moves to the scan page, reusing it when it is
		// already stacked. A result code other than 1 is only logged.
		if (apModePage.getState() >= 8)
		{
			if (nReturn == 0)
			{
				int nResult=JsonCodec.parseCommandResultCode(new String(bpData, 0, nDataSize));
				if (nResult != 1) Log.e("AP Mode", "Failed to setup time");
				waitingPage.hideAsync();
				navigateToApScan();
			}
			else
			{
				sleepTenSeconds();
				if (apModePage.isConnectedToDevWifi())
				{
					if (nReturn == -20 || nReturn == -25)
					{
						apModePage.connectByLan("GARMETRA");
					}
					else
					{
						apModePage.disconnectDevice();
						apModePage.restoreWifi();
						Log.e("AP Mode", "callbackAPModeSetupTime=" + nReturn);
					}
				}
				else
				{
					apModePage.connectToDeviceWifi(false);
				}
			}
		}
	}
	private void onLastResultCallback(String strDUID,int nCustomID,byte[] bpData,int nDataSize,int nReturn){
		if (apModePage == null || !apModePage.getDevUID().equals(strDUID)) return;
		AppLog.debug("callback_WiFiAdd_LastResult state="+apModePage.getState());
		// Last-result replies from state 12 use the same 'wifi.settings.result' parsing as
		// onWifiResultCallback. They act only on the result or password page: 0 leads to
		// registration (state 13), 2 shows result 2, 4 returns to the password page, and 6 opens
		// the IP page.
		if (apModePage.getState() >= 12)
		{
			if (nReturn == 0)
			{
				String json=new String(bpData, 0, nDataSize);
				int result=-1;
				// index > 0 is required, so a key at position 0 is ignored. When the number cannot
				// be parsed, the result stays -1 and nothing happens.
				int index=json.indexOf("wifi.settings.result");
				if (index > 0)
				{
					String datasub=json.substring(index);
					try
					{
						result=Integer.parseInt(datasub.substring(datasub.indexOf(":") + 1, datasub.indexOf("}")).trim());
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				AppLog.debug("callback_WiFiAdd_LastResult APModeWiFiResultData result ="+result+",getCurrentView Class()="+pageFlipper.getCurrentView().getClass().getSimpleName());
				if(result>=0){
					apModePage.setLastResult(result);
					if (pageFlipper.getCurrentView().getClass().equals(APMode_ResultPage.class) || pageFlipper.getCurrentView().getClass().equals(APMode_WiFiPasswordPage.class))
					{
						switch (apModePage.getLastResult())
						{
							case 0:
								AppLog.debug("LAST RESULT_OK--------------------------------------------->");
								apModePage.setState(13);
								apModePage.disconnectDevice();
								apModePage.restoreWifi();

								break;
							case 2:
								apModePage.setResult(2);
								waitingPage.hideAsync();
								showResultPageLater(apModePage.getDevType(), apModePage.getResult());

								break;
							case 4:
								backToWifiPasswordPage();
								setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
								setButtonState(editButton, -1, View.INVISIBLE, false);
								setButtonState(rightButton, R.drawable.m_done, View.VISIBLE, true);
								break;
							case 6:
								showIpPageLater();
								break;
							default:
								break;
						}
					}
					waitingPage.hideAsync();
				}

			}
			else
			{
				handleApSetupError(nReturn);
			}
		}
	}

	private void onSiteSurveyCallback(String strDUID,int nCustomID,byte[] bpData,int nDataSize,int nReturn){
		if (apModePage == null || !apModePage.getDevUID().equals(strDUID)) return;
		Class clsCurr;
		clsCurr=pageFlipper.getCurrentView().getClass();
		// Survey replies fill the scan page. Models starting with "IC" get a snapshot, others a
		// drawn preview, and the refresh button is re-enabled.
		if (APMode_ScanPage.class == clsCurr)
		{
			APMode_ScanPage page=(APMode_ScanPage) pageFlipper.getCurrentView();
			if (nReturn == 0)
			{
				waitingPage.hideAsync();
				WifiSurveyResponse data=(WifiSurveyResponse) JsonCodec.parseCommandObject(new String(bpData, 0, nDataSize),WifiSurveyResponse.class);
				page.updateSurvey(data);
				if (page.getLoginData().basic.model.indexOf("IC") == 0) page.getSnapshot();
				else page.drawPreview();
				setButtonState(rightButton, R.drawable.m_top_refresh, View.VISIBLE, true);
			}
			else
			{
				sleepTenSeconds();
				if (apModePage.isConnectedToDevWifi())
				{
					if (nReturn == -20 || nReturn == -25)
					{
						apModePage.connectByLan("GARMETRA");
					}
					else
					{
						apModePage.disconnectDevice();
						apModePage.restoreWifi();
						Log.e("AP Mode", "callbackAPModeSiteSurvey=" + nReturn);
					}
				}
				else
				{
					apModePage.connectToDeviceWifi(false);
				}
			}
		}
	}

	private void onSetupWifiCallback(String strDUID,int nCustomID,byte[] bpData,int nDataSize,int nReturn){
		if (apModePage == null || !apModePage.getDevUID().equals(strDUID)){
			Log.e("AP Mode", "callbackAPModeSetupWiFi DUID error");
			return;
		}
		// From state 10, result code 1 moves to state 11 and starts waitForWifiSetup on a new
		// thread. Other codes end the session.
		if (apModePage.getState() >= 10)
		{
			if (nReturn == 0)
			{
				int nResult=JsonCodec.parseCommandResultCode(new String(bpData, 0, nDataSize));
				if (nResult == 1)
				{
					apModePage.setState(11);
					new Thread(()->waitForWifiSetup()).start();
				}
				else
				{
					apModePage.disconnectDevice();
					apModePage.restoreWifi();
					Log.e("AP Mode", "callbackAPModeSetupWiFi Result fail");
				}
			}
			else
			{
				handleApSetupError(nReturn);
			}
		}
		else
		{
			Log.e("AP Mode", "callbackAPModeSetupWiFi error");
		}
	}

	/**
	 * Static and run on its own thread, it works through the static apModePage. The checks fall at
	 * about 0, 2 and 4 s, and the third 2 s sleep reaches nStart + 6000, which ends the loop. A
	 * dropped device Wi-Fi rejoins it and skips the query.
	 */
	private static void waitForWifiSetup(){
		long nStart;
		nStart=System.currentTimeMillis();
		// poll the device Wi-Fi connection for a few seconds before querying the setup result
		while (true)
		{
			if (!apModePage.isConnectedToDevWifi())
			{
				apModePage.connectToDeviceWifi(false);
				return;
			}
			try
			{
				Thread.sleep(2000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			if (nStart + 6 * 1000 <= System.currentTimeMillis()) break;
		}
		if (apModePage.getState() >= 10) apModePage.sendQueryCgi("GARMETRA", "/edilife.cgi");

	}
	private void handleApSetupError(int nReturn){
		// Shared error path for Wi-Fi setup and last result. After 10 s, -20 retries over LAN. -25
		// does too, after an extra 10 s for two model families (the 20 s in the log text is the
		// sum). Other codes end the session, and off the device Wi-Fi it rejoins.
		sleepTenSeconds();
		if (apModePage.isConnectedToDevWifi())
		{
			if (nReturn == -20) apModePage.connectByLan("GARMETRA");
			else if (nReturn == -25)
			{
				if (apModePage.getLoginData().basic.model.contains("SP-2110W") || apModePage.getLoginData().basic.model.contains("SP-2101W_V3"))
				{
					AppLog.debug("Setup Wifi IMEOUT Sleep 20s");
					try
					{
						Thread.sleep(10000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				AppLog.debug("Setup Wifi IMEOUT api_Connect_LAN");
				apModePage.connectByLan("GARMETRA");
			}
			else
			{
				apModePage.disconnectDevice();
				apModePage.restoreWifi();
				Log.e("AP Mode", "callbackAPModeSetupWiFi=" + nReturn);
			}
		}
		else
		{
			apModePage.connectToDeviceWifi(false);
		}
	}

	private void onWifiResultCallback(String strDUID,int nCustomID,byte[] bpData,int nDataSize,int nReturn){
		if (apModePage == null || !apModePage.getDevUID().equals(strDUID)){
			Log.e("AP Mode", "callback_WiFiAdd_Result DUID error");
			return;
		}

		// Polls the Wi-Fi setup result from state 11 on. Earlier states only log an error.
		if (apModePage.getState() >= 11)
		{
			if (nReturn == 0)
			{
				String json=new String(bpData, 0, nDataSize);
				int result=-1;
				int index=json.indexOf("wifi.settings.result");
				// Example: payload {"wifi.settings.result": 4} gives index 1; the text between the
				// first ':' and the first '}' of the rest is " 4", trimmed to 4.
				if (index > 0)
				{
					String datasub=json.substring(index);
					try
					{
						result=Integer.parseInt(datasub.substring(datasub.indexOf(":") + 1, datasub.indexOf("}")).trim());
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				AppLog.debug("callback_WiFiAdd_Result =" + result);
				// With FeatureFlags.enabled, the raw result is shown as a toast posted to the
				// view.
				if (FeatureFlags.enabled && result != -1 && result != 100)
				{
					int toastResult=result;
					getView().post(  ()-> showResultToast(toastResult));
				}
				if (result != -1 && result != 100)
				{
					// For models whose name contains one particular tag, result 2 is queried again
					// after 1 s, until retryCount reaches 15.
					if ((retryCount < 15) && apModePage.getLoginData().basic.model.contains("SP-2101W_V3") && result == 2)
					{
						new Timer(true).schedule(new TimerTask()
						{
							@Override
							public void run()
							{
								apModePage.sendQueryCgi("GARMETRA", "/edilife.cgi");
							}
						}, result != -1 ? 1000 : 0);
						retryCount++;
					}
					else if (result == 0)
					{
						// 0 hands over to registration: state 13 is set, and leaving the device
						// Wi-Fi triggers onWifiRestoreAction.
						AppLog.debug("RESULT_OK--------------------------------------------->");
						apModePage.setState(13);
						apModePage.disconnectDevice();
						apModePage.restoreWifi();
					}
					else if (result == 2)
					{
						apModePage.setResult(2);
						waitingPage.hideAsync();
						showResultPageLater(apModePage.getDevType(), apModePage.getResult());
					}
					else if (result == 4)
					{
						AppLog.debug("RESULT_PASSWORD_ERROR--------------------------------------------->");
						onPasswordError();
					}
					else if (result == 6)
					{
						waitingPage.hideAsync();
						apModePage.setState(9);
						apModePage.getSelectedData().encryption.equals("WEP");
						apModePage.setResult(6);
						showResultPageLater(apModePage.getDevType(), apModePage.getResult());
					}
					else
					{
						Log.e("AP Mode", "callback_WiFiAdd_Result unknown ");
					}
				}
				else
				{
					// -1 (unparsed) and 100 are queried again: 100 after 1000 ms, -1 at once,
					// since the delay is 0 only when result is -1.
					new Timer(true).schedule(new TimerTask()
					{
						@Override
						public void run()
						{
							apModePage.sendQueryCgi("GARMETRA", "/edilife.cgi");
						}
					}, result != -1 ? 1000 : 0);
					retryCount++;
				}
			}
			else
			{
				// -5 waits 10 s (20 s for one model family), then queries again after 1 s if still
				// on the device Wi-Fi, or rejoins it.
				if (nReturn == -5)
				{
					sleepTenSeconds();
					if (apModePage.getLoginData().basic.model.contains("SP-2110W"))
					{
						try
						{
							Thread.sleep(10000);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					if (apModePage.isConnectedToDevWifi())
					{
						new Timer(true).schedule(new TimerTask()
						{
							@Override
							public void run()
							{
								apModePage.sendQueryCgi("GARMETRA", "/edilife.cgi");
							}
						}, 1000);
					}
					else
					{
						apModePage.connectToDeviceWifi(false);
					}
				}
				else
				{
					sleepTenSeconds();
					Log.e("AP Mode", "callbackAPModeWiFiResult=" + nReturn);
					if (apModePage.isConnectedToDevWifi())
					{
						if (nReturn == -20) apModePage.connectByLan("GARMETRA");
						else if (nReturn == -25)
						{
							if (apModePage.getLoginData().basic.model.equalsIgnoreCase("SP-2110W"))
							{
								try
								{
									Thread.sleep(10000);
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}
							}
							apModePage.connectByLan("GARMETRA");
						}
						else
						{
							apModePage.disconnectDevice();
							apModePage.restoreWifi();
						}
					}
					else
					{
						apModePage.connectToDeviceWifi(false);
					}
				}
			}
		}
		else
		{
			Log.e("AP Mode", "callback_WiFiAdd_Result error");
		}
	}

	private void showResultToast(int result)
	{
		Toast.makeText(getContext(), "Result="+result, Toast.LENGTH_LONG).show();
	}

	private void onPasswordError()
	{
		// Shows result 4 on the result page. State 9 makes a later successful login resend the
		// 'do' request.
		waitingPage.hideAsync();
		apModePage.setResult(4);
		apModePage.setState(9);
		showResultPageLater(apModePage.getDevType(), apModePage.getResult());
	}

	public void updateBarsAfterBack()
	{
		// Runs when a backward slide ends. It sets the bar for the page now shown, then trims the
		// stack.
		View view=pageFlipper.getCurrentView();
		if (view == null)
		{
			return;
		}
		Class clsCurr;
		clsCurr=pageFlipper.getCurrentView().getClass();
		if (AddDevicePage.class == clsCurr)
		{
			setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
			setButtonState(editButton, -1, View.GONE, false);
			setButtonState(rightButton, R.drawable.m_top_refresh, manualAddEnabled ? View.VISIBLE : View.GONE, true);
			titleText.setText(getResources().getText(R.string.m_add_device));
		}
		else
		{
			clsCurr=pageFlipper.getCurrentView().getClass();
			if (APMode_ScanPage.class == clsCurr)
			{
				// With no list page in the stack, there is nothing to go back to, so Back is
				// hidden.
				if (findChildByClass(AddDevicePage.class) == null)
				{
					leftButton.setVisibility(View.INVISIBLE);
					editButton.setVisibility(View.INVISIBLE);
				}
				else
				{
					setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
					editButton.setVisibility(View.INVISIBLE);
				}
				setButtonState(rightButton, R.drawable.m_top_refresh, View.VISIBLE, true);
				APMode_ScanPage page=(APMode_ScanPage) view;
				if (page.getLoginData().basic.model.indexOf("IC") == 0) page.getSnapshot();

			}
			else
			{
				clsCurr=pageFlipper.getCurrentView().getClass();
				if (APMode_WiFiPasswordPage.class == clsCurr)
				{
					setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
					setButtonState(editButton, -1, View.INVISIBLE, false);
					setButtonState(rightButton, R.drawable.m_done, View.VISIBLE, true);
				}
				else
				{
					if (view.getClass().equals(Gateway_ScanPage.class))
					{
						setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
						setButtonState(editButton, -1, View.INVISIBLE, false);
						setButtonState(rightButton, -1, View.INVISIBLE, false);
                        Gateway_ScanPage gatewayScanPage=(Gateway_ScanPage) view;
						gatewayScanPage.startScan();
						gatewayScanPage.restartScan(1000);
					}
				}
			}
		}
		// Removes every child after the first one whose class matches the current page. Example:
		// [list, scan, password] showing scan. Index 0 differs, index 1 matches (nCurIdx 1), then
		// index 2 is removed and getChildAt(2) is null, so the loop ends.
		int nIdx=0;
		int nCurIdx=-1;
		while (pageFlipper.getChildAt(nIdx) != null)
		{
			if (nCurIdx >= 0)
			{
				pageFlipper.removeViewAt(nIdx);
			}
			else if (pageFlipper.getCurrentView().getClass() == pageFlipper.getChildAt(nIdx).getClass())
			{
				nCurIdx=nIdx;
				nIdx++;
			}
			else
			{
				nIdx++;
			}

		}
	}

	private void showAddDevice()
	{
		int result;
		// startWifiScan result 1 greys refresh and shows the overlay until wifiScanReceiver sees
		// results. Result 2 posts the Wi-Fi-disabled toast. Other values do nothing here.
		if (addDevicePage == null)
		{
			setupStep.set(SETUP_INIT);
			addDevicePage=new AddDevicePage(pageFlipper.getContext(), setupStep);
		}
		result=addDevicePage.startWifiScan();
		if (result == 1)
		{
			setButtonState(rightButton, R.drawable.m_top_refresh_gray, View.VISIBLE, false);
			waitingPage.showMessage(null);
		}
		else if (result == 2) waitingPage.post( ()-> openWifiSettings());
	}

	private void openWifiSettings(){
		WifiUtils.showWifiDisabledToast(getActivity());
	}

	public void updateBarsAfterNext()
	{
		// Runs when a forward slide ends. It sets the title, buttons and focus for the page now
		// shown, and most branches re-enable the buttons that showNextPage disabled.
		View view=pageFlipper.getCurrentView();
		if (view == null)
		{
			return;
		}
		Class clsCurr;
		clsCurr=pageFlipper.getCurrentView().getClass();
		if (InputMacLastDigitPage.class == clsCurr)
		{
			titleText.setText(getResources().getText(R.string.m_add_device));
			setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
			setButtonState(editButton, -1, View.INVISIBLE, false);
			setButtonState(rightButton, -1, View.INVISIBLE, false);
		}
		else
		{
			clsCurr=pageFlipper.getCurrentView().getClass();
			if (ManuallyAddScanPage.class == clsCurr)
			{
				titleText.setText(getResources().getText(R.string.m_add_manually));
				setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
				setButtonState(editButton, -1, View.INVISIBLE, false);
				setButtonState(rightButton, -1, View.INVISIBLE, false);
			}
			else
			{
				clsCurr=pageFlipper.getCurrentView().getClass();
				if (LANLoginPage.class == clsCurr || ManuallyAddPage.class == clsCurr || ChangeDefaultPage.class == clsCurr)
				{
					setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
					setButtonState(editButton, -1, View.INVISIBLE, false);
					setButtonState(rightButton, R.drawable.m_done, View.VISIBLE, true);
					clsCurr=pageFlipper.getCurrentView().getClass();
					if (LANLoginPage.class == clsCurr) titleText.setText(getResources().getText(R.string.m_add_device));
					else
					{
						clsCurr=pageFlipper.getCurrentView().getClass();
						if (ManuallyAddPage.class == clsCurr)
						{
							titleText.setText(getResources().getText(R.string.m_add_manually));
							ManuallyAddPage page=(ManuallyAddPage) view;
							page.requestFocusOn(null);
						}
						else
						{
							clsCurr=pageFlipper.getCurrentView().getClass();
							if (ChangeDefaultPage.class == clsCurr)
							{
								ChangeDefaultPage page=(ChangeDefaultPage) view;
								// ChangeDefaultPage is prefilled with the device's current name
								// from the login data, when that data exists.
								DeviceData data=addDevicePage.getLoginData();
								if (data != null) page.setDeviceName(data.basic.name);
							}
						}
					}
				}
				else
				{
					clsCurr=pageFlipper.getCurrentView().getClass();
					if (APMode_ChangeDefaultPage.class == clsCurr)
					{
						setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
						setButtonState(editButton, -1, View.INVISIBLE, false);
						setButtonState(rightButton, R.drawable.m_next, View.VISIBLE, true);
						APMode_ChangeDefaultPage page=(APMode_ChangeDefaultPage) view;
						// Models starting with "IC" fetch a snapshot instead of drawing the page
						// background.
						if (apModePage.getLoginData().basic.model.indexOf("IC") == 0) apModePage.getSnapshot();
						else page.drawBackground();
						page.requestFocusLater(null);
					}
					else
					{
						clsCurr=pageFlipper.getCurrentView().getClass();
						if (APMode_LoginPage.class == clsCurr)
						{
							setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
							setButtonState(editButton, -1, View.INVISIBLE, false);
							setButtonState(rightButton, R.drawable.m_next, View.VISIBLE, true);
							APMode_LoginPage page=(APMode_LoginPage) view;
							page.focusLater(null);
						}
						else
						{
							clsCurr=pageFlipper.getCurrentView().getClass();
							if (APMode_ScanPage.class == clsCurr)
							{
								titleText.setText(getResources().getText(R.string.m_add_device));
								setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
								setButtonState(editButton, -1, View.INVISIBLE, false);
								setButtonState(rightButton, R.drawable.m_top_refresh, View.VISIBLE, true);
								APMode_ScanPage page=(APMode_ScanPage) view;
								// Arriving at the scan page sends the 'do' request at once, with
								// the overlay shown.
								waitingPage.showMessage(null);
								page.sendDoCgi("GARMETRA", "/edilife.cgi");
							}
							else
							{
								clsCurr=pageFlipper.getCurrentView().getClass();
								if (APMode_WiFiPasswordPage.class == clsCurr)
								{
									APMode_WiFiPasswordPage page=(APMode_WiFiPasswordPage) view;
									setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
									setButtonState(editButton, -1, View.INVISIBLE, false);
									setButtonState(rightButton, R.drawable.m_next, View.VISIBLE, true);
									page.focusLater(null);

								}
								else
								{
									clsCurr=pageFlipper.getCurrentView().getClass();
									if (APMode_HiddenSSIDPage.class == clsCurr)
									{
										APMode_HiddenSSIDPage page=(APMode_HiddenSSIDPage) view;
										setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
										setButtonState(editButton, -1, View.INVISIBLE, false);
										setButtonState(rightButton, R.drawable.m_next, View.VISIBLE, true);
										page.requestFocusLater(null);
									}
									else
									{
										clsCurr=pageFlipper.getCurrentView().getClass();
										if (APMode_IPPage.class == clsCurr)
										{
											APMode_IPPage page=(APMode_IPPage) view;
											setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
											setButtonState(editButton, -1, View.INVISIBLE, false);
											setButtonState(rightButton, R.drawable.m_next, View.VISIBLE, true);
											page.focusLater(null);
										}
										else
										{
											clsCurr=pageFlipper.getCurrentView().getClass();
											if (APMode_ResultPage.class == clsCurr)
											{
												// Results 0 and 2 can only be finished with Done.
												// Result 0 presses it automatically after 2000 ms
												// through onResultNextDelay, which leaves the screen
												// through handleNextClick. Other results allow Back
												// only.
												if (apModePage.getResult() == 0 || apModePage.getResult() == 2)
												{
													setButtonState(leftButton, -1, View.INVISIBLE, false);
													setButtonState(editButton, -1, View.INVISIBLE, false);
													setButtonState(rightButton, R.drawable.m_done, View.VISIBLE, true);
													if (apModePage.getResult() == 0)
													{
														pageFlipper.postDelayed( ()-> onResultNextDelay(),2000);
													}
												}
												else
												{
													setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
													setButtonState(editButton, -1, View.INVISIBLE, false);
													setButtonState(rightButton, -1, View.INVISIBLE, false);
												}
											}else if(view.getClass()==Gateway_ScanPage.class){
                                                setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
                                                setButtonState(editButton, -1, View.INVISIBLE, false);
                                                setButtonState(rightButton, -1, View.INVISIBLE, false);
                                            }
											else if(view.getClass()==Gateway_CheckPage.class){
											    setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
                                                setButtonState(editButton, -1, View.INVISIBLE, false);
                                                setButtonState(rightButton, R.drawable.m_done, View.INVISIBLE, true);
                                            }
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

    private void onResultNextDelay(){
        handleNextClick();
    }
	/**
	 * Blocks the calling thread for 10 s. An interrupt is only printed, so the wait can end early.
	 */
	private void sleepTenSeconds(){
        try
        {
            Thread.sleep(10 * 1000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Posts to the button so callers on any thread can use it. -1 for nResId or nVisibility keeps
	 * the current value, but the enabled flag is always set. Being posted, it runs after anything
	 * already queued for that view.
	 */
	private void setButtonState(ImageButton btn,int nResId,int nVisibility,boolean bEnabled){
		btn.post( () -> setButtonStateNow(nResId, btn, nVisibility, bEnabled) );
	}

	private static void setButtonStateNow(int nResId, ImageButton btn,
										  int nVisibility, boolean bEnabled) {
		if(nResId!=-1){
			btn.setImageResource(nResId);
		}
		if(nVisibility!=-1){
			btn.setVisibility(nVisibility);
		}
		btn.setEnabled(bEnabled);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns the first child whose class is exactly clsFind (subclasses do not match), or null.
	 */
	private View findChildByClass(Class<?> clsFind){
		int index;
		for (index=0; index < pageFlipper.getChildCount(); index++)
		{
			if (clsFind == pageFlipper.getChildAt(index).getClass()) return pageFlipper.getChildAt(index);
		}
		return null;
	}

	private void resetPages(){
		// Leaves the flipper holding only a new AddDevicePage, and replaces the static apModePage
		// with a new one in state 0.
		pageFlipper.removeAllViews();
		setupStep.set(SETUP_INIT);
		addDevicePage=new AddDevicePage(pageFlipper.getContext(), setupStep);
		// INIT is set again after the constructor, which received the same AtomicInteger.
		setupStep.set(SETUP_INIT);
		pageFlipper.addView(addDevicePage);
		apModePage=new APMode_ScanPage(pageFlipper.getContext());
		apModePage.setState(0);
		setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
		setButtonState(editButton, -1, View.GONE, false);
		setButtonState(rightButton, R.drawable.m_top_refresh, View.GONE, true);

	}

	private void showChangeDefaultPageLater(){
		pageFlipper.post(  ()-> showChangeDefaultPage());
	}

	private void showChangeDefaultPage(){
		ChangeDefaultPage page=new ChangeDefaultPage(pageFlipper.getContext(), addDevicePage.getLoginData().basic.nameMaxLen, addDevicePage.getLoginData().basic.passwordMaxLen);
		showNextPage(page, null, null);
	}

	private void showManualScanPageLater(){
		pageFlipper.post(  ()-> showManualScanPage());
	}

	private void showManualScanPage() {
	    ManuallyAddScanPage page = new ManuallyAddScanPage(pageFlipper.getContext());
	    showNextPage(page,null,null);
	    page.startScan();
    }

	private void showHiddenSsidPageLater(String devModel){
		pageFlipper.post( ()->showHiddenSsidPage(devModel) );
	}

	private void showHiddenSsidPage(String devModel){
		APMode_HiddenSSIDPage page=new APMode_HiddenSSIDPage(pageFlipper.getContext(), devModel);
		showNextPage(page, null, null);
	}

	private void showWifiPasswordPageLater(WifiSurveyResponse.SurveyEntry data){
		pageFlipper.post(   () -> showWifiPasswordPage(data));
	}

	private void showWifiPasswordPage(WifiSurveyResponse.SurveyEntry data){
		APMode_WiFiPasswordPage page=new APMode_WiFiPasswordPage(pageFlipper.getContext(), data);
		showNextPage(page, null, null);
	}

	/**
	 * Reuses the scan page through backToPage when it is already stacked. Otherwise it pushes
	 * apModePage.
	 */
	private void navigateToApScan(){
		if (findChildByClass(APMode_ScanPage.class) != null) backToPage(APMode_ScanPage.class);
		else pageFlipper.post(  () -> showApScanPage());
	}

	private void showApScanPage(){
		showNextPage(apModePage, null, null);
	}

	private void showResultPageLater(int nDevType,int nResult){
		pageFlipper.post(  () -> showResultPage(nDevType, nResult));
	}

	private void showResultPage(int nDevType,int nResult){
		APMode_ResultPage page=new APMode_ResultPage(pageFlipper.getContext());
		page.setResult(nDevType, nResult);
		showNextPage(page, null, null);
	}

	private void showIpPageLater(){
		pageFlipper.post( () -> showIpPage());
	}

	private void showIpPage(){
		APMode_IPPage page=new APMode_IPPage(pageFlipper.getContext());
		showNextPage(page, null, null);
	}

	private void showInputMacPageLater(){
		pageFlipper.post(  () -> showInputMacPage());
	}

	private void showInputMacPage(){
		InputMacLastDigitPage page=new InputMacLastDigitPage(pageFlipper.getContext());
		showNextPage(page, null, null);
	}

	private void showGatewayScanLater(){
		pageFlipper.post(  ()-> showGatewayScanPage());
	}

	private void showGatewayScanPage(){
		Gateway_ScanPage page=new Gateway_ScanPage(getActivity().getApplicationContext());
		page.setAnalysisListener(new ImageCallback()
		{
			@Override
			public void onImageReady(String text,Bitmap bitmap)
			{
				// A code is accepted only as exactly 12 hex characters; e.g. "a1b2c3d4e5f6"
				// becomes "A1B2C3D4E5F6" for the check page. Anything else retries the scan after
				// 3 s with a format toast.
				Pattern ptn=Pattern.compile("[0-9a-fA-F]{12}");
				Matcher m=ptn.matcher(text);
				if (m.matches())
				{
					page.stopScan();
					showGatewayCheckLater(text.toUpperCase());
				}
				else
				{
					AppLog.debug("show_GatewayScanPage format error s="+text);
					page.restartScan(3 * 1000);
					MainToast.getInstance().postToast(getActivity().getApplicationContext(), getString(R.string.ic_err_fromat), Toast.LENGTH_LONG);
				}

			}

			@Override
			public void onDone()
			{
				page.restartScan(3 * 1000);
			}
		});
		page.startScan();
		showNextPage(page, null, null);
	}

	private void showGatewayCheckLater(String mac){
		pageFlipper.post( ()->showGatewayCheckPage(mac) );
	}

	private void showGatewayCheckPage(String mac){
	    Gateway_CheckPage page = new Gateway_CheckPage(getActivity().getApplicationContext());
        showNextPage(page,null,null);
	    page.startCheck(mac);
    }

	private void showNextPage(View v, Animation animIn, Animation animOut)
	{
		// Off the main thread it does nothing but warn, which is why callers post through the
		// ...Later methods. By default the page slides in from the left and out to the right. The
		// out animation also plays on the visible buttons and title, and its end listener calls
		// updateBarsAfterNext.
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			Log.w("Warning", "show_next must run on main thread");
			return;
		}
		Animation aAnimIn=animIn == null ? inFromLeftAnim : animIn;
		Animation aAnimOut=animOut == null ? outToRightAnim : animOut;
		pageFlipper.setInAnimation(aAnimIn);
		pageFlipper.setOutAnimation(aAnimOut);
		pageFlipper.addView(v);
		pageFlipper.showNext();

		// The buttons stay disabled during the slide, so taps are ignored until
		// updateBarsAfterNext sets them again.
		leftButton.setEnabled(false);
		editButton.setEnabled(false);
		rightButton.setEnabled(false);
		if (leftButton.getVisibility() == View.VISIBLE) leftButton.startAnimation(aAnimOut);
		if (editButton.getVisibility() == View.VISIBLE) editButton.startAnimation(aAnimOut);
		if (rightButton.getVisibility() == View.VISIBLE) rightButton.startAnimation(aAnimOut);
		if (titleText.getVisibility() == View.VISIBLE) titleText.startAnimation(aAnimOut);
	}

	private void sendLeaveAddBroadcast(){
		Intent intent = new Intent();
		intent.setAction("com.garmetra.edilife.mainactivity.callback.action.leave.add");
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}

	/**
	 * The step returns to INIT before unwinding, so callbacks that arrive in the meantime see no
	 * active flow.
	 */
	private void resetToAddDevicePage(){
		setupStep.set(AddDeviceFragment.SETUP_INIT);
		backToPage(AddDevicePage.class);
	}

	private void backToApScanLater(){
		pageFlipper.post(  ()->backToApScan());
	}
	private void backToApScan(){
		backToPage(APMode_ScanPage.class);
	}

	private int backToWifiPasswordPage(){
		return backToPage(APMode_WiFiPasswordPage.class);
	}

	private int backToPage(Class<?> clsTo){
		// Finds the last child of the target class and a child of the current page's class, then
		// (posted) removes the pages between them and slides back. It returns -1 and does nothing
		// if either is missing. The current index is only recorded in the else branch, so being on
		// a page of the target class also returns -1.
		int nIdx;
		AppLog.debug("back_2Page " + clsTo.getSimpleName());
		int nCurrIdx, nBackIdx;
		nCurrIdx=nBackIdx=-1;
		for (nIdx=0; nIdx < pageFlipper.getChildCount(); nIdx++)
		{
			if (clsTo == pageFlipper.getChildAt(nIdx).getClass()) nBackIdx=nIdx;
			else if (pageFlipper.getCurrentView().getClass() == pageFlipper.getChildAt(nIdx).getClass()) nCurrIdx=nIdx;
		}
		if (nCurrIdx == -1 || nBackIdx == -1) return -1;
		int fnCurrIdx=nCurrIdx;
		int nDeleteIdx=nBackIdx + 1;
		pageFlipper.post(  ()->removePagesBetween(nDeleteIdx, fnCurrIdx) );
		return nCurrIdx;
	}

	/**
	 * Removes fnCurrIdx - nDeleteIdx views, each at nDeleteIdx because later children shift down.
	 * Example: [list, scan, password, IP] showing IP, going back to scan, gives nDeleteIdx 2 and
	 * fnCurrIdx 3. One removal drops the password page, and showPrevious then returns to the scan
	 * page.
	 */
	private void removePagesBetween(int nDeleteIdx,int fnCurrIdx){
		for (int index=nDeleteIdx; index < fnCurrIdx; index++) pageFlipper.removeViewAt(nDeleteIdx);
		showPreviousPage(null, null);
	}

	private void showPreviousPageNow(){
		showPreviousPage(null, null);
	}
	private void showPreviousPageLater(){
		pageFlipper.post( ()->showPreviousPageNow() );
	}

	private void showPreviousPage(Animation animIn, Animation animOut){
		// Mirror of showNextPage: the page slides in from the right and out to the left, and
		// outToLeftAnim's listener calls updateBarsAfterBack.
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			Log.w("Warning", "show_Previous must run on main thread");
			return;
		}
		Animation aAnimIn=animIn == null ? inFromRightAnim : animIn;
		Animation aAnimOut=animOut == null ? outToLeftAnim : animOut;
		pageFlipper.setInAnimation(aAnimIn);
		pageFlipper.setOutAnimation(aAnimOut);
		pageFlipper.showPrevious();

		leftButton.setEnabled(false);
		editButton.setEnabled(false);
		rightButton.setEnabled(false);
		if (leftButton.getVisibility() == View.VISIBLE) leftButton.startAnimation(aAnimOut);
		if (editButton.getVisibility() == View.VISIBLE) editButton.startAnimation(aAnimOut);
		if (rightButton.getVisibility() == View.VISIBLE) rightButton.startAnimation(aAnimOut);
		if (titleText.getVisibility() == View.VISIBLE) titleText.startAnimation(aAnimOut);
	}
	private BroadcastReceiver wifiScanReceiver=new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent){
			Class clsCurr;
			// Ignored while the fragment is not visible. On the list page in SETUP_INIT, a
			// disabled refresh button marks a scan started by showAddDevice; only then is the list
			// refreshed and the button restored. Any INIT result hides the overlay.
			if (!isVisible()) return;
			if (intent.getAction().equals(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
			{
				clsCurr=pageFlipper.getCurrentView().getClass();
				if (AddDevicePage.class == clsCurr)
				{
					AppLog.debug("wifi scan end type="+setupStep.get());
					if(setupStep.get()==SETUP_INIT&&!rightButton.isEnabled()){
						addDevicePage.updateWifiItems();
						setButtonState(rightButton, R.drawable.m_top_refresh, View.VISIBLE, true);
					}
					if(setupStep.get()==SETUP_INIT)waitingPage.hideAsync();
				}
			}
		}
	};
	private BroadcastReceiver pageActionReceiver=new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Dispatches the local page actions. It ignores them while not visible, so actions
			// sent while hidden are not handled.
			if (!isVisible()) return;
			String strAction;

			strAction=intent.getAction();
			if (strAction.equals("com.garmetra.edilife.addfragment.callback.action.next"))
			{
				onNextAction(context, intent);
			}
			else if (strAction.equals("com.garmetra.edilife.addfragment.callback.action.back"))
			{
				sendLeaveAddBroadcast();
			}else if (strAction.equals("com.garmetra.edilife.addfragment.callback.action.backadd"))
			{
				// After a failed setup (203), the device session is closed and Wi-Fi restored
				// before returning to the list.
				if (apModePage.getResult() == 203)
				{
					apModePage.disconnectDevice();
					apModePage.restoreWifi();
				}
				resetToAddDevicePage();
			}
			else if (strAction.equals("com.garmetra.edilife.mainframe.callback.action.wifi.connect"))
			{
				onWifiConnectAction(context, intent);
			}
			else if (strAction.equals("com.garmetra.edilife.mainframe.callback.action.wifi_waiting"))
			{
				onWifiWaitingAction(context, intent);
			}
			else if (strAction.equals("com.garmetra.edilife.mainframe.callback.action.wifi.restore"))
			{
				onWifiRestoreAction(context, intent);
			}
			else if (strAction.equals("com.garmetra.edilife.mainframe.callback.action.retry"))
			{
				onApModeRetry();
			}
			else if (strAction.equals("com.garmetra.edilife.mainframe.callback.action.ap.scan.retry"))
			{
				onApModeBack();
			}
			else if (strAction.equals("com.garmetra.edilife.mainframe.callback.action.retry.server"))
			{
				// For retry.server before state 17, state 15 reconnects to the device through the
				// cloud domain, and other states count the retry and repeat the device-list check.
				// From 17 on, setup is marked failed.
				if (apModePage.getState() < 17)
				{
					AppLog.debug("retryAPAskServerCount="+serverRetryCount);
					if (apModePage.getState() == 15)
					{
						apModePage.disconnectDevice();
						LifeManager.getInstance().connect(new CameraDevice(targetDevice.getDevId(), "GARMETRA", LifeManager.getInstance().LIFE_CLOUD_DOMAIN, targetDevice.getMac(), "admin", "1234", 0).toJson());
					}
					else
					{
						serverRetryCount++;
						waitingPage.showMessage(null);
						requestDeviceList();
					}
				}
				else{
					showSetupFailed();
				}
			}else if(strAction.equals("camera.requested")){
				onCameraRequested(intent);
			}
		}
	};
	/**
	 * Handles upgrade-dialog answers by tag, reaching this fragment through the reference given to
	 * DialogCallback.
	 */
	final private AddDialogCallback dialogCallback=new AddDialogCallback(this);
	private void uploadFirmware(){
		// State 2 makes onConnectCallback ignore connect replies, and makes the later wifi.restore
		// show the upgrade-complete message. The image is chosen by model family and a V2 suffix.
		// Without a match it logs and returns, leaving state 2 and the overlay as they are.
		apModePage.setState(2);
		waitingPage.showMessage("Uploading file...");

		OtaManager okhttpManager=new OtaManager.Builder().setUsername("admin").setPassword("1234").setIp("192.168.20.3").setPort("10000").build();
		int fwResId=-1;
		String model=firmwareSearchData.model.toUpperCase();
		AppLog.debug("uploadFW model=" + model);
		if (model.contains("SP-1101W"))
		{
			if (model.endsWith("V2")) fwResId=R.raw.sp1101w_v2_3_00c_upg;
			else fwResId=R.raw.sp1101w_3_00c_upg;
		}
		else if (model.contains("SP-2101W"))
		{
			if (model.endsWith("V2")) fwResId=R.raw.sp2101w_v2_3_00c_upg;
			else fwResId=R.raw.sp2101w_3_00c_upg;
		}
		if (fwResId == -1)
		{
			AppLog.debug("fwResId -1");
			return;
		}
		InputStream inputStream=getResources().openRawResource(fwResId);
		final byte[] fw=PasswordGenerator.readBytes(inputStream);
		AppLog.debug("uploadFW connect fwResId="+fwResId);
		// A successful status reply leads to the upload, and a non-successful one stops here.
		// Network failures set state 1 and restore Wi-Fi, so that restore shows no error.
		okhttpManager.fetchStatus(new Callback()
		{
			@Override
			public void onFailure(@NonNull Call call,@NonNull IOException e)
			{
				if (e != null) e.printStackTrace();
				apModePage.setState(1);
				apModePage.restoreWifi();
			}

			@Override
			public void onResponse(@NonNull Call call,@NonNull final Response response) throws IOException
			{
				response.close();
				if (response.isSuccessful()) okhttpManager.uploadFirmware(fw, new Callback()
				{
					@Override
					public void onFailure(@NonNull Call call,@NonNull IOException e)
					{
						if (e != null) e.printStackTrace();
						apModePage.setState(1);
						apModePage.restoreWifi();
					}

					@Override
					public void onResponse(@NonNull Call call,@NonNull Response response) throws IOException
					{
						response.close();
						AppLog.debug("OTA Manager uploadFirmware counting");
						// The 200000 ms progress matches the wait in WifiRestoreWaitTask.
						waitingPage.startProgress(200000, "Upgrading...");
						WifiRestoreWaitTask task=new WifiRestoreWaitTask(getActivity().getApplicationContext());
						JobExecutor.getInstance().newBuilder(task)
								.setCallback( (result, error) -> onTaskDone(result, error) ).execute();
					}

					private void onTaskDone(TaskResult<Boolean> result,TaskException e){
						if (e == null)
						{
							// A true result (no connected SSID after the wait) sets state 2 and
							// sends wifi.restore to onWifiRestoreAction. False goes through the
							// normal restore in state 1. A task error does nothing.
							if (result.getValue().booleanValue())
							{
								apModePage.setState(2);
								ActionBroadcaster.create("com.garmetra.edilife.mainframe.callback.action.wifi.restore").send(getActivity().getApplicationContext());
							}
							else
							{
								apModePage.setState(1);
								apModePage.restoreWifi();
							}
						}
					}
				});
			}
		});
	}
	/**
	 * Waits 200000 ms in 500 ms sleeps, then reports true when the phone has no connected SSID.
	 * onFailure reports false.
	 */
	private static final class WifiRestoreWaitTask extends BackgroundTask<TaskResult<Boolean>>
	{
		private Context context;

		WifiRestoreWaitTask(Context context)
		{
			this.context=context;
		}

		@Override
		protected TaskResult<Boolean> doInBackground() throws Exception
		{
			long endTime=System.currentTimeMillis() + 200000;
			while (System.currentTimeMillis() <= endTime)
			{
				Thread.sleep(500L);
			}
			return new TaskResult<>(WifiUtils.getConnectedSsid(context) == null);
		}

		@Override
		protected TaskResult<Boolean> onFailure()
		{
			return new TaskResult<>(false);
		}
	}

    /**
     * Static nested class that reaches the fragment through getReference() and acts on the static
     * apModePage.
     */
    private static final  class AddDialogCallback extends DialogCallback{

        AddDialogCallback(AddDeviceFragment reference){
            super(reference);
        }

        @Override
        public void onNegative(String tag,Dialog dialog){
            super.onNegative(  tag,  dialog);
            // Declining the upgrade cancels the dialog and records the choice. The
            // 'change.edilife' dialog is simply cancelled.
            if (tag.equals("ask.upgrade"))
            {
                ((AddDeviceFragment) getReference()).upgradeAsked=true;
                dialog.cancel();
            }
            else if (tag.equals("change.edilife"))
            {
                dialog.cancel();
            }
        }

        /**
         * Tag "ask.upgrade" uploads firmware unless upgradeAsked is true, which only onNegative
         * sets. Then it shows the "change.edilife" dialog and restores Wi-Fi with state 1. The OK
         * of that second dialog finishes the activity.
         */
        @Override
        public void onPositiveClick(String tag,Dialog dialog){
            super.onPositiveClick(tag, dialog);
            if (tag.equals("ask.upgrade"))
            {
                if (((AddDeviceFragment) getReference()).upgradeAsked)
                {
                    new DialogBuilder().setCallback(this).setPositiveButton(R.string.m_ok).setMessage(R.string.m_please_use_edilfe).show(((AddDeviceFragment) getReference()).getFragmentManager(), "change.edilife");
                    apModePage.setState(1);
                    apModePage.restoreWifi();
                }
                else
                {
                    ((AddDeviceFragment) getReference()).uploadFirmware();
                }
            }
            else if (tag.equals("change.edilife"))
            {
                ((AddDeviceFragment) getReference()).getActivity().finish();
            }
        }
    }
}
