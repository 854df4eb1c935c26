/*
 * Runs the control screens for a single smart plug. It reads the device's status JSON from the
 * fragment arguments and copies that device's stored credentials into the process-wide
 * DeviceConfig singleton. It then keeps a ViewFlipper stack of pages that grows forward through
 * local broadcasts and shrinks back through the title-bar buttons. A background task opens the
 * device connection, and LifeManager delivers results to onDeviceResult: login and successful
 * custom jobs go to the job thread, while failures and disconnects become MainHandler messages
 * that reconnect and update job states. handleCustomJob and handleCustomJobError update whichever
 * page is showing and then drop the finished job. A CloudClient separately registers and
 * subscribes the device for event pushes, and cloud REST requests carry out deletion and renaming.
 */
package app.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.cloud.CloudClient;
import app.cloud.CloudEvent;
import badge.EventBadge;
import app.config.DeviceSettings;
import app.config.NameConfig;
import app.config.NotifyConfig;
import app.config.PowerSettings;
import app.config.PushConfig;
import app.config.ScheduleConfig;
import app.config.SystemConfig;
import app.config.model.EnergyHistoryConfig;
import app.data.AppDataHolder;
import app.data.AppLog;
import app.data.DeviceConfig;
import app.handler.WeakReferenceHandler;
import app.net.json.DeviceInfo;
import app.net.json.DeviceStatus;
import app.secureprefs.SecurePrefs;
import app.threading.JobRunnable;
import app.threading.ThreadTask;
import app.threads.CallbackData;
import app.threads.CallbackThread;
import app.threads.ThreadManager;
import api.model.DeviceBase;
import api.model.DeviceListChangeRequest;
import api.model.DeviceListRequest;
import api.model.DeviceListResponse;
import api.model.HubDeviceInfo;
import api.model.TokenResponse;
import schedule.client.ScheduleClient;
import smartplug.pages.PageFactory;
import app.util2.AppUtil;
import app.util2.DialogHelper;
import app.util2.EncodingHelper;
import app.util2.JsonUtil;
import app.util2.PlugJobManager;
import app.util2.ScheduleUtil;

import com.garmetra.edismart.CloudApi;
import com.garmetra.edismart.MainApplication;
import com.garmetra.edismart.R;
import com.garmetra.edismart.common.MainToast;
import com.garmetra.edismart.common.db.DatabaseManager;
import com.garmetra.edismart.common.db.DeviceData;
import com.garmetra.edismart.smartplug.page.AdvancedPage;
import com.garmetra.edismart.smartplug.page.BasePage;
import com.garmetra.edismart.smartplug.page.BudgetPage;
import com.garmetra.edismart.smartplug.page.DateTimePage;
import com.garmetra.edismart.smartplug.page.EmailNotifyPage;
import com.garmetra.edismart.smartplug.page.MeterHistoryPage;
import com.garmetra.edismart.smartplug.page.MeterInfoPage;
import com.garmetra.edismart.smartplug.page.MeterPage;
import com.garmetra.edismart.smartplug.page.OverControlPage;
import com.garmetra.edismart.smartplug.page.PlugSettingsPage;
import com.garmetra.edismart.smartplug.page.PushNotifyPage;
import com.garmetra.edismart.smartplug.page.ScheduleListPage;
import com.garmetra.edismart.smartplug.page.SchedulePage;
import com.garmetra.edismart.smartplug.page.ScheduleSettingPage;
import com.garmetra.edismart.smartplug.page.ScheduleSettingsDetailPage;
import com.garmetra.edismart.smartplug.page.TimeZonePage;
import com.garmetra.edismart.smartplug.page.UsageControlPage;
import com.garmetra.edismart.smartplug.page.WaitingPage;
import com.garmetra.edismart.smartplug.widget.CustomImageButton;
import com.garmetra.sdk.LifeManager;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One instance serves one device, identified by deviceUid. Most handlers read getCurrentView() of
 * pageFlipper without a null check, so they assume the first page was already added by
 * setupForModel.
 */
public class MainFragment2 extends Fragment{
	
	/**
	 * Navigation stack of pages. Child order is navigation order: showPage appends and moves
	 * forward, goBack shows the previous child, and removeOldViews later trims the children past
	 * the one displayed.
	 */
	public ViewFlipper pageFlipper;
	/**
	 * Holds the per-device config objects that setupDeviceFromDb creates. The same holder is
	 * handed to the job thread, and login reads its login data from it.
	 */
	protected AppDataHolder deviceController;

	private LifeListener lifeListener;
	public CloudClient cloudClient;
	
	public WaitingPage waitingPage;
	
	public TextView titleText;
	public ImageView newNotifyIcon;
	public CustomImageButton leftButton, rightButton, editButton, switchButton;

	/**
	 * Handles for the pending delayed connect and the power-status poll, kept so that each can be
	 * cancelled before a new one is scheduled.
	 */
	private ThreadTask connectTask, updateTask;
	
	/**
	 * Only inFromLeftAnim and outToLeftAnim get listeners. Because of that, forward navigation
	 * fires the onIn* callbacks and backward navigation fires the onOut* callbacks.
	 */
	public Animation inFromLeftAnim, outToLeftAnim, inFromRightAnim, outToRightAnim;
	/**
	 * Background thread that receives login payloads (callback 1) and successful custom job
	 * payloads (callback 2). It is created in setupDeviceFromDb and quit in onDestroy.
	 */
	public CallbackThread jobThread;

	/**
	 * Device id taken from the arguments JSON. Device results for any other id are dropped. Its
	 * length also decides whether cloud event calls key on the id or on the MAC.
	 */
	private String deviceUid;
	
	/**
	 * Offset that the device adds to custom job ids. onDeviceResult subtracts it before the id
	 * reaches the handlers below.
	 */
	private int uidHash;

	// Set after a password change so that the next connection failure only hides the waiting page
	private boolean suppressFailureUi = false;
	/**
	 * Becomes true only when the cloud confirms registration (code 9010 with status 200). Until
	 * then, every successful login calls registerEvents again.
	 */
	private boolean eventsRegistered = false;
	
	public MainFragment2(){
	}

	public static MainFragment2 newInstance(Bundle arguments) {
		MainFragment2 f = new MainFragment2();
		f.setArguments(arguments);

		return f;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppLog.log("MainFragment", "error", this.hashCode() + " onCreate");
		char[] cs = "GREG".toCharArray();

		// Sum of the characters; custom job ids from the device are offset by it
		int nums = 0;
		for(char c : cs) {
			nums += c;
		}
		// Worked example: 'G'+'R'+'E'+'G' = 71+82+69+71 = 293, so a device result carrying custom
		// id 294 is handled as custom job 1.
		this.uidHash = nums;

		// Passing null instead of savedInstanceState means no saved fragment state is handed to
		// the superclass.
		super.onCreate(null);
	}

	@Override
	public void onResume() {

		AppLog.log("MainFragment", "error", this.hashCode() + " onResume");
		super.onResume();
		// Installs the device callback before the connection starts below, so that the connect and
		// login results of that first attempt reach onDeviceResult.
		registerLifeListener();
		// Before the connection starts: its login, on the LifeAPI thread, registers with the client
		initCloudClient();
		// Builds the device setup and first page only while the flipper is still empty, that is,
		// on the first resume. Every resume still starts a fresh connection with no delay.
		loadSwitchData();
		registerActionReceiver();
	}

	/**
	 * Reuses a single LifeListener across resumes. onPause sets the LifeManager callback to null,
	 * so it has to be set again on each resume.
	 */
	private void registerLifeListener() {
		if (this.lifeListener == null) {
			this.lifeListener = new LifeListener(this);
		}
		LifeManager.getInstance().setLifeCallbackListener(this.lifeListener);
	}

	/**
	 * Order matters here: setupDeviceFromDb fills DeviceConfig and creates deviceController, then
	 * the login data and setupForModel read what it set. If the JSON does not parse, setup is
	 * skipped but connectDevice(0) still runs.
	 */
	private void loadSwitchData() {
		if (this.pageFlipper != null && this.pageFlipper.getChildCount() == 0) {
			Bundle bundle = getArguments();
			if (bundle != null) {
				String strActJSON = bundle.getString("com.garmetra.edilife.mainactivity.switch.data");
				AppLog.log("PlugActivity", "error", "LIFE_ACTIVITY_SWITCH_DATA="
						+ strActJSON);


				DeviceStatus mActData = JsonUtil.fromJsonExposed(strActJSON,
						DeviceStatus.class);
				if (mActData != null) {
					this.deviceUid = mActData.getDuid();
					DeviceConfig.getInstance().powerSwitch = mActData.getPower();

					// Stores the tunnel data from the arguments. It is replaced if the connect
					// result later carries its own payload.
					DeviceConfig.getInstance().setTunnelData(mActData.getTunnel());

					DeviceConfig.getInstance().cloudSchedule = mActData.getCloudSchedule();
					AppLog.logMessage("V3 cloudSchedule0="+DeviceConfig.getInstance().cloudSchedule);

					// The next line reads deviceController, which only setupDeviceFromDb creates,
					// so the arguments must name a device that exists in the database.
					setupDeviceFromDb();

					this.deviceController.getLoginData().basic.nameMaxLength = mActData.getNameMaxLen();

					// DeviceConfig.model has just been upper-cased by setupDeviceFromDb, and the
					// model checks in setupForModel and handleCustomJob rely on that.
					setupForModel(DeviceConfig.getInstance().model);
					AppLog.log("MainFragment", "info", "============DEVICE INFO===============\nUSER : " + DeviceConfig.getInstance().username
						+ "\nDEVICE MAC : " + DeviceConfig.getInstance().mac + "\nDEVICE MODEL : "
						+ DeviceConfig.getInstance().model + "\nDEVICE strDeviceUID : " + this.deviceUid +
						"\nDEVICE nDeviceUID : " + this.uidHash + "\n============DEVICE INFO===============");
				
				}
			}
		}
		connectDevice(0);
	}

	/**
	 * Scans the stored devices for the first one whose duid matches and stops there. The data
	 * holder must exist before startJobThread, because CallbackThread receives it in its
	 * constructor. Price and energy totals are set to zero and all schedules cleared, since the
	 * DeviceConfig singleton can still hold values from an earlier device.
	 */
	private void setupDeviceFromDb() {
		List<DeviceData> mDataBase = DatabaseManager.getInstance().getAllDevices();
			for(int i=0;i<mDataBase.size();i++){
			if(!mDataBase.get(i).getDuid().equals(this.deviceUid)){
				continue;
			}
			this.deviceController = new AppDataHolder();
			deviceController.setLoginData(new PowerSettings());
			deviceController.setAdvanceData(new SystemConfig());
			deviceController.setScheduleData(new ScheduleConfig());
			deviceController.setMailNotifyData(new NotifyConfig());
			deviceController.setPushNotifyData(new PushConfig());
			deviceController.setBudgetData(new DeviceSettings());
			deviceController.setMeterHistoryData(new EnergyHistoryConfig());

			startJobThread();
			
			DeviceConfig.getInstance().username = mDataBase.get(i).getUsername();
			DeviceConfig.getInstance().deviceName =  mDataBase.get(i).getName();
			DeviceConfig.getInstance().password = mDataBase.get(i).getPassword();
			DeviceConfig.getInstance().mac = mDataBase.get(i).getMac();
			DeviceConfig.getInstance().model = mDataBase.get(i).getModel().toUpperCase();
			DeviceConfig.getInstance().upgradeStatus = 0;
			DeviceConfig.getInstance().unitPrice = new BigDecimal(0);
			DeviceConfig.getInstance().dayEnergy = new BigDecimal(0);
			DeviceConfig.getInstance().weekEnergy = new BigDecimal(0);
			DeviceConfig.getInstance().monthEnergy = new BigDecimal(0);
			DeviceConfig.getInstance().pushSound = mDataBase.get(i).getPushSound();

			ScheduleUtil.clearAllSchedules();
			
			break;
		}
	}
	/**
	 * Registered with the application context, and unregisterActionReceiver must use that same
	 * context for removal to match.
	 */
	private void registerActionReceiver() {
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("com.garmetra.edilife.smartplug.mainframe.action.next");
		iFilter.addAction("com.garmetra.airbox.smartplug.mainframe.action.previous");
		iFilter.addAction("com.garmetra.edilife.smartplug.mainframe.callback.action.go");
		iFilter.addAction("com.garmetra.edilife.smartplug.mainframe.callback.mode.edit");
		iFilter.addAction("com.garmetra.edilife.smartplug.mainframe.callback.mode.refresh");

		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(this.actionReceiver, iFilter);
	}
	
	/**
	 * Created once per fragment and kept across pauses. Every cloud event is forwarded to
	 * onCloudEvent.
	 */
	private void initCloudClient() {
		if (this.cloudClient == null) {
			this.cloudClient = new CloudClient(getActivity());
			this.cloudClient.setEventListener(new CloudClient.CloudEventListener() {
				@Override
				public void onEvent(CloudEvent data) {
					MainFragment2.this.onCloudEvent(data);
				}
			});
		}
	}



	/**
	 * Disconnects and clears the global LifeManager callback, so no device results arrive while
	 * the fragment is paused. onResume sets both up again.
	 */
	@Override
	public void onPause() {
		AppLog.log("MainFragment", "error", this.hashCode() + " onPause");
		super.onPause();
		disconnectDevice();
		unregisterActionReceiver();
		LifeManager.getInstance().setLifeCallbackListener(null);
	}
	private void unregisterActionReceiver() {
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(this.actionReceiver );
		AppLog.log("MainFragment", "error", "UNREGISTER MAIN FRAME'S RECEIVER");
	}

	@Override
	public void onDetach() {
		AppLog.log("MainFragment", "error", this.hashCode() + " onDetach");
		super.onDetach();
	}
	/**
	 * Cancels the pending connect before shutting down the shared ThreadManager, then resets that
	 * instance. Clearing the flipper needs pageFlipper, which is only set in onViewCreated.
	 */
	@Override
	public void onDestroy() {
		AppLog.log("MainFragment", "error", this.hashCode() + " onDestroy");
		super.onDestroy();
		cancelConnectTask();
		ThreadManager.getInstance().shutdown();
		ThreadManager.resetInstance();
		this.pageFlipper.removeAllViews();
		quitJobThread();
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		AppLog.log("MainFragment", "error", this.hashCode() + " onCreateView");
		return inflater.inflate(R.layout.sp_main_frame, container, false);
	}
	/**
	 * The waiting page is added to the content frame on top of the flipper and starts hidden. A
	 * single ButtonClickListener serves all four title-bar buttons and dispatches on the view id.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		AppLog.log("MainFragment", "error", this.hashCode() + " onViewCreated");
		super.onViewCreated(view, savedInstanceState);

		this.pageFlipper = (ViewFlipper) view.findViewById(R.id.sp_home_frame_lay_page);
		this.inFromLeftAnim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
				R.anim.m_in_from_left);
		this.inFromRightAnim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
				R.anim.m_in_from_right);
		this.outToLeftAnim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
				R.anim.m_out_to_left);
		this.outToRightAnim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
				R.anim.m_out_to_right);
		setupAnimationListeners();
		
		this.waitingPage = new WaitingPage(getActivity().getApplicationContext());
		this.waitingPage.setVisibility(View.GONE);

		FrameLayout content = (FrameLayout) view.findViewById(R.id.sp_home_frame_lay_content);
		content.addView(this.waitingPage);
	
		
		this.titleText = (TextView) view.findViewById(R.id.m_main_frame_top_txt_title);
		this.newNotifyIcon = (ImageView) view.findViewById(R.id.m_main_frame_top_txt_new_notify);
		
		this.leftButton = (CustomImageButton) view.findViewById(R.id.m_main_frame_top_btn_left);
		this.rightButton = (CustomImageButton) view.findViewById(R.id.m_main_frame_top_btn_right);
		this.editButton = (CustomImageButton) view.findViewById(R.id.m_main_frame_top_btn_edit);
		this.switchButton = (CustomImageButton) view.findViewById(R.id.m_main_frame_top_btn_switch);

		ButtonClickListener customOnClickListener = new ButtonClickListener(this);

		this.leftButton.setOnClickListener(customOnClickListener);
		this.rightButton.setOnClickListener(customOnClickListener);
		this.editButton.setOnClickListener(customOnClickListener);
		this.switchButton.setOnClickListener(customOnClickListener);
	}
	@Override
	public void onDestroyView(){
		super.onDestroyView();
	}
	

	/**
	 * All device commands in this class go through this object: connect2, login3, disconnect2,
	 * sendJob, removeJob, updateJobState and the retry calls. It exists from construction, before
	 * any lifecycle call.
	 */
	protected final PlugJobManager deviceDriver = new PlugJobManager(this);
	/**
	 * Page changes from showPage and goBack, as well as the result messages built in
	 * onDeviceResult and onCustomJobResult, are posted through this handler.
	 */
	public final MainHandler mainHandler = new MainHandler(this);

	/**
	 * Message codes handled: 4 means the connection failed or dropped and reconnects; 1 finishes a
	 * connection cycle; 2 and 3 set the state of one job, with msg.obj holding the custom job id.
	 */
	public static class MainHandler extends WeakReferenceHandler<MainFragment2>{

		private final MainFragment2 fragment;
		
		public MainHandler(MainFragment2 fragment) {
			WeakReference<MainFragment2> _ref = new WeakReference<>(fragment);
			this.fragment = _ref.get();
		}

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			
			// suppressFailureUi holds for one failure only, because the connectDevice call below
			// clears it. The error dialog appears only while the waiting page is visible, that is,
			// while the user is waiting on an action. A reconnect is always scheduled 5 seconds
			// later.
			case 4:
				AppLog.logMessage("MSG_CONNECTION_FAILED");
				if (fragment.suppressFailureUi) {
					fragment.hideWaitingPage();
				} else {
					if(fragment.waitingPage.getVisibility() == View.VISIBLE){
						fragment.hideWaitingPage();
						DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.m_unable_connect, fragment.getFragmentManager());
					}
				}
				fragment.connectDevice(5000);
				break;
		
			case 1:
				fragment.hideWaitingPage();
				// Sends again the jobs that were queued while the connection was down. The meter
				// pages are then refreshed, since they show live values.
				fragment.deviceDriver.resendPendingJobs();
				if(fragment.pageFlipper.getCurrentView().getClass() == MeterPage.class || fragment.pageFlipper.getCurrentView().getClass() == MeterInfoPage.class){
					BasePage _page = (BasePage) fragment.pageFlipper.getCurrentView();
					_page.refresh();
				}
				break;

			case 2:
				// Marks the job identified by msg.obj with state 1. onCustomJobResult sends this
				// message for a test-mail job that returned -25.
				fragment.deviceDriver.updateJobState((Integer) msg.obj, 1);
				break;
			case 3:
				// msg.obj is the custom job id, so the test is on id 200 and not on a status code.
				// For example, postCustomJob(200) marks state 1, while postCustomJob(10) marks
				// state 2.
				if((Integer) msg.obj==200){
					fragment.deviceDriver.updateJobState((Integer) msg.obj, 1);
				}else{
					fragment.deviceDriver.updateJobState((Integer) msg.obj, 2);
				}
				break;
			}
		}
	}
	/**
	 * Receives all LifeManager callbacks for the app. Only onMain is forwarded; video and audio
	 * frames are ignored.
	 */
	private static class LifeListener implements LifeManager.LifeCallback {

		private final MainFragment2 fragment;

		public LifeListener(MainFragment2 f) {
			WeakReference<MainFragment2> _ref = new WeakReference<>(f);
			this.fragment = _ref.get();
		}

		@Override
		public void onMain(String strDUID, int nJob, int nCustomID, byte[] strData, int nDataSize, int nReturn) {

			this.fragment.onDeviceResult(strDUID, nJob, nCustomID, strData, nDataSize, nReturn);
		}

		@Override
		public void onVideo(String strDUID, byte[] bpData, int nDataSize, int nFormat, int nIFrame, int nWidth, int nHeight, long nPlayTime) {

		}

		@Override
		public void onAudio(String strDuid, byte[] buf, int nLen, int nIndex, long presentationTimeUs) {

		}
	}
	public PlugJobManager getDeviceDriver() {
		return this.deviceDriver;
	}
	public CloudClient getCloudClient() {
		return this.cloudClient;
	}
	
	private void startJobThread() {
		this.jobThread = new CallbackThread(getActivity().getApplicationContext(), this.mainHandler, this.deviceController);
		this.jobThread.start();
	}
	public AppDataHolder getDeviceController() {
		return this.deviceController;
	}
	/**
	 * Modes 0 and 2 show the waiting text and mode 1 shows the page without text; any other mode
	 * does nothing. Before onViewCreated there is no waiting page, so the call has no effect.
	 */
	public void showWaitingPage(int nMode) {
		if (this.waitingPage != null) {
			switch (nMode) {
			case 0:
				this.waitingPage.showMessage(getResources().getString(R.string.m_waitting));
				break;
			case 1:
				this.waitingPage.showMessage(null);
				break;
			case 2:
				this.waitingPage.showMessage(getResources().getString(R.string.m_waitting));
				break;
			}
		}
	}
	public void hideWaitingPage() {
		AppLog.logMessage("------------------------------>hideWaitingPage");
		if (this.waitingPage != null)
			this.waitingPage.hideAsync();
	}
	/**
	 * A null status or a detached fragment ends handling. For status "200": 9010 confirms
	 * registration and subscribes, 9040 reconnects, 9070 updates the badge count, 9020 is only
	 * logged, and the retry counter resets. For a failure the same code is retried: 9010
	 * re-registers, 9040 subscribes again, 9070 reconnects, 9020 deregisters again.
	 */
	private void onCloudEvent(CloudEvent data) {
		AppLog.log("MainFragment", "info", "CODE : " + data.code + ", STATUS : " + data.status);
		if ((data.status == null) || (getActivity() == null)) {
			return;
		}

		if (data.status.equals("200")) {
			if (data.code.equals("9010")) {
				eventsRegistered = true;
				subscribeEvents();
			} else if (data.code.equals("9040")) {
				this.cloudClient.reconnect();
			} else if (data.code.equals("9070")) {
				AppLog.log("MainFragment", "info", "EVENT COUNTS : " + data.count);
				// A count that is not numeric makes parseInt throw.
				EventBadge.update(getActivity().getApplicationContext(),
						Integer.parseInt(data.count));
			} else if (data.code.equals("9020")) {
				AppLog.log("MainFragment", "ERROR", "DEREGISTER FORM EPNS");
			}
			retryCount = 0;
		} else if (data.code.equals("9010")) {
			// Allows at most two re-registrations after failures. Example: failure → register
			// (count 1), failure → register (count 2), a third failure does nothing. Any success,
			// or login(), resets the counter.
			if(retryCount<2) {
				registerEvents();
				retryCount++;
			}
		} else if (data.code.equals("9040")) {
			subscribeEvents();
		} else if (data.code.equals("9070")) {
			this.cloudClient.reconnect();
		} else if (data.code.equals("9020")) {
			deregisterEvents();
		}
	}
	/**
	 * Counts cloud registration retries for the current failure run. Reset by any successful cloud
	 * event and by login().
	 */
	private int retryCount = 0;
	/**
	 * Attempts used by resetScheduleDefault. handleCustomJob case 100 sets it back to zero before
	 * starting.
	 */
	private int scheduleResetRetries = 0;
	/**
	 * Ids of 64 or more characters are used directly; shorter ones fall back to the MAC.
	 * deregisterEvents and subscribeEvents apply the same length test, so all three calls use the
	 * same key.
	 */
	private void registerEvents() {
		if(this.deviceUid.length() >= 64) {
			this.cloudClient.register("EPNS", this.deviceUid,
					DeviceConfig.getInstance().username, DeviceConfig.getInstance().password,
					DeviceConfig.getInstance().pushSound, null);
		}
		else {
			this.cloudClient.register("EPNS", DeviceConfig.getInstance().mac,
					DeviceConfig.getInstance().username, DeviceConfig.getInstance().password,
					DeviceConfig.getInstance().pushSound, null);
		}
		
	}
	
	private void deregisterEvents() {
		if(this.deviceUid.length() >= 64) {
			this.cloudClient.deregister("EPNS", this.deviceUid,
				DeviceConfig.getInstance().username, DeviceConfig.getInstance().password);
		}
		else {
			this.cloudClient.deregister("EPNS", DeviceConfig.getInstance().mac,
				DeviceConfig.getInstance().username, DeviceConfig.getInstance().password);
		}
		
	}
	
	private void subscribeEvents() {
		if(this.deviceUid.length() >= 64) {
			this.cloudClient.subscribe("EPNS", this.deviceUid,
				DeviceConfig.getInstance().username, DeviceConfig.getInstance().password);
		} else {
			this.cloudClient.subscribe("EPNS", DeviceConfig.getInstance().mac,
					DeviceConfig.getInstance().username, DeviceConfig.getInstance().password);
		}
		
	}
	
	/**
	 * Drops results for any other device first. Connect results lead to login, login results to
	 * onLoginResult, disconnect results to a reconnect through MainHandler, and custom results to
	 * onCustomJobResult once the uid offset is removed.
	 */
	public void onDeviceResult(String strDUID, int nJob, int nCustomID, byte[] strData, int nDataSize, int nReturn) {
		if (!strDUID.equals(this.deviceUid)) {
			AppLog.log("MainFragment", "error", "Plug Not our device strDUID=" + strDUID);
			return;
		}

		// Jobs: 1 connect, 2 disconnect, 10 login, 11 custom job
		String msg = "Job" + " : " + nJob + ", Returns : " + nReturn + ", Encryption : " + (strDUID.length() >= 64);
		if (nJob == 11) {
			msg = msg + ", Custom ID : " + (nCustomID - this.uidHash);
		}
		AppLog.log("MainFragment", "error", msg);

		if (nJob == 1) {
			// Codes 0 and -21 count as connected. -22 returns without a reconnect; any other code
			// retries after 5 seconds. Example: -5 reconnects, -22 stops, -21 goes on to log in.
			if (nReturn != 0 && nReturn != -21) {
				if (nReturn != -22) {
					AppLog.log("MainFragment", "info", "CONNECTION FAIL, RECONNECT AGAIN.");
					connectDevice(5000);
				}
				return;
			}
			// Log in once a connection started by connectDevice() is up.
			if (this.loginPending) {
				// A non-empty payload from the connect result replaces the tunnel data read from
				// the arguments.
				if (nDataSize > 0) {
					DeviceConfig.getInstance().setTunnelData(
						JsonUtil.fromJsonExposed(new String(strData, 0, nDataSize),
							DeviceInfo.class));
				}
				login();
			}
		} else if (nJob == 10) {
			onLoginResult(strData, nDataSize, nReturn);
		} else if (nJob == 2) {
			// Connection dropped; the handler reconnects.
			AppLog.logMessage("DISCONNECTED, TRY TO RECONNECT.");
			// Passing through MainHandler means the reconnect uses the same failure handling,
			// dialog rule and 5-second delay as a failed connection.
			Message _msg = this.mainHandler.obtainMessage(4);
			this.mainHandler.sendMessage(_msg);
		} else if (nJob == 11) {
			onCustomJobResult(nCustomID - this.uidHash, strData, nDataSize, nReturn);
		}
	}

	/**
	 * Uses the failure message path, so the job is marked with state 2, or state 1 when the id is
	 * 200.
	 */
	public void postCustomJob(int nCustomID) {
		Message _msg = this.mainHandler.obtainMessage(3, nCustomID);
		this.mainHandler.sendMessage(_msg);
	}


	/**
	 * -22 is ignored and any other failure disconnects. On success loginPending is cleared, so
	 * later connect results within this cycle do not log in again. Event registration repeats on
	 * each successful login until the cloud confirms it. The payload is cloned so the job thread
	 * gets its own array.
	 */
	private void onLoginResult(byte[] bData, int nDataSize, int nReturn) {
		if (nReturn != 0 && nReturn != -21) {
			if (nReturn == -22) {
				return;
			}
			disconnectDevice();
			AppLog.log("MainFragment", "info", "LOGIN FAIL, RECONNECT AGAIN.");
			return;
		}

		AppLog.log("MainFragment", "info", "LOGIN SUCCESS");
		loginPending = false;
		CallbackData _job = new CallbackData().setPayload(bData.clone()).setLength(nDataSize);
		if (!eventsRegistered) {
			registerEvents();
			AppLog.log("MainFragment", "info", "DEVICE EVENTS SET READ");
		}
		if (this.jobThread != null) {
			this.jobThread.postCallback(1, _job);
		}
	}

	/**
	 * A test-mail job (101) returning -25 is recorded as a test result of 1 and marked done.
	 * Return 0 hands the payload to the job thread as callback 2. Any other code except -21
	 * reconnects and marks the job failed; -21 is neither.
	 */
	private void onCustomJobResult(int nCustomID, byte[] bData, int nDataSize, int nReturn) {
		if ((nCustomID == 101) && (nReturn == -25)) {

			DeviceConfig.getInstance().testMailResult = 1;
			Message _msg = this.mainHandler.obtainMessage(2, nCustomID);
			this.mainHandler.sendMessage(_msg);
			return;
		}
		if (nReturn == 0) {
			// The "null" text is used only in the log line; the payload passed on below is still
			// bData.
			String _temp = nDataSize > 0 ? new String(bData, 0, nDataSize) :"null";
			AppLog.logMessage("CustomJob- " + AppUtil.jobNameOf(nCustomID) + " SUCCESS,bpdata="+_temp);
			CallbackData _job = new CallbackData().setCommand(nCustomID).setPayload(bData.clone()).setLength(nDataSize);
			if (this.jobThread != null)
				this.jobThread.postCallback(2, _job);
		} else if (nReturn != -21){
			AppLog.logMessage("CustomJob- " + AppUtil.jobNameOf(nCustomID) + " FAILED");
			Message _msg = this.mainHandler.obtainMessage(3, nCustomID);
			// The reconnect is scheduled before the failure message is sent. Both happen for every
			// failed custom job.
			connectDevice(5000);
			this.mainHandler.sendMessage(_msg);
		}
	}

	/**
	 * Pushes the meter history page forward. It responds to the "callback.action.go" broadcast.
	 */
	private void openDefaultPage() {
		BasePage _page = PageFactory.createMeterHistoryPage(this);
		showPage(_page);
	}
	/**
	 * LocalBroadcastManager delivers on the main thread. Only the next, previous and go actions
	 * have a branch here.
	 */
	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String strAction = intent.getAction();
			if (strAction.equals("com.garmetra.edilife.smartplug.mainframe.action.next")) {
				onNextAction(intent);
			} else if (strAction.equals("com.garmetra.airbox.smartplug.mainframe.action.previous")) {
				onPreviousAction();
			} else if (strAction.equals("com.garmetra.edilife.smartplug.mainframe.callback.action.go")) {
				openDefaultPage();
			}

		}
	};

	/**
	 * Reads the "target" extra, which is 0 when absent. From SchedulePage it opens the schedule
	 * setting page for that target. From ScheduleSettingPage, target 0 opens a new rule (null
	 * rule, mode 2) and any other target edits DeviceConfig.selectedRule (mode 1), both for the
	 * page's day. Every other page maps the target through createPage.
	 */
	private void onNextAction(Intent intent) {
		if (this.pageFlipper.getCurrentView().getClass() == SchedulePage.class) {

			Bundle _data = intent.getExtras();
			int nTarget = _data.getInt("target");
			_data.clear();
			_data.remove("target");

			BasePage _page = PageFactory.createScheduleSettingPage(this, nTarget);
			showPage(_page);
		} else if (this.pageFlipper.getCurrentView().getClass() == ScheduleSettingPage.class) {
			ScheduleSettingPage mPage = (ScheduleSettingPage) this.pageFlipper.getCurrentView();

			Bundle _data = intent.getExtras();
			int nTarget = _data.getInt("target");
			_data.clear();
			_data.remove("target");

			BasePage _page;
			switch (nTarget) {

			case 0:
				_page = PageFactory.createScheduleSettingsDetailPage(this, null, 2, mPage.day);
				break;

			default:

				_page = PageFactory.createScheduleSettingsDetailPage(this, DeviceConfig.getInstance().selectedRule, 1, mPage.day);
				break;
			}

			showPage(_page);
		} else {
			Bundle _data = intent.getExtras();
			int nTarget = _data.getInt("target");
			_data.clear();
			_data.remove("target");

			BasePage _page = createPage(nTarget);
			showPage(_page);
		}
	}

	private void onPreviousAction() {
		goBack();
	}
	/**
	 * Maps a target code to a new page. A target with no case, such as 4, returns null.
	 */
	private BasePage createPage(int nTarget) {
		BasePage _page = null;


		switch (nTarget) {

			case 0:
				_page = PageFactory.createAdvancedPage(this);
				break;

			case 1:
				_page = PageFactory.createBudgetPage(this);
				break;

			case 2:
				_page = PageFactory.createDateTimePage(this);
				break;

			case 3:
				_page = PageFactory.createEmailNotifyPage(this);
				break;



			case 5:
				_page = PageFactory.createMeterInfoPage(this);
				break;

			case 7:
				_page = PageFactory.createOverControlPage(this);
				break;

			case 8:
				_page = PageFactory.createPlugSettingsPage(this);
				break;

			case 9:
				_page = PageFactory.createPlugUsageAlarmPage(this);
				break;

			case 10:
				_page = PageFactory.createPushNotifyPage(this);
				break;

			case 11:
				_page = PageFactory.createPushSoundPage(this);
				break;

			case 12: {
				// Schedule day numbers run 1 = Monday ... 6 = Saturday, 7 = Sunday.
				int _weekday = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
				_page = PageFactory.createScheduleListPage(this, _weekday);
				break;
			}

			case 13:
				_page = PageFactory.createSchedulePage(this);
				break;
			case 16:
				_page = PageFactory.createTimeZonePage(this);
				break;

			case 17:
				_page = PageFactory.createUsageControlPage(this);
				break;

			case 18:
				_page = PageFactory.createPlugQRCodeSharePagePage(this);
			break;
		}
		return _page;
	}
	
	/**
	 * Forward moves use inFromLeftAnim, which fires onInAnimation*. Backward moves use
	 * outToLeftAnim, which fires onOutAnimation*. The other two animations have no listeners.
	 */
	private void setupAnimationListeners() {
		this.inFromLeftAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				onInAnimationStart();
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				onInAnimationEnd();
			}
		});
		
		this.outToLeftAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				onOutAnimationStart();
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				onOutAnimationEnd();
			}
		});
	}


	/**
	 * Runs on backward navigation. getCurrentView() is already the page being returned to, so that
	 * page's title and, on SchedulePage, its bars are updated while it slides in. The buttons stay
	 * disabled until the animation ends.
	 */
	public void onOutAnimationStart() {
		setControlsEnabled(false);
		if (this.pageFlipper.getCurrentView().getClass() == SchedulePage.class) {
			SchedulePage mPage = (SchedulePage) this.pageFlipper.getCurrentView();
			mPage.refreshBars();
		}
		BasePage _page = (BasePage) this.pageFlipper.getCurrentView();
		_page.setTitle();
	}


	/**
	 * Trims the pages past the one now showing, so the next showPage adds after it. A
	 * ScheduleSettingPage gets refresh(false) and a schedule reload before the general refresh
	 * with button style 1.
	 */
	public void onOutAnimationEnd() {
		setControlsEnabled(true);
		hideKeyboard(getActivity());
		removeOldViews();
		if (this.pageFlipper.getCurrentView().getClass() == ScheduleSettingPage.class) {
			ScheduleSettingPage _page = (ScheduleSettingPage) this.pageFlipper.getCurrentView();
			_page.refresh(false);
			_page.reloadSchedules();
		}
		BasePage _page = (BasePage) this.pageFlipper.getCurrentView();
		_page.setBtnStyle(1);
		_page.refresh();
	}

	// Drops every page after the one currently shown
	private void removeOldViews() {
		// Example: with four pages and the second one showing (index 1), indexes 3 and then 2 are
		// removed, leaving two.
		int nIndex = 0;
		for (int i = 0; i < this.pageFlipper.getChildCount(); i++) {
			if (this.pageFlipper.getChildAt(i) == this.pageFlipper.getCurrentView())
				nIndex = i;
		}
		int nCount = this.pageFlipper.getChildCount() - 1;
		while (nCount > nIndex) {
			this.pageFlipper.removeViewAt(nCount);
			nCount =this.pageFlipper.getChildCount() - 1;
			System.gc();
		}
	}

	/**
	 * Runs when a page slides in going forward. The buttons are disabled so that no second
	 * navigation starts mid-animation, and a DataPage starts fetching its data right away.
	 */
	public void onInAnimationStart() {
		setControlsEnabled(false);
		BasePage mPage = (BasePage) this.pageFlipper.getCurrentView();
		mPage.setTitle();
		if (this.pageFlipper.getCurrentView() instanceof BasePage.DataPage) {
			BasePage.DataPage _page = (BasePage.DataPage) this.pageFlipper.getCurrentView();
			_page.getData();
		}
	}

	/**
	 * The button style is 2 after forward moves and 1 after backward moves, and the page is
	 * refreshed once the animation is done.
	 */
	public void onInAnimationEnd() {
		setControlsEnabled(true);
		hideKeyboard(getActivity());
		BasePage _page = (BasePage) this.pageFlipper.getCurrentView();
		_page.setBtnStyle(2);
		_page.refresh();
	}
	public String getDeviceUid() {
		return this.deviceUid;
	}
	public int getUidHash() {
		return this.uidHash;
	}
	public void refreshDevice() {
		this.deviceDriver.sendDoJob();
	}
	/**
	 * Called when a custom job succeeds. Each case updates the page only if it is the one showing
	 * and usually hides the waiting page. After any id, including unknown ones, the job is removed
	 * from deviceDriver.
	 */
	public void handleCustomJob(int nCustomID) {
		switch (nCustomID) {

		case 1:
			// Finishes the switch animation on the meter page and polls the power status 2 seconds
			// later.
			if (this.pageFlipper.getCurrentView().getClass() == MeterPage.class) {
				MeterPage mPage = (MeterPage) this.pageFlipper.getCurrentView();
				mPage.setSwitchDone();
				scheduleUpdate(2000);
			}
			hideWaitingPage();
			break;

		case 2:
			// The device accepted the new name, so the cloud record is re-created under it. See
			// deleteDeviceForRename.
			deleteDeviceForRename();
			break;

		case 3:
			// Stores the new password only on the record for this uid, then writes the whole list
			// back.
			List<DeviceData> mDataBase = DatabaseManager.getInstance().getAllDevices();
			for(int i=0;i<mDataBase.size();i++){
				if(mDataBase.get(i).getDuid().equals(this.deviceUid)){
					mDataBase.get(i).setPassword(DeviceConfig.getInstance().password);
				}
			}
			DatabaseManager.getInstance().replaceAllDevices(mDataBase);
			if (this.pageFlipper.getCurrentView().getClass() == PlugSettingsPage.class) {
				PlugSettingsPage _page = (PlugSettingsPage) this.pageFlipper.getCurrentView();
				_page.refresh();
			}
			// The forced disconnect below triggers a connection failure, and this flag keeps that
			// single failure from showing a dialog.
			this.suppressFailureUi = true;
			disconnectDevice();
			hideWaitingPage();

			break;
		case 4:
			// On V3 model strings a full refresh follows; other models request the advance info
			// instead. Case 5 does the same.
			if(DeviceConfig.getInstance().model.contains("SP-2101W_V3"))
				deviceDriver.sendDoJob();
			else
				this.deviceDriver.requestAdvanceInfo();
			
			break;
		case 5:
			if(DeviceConfig.getInstance().model.contains("SP-2101W_V3"))
				deviceDriver.sendDoJob();
			else
				this.deviceDriver.requestAdvanceInfo();
			
			break;
		case 6:
			if (this.pageFlipper.getCurrentView().getClass() == DateTimePage.class) {
				DateTimePage _page = (DateTimePage) this.pageFlipper.getCurrentView();
				_page.updateNightlight();
			}
			hideWaitingPage();
			break;
		
		case 7:
			if (this.pageFlipper.getCurrentView().getClass() == PushNotifyPage.class) {
				goBack();
			}
			hideWaitingPage();
			break;

		case 8:
			if (this.pageFlipper.getCurrentView().getClass() == EmailNotifyPage.class) {
				EmailNotifyPage _page = (EmailNotifyPage) this.pageFlipper.getCurrentView();
				if (_page.isShowSaveMailDialog()) {
					_page.setShowSaveMailDialog(false);
					_page.copyToPlugData();
					_page.loadSettings();
				} else {
					
					goBack();
				}
				
			}
			hideWaitingPage();
			break;
	
		case 9:
			if (this.pageFlipper.getCurrentView().getClass() == OverControlPage.class) {
				goBack();
			}
			
			else if (this.pageFlipper.getCurrentView().getClass() == UsageControlPage.class) {
				// With more than three pages it goes back one page. With exactly three it jumps to
				// the first page and removes the other two; for example, meter, settings, usage
				// control becomes meter alone. With fewer than three it stays.
				if (this.pageFlipper.getChildCount() > 3) {
					goBack();
				}
				else
				{
					if (this.pageFlipper.getChildCount() == 3) {
						// Jump straight back to the first page and drop the others
						this.mainHandler.post(new Runnable() {
							
							@Override
							public void run() {
								// These are the backward animations, so the onOutAnimation
								// callbacks fire for this jump as well.
								MainFragment2.this.pageFlipper.setInAnimation(MainFragment2.this.inFromRightAnim);
								MainFragment2.this.pageFlipper.setOutAnimation(MainFragment2.this.outToLeftAnim);
								MainFragment2.this.pageFlipper.setDisplayedChild(0);
								int nCount = MainFragment2.this.pageFlipper.getChildCount();
								while (nCount > 1) {
									MainFragment2.this.pageFlipper.removeViewAt(nCount - 1);
									nCount = MainFragment2.this.pageFlipper.getChildCount();
									System.gc();
								}
								
							}
						});
						
						
					}
				}
			}
			hideWaitingPage();
			break;
		
		
		case 10:
			if (this.pageFlipper.getCurrentView().getClass() == ScheduleSettingsDetailPage.class) {
				goBack();
			}
			// On V3 model strings a refresh job follows and the waiting page is left up. Cases 11
			// and 12 follow the same rule.
			if(DeviceConfig.getInstance().model.contains("SP-2101W_V3"))
				refreshDevice();
			else
				hideWaitingPage();
			break;
	
		case 11:
			if (this.pageFlipper.getCurrentView().getClass() == ScheduleSettingPage.class) {
				ScheduleSettingPage _page = (ScheduleSettingPage) this.pageFlipper.getCurrentView();
				// List mode 1 refreshes with true; any other mode refreshes with false. Both then
				// reload the schedules.
				if (ScheduleSettingPage.getListMode()== 1) {
					_page.refresh(true);
					_page.reloadSchedules();
				} else {
					_page.refresh(false);
					_page.reloadSchedules();
				}
			}
			if(DeviceConfig.getInstance().model.contains("SP-2101W_V3"))
				refreshDevice();
			else
				hideWaitingPage();
			break;
		
		case 12:
			if (this.pageFlipper.getCurrentView().getClass() == ScheduleSettingPage.class) {
				ScheduleSettingPage _page = (ScheduleSettingPage) this.pageFlipper.getCurrentView();
				if (ScheduleSettingPage.getListMode() == 1) {
					_page.refresh(true);
					_page.reloadSchedules();
				}else{
					_page.refresh(false);
					_page.reloadSchedules();
				}
			}
			if(DeviceConfig.getInstance().model.contains("SP-2101W_V3"))
				refreshDevice();
			else
			hideWaitingPage();
			break;
				
		case 13:
			if (this.pageFlipper.getCurrentView().getClass() == BudgetPage.class) {
				BudgetPage mPage = (BudgetPage) this.pageFlipper.getCurrentView();
				mPage.refresh();
			}
			else if (this.pageFlipper.getCurrentView().getClass() == MeterHistoryPage.class) {
				MeterHistoryPage mPage = (MeterHistoryPage) this.pageFlipper.getCurrentView();
				mPage.refreshPrice();
			}
			else if (this.pageFlipper.getCurrentView().getClass() == UsageControlPage.class) {
				UsageControlPage mPage = (UsageControlPage) this.pageFlipper.getCurrentView();
				mPage.refresh();
			}
			hideWaitingPage();
			break;

		case 14:
			if (this.pageFlipper.getCurrentView().getClass() == TimeZonePage.class) {
				// A visibility of 0 equals View.VISIBLE. The page goes back only while the waiting
				// page shows the waiting text, which modes 0 and 2 set; mode 1 leaves it in place.
				if (this.waitingPage.getVisibility() == 0 && this.waitingPage.messageText.getText().equals(getResources().getString(R.string.m_waitting))) {
					goBack();
				}
			} else if (this.pageFlipper.getCurrentView().getClass() == AdvancedPage.class || this.pageFlipper.getCurrentView().getClass() == DateTimePage.class) {
				// After a change on the advanced or date-time page, the schedule is restarted.
				deviceDriver.restartSchedule();
			} else if (this.pageFlipper.getCurrentView().getClass() == ScheduleSettingsDetailPage.class) {
				goBack();
			}
			hideWaitingPage();
			break;

		case 50:
			if (this.pageFlipper.getCurrentView().getClass() == SchedulePage.class) {
				SchedulePage mPage = (SchedulePage) this.pageFlipper.getCurrentView();
				mPage.refreshBars();
			} else if (this.pageFlipper.getCurrentView().getClass() == ScheduleListPage.class) {
				ScheduleListPage _page = (ScheduleListPage)this.pageFlipper.getCurrentView();
				_page.loadSchedule();
			}
			hideWaitingPage();
			break;
		case 51:
			if (this.pageFlipper.getCurrentView().getClass() == EmailNotifyPage.class) {
				EmailNotifyPage mPage = (EmailNotifyPage) this.pageFlipper.getCurrentView();
				mPage.refresh();
			}
			hideWaitingPage();
			break;
		case 52:
			if (this.pageFlipper.getCurrentView().getClass() == PushNotifyPage.class) {
				PushNotifyPage _page = (PushNotifyPage) this.pageFlipper.getCurrentView();
				_page.refresh();
			}
			hideWaitingPage();
			break;

		case 53:
			if (this.pageFlipper.getCurrentView().getClass() == BudgetPage.class) {
				BasePage _page = (BasePage) this.pageFlipper.getCurrentView();
				_page.refresh();
			}
			hideWaitingPage();
			break;
		case 54:
			if (this.pageFlipper.getCurrentView().getClass() == TimeZonePage.class) {
				if (this.waitingPage.getVisibility() == View.VISIBLE && this.waitingPage.messageText.getText().equals(getResources().getString(R.string.m_waitting))) {
					goBack();
				}
			} else if (this.pageFlipper.getCurrentView().getClass() == AdvancedPage.class || this.pageFlipper.getCurrentView().getClass() == DateTimePage.class) {
				BasePage _page = (BasePage) this.pageFlipper.getCurrentView();
				_page.refresh();
			}
			hideWaitingPage();
			break;
		case 55:

			if (this.pageFlipper.getCurrentView().getClass() == MeterHistoryPage.class) {
				MeterHistoryPage mPage = (MeterHistoryPage) this.pageFlipper.getCurrentView();
				// Unlike most cases, this one leaves the waiting page up.
				mPage.syncUsage();
			}

			break;

		case 56:
			if (this.pageFlipper.getCurrentView().getClass() == MeterHistoryPage.class) {
				MeterHistoryPage mPage = (MeterHistoryPage) this.pageFlipper.getCurrentView();
				mPage.refreshView();
			}
			hideWaitingPage();
			break;
		case 57:
			if (this.pageFlipper.getCurrentView().getClass() == AdvancedPage.class) {
				AdvancedPage mPage = (AdvancedPage) this.pageFlipper.getCurrentView();
				mPage.showUpgradeDialog(true);
			}
			hideWaitingPage();
			break;
		case 59:
			if (this.pageFlipper.getCurrentView().getClass() == DateTimePage.class) {
				BasePage _page = (BasePage) this.pageFlipper.getCurrentView();
				_page.refresh();
			}
			hideWaitingPage();
			break;
		case 100:
			deleteDevice();

			// Deletes the device from the cloud. On V3 model strings with cloud schedule 1, the
			// cloud schedule is also reset to its default with a new retry count.
			if(DeviceConfig.getInstance().model.contains("SP-2101W_V3") && DeviceConfig.getInstance().cloudSchedule == 1){
				scheduleResetRetries = 0;
				resetScheduleDefault();
			}
			break;
		case 101:
			AppLog.logMessage("JOB_DO_TEST_MAIL=" + DeviceConfig.getInstance().testMailResult);
			// Each negative result opens its own error dialog. A result of 1 applies the email
			// settings on EmailNotifyPage, then reaches default, which only breaks. Any other
			// value shows nothing.
			switch (DeviceConfig.getInstance().testMailResult) {
				case -1:
					DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.failed_parse_domain_name, this.getFragmentManager());
					break;
				case -2:
					DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.failed_connect_mail_server, this.getFragmentManager());
					break;
				case -3:
					DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.incorrect_account, this.getFragmentManager());
					break;
				case -4:
					DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.failed_to_conn_or_wrong_data, this.getFragmentManager());
					break;
				case -6:
					DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.time_out, this.getFragmentManager());
					break;

				case 1:
					if (this.pageFlipper.getCurrentView().getClass().equals(EmailNotifyPage.class)) {
						((EmailNotifyPage) this.pageFlipper.getCurrentView()).applySettings();
					}
				default:
					break;
			}

			hideWaitingPage();
			break;

		case 102:
			if (this.pageFlipper.getCurrentView().getClass() == AdvancedPage.class) {
				((AdvancedPage) this.pageFlipper.getCurrentView()).requestFirmwareCheck();
			}

			break;
		case 103:
			DeviceConfig.getInstance().alarmType = -1;
			goBack();
			hideWaitingPage();
			break;
		case 200:
			if (this.pageFlipper.getCurrentView().getClass() == MeterPage.class || this.pageFlipper.getCurrentView().getClass() == MeterInfoPage.class) {
				BasePage _page = (BasePage) this.pageFlipper.getCurrentView();
				_page.refresh();
			}
			hideWaitingPage();
			break;
		case 61:
			if (this.pageFlipper.getCurrentView().getClass() == AdvancedPage.class) {
				BasePage _page = (BasePage) this.pageFlipper.getCurrentView();
				_page.refresh();
				getDeviceDriver().restartSchedule();
			}
			break;
		default:
			break;
		}

		// The job is removed by uid and custom id. The -1 is passed as the job argument.
		this.deviceDriver.removeJob(this.deviceUid, -1, nCustomID);
	}
	/**
	 * Sends a device-list change holding only a deletion of this uid. The reply goes to
	 * onDeleteResult.
	 */
	private void deleteDevice() {
		DeviceBase device = new DeviceBase(deviceUid);
		ArrayList<DeviceBase> dels = new ArrayList<>();
		dels.add(device);
		DeviceListChangeRequest requestAddDelete = new DeviceListChangeRequest(CloudApi.getToken(),null,dels,null);
		new CloudApi().sendRequest(requestAddDelete, (response, ex) -> onDeleteResult(response, ex));
	}
	/**
	 * Succeeds only when the first status in the reply is "ok", case-insensitive. The local record
	 * and encrypted keys for this uid are removed, events are deregistered, and RESULT_OK is sent
	 * back. Any other reply shows a toast and keeps the device.
	 */
	private void onDeleteResult(String result, Exception ex) {
		AppLog.logMessage("deleteDevice result="+result);
		Type StatusRequestType = new TypeToken<List<TokenResponse>>() {}.getType();

		List<TokenResponse> s = (List) JsonUtil.fromJsonWithStringAdapter(result, StatusRequestType);

		if(s != null && s.size() >= 1 && s.get(0).getStatus().equalsIgnoreCase("ok")) {
			List<DeviceData> mDataBase = DatabaseManager.getInstance().getAllDevices();
			for(int i=0;i<mDataBase.size();i++){
				if(mDataBase.get(i).getDuid().equals(this.deviceUid)){
					DatabaseManager.getInstance().removeDevice(mDataBase.get(i));
					SecurePrefs.removeEncryptedKeys(getActivity(),this.deviceUid);
				}
			}
			deregisterEvents();
			hideWaitingPage();
			AppUtil.sendBackResult(getActivity().getApplicationContext(), Activity.RESULT_OK);
		}else{
			MainToast.getInstance().postToast(getActivity(), getResources().getString(R.string.m_setup_failed), Toast.LENGTH_LONG);
			hideWaitingPage();
		}
	}
	/**
	 * Makes at most three attempts. The counter goes 0, 1, 2 and each failure adds one, so the
	 * third failure stops the retries. Only FAIL and IO_EXCEPTION retry; every other status ends
	 * the sequence. The credential is Base64 of "uid:username:password".
	 */
	private void resetScheduleDefault() {
		if(scheduleResetRetries<3) {
			ScheduleClient.Companion companion = ScheduleClient.Companion;
			String json = companion.buildDefaultScheduleJson(EncodingHelper.Base64Encoder.encode(deviceUid + ":" + DeviceConfig.getInstance().username + ":" + DeviceConfig.getInstance().password), deviceUid, DeviceConfig.getInstance().mac);
			AppLog.logMessage("reset setCloudScheduleDefault json=" + json);
			companion
					.getInstance(MainApplication.environment)
					.setSchedule(json, (data, status, ex) -> {
						switch (status) {
							case FAIL:
							case IO_EXCEPTION:
								scheduleResetRetries++;
								resetScheduleDefault();
								break;
							default:
								break;
						}
					});
		}
	}
	/**
	 * Failure counterpart of handleCustomJob. Each case restores the showing page's state and
	 * opens a failure dialog. The waiting page is then always hidden and the job removed.
	 */
	public void handleCustomJobError(int nCustomID) {
		switch (nCustomID) {
			case 1:
				if (this.pageFlipper.getCurrentView().getClass() == MeterPage.class) {
					MeterPage mPage = (MeterPage) this.pageFlipper.getCurrentView();
					mPage.saveSwitchState();
					mPage.setSwitchDone();
					// Polls the power status sooner than on success (500 ms against 2000 ms),
					// after saving the switch state on the page.
					scheduleUpdate(500);
				}
				DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.failed_setup_power, this.getFragmentManager());
				break;
			case 4: {
				if (this.pageFlipper.getCurrentView().getClass() == DateTimePage.class) {
					DateTimePage _page = (DateTimePage) this.pageFlipper.getCurrentView();
					_page.saveDstState();
					_page.setDstFailed();
				}
				DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.dialog_setup_dst_failed, this.getFragmentManager());
				break;
			}
			case 2:
				if (this.pageFlipper.getCurrentView().getClass() == PlugSettingsPage.class) {
					PlugSettingsPage mPage = (PlugSettingsPage) this.pageFlipper.getCurrentView();
					mPage.restoreCredentials();
					mPage.refresh();
				}

				DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.settings_changename_failed, this.getFragmentManager());
				hideWaitingPage();
				break;
			case 3:
				if (this.pageFlipper.getCurrentView().getClass() == PlugSettingsPage.class) {
					PlugSettingsPage mPage = (PlugSettingsPage) this.pageFlipper.getCurrentView();
					mPage.restoreCredentials();
					mPage.refresh();
				}
				DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.settings_changepassword_failed, this.getFragmentManager());
				break;

			case 10:
				if (this.pageFlipper.getCurrentView().getClass() == ScheduleSettingsDetailPage.class) {
					ScheduleSettingsDetailPage _page = (ScheduleSettingsDetailPage) pageFlipper.getCurrentView();
					_page.setScheduleFailed();
				}
				DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.m_setup_failed, this.getFragmentManager());
				break;

			case 11:
				if (this.pageFlipper.getCurrentView().getClass() == ScheduleSettingPage.class) {
					ScheduleSettingPage _page = (ScheduleSettingPage) this.pageFlipper.getCurrentView();
					_page.setSchedulePowerFailed();
				}
				DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.m_setup_failed, this.getFragmentManager());
				break;
			case 12:
				if (this.pageFlipper.getCurrentView().getClass() == ScheduleSettingPage.class) {
					ScheduleSettingPage _page = (ScheduleSettingPage) this.pageFlipper.getCurrentView();
					if (ScheduleSettingPage.getListMode() == 1) {
						_page.setSingleDelFailed();
						_page.refresh(false);
					} else {
						_page.setSingleSwitchFailed();
						_page.refresh(false);
					}
				}
				DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.m_setup_failed, this.getFragmentManager());
				break;
			case 102:
				if (this.pageFlipper.getCurrentView().getClass() == AdvancedPage.class) {
					DialogHelper.showMessageDialog(null, R.string.m_setup_failed, R.string.m_setup_failed, this.getFragmentManager());
				}
				break;
			case 13:
				if (this.pageFlipper.getCurrentView().getClass() == BudgetPage.class) {
					BudgetPage mPage = (BudgetPage) this.pageFlipper.getCurrentView();
					mPage.restorePrice();
					mPage.refresh();
				}
				else if (this.pageFlipper.getCurrentView().getClass() == MeterHistoryPage.class) {
					MeterHistoryPage mPage = (MeterHistoryPage) this.pageFlipper.getCurrentView();
					mPage.resetFormType();
					mPage.refreshPrice();
				}
				else if (this.pageFlipper.getCurrentView().getClass() == UsageControlPage.class) {
					UsageControlPage mPage = (UsageControlPage) this.pageFlipper.getCurrentView();
					mPage.resetPrice();
					mPage.refresh();
				}
				DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.m_setup_failed, this.getFragmentManager());
				break;
			case 8:
				if (this.pageFlipper.getCurrentView().getClass() == EmailNotifyPage.class) {
					DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.m_setup_failed, this.getFragmentManager());
				}
				break;
			case 7:
				if (this.pageFlipper.getCurrentView().getClass() == PushNotifyPage.class) {
					DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.m_setup_failed, this.getFragmentManager());
				}
				break;
			case 9:
				if ((this.pageFlipper.getCurrentView().getClass() == OverControlPage.class) || (this.pageFlipper.getCurrentView().getClass() == UsageControlPage.class)) {
					DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.m_setup_failed, this.getFragmentManager());
				}
				break;
			case 5:
				if (this.pageFlipper.getCurrentView().getClass() == DateTimePage.class) {
					DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.m_setup_failed, this.getFragmentManager());
				}
				break;
			case 6:
				if (this.pageFlipper.getCurrentView().getClass() == DateTimePage.class) {
					DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.m_setup_failed, this.getFragmentManager());
				}
				break;

			default:
				if (this.pageFlipper.getCurrentView().getClass() == DateTimePage.class) {
					// Posted so the reload runs after the current call. Unlisted ids get the
					// generic dialog for failing to get data.
					this.pageFlipper.post(MainFragment2.this::reloadDateTimePage);
				}
				DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.sp_failed_get_data, this.getFragmentManager());
				break;
		}
		hideWaitingPage();
		this.deviceDriver.removeJob(this.deviceUid, -1, nCustomID);
	}
	private void reloadDateTimePage() {
		DateTimePage _page = (DateTimePage) MainFragment2.this.pageFlipper.getCurrentView();
		_page.refresh();
	}
	private void quitJobThread() {
		if (this.jobThread != null)
			this.jobThread.quit();
		AppLog.log("MainFragment", "error", "QUIT HANDLER THREAD");
	}
	/**
	 * Adds the first page directly as a child, with no animation. The first model check hides the
	 * right button too and starts on the plug settings page. The V3 check and the fallback start
	 * on the meter page and differ only in button style, 1 against 0.
	 */
	public void setupForModel(String model) {
		BasePage _page = null;
		if (model.toUpperCase().contains("SP-1101W")) {
			this.editButton.setVisibility(View.GONE);
			this.newNotifyIcon.setVisibility(View.GONE);
			this.rightButton.setVisibility(View.GONE);
			this.switchButton.setVisibility(View.GONE);
			
			_page = PageFactory.createPlugSettingsPage(this);
			_page.setTitle();
			_page.setBtnStyle(2);
			_page.setEnabled(true);
		}
		else if(model.toUpperCase().contains("SP-2101W_V3")){
			this.editButton.setVisibility(View.GONE);
			this.newNotifyIcon.setVisibility(View.GONE);
			this.switchButton.setVisibility(View.GONE);
			
			_page = PageFactory.createMeterPage(this);
			_page.setTitle();
			_page.setBtnStyle(1);
			_page.setEnabled(true);
		}
		else { // SP-2101W, and the other metering plugs (SP-2110W)
			this.editButton.setVisibility(View.GONE);
			this.newNotifyIcon.setVisibility(View.GONE);
			this.switchButton.setVisibility(View.GONE);
			
			_page = PageFactory.createMeterPage(this);
			_page.setTitle();
			_page.setBtnStyle(0);
			_page.setEnabled(true);
		}
		
		this.pageFlipper.addView(_page);
	}
	/**
	 * Resets the cloud retry counter and builds a get request from the login data, which is sent
	 * with the credentials from DeviceConfig.
	 */
	public void login() {
		this.retryCount = 0;
		AppLog.log("MainFragment", "info", "TRY TO LOGIN");
		String strJSON = this.deviceDriver.buildGetRequest(this.deviceController.getLoginData());
		AppLog.logMessage("doLogin strJSON="+strJSON);
		this.deviceDriver.login3(this.deviceUid, DeviceConfig.getInstance().username,
			DeviceConfig.getInstance().password, strJSON);
	}
	private boolean loginPending = false;
	

	/**
	 * Each call starts a fresh cycle: it clears the failure suppression, marks that a login is
	 * due, and cancels any pending poll or connect before scheduling a new connect after nDelay
	 * milliseconds.
	 */
	public void connectDevice(int nDelay) {
		this.suppressFailureUi = false;
		this.loginPending = true;
		cancelUpdateTask();
		cancelConnectTask();
		this.connectTask = ThreadManager.getInstance().execute(new ConnectRunnable(this, nDelay));
	}
	/**
	 * Background task that waits for the delay, asks deviceDriver to retry its jobs and then
	 * connects.
	 */
	private static class ConnectRunnable extends JobRunnable<Boolean> {

		private final MainFragment2 fragment;
		private int delay;
		public ConnectRunnable(MainFragment2 fragment, int delay) {
			this.delay = delay;
			WeakReference<MainFragment2> _ref = new WeakReference<>(fragment);
			this.fragment = _ref.get();
		}

		@Override
		public Boolean compute() throws Exception {
			try {
				// If the sleep is interrupted, the task returns false without connecting. Any
				// other exception is ignored and the connect still runs.
				Thread.sleep(this.delay);
			} catch (InterruptedException e) {
				return false;
			} catch (Exception e) {
			}
			this.fragment.deviceDriver.retryJobs();

			// Connects only when both the uid and the MAC are known. Otherwise the task still
			// returns true.
			if ((this.fragment.getDeviceUid() != null) && (DeviceConfig.getInstance().mac != null))
				this.fragment.deviceDriver.connect2(this.fragment.getDeviceUid(), DeviceConfig.getInstance().mac, DeviceConfig.getInstance().username,
						DeviceConfig.getInstance().password);
			return true;
		}

		@Override
		public String getTag() {
			return "ConnectRunnable";
		}
	}
	public void disconnectDevice() {
		this.deviceDriver.disconnect2(this.deviceUid);
		AppLog.log("MainFragment", "error", "DISCONNECT TO THE DEVICE");
	}
	/**
	 * Clearing the uid makes onDeviceResult drop all later results, because no device id matches
	 * null.
	 */
	public void clearDevice() {
		this.deviceUid = null;
		this.deviceDriver.clearJobs();
	}
	/**
	 * Only one power poll is pending at a time: a new request cancels the previous one, and
	 * connectDevice cancels it as well.
	 */
	public void scheduleUpdate(int nDelay) {
		cancelUpdateTask();
		this.updateTask = ThreadManager.getInstance().execute(new UpdateRunnable(this, nDelay));
	}
	private static class UpdateRunnable extends JobRunnable<Boolean> {

		private final MainFragment2 fragment;
		private int delay;
		public UpdateRunnable(MainFragment2 fragment, int delay) {
			this.delay = delay;
			WeakReference<MainFragment2> _ref = new WeakReference<>(fragment);
			this.fragment = _ref.get();
		}

		@Override
		public Boolean compute() throws Exception {
			AppLog.logMessage("UpdateRunnable Start");
			// An interrupted sleep throws out of compute, so the poll is skipped.
			Thread.sleep(this.delay);
			this.fragment.deviceDriver.requestPowerStatus();
			AppLog.logMessage("UpdateRunnable End");
			return true;
		}

		@Override
		public String getTag() {
			return "UpdateRunnable";
		}
	}
	public void cancelUpdateTask() {
		if (this.updateTask != null) {
			ThreadManager.getInstance().cancel(this.updateTask);

			AppLog.log("MainFragment", "error", "DEVICE REMOVE UPDATE RUNNABLE");
		}
	}
	public void cancelConnectTask() {
		if (this.connectTask != null) {
			ThreadManager.getInstance().cancel(this.connectTask);

			AppLog.log("MainFragment", "error", "DEVICE REMOVE CONNECT RUNNABLE");
		}
	}
	
	private static class ButtonClickListener implements View.OnClickListener {

		private final MainFragment2 fragment;

		public ButtonClickListener(MainFragment2 fragment) {
			WeakReference<MainFragment2> _ref = new WeakReference<>(fragment);
			this.fragment = _ref.get();
		}

		@Override
		public void onClick(View view) {
			switch (view.getId()) {


				case R.id.m_main_frame_top_btn_edit:
					this.fragment.onEditButton();
					break;

				case R.id.m_main_frame_top_btn_left:
					this.fragment.onLeftButton();
					break;

				case R.id.m_main_frame_top_btn_right:
					this.fragment.onRightButton();
					break;

				case R.id.m_main_frame_top_btn_switch:
					this.fragment.onSwitchButton();
					break;
			}
		}
	}
	/**
	 * The focused view is saved first so hideKeyboard can close the keyboard after the next page
	 * animation.
	 */
	public void onEditButton() {
		saveFocus(getActivity());

		BasePage _page = (BasePage) this.pageFlipper.getCurrentView();
		_page.onStop();
	}
	/**
	 * The button is disabled while a page animates. After the page handles back, all pending
	 * device jobs are cleared.
	 */
	public void onLeftButton() {
		if (!this.leftButton.isEnabled()) {
			return;
		}

		hideWaitingPage();
		
		saveFocus(getActivity());

		BasePage _page = (BasePage) this.pageFlipper.getCurrentView();
		_page.onBack();

		this.deviceDriver.clearJobs();
	}
	private void onRightButton() {
		saveFocus(getActivity());

		BasePage _page = (BasePage) this.pageFlipper.getCurrentView();
		_page.onStart();
	}
	/**
	 * Only the meter history page responds. The button is passed along so the page can update it.
	 */
	private void onSwitchButton() {
		if (this.pageFlipper.getCurrentView().getClass() == MeterHistoryPage.class) {
			MeterHistoryPage _page = (MeterHistoryPage) this.pageFlipper.getCurrentView();
			_page.onUnitToggle(this.switchButton);
		}
	}
	/**
	 * Posted through mainHandler so the flipper change runs on the handler's thread and not on the
	 * caller's, for example a cloud reply.
	 */
	private void showPage(View page) {
		this.mainHandler.post(() -> MainFragment2.this.addPageAndShowNext(page));
	}

	private void addPageAndShowNext(View page) {
		this.pageFlipper.addView(page);
		this.pageFlipper.setInAnimation(MainFragment2.this.inFromLeftAnim);
		this.pageFlipper.setOutAnimation(MainFragment2.this.outToRightAnim);
		this.pageFlipper.showNext();
	}

	public  void goBack() {
		this.mainHandler.post(this::showPreviousView);
	}

	private void showPreviousView(){
		this.pageFlipper.setInAnimation(this.inFromRightAnim);
		this.pageFlipper.setOutAnimation(this.outToLeftAnim);
		this.pageFlipper.showPrevious();
	}

	/**
	 * The edit button is not included, so it stays enabled during animations.
	 */
	private void setControlsEnabled(Boolean click) {
		this.leftButton.setEnabled(click);
		this.rightButton.setEnabled(click);
		this.switchButton.setEnabled(click);
	}
	/**
	 * Starts the rename: it fetches the account's device list and checks DeviceConfig.newName
	 * against it in onDeviceListResult.
	 */
	public void refreshSettingsPage() {
		showWaitingPage(0);
		new CloudApi().sendRequest(new DeviceListRequest(CloudApi.getToken()), (response, ex) -> onDeviceListResult(response, ex));
	}

	private void onDeviceListResult(String json, Exception ex) {
		AppLog.logMessage("setDevName RequestDeviceList =" + json);
		Type collectionType = new TypeToken<List<DeviceListResponse>>() {}.getType();
		boolean duplicatedName = false;
		String ErrorMessage = null;
		// A missing reply or an error shows the setup-failed toast. Otherwise the name is checked
		// for use by another device.
		if(json != null && ex == null) {
			List<DeviceListResponse> data = (List<DeviceListResponse>) (List) JsonUtil.fromJsonWithStringAdapter(json, collectionType);

			// Is the new name already used by another device of the account?
			search: {
				if (data != null && data.size() >= 1) {
					DeviceListResponse _data = (DeviceListResponse) data.get(0);
					List<HubDeviceInfo> gateWayBeans = (List<HubDeviceInfo>) (List) _data.getDevices();
					if (gateWayBeans != null) {
						for (Object item : gateWayBeans) {
							// Names are compared ignoring case, so "Lamp" counts as taken when
							// "lamp" exists. The labelled break leaves the block at the first
							// match.
							if (DeviceConfig.getInstance().newName.equalsIgnoreCase(((api.model.DeviceInfo) item).getNickname())) {
								duplicatedName = true;
								break search;
							}
						}
					}
				}
			}
			if(!duplicatedName) {
				NameConfig _data = new NameConfig();
				_data.basic.name = DeviceConfig.getInstance().newName;
				String strJSON = this.getDeviceDriver().buildSetRequest(_data);
				// Sends the name change to the device as custom job 2. When it succeeds,
				// handleCustomJob case 2 continues the rename in the cloud.
				this.getDeviceDriver().sendJob(2, strJSON, 0);
			}
			else{
				ErrorMessage = getResources().getString(R.string.result_device_name_in_use);
			}
		}
		else{
			ErrorMessage = getResources().getString(R.string.m_setup_failed);
		}
		if(ErrorMessage!=null){
			hideWaitingPage();
			AppLog.logMessage("setName list duplicatedName="+duplicatedName);
			MainToast.getInstance().postToast(getActivity().getApplicationContext(), ErrorMessage, Toast.LENGTH_LONG);
		}
	}
	private void deleteDeviceForRename() {
		DeviceBase device = new DeviceBase(deviceUid);
		ArrayList<DeviceBase> dels = new ArrayList<>();
		dels.add(device);
		DeviceListChangeRequest requestAddDelete = new DeviceListChangeRequest(CloudApi.getToken(),null,dels,null);
		new CloudApi().sendRequest(requestAddDelete, (response, ex) -> onRenameDeleteResult(response, ex));
	}

	/**
	 * The cloud rename removes the device and then adds it again under newName. If the removal
	 * fails, nothing else changes and a toast is shown.
	 */
	private void onRenameDeleteResult(String result, Exception ex) {
		AppLog.logMessage("setDevName requestDelete result="+result);
		Type StatusRequestType = new TypeToken<List<TokenResponse>>() {}.getType();

		List<TokenResponse> s = (List) JsonUtil.fromJsonWithStringAdapter(result, StatusRequestType);

		if(s != null && s.size() >= 1 && s.get(0).getStatus().equalsIgnoreCase("ok")) {
			DeviceConfig keys = DeviceConfig.getInstance();
			api.model.DeviceInfo parseDevice = new api.model.DeviceInfo(deviceUid, keys.mac, keys.newName,
				keys.password, keys.model);
			ArrayList<DeviceBase> adds = new ArrayList<>();
			((ArrayList) adds).add(parseDevice);
			DeviceListChangeRequest requestAdd = new DeviceListChangeRequest(CloudApi.getToken(),adds,null,"plug");

			new CloudApi().sendRequest(requestAdd, (response, ex2) -> onRenameAddResult(keys, response, ex2));
		}
		else{
			AppLog.logMessage("setName delete fail");
			String ErrorMessage = getResources().getString(R.string.m_setup_failed);
			MainToast.getInstance().postToast(getActivity(), ErrorMessage, Toast.LENGTH_LONG);
			hideWaitingPage();
		}
	}

	/**
	 * keys is the DeviceConfig singleton. deviceName still holds the old name here, because only
	 * updateDeviceNameLocally changes it, so a failed add re-adds the device under its previous
	 * name.
	 */
	private void onRenameAddResult(DeviceConfig keys, String result2, Exception ex2) {
		AppLog.logMessage("setDevName requestADD result="+result2);
		String ErrorMessage = null;
		if(result2 != null && ex2 == null) {
			Type StatusRequestType2 = new TypeToken<List<TokenResponse>>() {}.getType();
			List<TokenResponse> sa = (List) JsonUtil.fromJsonWithStringAdapter(result2, StatusRequestType2);
			if(sa != null && sa.size() >= 1 && ((TokenResponse) sa.get(0)).getStatus().equalsIgnoreCase("ok")) {
				updateDeviceNameLocally();
			}
			else{
				ErrorMessage = getResources().getString(R.string.m_setup_failed);
			}
		}
		else{
			ErrorMessage = getResources().getString(R.string.m_setup_failed);
		}
		if(ErrorMessage != null) {
			MainToast.getInstance().postToast(getActivity(), ErrorMessage, Toast.LENGTH_LONG);
			hideWaitingPage();
			AppLog.logMessage("setName add fail");
			// Add the device back under its old name
			api.model.DeviceInfo parseDevice2 = new api.model.DeviceInfo(deviceUid, keys.mac, keys.deviceName,
				keys.password, keys.model);
			ArrayList<DeviceBase> adds2 = new ArrayList<>();
			((ArrayList) adds2).add(parseDevice2);
			DeviceListChangeRequest requestAdd2 = new DeviceListChangeRequest(CloudApi.getToken(),adds2,null,"plug");

			new CloudApi().sendRequest(requestAdd2, (response, error) -> onRenameAddBack(response, error));
		}
	}

	/**
	 * Only logs the reply; whether the device was added back is not checked.
	 */
	private static void onRenameAddBack(String result3, Exception ex3) {
		AppLog.logMessage("setDevName requestADDBack result="+result3);
	}

	/**
	 * Commits newName to DeviceConfig and to the stored record for this uid, then refreshes the
	 * settings page on the UI thread.
	 */
	private void updateDeviceNameLocally() {
		hideWaitingPage();
		DeviceConfig.getInstance().deviceName = DeviceConfig.getInstance().newName;
		List<DeviceData> mDataBase = (List<DeviceData>) (List) DatabaseManager.getInstance().getAllDevices();
		for(int i=0;i<mDataBase.size();i++){
			if(mDataBase.get(i).getDuid().equals(this.deviceUid)){
				mDataBase.get(i).setName(DeviceConfig.getInstance().deviceName);
			}
		}
		DatabaseManager.getInstance().replaceAllDevices(mDataBase);
		this.getActivity().runOnUiThread(MainFragment2.this::refreshSettingsPageIfNeeded);
	}

	private void refreshSettingsPageIfNeeded() {
		if (this.pageFlipper.getCurrentView().getClass() == PlugSettingsPage.class) {
			PlugSettingsPage _page = (PlugSettingsPage) this.pageFlipper.getCurrentView();
			_page.refresh();
		}
	}

	/**
	 * Keeps the last focused view. When nothing has focus, the earlier saved view is kept.
	 */
	public void saveFocus(Activity activity) {
		View _view = (View) activity.getCurrentFocus();
		if (_view == null) {
			return;
		}
		this.focusView = _view;
	}
	/**
	 * Hides the keyboard using the window token of the saved focus view. It does nothing if no
	 * view was ever saved, and exceptions are only printed.
	 */
	public void hideKeyboard(Activity activity) {
		if (this.focusView == null) {
			return;
		}
		try {
			@SuppressWarnings("static-access")
			InputMethodManager imm = (InputMethodManager) activity.getSystemService("input_method");

			imm.hideSoftInputFromWindow(this.focusView.getWindowToken(), 0);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	
	/**
	 * Set by saveFocus when a title-bar button is pressed and read by hideKeyboard after page
	 * animations.
	 */
	public View focusView = null;

}
