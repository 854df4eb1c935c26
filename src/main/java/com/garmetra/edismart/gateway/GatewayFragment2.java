/*
 * Hosts a gateway device's pages in a ViewFlipper and keeps a device session and a cloud session
 * running while the fragment is resumed. onResume reads the device JSON from the arguments,
 * matches its DUID against the local device database, fills AppSession, starts a job thread and
 * schedules a ConnectRunnable on ThreadManager; it also creates a CloudClient whose replies come
 * back through CommandCallback. Device results arrive through LifeCallback.onMain into
 * onDeviceEvent, which branches on the job number: connect success leads to tryLogin, and login or
 * custom-job success hands a copy of the returned bytes to the job thread. Connect failures,
 * custom-job failures and disconnect events lead to doConnection(5000), while a login failure only
 * disconnects. FragmentHandler turns messages 11 to 14 into result reports, sensor-list refreshes
 * and reconnects, and onCustomSuccess and onCustomFailed update whichever page is on screen.
 */
package com.garmetra.edismart.gateway;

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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.net.json.DeviceInfo;
import app.net.json.DeviceStatus;
import app.protocol.DeviceStateReport;
import app.session.AppSession;
import app.data.AppLog;
import app.util2.AppUtil;
import app.util2.DialogHelper;
import app.util2.JsonUtil;
import app.cloud.CloudClient;
import app.cloud.CloudEvent;
import badge.EventBadge;
import sender.RequestSender;
import app.gateway.GatewayHandlerThread;
import app.handler.WeakReferenceHandler;
import app.threads.CallbackData;
import app.threads.ThreadManager;
import app.threading.JobRunnable;
import app.threading.ThreadTask;

import com.garmetra.edismart.R;
import com.garmetra.edismart.common.MainToast;
import com.garmetra.edismart.common.db.DatabaseManager;
import com.garmetra.edismart.common.db.DeviceData;
import app.model.SensorSummary;
import com.garmetra.edismart.gateway.page.GateWaySettingsPage;
import com.garmetra.edismart.gateway.page.PairingPage;
import com.garmetra.edismart.gateway.page.SensorListPage;
import com.garmetra.edismart.smartplug.page.AdvancedPage;
import com.garmetra.edismart.smartplug.page.BasePage;
import com.garmetra.edismart.smartplug.page.DateTimePage;
import com.garmetra.edismart.smartplug.page.EmailNotifyPage;
import com.garmetra.edismart.smartplug.page.PushNotifyPage;
import com.garmetra.edismart.smartplug.page.ScheduleSettingPage;
import com.garmetra.edismart.smartplug.page.WaitingPage;
import com.garmetra.edismart.smartplug.widget.CustomImageButton;
import com.garmetra.sdk.LifeManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class GatewayFragment2 extends Fragment implements View.OnClickListener
{

    /* FIELDS */
    /* Layout fields */
    public ViewFlipper       flipper;
    /**
     * Full-screen overlay added above the flipper in onViewCreated; showWaiting and hideWaiting
     * drive it, and message 14 in FragmentHandler checks whether it is visible.
     */
    public WaitingPage       waitingPage;
    public CustomImageButton btnLeft, btnRight, btnEdit, btnSwitch;
    public TextView          titleText;
    public Animation         slideInFromLeft, slideInFromRight, slideOutToLeft, slideOutToRight;
    public ImageView         newNotifyIcon;
    /**
     * Created on the first onResume by ensureConnection and reused afterwards; its replies are
     * handled by CommandCallback.
     */
    private CloudClient connection;
    private CommandCallback commandCallback;
    /**
     * connecting is set by doConnection and cleared on login success; a connect success (job 1)
     * goes on to tryLogin only while it is true, so a repeated connect report after login does not
     * log in again. cancelled is read by message 14 to hide the overlay instead of reporting.
     */
    private boolean connecting = false, cancelled = false;
    /**
     * Stays true once the first successful login has sent the cloud request, so later logins of
     * the same instance skip that request.
     */
    private boolean eventsSet = false;
    /**
     * Set by exit and cleared in onViewCreated; while true, a disconnect event (job 2) does not
     * post message 14, so no reconnect follows a deliberate disconnect.
     */
    private boolean disconnecting = false;
    /* Online */
    private GatewayHandlerThread jobThread;
    /**
     * Static, so it is shared by every instance: removeConnectTask cancels the task most recently
     * scheduled by any instance of this fragment.
     */
    private static ThreadTask   connectTask;
    /**
     * Receives the two local-broadcast actions registered in onResume and unregistered in onPause;
     * the "previous" action pops the current page through goBack.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String strAction = intent.getAction();
            if (strAction.equals("com.garmetra.edilife.smartplug.mainframe.action.next")) {

            } else if (strAction.equals("com.garmetra.airbox.smartplug.mainframe.action.previous")) {
                onNavigateAction();
            }
        }
    };
    /* RequestSender */
    protected final RequestSender requestSender = new RequestSender(this);
    /**
     * Handed to the job thread in startJobThread; its messages run handleMessage in
     * FragmentHandler.
     */
    private final FragmentHandler handler = new FragmentHandler(GatewayFragment2.this);
    /**
     * Set only by CommandCallback on a 9010 reply with status 200; onResume reads it to choose
     * between sending the login request and requesting events.
     */
    private final AtomicBoolean loggedIn = new AtomicBoolean();
    /**
     * args carry the device JSON under "com.garmetra.edilife.mainactivity.switch.data"; without it
     * loadSwitchData returns before connecting.
     */
    public static GatewayFragment2 newInstance(Bundle args)
    {
        GatewayFragment2 fragment = new GatewayFragment2();
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Created once and reused, so each onResume registers the same listener with LifeManager.
     */
    private    LifeCallback     lifeCallback;
    private ThreadTask updateTask;
    /**
     * Counts consecutive failed 9010 or 9040 cloud replies; CommandCallback retries while it is
     * below 3 and resets it to 0 on success or after the third retry.
     */
    private int retryCount = 0;
    /**
     * Set in loadSwitchData from the argument JSON and cleared by exit; onDeviceEvent ignores
     * events for any other DUID, and ConnectRunnable skips connecting while it is null.
     */
    private String duid;

    /* LIFECYCLE METHODS */

    /* Initialize the views etc. */
    @Override public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(null);
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        // Only inflates the layout; views are bound in onViewCreated, which runs after this
        // returns.
        View view = inflater.inflate(R.layout.gw_fragment_main, container, false);
        return view;
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Cleared for each new view, so disconnect events after a recreation trigger reconnects
        // again even if exit ran earlier.
        disconnecting = false;
        /* FIND VIEWS */
        flipper = (ViewFlipper) view.findViewById(R.id.gw_vf);

        /* ANIMATION */
        slideInFromLeft = AnimationUtils.loadAnimation(getActivity()
                .getApplicationContext(),R.anim.m_in_from_left);
        slideInFromRight = AnimationUtils.loadAnimation(getActivity()
                .getApplicationContext(),R.anim.m_in_from_right);
        slideOutToLeft = AnimationUtils.loadAnimation(getActivity()
                .getApplicationContext(),R.anim.m_out_to_left);
        slideOutToRight = AnimationUtils.loadAnimation(getActivity()
                .getApplicationContext(),R.anim.m_out_to_right);
        // Only slideInFromLeft (forward) and slideOutToLeft (back) get listeners; each transition
        // uses exactly one of them, so each move runs one prepare and one finish step.
        setupAnimationListeners();

        /* WAITING PAGE */
        waitingPage = new WaitingPage(getActivity().getApplicationContext());
        // Starts hidden and is added last to the root layout, so when shown it covers the flipper
        // and its pages.
        waitingPage.setVisibility(View.GONE);
        waitingPage.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        RelativeLayout rootRl = (RelativeLayout) view.findViewById(R.id.gw_root_rl);
        rootRl.addView(waitingPage);

        /* TOP VIEW */
        titleText = (TextView) view.findViewById(R.id.m_main_frame_top_txt_title);
        newNotifyIcon = (ImageView) view.findViewById(R.id.m_main_frame_top_txt_new_notify);
        btnLeft = (CustomImageButton) view.findViewById(R.id.m_main_frame_top_btn_left);
        btnRight = (CustomImageButton) view.findViewById(R.id.m_main_frame_top_btn_right);
        btnEdit = (CustomImageButton) view.findViewById(R.id.m_main_frame_top_btn_edit);
        btnSwitch = (CustomImageButton) view.findViewById(R.id.m_main_frame_top_btn_switch);
        // Only the left button is visible at first, but all four get this listener; onClick acts
        // on the left and right buttons only.
        btnEdit.setVisibility(View.GONE);
        newNotifyIcon.setVisibility(View.GONE);
        btnRight.setVisibility(View.GONE);
        btnSwitch.setVisibility(View.GONE);
        btnLeft.setOnClickListener(this);
        btnRight.setOnClickListener(this);
        btnEdit.setOnClickListener(this);
        btnSwitch.setOnClickListener(this);

    }

    /**
     * The class argument only fixes T; the cast is unchecked here, so a page of another type fails
     * with ClassCastException where the caller assigns the result.
     */
    @SuppressWarnings("unchecked") private <T>T currentPage(Class<T> pageClass)
    {
        return (T) flipper.getCurrentView();
    }

    private void setupAnimationListeners()
    {
        // Forward moves (addPage) animate the new page in with slideInFromLeft; its start and end
        // bracket the whole forward transition.
        slideInFromLeft.setAnimationListener(new Animation.AnimationListener()
        {
            @Override public void onAnimationStart(Animation animation)
            {
                prepareForwardTransition();
            }

            @Override public void onAnimationEnd(Animation animation)
            {
                finishForwardTransition();
            }

            @Override public void onAnimationRepeat(Animation animation)
            {
                /* unused */
            }
        });

        // Back moves (showPreviousPage) animate the old page out with slideOutToLeft; its start
        // and end bracket the whole back transition.
        slideOutToLeft.setAnimationListener(new Animation.AnimationListener()
        {
            @Override public void onAnimationStart(Animation animation)
            {
                prepareBackTransition();
            }

            @Override public void onAnimationEnd(Animation animation)
            {
                finishBackTransition();
            }

            @Override public void onAnimationRepeat(Animation animation)
            {
                /* unused */
            }
        });
    }

    /**
     * Buttons are disabled until the animation ends so a tap cannot act on a page mid-transition;
     * showPrevious has already made the earlier page current, so its title is shown.
     */
    private void prepareBackTransition()
    {
        setButtonsEnabled(false);
        BasePage currentPage = currentPage(BasePage.class);
        currentPage.setTitle();
    }

    private void finishBackTransition()
    {
        setButtonsEnabled(true);
        // Drops the page just left behind so the shown page is the last child; addPage appends
        // after it, and showNext then lands on the new page.
        removeViewsAboveCurrent();
        BasePage currentPage = currentPage(BasePage.class);
        // Style 1 follows a back move and 2 a forward move; the root list page got 0 when it was
        // first added.
        currentPage.setBtnStyle(1);
        currentPage.refresh();

    }

    /**
     * Finds the index of the shown child, then removes every child after it from the end
     * backwards. Example: children [list, settings, pairing] with settings shown gives
     * currentPosition 1, so only index 2 is removed. If the shown view is not found,
     * currentPosition equals the child count and nothing is removed.
     */
    private void removeViewsAboveCurrent()
    {
        int currentPosition = 0;
        int viewCount = flipper.getChildCount();
        for (; currentPosition < viewCount; ++currentPosition) {
            if (flipper.getChildAt(currentPosition) == flipper.getCurrentView()) {
                break;
            }
        }
        for (int index = viewCount - 1; index > currentPosition; --index) {
            flipper.removeViewAt(index);
        }
    }

    private void prepareForwardTransition()
    {
        // Mirrors prepareBackTransition; showNext has already made the new page current, so its
        // title is set.
        setButtonsEnabled(false);
        BasePage currentPage = currentPage(BasePage.class);
        currentPage.setTitle();
    }

    private void finishForwardTransition()
    {
        setButtonsEnabled(true);
        BasePage page = currentPage(BasePage.class);
        page.setBtnStyle(2);
        page.refresh();
    }

    /**
     * The edit button is not toggled here; only left, right and switch follow the transition
     * state.
     */
    private void setButtonsEnabled(Boolean click)
    {
        btnLeft.setEnabled(click);
        btnRight.setEnabled(click);
        btnSwitch.setEnabled(click);
    }


    /* Update the page etc. */
    @Override public void onResume()
    {
        super.onResume();
        // The device listener is registered before loadSwitchData schedules the connect task, so
        // the connect result can reach onDeviceEvent.
        registerLifeCallback();
        /* LOAD SWITCH DATA */
        loadSwitchData();
        /* Register receiver */
        registerActionReceiver();
        /* Set up the cloud client */
        ensureConnection();
        // loadSwitchData has just set duid, which both cloud requests below use; without a prior
        // successful 9010 reply the login-style request is sent, otherwise events are requested
        // directly.
        if (!loggedIn.get())
        {
            connection.sendRequest("^", duid,"admin",AppSession.getInstance().gatewayDevice.getPassword(), "0", null);
        } else {
            connection.requestEvents("^", duid, "admin", AppSession.getInstance().gatewayDevice.getPassword());
        }
    }

    private void registerLifeCallback()
    {
        if (lifeCallback == null) {
            lifeCallback = new LifeCallback(this);
        }
        LifeManager lifeMan = LifeManager.getInstance();
        lifeMan.setLifeCallbackListener(lifeCallback);
    }

    private void ensureConnection()
    {
        // The client and its callback are created together only once; later resumes reuse both.
        if (connection == null)
        {
            connection = new CloudClient(getActivity());
            if (commandCallback == null)
            {
                commandCallback = new CommandCallback(this);
            }
            connection.setCallback(commandCallback);
        }
    }

    private void loadSwitchData()
    {
        // Pages are built only when the flipper is empty, i.e. on the first resume of this view;
        // later resumes skip parsing but still reach doConnection(0) with the duid already stored.
        if (flipper != null && flipper.getChildCount() == 0) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                String jsonString = bundle.getString("com.garmetra.edilife.mainactivity.switch.data");
                // Without the JSON argument the method returns here, before doConnection, so no
                // device connection is attempted.
                if(jsonString== null)
                {
                    return ;
                }

                /* Parse the switch data */
                DeviceStatus switchData = JsonUtil.fromJson(jsonString,DeviceStatus.class);
                if (switchData != null) {
                    // duid is stored even when no stored device matches; the job thread and
                    // session fields are set only on a match, while the sensor list page is added
                    // in both cases.
                    String duid = switchData.getDuid();
                    this.duid = duid;
                    List<DeviceData> deviceList = DatabaseManager.getInstance()
                            .getAllDevices();
                    for (int ii = 0; ii < deviceList.size(); ii++) {

                        DeviceData device = deviceList.get(ii);
                        if (device.getDuid().equals(duid)) {
                            AppSession.getInstance().gatewayDevice = device;
                            AppSession.getInstance().username = device.getUsername();
                            AppSession.getInstance().password = device.getPassword();
                            AppSession.getInstance().mac = device.getMac();
                            // The stored model is upper-cased before it goes into the session.
                            AppSession.getInstance().model = device.getModel()
                                    .toUpperCase();
                            startJobThread();
                            break;
                        }
                    }
                    addSensorListPage();
                }
            }
        }
        AppLog.log("gateFragment doConnection------------------------->");
        doConnection(0);
    }
    /**
     * Add the sensor list page.
     */
    private void addSensorListPage()
    {
        // The root page is built with the application context; showWaiting(1) then shows the
        // overlay without a message until a result hides it.
        SensorListPage page = new SensorListPage(getActivity()
                .getApplicationContext(), this);
        page.setTitle();
        page.setBtnStyle(0);
        page.setEnabled(true);
        page.refresh();
        flipper.addView(page);
        showWaiting(1);
    }
    public void tryLogin()
    {
        // A state report serialised by the sender becomes the login payload, sent with the session
        // credentials filled in by loadSwitchData.
        String strJSON = requestSender.toJson(new DeviceStateReport());
        /* Send for authorization */
        AppLog.log("TRY TO LOGIN strJSON=" + strJSON);
        requestSender.login(
                duid,
                AppSession.getInstance().username,
                AppSession.getInstance().password,
                strJSON);
    }
    /**
     * Cancelling the pending update and connect tasks first keeps at most one connect pending;
     * delay is 0 from onResume and 5000 ms after failures, and ConnectRunnable waits that long on
     * the worker thread.
     */
    public void doConnection(int delay)
    {
        connecting= true;
        removeUpdateTask();
        removeConnectTask();
        AppLog.log("GatewayFragment", "error", "doConnection delay="+delay);
        connectTask= ThreadManager.getInstance().execute(new ConnectRunnable(this,delay));
    }
    public void disconnectDevice()
    {
        requestSender.disconnect(duid);
        AppLog.log("GatewayFragment", "error", "DISCONNECT TO THE DEVICE");
    }
    public void removeUpdateTask()
    {
        if(updateTask != null){
            ThreadManager.getInstance().cancel(updateTask);
            AppLog.log("GatewayFragment", "error", "DEVICE REMOVE UPDATE RUNNABLE");
        }
    }
    public void removeConnectTask()
    {
        if(connectTask != null){
            ThreadManager.getInstance().cancel(connectTask);
            AppLog.log("GatewayFragment", "error", "DEVICE REMOVE CONNECT RUNNABLE");
        }
    }
    /**
     * disconnecting is set before the disconnect call so the resulting job 2 event posts no
     * reconnect; with duid cleared afterwards, onDeviceEvent drops further events and
     * ConnectRunnable skips connecting.
     */
    public void exit()
    {
        disconnecting = true;
        disconnectDevice();
        duid = null;
        requestSender.reset();
    }
    /* Register receiver */
    private void registerActionReceiver()
    {
        // The same two actions that actionReceiver checks; only "previous" has an effect.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.garmetra.edilife.smartplug.mainframe.action.next");
        iFilter.addAction("com.garmetra.airbox.smartplug.mainframe.action.previous");
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .registerReceiver(actionReceiver,iFilter);
    }

    /* Unregister receiver */
    private void unregisterActionReceiver()
    {
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .unregisterReceiver(actionReceiver);
        AppLog.log("GatewayFragment", "error", "UNREGISTER Gate FRAME'S RECEIVER");
    }

    /* Release the receiver etc. */
    @Override public void onPause()
    {
        /* unregister receiver */
        unregisterActionReceiver();
        // The receiver is removed before the superclass pause, so no navigation broadcast is
        // handled after this point.
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // Cancels the connect task, then shuts the ThreadManager down and resets its singleton, so
        // the next fragment gets a fresh manager; the pages are removed before the job thread
        // quits.
        removeConnectTask();
        ThreadManager.getInstance().shutdown();
        ThreadManager.resetInstance();
        flipper.removeAllViews();
        quitJobThread();
        super.onDestroy();
    }


    /* EVENT HANDLERS */

    /* Button click listener */
    @Override
    public void onClick(View v)
    {
        // Only the left and right buttons do anything; clicks on edit and switch fall through the
        // switch.
        int id = v.getId();
        switch (id)
        {
            case R.id.m_main_frame_top_btn_left:
                leftAction();
                break;

            case R.id.m_main_frame_top_btn_right:
                rightAction();
                break;
        }
    }

    public void leftAction()
    {
        // Each page decides what back means, for example calling goBack itself.
        BasePage page = currentPage(BasePage.class);
        page.onBack();
    }

    public void rightAction()
    {
        BasePage page = currentPage(BasePage.class);
        page.onStart();
    }
    /* Next page */
    public void showPage(final View page)
    {
        // Posted to the UI thread so callers on worker threads can push pages; the flipper is only
        // touched there.
        getActivity().runOnUiThread(() -> addPage(page));
    }
    private void addPage(View page)
    {
        // The page is appended after the shown one (removeViewsAboveCurrent keeps it last), so
        // showNext shows it with the forward animations.
        flipper.addView(page);
        flipper.setInAnimation(slideInFromLeft);
        flipper.setOutAnimation(slideOutToRight);
        flipper.showNext();
    }
    public void goBack()
    {
        // Posted to the UI thread like showPage, so it can be called from broadcasts and worker
        // threads.
        getActivity().runOnUiThread(this::showPreviousPage);
    }

    private void showPreviousPage()
    {
        flipper.setInAnimation(slideInFromRight);
        flipper.setOutAnimation(slideOutToLeft);
        flipper.showPrevious();
        // showPrevious has already switched the current view, so the refresh applies only when the
        // page returned to is the sensor list.
        refreshSensorList();

    }
    public RequestSender getRequestSender()
    {
        return requestSender;
    }
    /* Start job thread */
    private void startJobThread()
    {
        // Any earlier thread is quit first, so a second matched load leaves one job thread
        // running.
        quitJobThread();
        jobThread = new GatewayHandlerThread(getActivity().getApplicationContext(), handler);
        jobThread.start();
    }
    private void quitJobThread()
    {
        if (jobThread != null) {
            jobThread.quit();
        }
        AppLog.log("GatewayFragment", "error", "QUIT HANDLER THREAD");
    }
    /**
     * Modes 0 and 2 show the waiting text, 1 shows the overlay with no text, and any other value
     * does nothing.
     */
    public void showWaiting(int jobMode)
    {
        if (waitingPage != null) {
            switch (jobMode) {
                case 0:
                    waitingPage.showMessage(getResources().getString(R.string.m_waitting));
                    break;
                case 1:
                    waitingPage.showMessage(null);
                    break;
                case 2:
                    waitingPage.showMessage(getResources().getString(R.string.m_waitting));
                    break;
            }
        }
    }
    public void hideWaiting()
    {
        if (waitingPage != null) waitingPage.hideAsync();
    }
    /* Refresh page */
    private void refreshSensorList()
    {

        // Exact class comparison, so a subclass of SensorListPage would not be refreshed.
        if (flipper.getCurrentView().getClass() == SensorListPage.class)
        {
            // The list page is refreshed only when the session device already holds a sensor map;
            // otherwise only a log line is written.
            Map<String, ArrayList<SensorSummary>> sensorList = AppSession.getInstance().gatewayDevice.getSensorMap();
            if (sensorList != null) {
                ((SensorListPage) flipper.getCurrentView()).refreshAll();
            } else {
                AppLog.log("GateWay Login sensorList is null***********************************************");
            }
        }
    }

    public void onDeviceEvent(String strDUID, int nJob, int nCustomID, byte[] bpData, int nDataSize, int nReturn) {
        // Events for any other DUID are dropped; after exit duid is null, so every event is
        // dropped.
        if (!strDUID.equals(duid)) {
            AppLog.log("GatewayFragment", "error", "gateway Not our device strDUID=" + strDUID);
            return;
        }
        // The encryption flag only reports whether the DUID is at least 64 characters long.
        String message = ("Job : " + nJob) + ",isConnect="+connecting+", Returns : " + nReturn + ",nDataSize="+nDataSize+", Encryption : " + (strDUID.length() >= 64);
        // job 11: custom job
        if (nJob == 11) {
            message += ", Custom ID : " + nCustomID;
        }
        AppLog.log("GatewayFragment", "error", message);

        // job 1: connect
        if (nJob == 1) {
            // 0 and -21 both count as success; -22 returns with neither login nor reconnect; any
            // other code reconnects. Example: nReturn -5 leads to doConnection(5000).
            if (nReturn != 0 && nReturn != -21) {
                if (nReturn != -22) {
                    AppLog.log("GatewayFragment", "info", "CONNECTION FAIL, RECONNECT AGAIN.");
                    doConnection(5000);
                }
                return;
            }
            AppLog.log("GatewayFragment", "info", "GATEWAYFRAGMENT Connect Success, isConnect="+connecting);
            if(connecting) {
                /* GET THE TUNNEL INFORMATION */
                if (nDataSize > 0) {
                    // The first nDataSize bytes are decoded with the platform default charset and
                    // applied to the session as tunnel data before login.
                    String strOrigin = new String(bpData, 0, nDataSize);
                    AppSession.getInstance().applyTunnelData(JsonUtil.fromJsonExposed(strOrigin, DeviceInfo.class));
                }
                /* LOGIN TO DEVICE */
                tryLogin();
            }
        } else if (nJob == 10) {
            // job 10: login
            onLoginResponse(bpData, nDataSize, nReturn);
        } else if (nJob == 2) {
            // job 2: disconnect
            AppLog.log("GatewayFragment", "info", "DISCONNECTED, TRY TO RECONNECT.");
            Message msg = handler.obtainMessage(14);
            // The message is always obtained but only sent when the disconnect was not requested
            // through exit.
            if(!disconnecting) handler.sendMessage(msg);
        } else if (nJob == 11) {
            onCustomResponse(nCustomID, bpData, nDataSize, nReturn);
        }
    }

    /* Login job finished */
    private void onLoginResponse(byte[] bpData, int nDataSize, int nReturn)
    {
        /* LOGIN FAILED */
        if (nReturn != 0 && nReturn != -21) {
            if (nReturn == -22) {
                return;
            }
            disconnectDevice();
            AppLog.log("GatewayFragment", "info", "LOGIN FAIL, RECONNECT AGAIN.");
            return;
        }
        AppLog.log("GatewayFragment", "info", "LOGIN SUCCESS");
        connecting = false;
        /* Hand the returned data to the job thread */
        CallbackData job = new CallbackData()
                .setPayload(bpData.clone())
                .setLength(nDataSize);
        if (!eventsSet) {
            // Sent only after the first successful login of this instance; eventsSet blocks
            // repeats.
            connection.sendRequest("^", duid,"admin",AppSession.getInstance().gatewayDevice.getPassword(), "0", null);
            eventsSet = true;
            AppLog.log("GatewayFragment", "info", "DEVICE EVENTS SET READ");
        }
        if (jobThread != null) jobThread.dispatch(11, job);
    }

    /* Custom job finished */
    private void onCustomResponse(int nCustomID, byte[] bpData, int nDataSize, int nReturn)
    {
        // 0 is success, -21 is ignored entirely, and any other code is a failure.
        if (nReturn == 0) {
            /* custom job success */
            AppLog.log("CustomJob- " + AppUtil.jobNameOf(nCustomID) + " SUCCESS,bpdata="+(nDataSize >0?new String(bpData,0,nDataSize):"null"));
            /* Hand the returned data to the job thread */
            CallbackData job = new CallbackData()
                    .setCommand(nCustomID)
                    .setPayload(bpData.clone())
                    .setLength(nDataSize);
            if (jobThread != null) jobThread.dispatch(12, job);
        } else if (nReturn != -21) {
            /* custom job failure */
            AppLog.log("CustomJob- " + AppUtil.jobNameOf(nCustomID) + " FAILED");
            /* Reconnect and report the failure */
            Message msg = handler.obtainMessage(13, nCustomID);
            // The reconnect is scheduled first, then message 13 carries the custom ID;
            // handleMessage reports it with status 2 unless the ID equals 200.
            doConnection(5000);
            handler.sendMessage(msg);
        }
    }

    /**
     * Runs on the broadcast's thread; goBack moves the flipper change to the UI thread.
     */
    private void onNavigateAction()
    {
        goBack();
    }

    public String getDuid()
    {
        return this.duid;
    }


    /* Refresh the page UI when a custom job succeeds */
    public void onCustomSuccess(int customId)
    {
        // Each case touches the UI only when its matching page is on screen. Every ID is reported
        // with -1 once the switch ends. Cases 3, 102, 202, 230 and 206 leave the waiting overlay as
        // it is.
        switch (customId) {

            /* PUSHING */
            case 7:
                if (flipper.getCurrentView().getClass() == PushNotifyPage.class)
                {
                    goBack();
                }

                hideWaiting();
                break;

            /* EMAIL NOTIFY */
            case 8: {
                if (flipper.getCurrentView().getClass() == EmailNotifyPage.class)
                {
                    EmailNotifyPage emailNotifyPage = (EmailNotifyPage) flipper.getCurrentView();
                    if (emailNotifyPage.isShowSaveMailDialog())
                    {
                        emailNotifyPage.setShowSaveMailDialog(false);
                        emailNotifyPage.copyToPlugData();
                        emailNotifyPage.loadSettings();
                    } else {
                        goBack();
                    }
                }
            }
            hideWaiting();
            break;

            case 51:
                if (flipper.getCurrentView().getClass() == EmailNotifyPage.class) {
                    ((EmailNotifyPage) flipper.getCurrentView()).refresh();
                }
                hideWaiting();
                break;

            case 52:
                if (flipper.getCurrentView().getClass() == PushNotifyPage.class) {
                    ((PushNotifyPage) flipper.getCurrentView()).refresh();
                }
                hideWaiting();
                break;

            case 57:
                if (flipper.getCurrentView().getClass() == GateWaySettingsPage.class) {
                    ((GateWaySettingsPage) flipper.getCurrentView()).checkLatestFirmware(true);
                }
                hideWaiting();
                break;

            case 102:
                if (flipper.getCurrentView().getClass() == GateWaySettingsPage.class) {
                    ((GateWaySettingsPage) flipper.getCurrentView()).loadDeviceInfo();
                }
                break;

            case 3:
                if (flipper.getCurrentView().getClass() == GateWaySettingsPage.class) {
                    ((GateWaySettingsPage) flipper.getCurrentView()).savePassword();
                }
                break;

            /* Schedule */
            case 11:
                if (flipper.getCurrentView().getClass() == ScheduleSettingPage.class) {
                    ScheduleSettingPage scheduleSettingPage = (ScheduleSettingPage) flipper.getCurrentView();
                    // List mode 1 refreshes with true, any other mode with false; both reload the
                    // schedule list.
                    if (ScheduleSettingPage.getListMode() == 1) {
                        scheduleSettingPage.refresh(true);
                        scheduleSettingPage.reloadSchedules();
                    } else {
                        scheduleSettingPage.refresh(false);
                        scheduleSettingPage.reloadSchedules();
                    }
                }
                hideWaiting();
                break;

            case 202:
                if (flipper.getCurrentView().getClass() == PairingPage.class) {
                    PairingPage pair_page = (PairingPage) flipper.getCurrentView();
                    pair_page.cancelPairing();
                    // After the pairing request succeeds, the page's pairing state is cancelled
                    // and a guide toast is posted.
                    MainToast.getInstance().postToast(getActivity(),getResources().getString(R.string.gw_pair_guide), 1);
                }
                AppLog.log( "LIFE_CUST_ID_GATEWAY_DO_PAIR Success");
                break;

            case 230:
                if (flipper.getCurrentView().getClass() == PairingPage.class) {
                    ((PairingPage) flipper.getCurrentView()).endPairing(true);
                }
                break;

            case 206:
                if (flipper.getCurrentView().getClass() == SensorListPage.class) {
                    ((SensorListPage) flipper.getCurrentView()).removeCloudDevice();
                }
                break;

            case 205:
                if (flipper.getCurrentView().getClass() == PairingPage.class) {

                }
                break;
            default:
                break;
        }
        requestSender.reportCustomResult(duid, -1, customId);
    }
    /* Refresh the page UI when a custom job fails */

    public void onCustomFailed(int customId)
    {
        // Unlike onCustomSuccess, the failure is reported before the page is updated; the overlay
        // is hidden after the switch for every ID.
        AppLog.log( "customJobFailedHandler =" +customId);
        requestSender.reportCustomResult(duid, -1, customId);
        switch (customId) {

            /* PUSHING */
            case 7:
                if (flipper.getCurrentView().getClass() == PushNotifyPage.class) {
                    // Show failed
                    DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.m_setup_failed, getFragmentManager());
                }
                break;

            /* EMAIL NOTIFY */
            case 8:
                if (flipper.getCurrentView().getClass() == EmailNotifyPage.class)
                {
                    // Show failed
                    DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.m_setup_failed, getFragmentManager());
                }
                break;

            /* DATETIME */
            case 5:
                if(flipper.getCurrentView().getClass() == DateTimePage.class)
                {
                    // Show failed
                    DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.m_setup_failed, getFragmentManager());
                }
                break;

            // The DST state is saved and marked failed only on the date-time page, but the DST
            // failure dialog is shown whichever page is current.
            case 4:
            {
                if(flipper.getCurrentView().getClass() == DateTimePage.class)
                {
                    DateTimePage page = (DateTimePage) flipper.getCurrentView();
                    page.saveDstState();
                    page.setDstFailed();
                }
                DialogHelper.showMessageDialog(null,
                        R.string.dialog_setup_failed_title,
                        R.string.dialog_setup_dst_failed,
                        getFragmentManager());
            }
            break;

            /* SMARTPLUG SETTINGS ERROR */
            case 102:
                if(flipper.getCurrentView().getClass() == AdvancedPage.class)
                {
                    DialogHelper.showMessageDialog(null,
                            R.string.m_setup_failed,
                            R.string.m_setup_failed,
                            getFragmentManager());
                }
                break;

            case 202:
                if (flipper.getCurrentView().getClass() == PairingPage.class) {
                    PairingPage pair_page = (PairingPage) flipper.getCurrentView();
                    pair_page.endPairing(false);
                }
                break;

            case 230:
                if (flipper.getCurrentView().getClass() == PairingPage.class) {
                    ((PairingPage) flipper.getCurrentView()).endPairing(false);
                }
                break;

            case 206:
                if (flipper.getCurrentView().getClass() == SensorListPage.class) {
                    // The cast list page is not used further; this case always hides the overlay
                    // and shows the delete-failure dialog.
                    SensorListPage slp = (SensorListPage) flipper.getCurrentView();
                }
                hideWaiting();
                DialogHelper.showMessageDialog(null,
                        R.string.dialog_setup_failed_title,
                        R.string.delete_fail_massage,
                        getFragmentManager());
                break;

            case 205:
                if (flipper.getCurrentView().getClass() == PairingPage.class) {

                }
                break;

            default:
                // An ID of 0 gets only the log line; any other unlisted ID shows the generic
                // data-failure dialog.
                if (customId != 0)
                {
                    DialogHelper.showMessageDialog(null,
                            R.string.dialog_setup_failed_title,
                            R.string.sp_failed_get_data,
                            getFragmentManager());
                }
                AppLog.log( "custom default customId="+customId);
                break;
        }
        hideWaiting();
    }

    /**
     * Handles CloudClient replies by code: 9010 for the login-style request, 9070 for event counts
     * and 9040 for event requests, each treating status "200" as success.
     */
    private static final class CommandCallback implements CloudClient.CloudEventListener
    {
        private final GatewayFragment2 fragment;

        CommandCallback(GatewayFragment2 reference)
        {
            WeakReference<GatewayFragment2> weak = new WeakReference<>(reference);
            fragment = weak.get();
        }

        @Override
        public void onEvent(CloudEvent data)
        {
            if (data != null && data.code != null)
            {
                switch (data.code)
                {
                    // On success the fragment is marked logged in and events are requested. On
                    // failure it retries after 10 s on a new thread while retryCount is below 3.
                    // Trace: failures one to three raise it to 1, 2, 3 and retry; a fourth sees 3,
                    // resets to 0 and stops.
                    case "9010":
                        if (data.status.equals("200"))
                        {
                            fragment.loggedIn.set(true);
                            fragment.retryCount = 0;
                            fragment.connection.requestEvents("^",fragment.duid,"admin", AppSession.getInstance().gatewayDevice.getPassword());
                        } else {
                            // Locks this callback so the check and increment of retryCount are
                            // done as one step among threads using the same callback.
                            synchronized (this) {
                                if(fragment.retryCount < 3) {
                                    fragment.retryCount += 1;
                                    CommandCallback callback = this;
                                    new Thread(() -> callback.retryLogin()).start();
                                } else {
                                    fragment.retryCount = 0;
                                }
                            }
                        }
                        break;

                    case "9070":
                        if (data.status.equals("200"))
                        {
                            fragment.retryCount = 0;
                            // data.count must be a decimal integer, otherwise parseInt throws
                            // NumberFormatException.
                            EventBadge.update(
                                    fragment.getActivity().getApplicationContext(),
                                    Integer.parseInt(data.count));
                        } else {
                            fragment.connection.queryStatus();
                        }
                        break;

                    // Success queries status; failure retries the event request after 10 s under
                    // the same three-attempt rule as 9010.
                    case "9040":
                        if (data.status.equals("200"))
                        {
                            fragment.retryCount = 0;
                            fragment.connection.queryStatus();
                        } else {
                            synchronized (this) {
                                if(fragment.retryCount < 3) {
                                    fragment.retryCount += 1;
                                    CommandCallback callback = this;
                                    new Thread(() -> callback.retryConnect()).start();
                                } else {
                                    fragment.retryCount = 0;
                                }
                            }
                        }
                        break;
                }
            }
        }

        /**
         * Runs on its own thread; the request sits in finally, so it is sent even when the sleep
         * is interrupted. It uses the session password rather than the stored device password.
         */
        private void retryLogin()
        {
            try
            {
                Thread.sleep(10 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                fragment.connection.sendRequest("^", fragment.duid, "admin", AppSession.getInstance().password,"0", null);
            }
        }

        /**
         * Same pattern as retryLogin, but it repeats the event request with the stored device
         * password.
         */
        private void retryConnect()
        {
            try
            {
                Thread.sleep(10 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                fragment.connection.requestEvents("^",fragment.duid,"admin", AppSession.getInstance().gatewayDevice.getPassword());
            }
        }
    }

    /**
     * Only onMain is forwarded; audio and video frames are ignored.
     */
    private static class LifeCallback implements LifeManager.LifeCallback
    {
        private final GatewayFragment2 fragment;

        public LifeCallback(GatewayFragment2 ckFragment)
        {
            WeakReference<GatewayFragment2> weak = new WeakReference<>(ckFragment);
            fragment = weak.get();
        }

        @Override
        public void onAudio(String duid, byte[] frame, int size, int codec, long time)
        {
        }

        @Override
        public void onVideo(String duid, byte[] frame, int size, int format, int iFrame
                , int width, int height, long time)
        {
        }

        @Override
        public void onMain(String duid, int job, int reference, byte[] data, int size, int code)
        {
            fragment.onDeviceEvent(duid, job, reference, data, size, code);
        }
    }

    /**
     * Runs on a ThreadManager worker: waits delayMs, prepares the sender, then connects when both
     * the DUID and the session MAC are set; it always returns true.
     */
    private static class ConnectRunnable extends JobRunnable<Boolean>
    {
        private int delayMs;
        private final GatewayFragment2 fragment;

        public ConnectRunnable(GatewayFragment2 ckFragment, int delay)
        {
            delayMs = delay;
            WeakReference<GatewayFragment2> weak = new WeakReference<>(ckFragment);
            fragment = weak.get();

        }

        @Override
        public Boolean compute() throws Exception
        {
            // An interrupted sleep is swallowed, so the prepare and connect steps still run.
            try {
                Thread.sleep(delayMs);
            } catch (Exception e) {
                /* ignored */
            }
            fragment.requestSender.prepare();
            // Without a DUID (after exit) or a MAC (no stored device matched), the sender is
            // prepared but no connect is issued.
            if(fragment.getDuid() != null && AppSession.getInstance().mac != null)
            {
                fragment.requestSender.connect(
                        fragment.getDuid(),
                        AppSession.getInstance().mac,
                        AppSession.getInstance().username,
                        AppSession.getInstance().password
                );
            }
            AppLog.log("ConnectRunnable id="+fragment.getDuid()+",amc="+ AppSession.getInstance().mac);
            return true;
        }

        @Override
        public String getTag() {
            return "ConnectRunnable";
        }
    }

    /**
     * Runs on the thread of its Looper: messages 12 and 13 report results, 11 refreshes the sensor
     * list and 14 handles a disconnect by reconnecting.
     */
    private static class FragmentHandler extends WeakReferenceHandler<GatewayFragment2>
    {
        private final GatewayFragment2 fragment;

        public FragmentHandler(GatewayFragment2 ckFragment)
        {
            WeakReference<GatewayFragment2> weak = new WeakReference<GatewayFragment2>(ckFragment);
            fragment = weak.get();
        }

        @Override
        public void handleMessage(Message message)
        {
            switch (message.what) {
                case 12:
                    // message.obj must be an Integer here, or the cast throws.
                    fragment.requestSender.reportResult((Integer) message.obj, 1);
                    break;
                case 13:
                    // Status 1 only when the value is 200, otherwise 2. Example: message 14 posts
                    // 13 with 1000, which is reported as (1000, 2).
                    if ((int) message.obj == 200) {
                        fragment.requestSender.reportResult((Integer) message.obj, 1);
                    } else {
                        fragment.requestSender.reportResult((Integer) message.obj, 2);
                    }
                    break;
                case 11:
                    // The overlay is hidden only when the sensor list is on screen; the sender
                    // refresh and list refresh run in every case.
                    if(fragment.flipper.getCurrentView().getClass() == SensorListPage.class) {
                        fragment.hideWaiting();
                    }
                    fragment.requestSender.onRefresh();
                    fragment.refreshSensorList();
                    break;
                case 14:
                    // With the overlay visible a failure report is posted first; in every case a
                    // reconnect is scheduled 5000 ms later.
                    if (fragment.cancelled) {
                        fragment.hideWaiting();
                    } else if (fragment.waitingPage.getVisibility() == View.VISIBLE) {
                        Message msg = obtainMessage(13, 1000);
                        sendMessage(msg);
                    }
                    fragment.doConnection(5000);
                    break;
            }
        }
    }
}
