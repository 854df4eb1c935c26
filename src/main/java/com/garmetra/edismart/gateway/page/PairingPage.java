/*
 * Runs sensor pairing for a page shown inside a gateway fragment. A tap on the pairing area starts
 * one background thread that sends a pair request as job 202, then polls every 250 ms for up to 60
 * s until endPairing reports a result or cancelPairing sets the cancel flag. After a cancel with
 * no result, the thread sends a device-state get request as job 205 about every 6 s for roughly 30
 * s, still waiting on endPairing. Volatile flags carry these signals to the worker, and its
 * finally block clears the start guard, drops job 202, hides the waiting view and posts a result
 * toast.
 */
package com.garmetra.edismart.gateway.page;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import app.net.json.JsonCodec;
import app.data.AppLog;
import app.protocol.DeviceStateReport;
import app.protocol.PairRequest;
import app.session.AppSession;
import app.util2.AppUtil;

import com.bumptech.glide.Glide;
import com.garmetra.edismart.R;
import com.garmetra.edismart.common.MainToast;
import com.garmetra.edismart.gateway.GatewayFragment2;
import com.garmetra.edismart.smartplug.page.BasePage;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("ViewConstructor")
public class PairingPage extends BasePage implements View.OnClickListener{
	/**
	 * Set on tap and cleared in the worker's finally block, so only one run is active at a time
	 * and a later tap can start another.
	 */
	private AtomicBoolean pairingStarted =new AtomicBoolean();
    private final GatewayFragment2 gateway;
    private Thread workerThread;
    /**
     * These flags are written by endPairing and cancelPairing and read by the worker's loops, so
     * volatile makes each write visible on the worker's next poll.
     */
    private volatile boolean paired = false;
    private volatile boolean pairSuccess = false;
    private volatile boolean cancelled =false;
    public PairingPage(Context context, GatewayFragment2 gateway) {
        super(context);
        WeakReference<GatewayFragment2> fragmentWeakRef = new WeakReference<GatewayFragment2>(gateway);
        this.gateway = fragmentWeakRef.get();
        init();
    }

    //*************************************************
    // LifeCycle
    //*************************************************

    private void init() {
        setupData();
        initView();
    }

    public void setupData() {
    }

    public void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.gw_page_pairing, this, true);
        findViewById(R.id.gw_pairing_rl).setOnClickListener(this);
        Glide.with(getContext()).asGif().load(R.drawable.sensor_pair).into((ImageView) findViewById(R.id.gw_animation_iv));
    }

    //*************************************************
    // Page LifeCycle
    //*************************************************

    @Override
    public void refresh() {
    }

    @Override
    public void onBack() {
        // Interrupting wakes the worker from Thread.sleep, and its finally block then runs the
        // cleanup and the toast.
        interruptThread();
        gateway.goBack();
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    //*************************************************
    // Universal
    //*************************************************

    @Override
    public void setTitle() {
        AppUtil.fadeTextResource(gateway.titleText, R.string.gw_add_device);
    }

    @Override
    public void setBtnStyle(int style) {
        AppUtil.updateButtonImage(gateway.btnRight, R.drawable.sp_save, View.GONE, style);
        AppUtil.updateButtonImage(gateway.btnEdit, gateway.btnEdit.getImageResource(), View.GONE, style);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.gw_pairing_rl:
                startPairing();
                break;
        }
    }

    //*************************************************
    // Page Logic
    //*************************************************

    private void startPairing(){
		// A second tap during a run fails the compare and starts nothing.
		if (pairingStarted.compareAndSet(false, true) ) {
		    workerThread = new Thread(()-> doPair());
            workerThread.start();
		}
    }


    private void doPair(){
        String failureMessage = "Pairing sensor failure";
  		// Reset on the worker so that a result or cancel left over from an earlier run cannot end
  		// this run at once.
  		paired=false;
  		pairSuccess=false;
  		cancelled=false;
  		PairRequest pairCmd=new PairRequest();
  		int job = 202;
  		String jsonSdPair = JsonCodec.toRequestJson("GARMETRA", gateway.getDuid(), AppSession.getInstance().mac, "do", pairCmd);
  	    AppLog.debug("getway  doPair  job strJSON="+jsonSdPair );
  	    gateway.getRequestSender().sendRequest(job,jsonSdPair ,2);
  		try {
  			long pairTime=System.currentTimeMillis();
            // wait up to 60 s for the pairing result or a cancel
  			while(pairTime>System.currentTimeMillis()-60000 && !paired && !cancelled){
				Thread.sleep(250);
  			}
  	   	    if(!cancelled)AppLog.debug("Do Pairing TimeOut paired="+paired);
  			// Example: a cancel 10 s in with no result switches to state queries; if endPairing
  			// arrives 14 s later, the loop skips the send and ends after its current 6 s sleep.
  			if(cancelled && !paired){
  				long getSensorTime=System.currentTimeMillis();
  				DeviceStateReport GetCmd=new DeviceStateReport();
  				String jsonSdGet = JsonCodec.toRequestJson("GARMETRA", gateway.getDuid(), AppSession.getInstance().mac, "get", GetCmd);
  				while(getSensorTime>(System.currentTimeMillis()-30000) && !paired){
  					Thread.sleep(6000);
  					if(!paired){
  						AppLog.debug("GetSensorList  job strJSON="+jsonSdGet );
  	  					gateway.getRequestSender().sendRequest(205,jsonSdGet,3);
  					}
  				}
  			}
  		} catch (Exception e) {
  			// interrupted; cleanup and result message follow in finally
  		}finally {
  			pairingStarted.set(false);

  	        // Drops job 202 for this gateway's duid only while the sender still holds it.
  	        if(gateway.getRequestSender().findRequest(gateway.getDuid(),0,job)!=null)
        		gateway.getRequestSender().removeRequest(gateway.getDuid(),0,job);

          	gateway.hideWaiting();
			// pairSuccess is true only after endPairing(true); a timeout, cancel or interrupt
			// shows the failure text.
			MainToast.getInstance().postToast(getContext(), pairSuccess?getContext().getString(R.string.gw_ap_mode_success):failureMessage, 1);
  		}
    }

    /**
     * Only sets the flag, which the worker sees within one 250 ms poll, and removes the waiting
     * page's click listener.
     */
    public void cancelPairing(){
		cancelled=true;
      	gateway.waitingPage.setOnClickListener(null);
    }

    /**
     * Setting paired ends both wait loops; the success flag picks the final toast.
     */
    public void endPairing(boolean successed){
		paired=true;
		pairSuccess=successed;
		AppLog.debug("endPairing isSuccess="+pairSuccess);
    }

    //*************************************************
    // Util Function
    //*************************************************

    private void interruptThread() {
        if (workerThread!=null)
            workerThread.interrupt();
    }

}
