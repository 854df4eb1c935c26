/*
 * Hosts the camera screens of one device: a ViewFlipper stack of setting pages under a top bar
 * with back and settings buttons, plus an overlaid waiting page. Forward navigation arrives as
 * local broadcasts that append a page and slide it in; back navigation slides to the previous page
 * and removes the top one when its animation ends. An empty flipper stands for the live view.
 * Connection work goes through LifeManager: connectDevice starts it, onJobCallback sends the
 * connect result to loginToDevice, the login reply to a decoding thread and failures to
 * handleError's retry logic. State is shared through the static fields of AppState and
 * DeviceSession, and MainHandler runs the follow-up steps posted as messages; pauseView
 * unregisters the receiver that createPageHost or resumeView registered, so pause and resume calls
 * come in pairs.
 */
package com.garmetra.edismart.ipcam.page;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edismart.R;
import app.cloud.CloudClient;
import app.cloud.CloudEvent;
import app.device2.CameraDevice;
import app.device2.CredentialDevice;
import app.device2.Device;
import app.net.json.DeviceInfo;
import com.garmetra.edismart.ipcam.HomeActivity;
import com.garmetra.edismart.ipcam.state.AppState;
import com.garmetra.edismart.ipcam.state.DeviceSession;
import com.garmetra.edismart.ipcam.factory.PageFactory;
import com.garmetra.edismart.ipcam.model.DeviceConfig;
import app.handler.WeakReferenceHandler;
import app.util2.JsonUtil;
import badge.EventBadge;
import com.garmetra.sdk.LifeManager;

import java.lang.ref.WeakReference;

public class MainFrame extends MyFrameLayout implements View.OnClickListener {
	public ViewFlipper 	pageFlipper;
	public ImageButton leftButton;
	public ImageButton rightButton;
	public ImageButton editButton;
	public ImageButton switchButton;	
    /**
     * Static, so every MainFrame instance shares this one session object.
     */
    private static DeviceSession config = new DeviceSession();
    public TextView titleText;
	public ImageView newNotifyIcon;
    
	private String logTag2="MainFrame";
	private Boolean	debug3=false;
	/**
	 * Push-event client built in createPageHost; its events reach onPushJob and getEpns hands it
	 * out.
	 */
	private CloudClient epns=null;
	
	private LifeManager	lifeManager;

	/**
	 * Added hidden to the content layout in initViews, so it overlays the pages rather than
	 * sitting in the flipper.
	 */
	public WaitingPage waitingPage;				//waiting window
	/**
	 * Set by pauseView and cleared by resumeView; onDisconnectCallback checks it both when
	 * scheduling and when its delayed reconnect fires, so a pause inside the 5 s gap cancels the
	 * reconnect.
	 */
	public boolean viewPaused=false;

	
	/**
	 * Last message handed to the handler by resumeView or handleError.
	 */
	private Message pendingMessage;

	/**
	 * Forward moves pair slide-in-left with slide-out-right; back moves pair slide-in-right with
	 * slide-out-left.
	 */
	private Animation slideInLeftAnim;
	private Animation slideInRightAnim;
	private Animation slideOutLeftAnim;
	private Animation slideOutRightAnim;
	/**
	 * Thread that decodes the login reply, kept so handler messages 1 to 3 can interrupt it.
	 */
	private Thread  loginThread;
	public static void resetState()
	{
	}
	private boolean skipAudio=false;
	/**
	 * Messages from the login thread and from the device callbacks go through this handler, so
	 * handleMessage runs on the handler's looper and not on the sending thread.
	 */
	private MainHandler	handler  = new MainHandler(this);

	/**
	 * Runs the frame's message codes: 0 login success, 1 to 3 stop the login thread, 4 back to
	 * device list, 6 reconnect, 8 waiting countdown, 50 disconnect.
	 */
	private static final class MainHandler extends WeakReferenceHandler<MainFrame> {
		private final MainFrame	frame;

		MainHandler(MainFrame frame) {
			super();
			this.frame = new WeakReference<MainFrame>(frame).get();
		}

		@Override
		public void handleMessage(Message myMsg) {
	    	String logTag="MainFrame";
			Log.e(logTag,"handle Msg = "+myMsg.what);
			switch(myMsg.what){
				case MSG_LOGIN_SUCCESS:					//login success
					// Cleared before the null check, so a finished login never leaves the flag
					// set.
					DeviceSession.loginPending = false;	//clear login flag

					if(config==null)
						return;

					// A successful login ends the retry sequence, and handleError starts counting
					// from zero again.
					AppState.retryCount = 0;

					String tunType = DeviceSession.tunnelType;
					boolean	isLive = AppState.liveViewActive;

					Log.e(logTag,"Login success ,tunnel type="+tunType+",isLive="+isLive+", live_state="+DeviceSession.connectState);
					frame.hideWaiting();
					frame.rightButton.setEnabled(true);
					// If a save was in progress and DateTimePage is on top, that page is refreshed
					// after the new deviceConfig is decoded; saving is cleared on every login
					// success either way.
					if(AppState.saving && frame.pageFlipper.getCurrentView() instanceof DateTimePage)
						((DateTimePage) frame.pageFlipper.getCurrentView()).refresh();
					AppState.saving = false;

					break;

				// The decoding task checks Thread.interrupted only once, before it decodes, so an
				// interrupt that arrives later doesn't stop it.
				case 1:					//stop login thread	
					if (frame.loginThread != null)	
				    	frame.loginThread.interrupt();
					frame.loginThread = null;
				
					break;

				// Same as message 1, but the waiting page is hidden as well.
				case 2:
				case 3:	
					frame.hideWaiting();

					if (frame.loginThread != null)	{ //login thread is running
				    	frame.loginThread.interrupt();
				    	frame.loginThread = null;
					}
					break;

				case MSG_BACK_2_DEVICE_LIST:	
					Log.e(logTag,"MSG_BACK_2_DEVICE_PAGE");
					// arg1 carries a stop-RTSP result: -20 skips stopRTSP, while any other value,
					// including the default 0 that backToDevice leaves, stops the stream before
					// leaving.
					int stopRtspRet = myMsg.arg1;
					if(stopRtspRet==-20){
					}
					else{
						Log.e(logTag,"MSG_BACK_2_DEVICE_PAGE,arg1="+myMsg.arg1);
						frame.lifeManager.stopRTSP(DeviceSession.deviceMac);
					}
					
					frame.backToDeviceList();

					break;

				case MSG_RETRY_IN_5:						//connect again
					// Reconnects with the session's current credentials; handleError posts this
					// while retryCount is within its limit.
					frame.connectDevice(frame.lifeManager, DeviceSession.deviceMac, "GARMETRA", "203.0.113.10", DeviceSession.cloudUser, DeviceSession.username, DeviceSession.password);
					break;
					
				case 8:						//show waiting time
					// obj must be a boxed int of seconds; with 5 the text is the m_waitting string
					// followed by " 5s".
					int waitTime=(int)myMsg.obj;
					frame.showWaiting(null,frame.getContext().getString(R.string.m_waitting)+" "+waitTime+"s");
					
					break;
					
				case MSG_RTSP_DISCONNECT:
					// resumeView sends this for the direct-connect models while live view is
					// active.
					frame.lifeManager.disconnect(new Device(DeviceSession.deviceMac).toJson());
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Listens for six actions, registered in createPageHost and resumeView and unregistered in
	 * pauseView.
	 */
	private BroadcastReceiver actionReceiver = new BroadcastReceiver()
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        String action = intent.getAction();

	        if( action.equals( "action.next" ) )
	        {
	           onNextAction( context, intent );
	        }
	        else if( action.equals( "action.back" ) )
	        {
    	       backToPrevious();
	        }
	        else if( action.equals( "action.back2device" ) )
	        {
    	       backToDevice();
	        }
	        else if( action.equals( "com.garmetra.edilife.gcm.recv.pn" ) )
	        {
	        	onPushNotification(intent);
	        }
	        else if(action.equals("action.show.waiting")){
	        	// Only a non-null "str" extra updates the waiting page; without it the broadcast
	        	// does nothing.
	        	String msg = intent.getStringExtra("str");
	        	if(msg!=null)
	        		waitingPage.showMessage(msg);
	        }else if(action.equals("action.hide.waiting")){
	        	if(waitingPage!=null && waitingPage.getVisibility()==View.VISIBLE)
	        	    waitingPage.hidePage();
	        }
	    }
	};

	private void addPage( FrameLayout page )
	{
	    // A view can have only one parent, so the page is detached before it is appended as the
	    // flipper's last child.
	    removeFromParent(page);
		pageFlipper.addView( page );

		// These animations mark a forward move; slideInLeftAnim's listener later sets the new
		// page's title, button style 2 and current-page state.
		pageFlipper.setInAnimation(slideInLeftAnim);
		pageFlipper.setOutAnimation(slideOutRightAnim);

	    // showNext moves to the following child, which is the page just appended when the previous
	    // last child was on screen.
	    pageFlipper.showNext();
	    
		if(debug3)
	    	Log.e(logTag2,"click2Next = "+pageFlipper.getChildCount());
	}

	private void backToDeviceList(){
		if(debug3)
		    Log.e(logTag2,"click_Back2DevList, setAction");
		// Sends action.show.device, an action this frame's own receiver doesn't listen for.
		setAction( getContext(), "action.show.device" );		
	}
	private void backToDevice(){
		Log.e(logTag2,"click_Back2Device");
		// arg1 stays 0, so handleMessage stops RTSP before returning to the device list.
		Message backDev = handler.obtainMessage(MSG_BACK_2_DEVICE_LIST);
		handler.sendMessage(backDev);	
	}
	private void backToPrevious(){		
		Log.e(logTag2,"click_Back2Previous");
		// Runs later through the handler, after the current broadcast or click handling has
		// returned.
		Runnable runable = new Runnable(){
            @Override
            public void run() {
				// Back from the first page (the settings page) returns to the live view: no page open.
				if(pageFlipper.getChildCount() == 1){
					addLiveViewPage();
					setTitle();
					// Restores the live-view top bar: door icon on the left, grey settings icon on
					// the right, both enabled.
					setButtonState(leftButton, R.drawable.ic_door, View.VISIBLE, true);
					setButtonState(rightButton, R.drawable.m_top_setting_grey, View.VISIBLE, true);
					return;
				}
				// Back move: slideOutLeftAnim's listener disables the back button when it starts
				// and removes the old top page when it ends.
				pageFlipper.setInAnimation(slideInRightAnim);
				pageFlipper.setOutAnimation(slideOutLeftAnim);
				pageFlipper.showPrevious();
            }
        };
        
		handler.post(runable); 
		Log.e(logTag2,"click_Back2Previous, after showPrevious");
	}
    private void onCustomCallback(String strDUID, int nCustomID,byte[] chData,int len,int nReturn, int nJob2){
    	// Custom IDs of 1000 and up are dropped, the same bound handleError applies before it
    	// shows the failure dialog.
    	if(nCustomID>=1000) return;
    	
		if(debug3){
			Log.e(logTag2,"callBackCustom, ID = "+nCustomID+", nReturn = "+nReturn);		
			Log.e(logTag2, "back data = " + new String(chData,0,len));	
		}
		// A reply ends the pending custom CGI, and the data is then forwarded to the page on top,
		// which must be a MyFrameLayout.
		if(AppState.customCgiPending){
			AppState.customCgiPending=false;
		
		}
			
		((MyFrameLayout) pageFlipper.getCurrentView()).onResponse(nJob2, nCustomID, chData, len);			
    }
    
    private void onPushJob(CloudEvent pushJob){
    	if(debug3)
			Log.e(logTag2,"push job = "+pushJob.code+",return code = "+pushJob.status);	
		// A missing count gives 0; a count that isn't a number makes Integer.parseInt throw
		// NumberFormatException.
		AppState.badgeCount=0;
		String badge = pushJob.count; 
		if(badge==null)
			AppState.badgeCount = 0;
		else
			AppState.badgeCount = Integer.parseInt(pushJob.count);
		// Only events with code 9070 push the count to the app badge; other codes just store it in
		// AppState.
		if(pushJob.code.equals("9070")){
			if(debug3)
				Log.e(logTag2,"9070 call back, badge count = "+AppState.badgeCount);
            EventBadge.update(homeActivity.getApplicationContext(), AppState.badgeCount);		
		}
    }
    private void onStartRtspCallback(int nReturn,int nJob2, int nCustomID){
		// Both RTSP flags drop once the stream has started; addLiveViewPage set rtspRunning
		// beforehand.
		AppState.rtspStarting = false;
		AppState.rtspRunning = false;

		if(debug3)
			Log.e(logTag2,"callBackStartRTSP success");	
			
	    hideWaiting();
		// connectState is 1 while connecting (connectDevice), 2 after a disconnect and 3 once RTSP
		// is streaming.
		DeviceSession.connectState = 3;
				
    }
    private void onStopRtspCallback(int nReturn,int nJob2, int nCustomID){
		if(debug3)
			Log.e(logTag2,"callBackStopRTSP success, isViewPaused="+viewPaused);	

		if(viewPaused){
		}
    }
    
    private void onConnectCallback(String strDUID,int nJob, int nCustomID,byte[] chData,int len,int nReturn){
    
		if(debug3)
        	Log.e(logTag2, "callBackConnect, bpData= "+ new String(chData,0,len));

        if(debug3){
        	Log.e(logTag2, "callBackConnect, returns : "+nReturn+",Conncect type = "+DeviceSession.tunnelType+", isIPCamConnec="+AppState.ipcamConnecting);
        }
        // Only a connect started by connectDevice is handled; clearing the flag makes any repeated
        // connect callback return here instead of logging in twice.
        if(!AppState.ipcamConnecting){
        	return;
        }
        AppState.ipcamConnecting = false;

		// An empty payload keeps the previous tunnelType and goes straight to login; a payload
		// that parses to null stops here without logging in.
		if(len>0){
		    String jsonString = new String(chData,0,len);
			DeviceSession.cameraInfo = JsonUtil.fromJson(jsonString, DeviceInfo.class);
			if(DeviceSession.cameraInfo==null) return;
			DeviceSession.tunnelType = DeviceSession.cameraInfo.tunnelType;				
		}
		if(debug3)
			Log.e(logTag2, "connect success, tunnel type="+DeviceSession.tunnelType);

		loginToDevice();
    }
    
    private void onLoginCallback (byte[] chData,int dataLen,int nReturn,int nJob2, int nCustomID){
		if(debug3){
			Log.e(logTag2, "Login success! now page="+pageFlipper.getCurrentView().getClass().toString());
			Log.e(logTag2, "Login success data = \n"+new String(chData,0,dataLen));
		}
    	// Final copies for the lambda; they hold the same array reference, so the task reads the
    	// callback's bytes.
    	final byte[] innerData=chData;
    	final int innerDataLen = dataLen;
        // Decoding runs off the handler; only a non-null DeviceConfig leads to MSG_LOGIN_SUCCESS
        // being sent.
        Runnable task = () -> {

            try {
                if (Thread.interrupted())
                    throw new InterruptedException();

                try {
                    if(DeviceSession.deviceModel.equalsIgnoreCase("IC-3210W"))
            			DeviceSession.deviceConfig = JsonUtil.decode(new String(innerData,0,innerDataLen),DeviceConfig.class);
            		else
            			DeviceSession.deviceConfig = JsonUtil.decode(new String(innerData,0,innerDataLen),DeviceConfig.class);
            			
                } catch (Exception e) {
                    e.printStackTrace();
                    // deviceConfig keeps its previous value, the next login's request, and no
                    // success is sent.
                    return;
                }
                if(DeviceSession.deviceConfig == null) return;
                Message shoMsg = handler.obtainMessage(MSG_LOGIN_SUCCESS);
                handler.sendMessage(shoMsg);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        };
        // Each login reply starts a new thread and replaces this reference without stopping an
        // older one.
        loginThread = new Thread(task);
        loginThread.start();    	    	
    }
    
	public void addLiveViewPage() {
		if(config == null) return;

		if(debug3)
			Log.e(logTag2, "Add LiveView Page");

		// Live view is marked active and push mode off before the pages are cleared.
		AppState.rtspRunning = true;

	    AppState.liveViewActive = true;
   		AppState.pushMode = false;
	    DeviceSession.eventPending = false;
	    	   		
    	homeActivity.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
    	// An empty flipper means live view: onSave then opens the settings page and onCancel
    	// leaves for the device list.
    	pageFlipper.removeAllViews();

    	// pushType must be exactly "1" (length 1 and containing "1"); values such as "12" or "0"
    	// keep the plain live view.
    	if(config != null && DeviceSession.pushType != null && DeviceSession.pushType.length()==1 && DeviceSession.pushType.contains("1")){
    		if(debug3)
				Log.e(logTag2, "click push, add Event page");
    			
   			setAction( getContext(), "action.orientation.portrait" );
	   		AppState.liveViewActive = false;
   		    AppState.pushMode = true;
	    	// Requests page 1 through setNextPageAction after switching to portrait and push mode.
	    	setNextPageAction( getContext(), 1 );			//add event page		

			cancelNotification();
			
	    	showWaitingById(1);
    	}
		return;
    	
	}
    public void onAudioTrack(String strDUID, byte[] chData,int nSize, int nFormat){
    	// When skipAudio is set, the next track is dropped and the flag cleared; otherwise nothing
    	// is done with the data.
    	if(skipAudio){
    		Log.e(logTag2, "skip audio track");
    		skipAudio = false;
    		return;
    	}
    }

    private void onPushNotification(Intent intent){
    	Bundle bun = intent.getBundleExtra("GCM");
    	String tmpDevid = bun.getString("devid");
    	String tmpSubid = bun.getString("subid");
    }

    public void onDisconnectCallback(String strDUID, int nReturn,int nJob2, int nCustomID){

		if(debug3)
			Log.e(logTag2, "callBackDisconnect");
		// Marks the device disconnected whatever page is on top.
		DeviceSession.connectState = 2;
		// Only on the IpcamSetting page does a closed tunnel schedule a reconnect, 5000 ms later,
		// with the same fixed hub and address as every other connect.
		if(pageFlipper.getCurrentView() instanceof IpcamSetting){
			if(viewPaused) return;
				
			if(debug3)
				Log.e(logTag2, "change PWD, tunnel close, wait 5s Reconnect");
			handler.postDelayed(()->{
				// Checked again because pauseView may have run during the delay.
				if(viewPaused) return;
				connectDevice(lifeManager, DeviceSession.deviceMac, "GARMETRA", "203.0.113.10", DeviceSession.cloudUser, DeviceSession.username, DeviceSession.password);
			}, 5000);
		}
    }

	public void onInAnimationEnd(Animation arg0) {
		handler.post(()->{
			((MyFrameLayout) pageFlipper.getCurrentView()).setCurrentPage();		
		});
	}

	public void onInAnimationStart(Animation arg0) {
		handler.post(()->{
			MyFrameLayout _page = (MyFrameLayout) pageFlipper.getCurrentView();					
			_page.setTitle();	
			_page.setBtnStyle(2);
		});
	}

	public void onOutAnimationEnd(Animation arg0) {
			Log.e(logTag2, "onPreviousAnimationEnd");	

		int _childCount = pageFlipper.getChildCount();
		if (_childCount > 1){
			// Removes the page that was just left, so the flipper's last child is again the page
			// on screen.
			pageFlipper.removeViewAt(_childCount-1);

			System.gc();
		}
			
			((MyFrameLayout) pageFlipper.getCurrentView()).setCurrentPage();				
			// Re-enabling the button lets onCancel act again once the back animation has finished.
			leftButton.setEnabled(true);
	}

	public void onOutAnimationStart(Animation arg0) {
		Log.e(logTag2, "onPreviousAnimationStart");			
		// While the button is disabled, onCancel ignores back presses, so only one back move runs
		// at a time.
		leftButton.setEnabled(false);	
			
		MyFrameLayout _page = (MyFrameLayout) pageFlipper.getCurrentView();	
		Log.e(logTag2, "_page = "+_page.getClass().getSimpleName());
		_page.setTitle();					
		_page.setBtnStyle(1);	
		
	}

	public CloudClient getEpns() {
		return epns;
	}
	@Override
	public void onCancel() {
        if(debug3)
			Log.e(logTag2,"Btn_Left Click");
		// Presses during a back animation are dropped because onOutAnimationStart disabled the
		// button.
		if(pageFlipper==null || leftButton.isEnabled()==false)
        	return;
        hideWaiting();
		// No page means live view, so back leaves for the device list.
		if(pageFlipper.getCurrentView() == null){
			backToDevice();
			return;
		}
		Log.e(logTag2,"before left click, page="+pageFlipper.getCurrentView().getClass().getSimpleName());
       	((MyFrameLayout) pageFlipper.getCurrentView()).onCancel();
	}
	public void pauseView(){
		if(debug3)
			Log.e(logTag2,"pauseView");
	    viewPaused = true;
		// Closes the device connection while paused; resumeView reopens or resets it.
		lifeManager.disconnect(new Device(DeviceSession.deviceMac).toJson());
	    resetState();

		LocalBroadcastManager.getInstance(homeActivity.getApplicationContext()).unregisterReceiver(actionReceiver);
		
	}								
	public void resumeView(){
	    viewPaused = false;
		// For these three direct-connect models in live view, retryCount 4 is above handleError's
		// limit of 3, so errors stop causing reconnects, and message 50 disconnects the device;
		// other models reconnect at once.
		if(DeviceSession.deviceModel.equalsIgnoreCase("IC-6220DC") || DeviceSession.deviceModel.equalsIgnoreCase("IC-6230DC") || DeviceSession.deviceModel.equalsIgnoreCase("IC-3210W")){	//direct connect
			if(AppState.liveViewActive){
				AppState.retryCount = 4;
				pendingMessage = handler.obtainMessage(MSG_RTSP_DISCONNECT);
				handler.sendMessage(pendingMessage);								
			}
		}
		else{
			connectDevice(lifeManager, DeviceSession.deviceMac, "GARMETRA", "203.0.113.10", DeviceSession.cloudUser, DeviceSession.username, DeviceSession.password);
		}
				
				
		// Re-registers the same six actions that pauseView unregistered.
		IntentFilter filter = new IntentFilter();
	    filter.addAction( "action.next" );
	    filter.addAction( "action.back" );
	    filter.addAction( "action.back2device" );
	    filter.addAction( "com.garmetra.edilife.gcm.recv.pn" );
	    filter.addAction( "action.show.waiting" );
	    filter.addAction( "action.hide.waiting" );
	    	    
	 
		LocalBroadcastManager.getInstance(homeActivity.getApplicationContext()).registerReceiver(actionReceiver, filter);	
		
	}
	@Override
	public void onSave() {
		// From live view the settings button opens page 0, the settings page.
		if(pageFlipper.getCurrentView() == null)
			setNextPageAction(getContext(), 0);
		else
			((MyFrameLayout) pageFlipper.getCurrentView()).onSave();		
	}
	
	public void connectDevice(LifeManager lifeManager, String duid, String regHub, String IP, String mac, String user, String pwd){
		// ipcamConnecting lets onConnectCallback accept the next connect result.
		if(true){
			AppState.ipcamConnecting = true;
		}
		DeviceSession.connectState = 1;
		if(debug3)
			Log.e(logTag2, "MainFrame connect, strDUID="+duid);	
	    // The arguments go to CameraDevice in order, with a final 0; onJobCallback treats job 1 as
	    // the connect result.
	    lifeManager.connect(new CameraDevice(duid, regHub, IP, mac, user, pwd, 0).toJson());	
	}
	
	/*_______________________Animation event_____________________________*/
	private void setAnimationListeners()
	{
		// Only this animation and slideOutLeftAnim get listeners, so forward moves run the
		// onInAnimation hooks and back moves run the onOutAnimation hooks.
		slideInLeftAnim.setAnimationListener(new Animation.AnimationListener(){

	            @Override
	            public void onAnimationEnd(Animation arg0) {
	        		onInAnimationEnd(arg0);
	            }

	            @Override
	            public void onAnimationRepeat(Animation arg0) {
	            }

	            @Override
	            public void onAnimationStart(Animation arg0) {
	            		onInAnimationStart(arg0);

	            }       	
	    	});
	    	    
		slideOutLeftAnim.setAnimationListener(new Animation.AnimationListener(){

	            @Override
	            public void onAnimationEnd(Animation arg0) {
					onOutAnimationEnd(arg0);
	            }

	            @Override
	            public void onAnimationRepeat(Animation arg0) {
	            }

	            @Override
	            public void onAnimationStart(Animation arg0) {
					onOutAnimationStart(arg0);
	            }       	
	    	});
	}	  
	public MainFrame(Context context,LifeManager lifeManager){
		super(context);
		
		// Field initializers, including homeActivity and handler, have already run once super
		// returns, so createPageHost can use them.
		this.lifeManager = lifeManager;
		createPageHost();
	}

    public void initViews() {
        // ic_main_frame.xml under res/layout
    	LayoutInflater.from(this.getContext()).inflate(R.layout.ic_main_frame, this, true);

		// Pages live in this flipper; the waiting page goes into the separate content layout so it
		// can cover them.
		pageFlipper = (ViewFlipper)findViewById( R.id.ic_main_frame_lay_page );

		findViewById( R.id.ic_main_frame_lay_top_bar );

		waitingPage = new WaitingPage(homeActivity.getApplicationContext());
		waitingPage.setVisibility(View.GONE);
		FrameLayout contentLay = (FrameLayout)findViewById( R.id.ic_main_frame_lay_content );
		contentLay.addView(waitingPage);

		leftButton = (ImageButton)findViewById( R.id.m_main_frame_top_btn_left );
		rightButton = (ImageButton)findViewById( R.id.m_main_frame_top_btn_right );
		editButton = (ImageButton)findViewById( R.id.m_main_frame_top_btn_edit );
		titleText = (TextView)findViewById( R.id.m_main_frame_top_txt_title );
		newNotifyIcon = (ImageView)findViewById( R.id.m_main_frame_top_txt_new_notify );
		switchButton = (ImageButton)findViewById( R.id.m_main_frame_top_btn_switch );
		
		EditText editText = (EditText)findViewById(R.id.editText);				
		
		// All four buttons share this listener, but onClick acts only on the left and right ones.
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		switchButton.setOnClickListener(this);
    }
    public void createPageHost(){ 
		// The views must exist first, since the rest of this method sets button state on them.
		initViews();

		/*---build epns-----------*/
	    epns = new CloudClient(homeActivity.getApplicationContext());
	    // Push events from the cloud client update the badge count through onPushJob.
	    epns.setEventListener((CloudEvent pJob)->{
	    	onPushJob(pJob);
	    });
	    epns.reconnect();
    	/*---build epns end-----------*/

	    slideInLeftAnim = AnimationUtils.loadAnimation( getContext(), R.anim.m_in_from_left );
	    slideInRightAnim = AnimationUtils.loadAnimation( getContext(), R.anim.m_in_from_right );
	    slideOutLeftAnim = AnimationUtils.loadAnimation( getContext(), R.anim.m_out_to_left );
	    slideOutRightAnim = AnimationUtils.loadAnimation( getContext(), R.anim.m_out_to_right );
	    // The animations are loaded first because setAnimationListeners calls methods on them.
	    setAnimationListeners();
	    	    
		IntentFilter filter = new IntentFilter();	
	    filter.addAction( "action.next" );
	    filter.addAction( "action.back" );
	    filter.addAction( "action.back2device" );
	    filter.addAction( "com.garmetra.edilife.gcm.recv.pn" );	    
	    filter.addAction( "action.show.waiting" );
	    filter.addAction( "action.hide.waiting" );
		LocalBroadcastManager.getInstance(homeActivity.getApplicationContext()).registerReceiver(actionReceiver, filter);
		
	    leftButton.setImageResource(R.drawable.ic_door);
	    leftButton.setVisibility(View.VISIBLE);
	    leftButton.setEnabled(true);
	    
	    rightButton.setImageResource(R.drawable.m_top_setting_grey);
	    rightButton.setVisibility(View.VISIBLE);
	    editButton.setVisibility(View.GONE);
	    
	    newNotifyIcon.setVisibility(View.GONE);
	    
	    // Starts in live view with an empty flipper, unless pushType selects the push page.
	    addLiveViewPage();

	    // Set after addLiveViewPage, so the settings button starts disabled until the login succeeds.
	    rightButton.setEnabled(false);
							
	}
	
	public void loginToDevice(){
		if(debug3)
			Log.e(logTag2, "connect success to login");
			
		// Sends a get command that carries whatever deviceConfig holds at this moment;
		// onJobCallback routes the reply as job 10.
		String jsonString = JsonUtil.buildCommandJson("GARMETRA", DeviceSession.deviceMac, DeviceSession.cloudUser, "get", DeviceSession.deviceConfig); 	 	
	    lifeManager.login(new CredentialDevice(DeviceSession.deviceMac, DeviceSession.username, DeviceSession.password, "/edilife.cgi").toJson(), jsonString); 
	}

	/**
	 * The frame answers no custom CGI replies itself; onCustomCallback forwards them to the page
	 * on top.
	 */
	@Override public void onResponse(int nJob2, int nCustomID,byte[] jSonData,int dataLen)
	{
	} 
	@Override
	public void onClick(View v) {
		if( v == leftButton )
		{
			onCancel();							
		}
		else if( v == rightButton )
		{
			onSave();					
		}
	}
	@Override
	public void setTitle() {
		titleText.setText("EdiLife");	
	}
	@Override
	public void setBtnStyle(int nBtnStyle) {
		
	}
	@Override
	public void setCurrentPage() {
		
	}
	
    public void onJobCallback(String strDUID, int nJob,int nCustomID,byte[] chData,int len,int nReturn){
		if(debug3) {
			Log.e(logTag2, "JOB : " + nJob + ", returns : " + nReturn + ",type=" + DeviceSession.tunnelType + ",DUID=" + strDUID);
		}
		// Job 100 is dropped for every return code, and so is any callback for a device other than
		// DeviceSession.deviceMac.
		if(nJob == 100){
			return;
		}
    	if(strDUID.equals(DeviceSession.deviceMac) == false){
			return;
		}
    	// return code -21 is handled like success; -22 and errors of job 91 are ignored
    	switch (nReturn){
	    	case 0:
			case -21:
	    		// Dispatch by job: 1 connect, 10 login, 11 custom CGI, 101 and 102 RTSP start and
	    		// stop, 2 disconnect.
	    		switch (nJob){	   
	    		case 1:
	        	onConnectCallback(strDUID, nJob, nCustomID, chData, len, nReturn);    
	    			break;
	    			
	    		case 10:
	        	onLoginCallback(chData, len, nReturn, nJob, nCustomID);    	
	        	
	    			break;
	    			
	    		case 11:
	        	onCustomCallback(strDUID, nCustomID, chData, len, nReturn, nJob);    	
	    			break;
	    			
			case 101:
				onStartRtspCallback(nReturn, nJob, nCustomID);
				break;
	    			
			case 102:					
				onStopRtspCallback(nReturn, nJob, nCustomID);
				break;
	    			
	    		case 2:
		    	onDisconnectCallback(strDUID, nReturn, nJob, nCustomID);    		    		
	    			break;

	    		default:
	    			break;
	    		}	    		
	    		break;
	    			
	    	case -22:
	    		break;   		
	    		
    		default:
    			if(nJob != 91)
    	    		handleError(nReturn, nJob, nCustomID);

    			break;
    	}
    }

    private void handleError(int nReturn,int nJob2, int nCustomID) {
		
		// A failing custom CGI with ID 0 is dropped entirely.
		if(nJob2==11 && nCustomID == 0){
			
			return;

		}
		if(debug3)
			Log.e(logTag2, "Error handler, nReturn = "+nReturn+",Job = "+nJob2+",CustomID = "+nCustomID+",type="+DeviceSession.tunnelType);
		// -34 is skipped; the log names it as a job that is still running.
		if(nReturn == -34){
			if(debug3)
				Log.e(logTag2, "Error handler, LIFE_ERR_JOB_RUNNING");
			return;
		}
		
		// On the IpcamSetting page an error only hides the waiting page. Elsewhere a non-RELAY
		// tunnel gets a reconnect while retryCount is 3 or less, so counts 0 to 3 give four
		// reconnects and a count of 4 stops them.
		if(pageFlipper.getCurrentView() instanceof IpcamSetting){
			if(debug3)
				Log.e(logTag2, "Error handler, IpcamSetting page");
			hideWaiting();
		}
		else {
			if (DeviceSession.tunnelType.equals("RELAY") == false && AppState.retryCount <=3) {
				AppState.retryCount++;
				pendingMessage = handler.obtainMessage(MSG_RETRY_IN_5);
				handler.sendMessage(pendingMessage);
			} else if (AppState.customCgiPending == false) {
				hideWaiting();
			}
		}

		// After the shared step above, each failed job gets its own handling.
		if(nJob2 == 2){
			if(debug3)
				Log.e(logTag2, "Error handler, Disconnect, tunnel close");
			hideWaiting();
		}
		else if(nJob2 == 10){
			// A failed login on another page has already raised retryCount above: from 0 it
			// becomes 1 there and 2 here, posting both a reconnect and a relogin. RELAY tunnels
			// never log in again, and non-RELAY ones disconnect once the count passes 3.
			if(DeviceSession.tunnelType.equals("RELAY") || AppState.retryCount>3){
				if(!DeviceSession.tunnelType.equals("RELAY") && AppState.retryCount>3)
					lifeManager.disconnect(new Device(DeviceSession.deviceMac).toJson());
				
			}
			else{
				if(debug3)
					Log.e(logTag2, "Login fail, Retry="+AppState.retryCount);
				AppState.retryCount++;
				String redirectUrl = new CredentialDevice(DeviceSession.deviceMac, DeviceSession.username, DeviceSession.password, "/edilife.cgi").toJson();
				String jsonString = JsonUtil.buildCommandJson("GARMETRA", DeviceSession.deviceMac, DeviceSession.cloudUser, "get", DeviceSession.deviceConfig); 
				lifeManager.login(redirectUrl, jsonString); 
			}
		}
		else if(nJob2 == 11){
			if(debug3)
				Log.e(logTag2, "CustomCGI fail, nCustomID = "+nCustomID);
			// After more than three retries the pending custom CGI is abandoned, so the failure is
			// reported below.
			if(AppState.retryCount>3){
				AppState.customCgiPending = false;

			}
			
			// A -20 on a non-RELAY tunnel reconnects to retry, within the same limit of three.
			if(!DeviceSession.tunnelType.equals("RELAY") && nReturn==-20 && AppState.retryCount<=3){
				AppState.retryCount++;
				if(debug3)
					Log.e(logTag2, "non RELAY, cusCGI back -20, reconncet 2 retryCGI,time="+AppState.retryCount);
			
				connectDevice(lifeManager, DeviceSession.deviceMac, "GARMETRA", "203.0.113.10", DeviceSession.cloudUser, DeviceSession.username, DeviceSession.password);
			}
			else{
				DeviceSession.tunnelType.equals("RELAY");
			}
			
			if(!AppState.customCgiPending && (waitingPage.getVisibility()==View.VISIBLE || waitingPage!=null) && !AppState.customCgiPending)
				hideWaiting();
			
			// While the CGI is still pending, the failure isn't reported yet.
			if(AppState.customCgiPending)//not end this CGI, so not set fail
				return;
		
			// Exact class match: the settings page gets the ID and return code through
			// onStatusUpdated, while other pages show the setting-failure dialog for nonzero IDs
			// below 1000.
			if(pageFlipper.getCurrentView().getClass() == IpcamSetting.class){
				handler.post(()->{
					IpcamSetting mls = ((IpcamSetting) pageFlipper.getCurrentView());
					mls.onStatusUpdated(nCustomID, nReturn);
				});
				
			}
	        else if(nCustomID != 0  && AppState.customCgiPending==false  && (nCustomID < 1000)){					
				if(debug3)
					Log.e(logTag2, "Show Setting Fail");
	        	showDialog(getResources().getString(R.string.str_setting_fail), true);
	        }
		}
	}

    private void onNextAction( Context context, Intent intent )
    {
        // Add a new page to top-page host
        MyFrameLayout _newPage = null;
        
    	if(pageFlipper.getCurrentView() == null)     		
			if(debug3)
    	    	Log.e(logTag2, "ic_flipper = null");
    	// A missing "target" or "select" extra reads as 0, and target 0 is the settings page.
    	Bundle bundle = intent.getExtras();
    	Log.e(logTag2, "old target=" + AppState.pageTarget);
    	Log.e(logTag2, "new target=" + bundle.getInt( "target" ));
        // The target is kept in AppState; nChannel is passed on, but createPage's switch uses only
        // the target.
        AppState.pageTarget = bundle.getInt( "target" );
        int nChannel = bundle.getInt("select");
        bundle.clear();
        bundle.remove("target");
        bundle.remove("select");
        
        _newPage = createPage(AppState.pageTarget, nChannel);

        addPage( _newPage );			    	
    }

    /**
     * Maps a target, a page index of MyFrameLayout.getPageIndex, to its page: 0 settings, 3 push,
     * 4 push sound, 6 date and time. The advanced settings (5) are the date and time page, the
     * only advanced page there is. Any other target returns null.
     */
    private MyFrameLayout createPage( int pageTarget, int nChannel )
    {
        MyFrameLayout _newPage = null;

        switch(pageTarget) {
		case 3:
			_newPage = PageFactory.createPushPage(this, lifeManager);
			break;
			
		case 4:
			_newPage = PageFactory.createPushSoundPage(this, lifeManager);
			break;	

		case 5:
		case 6:
			_newPage = PageFactory.createDateTimePage(this, lifeManager);
			break;
			
		case 0:
			_newPage = PageFactory.createDeviceSettingPage(this, lifeManager);
			break;	
        	
        	default:
        		break;
        }
        
        return _newPage;
    }
	/**
	 * Named handler codes; 1, 2, 3 and 8 are written as bare numbers in handleMessage.
	 */
	private static final int
	
	MSG_BACK_2_DEVICE_LIST = 4,	
	MSG_RETRY_IN_5 = 6,

	MSG_RTSP_DISCONNECT = 50,
	
	MSG_LOGIN_SUCCESS = 0;
	
	/**
	 * Taken from HomeActivity's singleton when the frame is built, before createPageHost uses it
	 * for the application context.
	 */
	public HomeActivity	homeActivity = HomeActivity.getInstance();

}
