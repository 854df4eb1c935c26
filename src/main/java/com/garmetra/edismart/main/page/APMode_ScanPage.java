/*
 * Runs the access-point stage of adding a device. It lists the Wi-Fi networks a device reports,
 * joins the phone to the device's own Wi-Fi, and drives the device through search, login and
 * configuration requests via LifeManager. Afterwards it returns the phone to a normal network.
 * Each request method first raises the shared state counter to its own step number; if the phone
 * is not on the device SSID, it starts a background join instead of sending. Joining and restoring
 * run on worker threads, are coordinated by the connecting and restoring flags, and report back
 * through local broadcasts. The inner survey adapter shows the reported networks plus a trailing
 * hidden-SSID row.
 */
package com.garmetra.edismart.main.page;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import adapter.BaseListAdapter;
import app.device2.CredentialDevice;
import app.device2.CustomDevice;
import app.device2.Device;
import app.device2.NetworkDevice;
import app.net.json.BaseConfig;
import app.net.json.CloudConfig;
import app.net.json.CloudScheduleConfig;
import app.net.json.DateTimeConfig;
import app.net.json.DeviceConfig;
import app.net.json.DeviceInfo;
import app.net.json.JsonCodec;
import app.net.json.WifiResult;
import app.net.json.WifiSurveyResponse;
import app.net.json.WifiSurveyResponse.SurveyEntry;
import app.net.json.WifiWepConfig;
import app.data.AppLog;
import app.wifi.WifiUtils;

import com.garmetra.edismart.MainApplication;
import com.garmetra.edismart.R;
import com.garmetra.sdk.LifeManager;

import java.util.List;
import java.util.Locale;

import app.util2.JsonUtil;

/**
 * Also serves as the SurfaceHolder callback for its preview surface, but the callback is
 * registered only while the view is attached to a window.
 */
public class APMode_ScanPage extends FrameLayout implements SurfaceHolder.Callback {
    private WifiManager wifiManager ;
    /**
     * Snapshot of the connection taken at construction, before any switching. On older releases,
     * restoring falls back to this network's SSID when no restore SSID was ever recorded.
     */
    private WifiInfo wifiInfoAtStart = null;
    private int surfaceWidth, surfaceHeight ;
    private SurfaceView surfaceView ;
    private ListView listView ;
    /**
     * state rises through the request methods' "if (N > state)" checks and goes down only through
     * setState or setDefault. result, lastResult and searchTime are only stored and returned here.
     */
    private int state, result = 100, lastResult = -1 , searchTime ;
    private SurveyAdapter surveyAdapter  ;
    /**
     * connecting is true while a join runs. restoreWifi clears it, which makes every wait loop of
     * the older join path stop at its next check. restoring blocks new joins and repeated restores
     * until the restore broadcast has been sent.
     */
    private boolean connecting = false ;
    private boolean restoring = false ;
    /**
     * Computed once by computePreviewMatrix on the first drawPreview and reused for every later
     * draw.
     */
    private int previewOffsetX, previewOffsetY ;
    private float previewScale = 1 ;
    private Matrix previewMatrix = null ;
    /**
     * search2 calls LifeManager.search only for 0 and searchSmart for any other value; setDefault
     * puts it back to 1.
     */
    private int searchType = 1;
    /**
     * Index of the last tapped survey row. getSelectedData reads it, so it is row 0 when nothing
     * was tapped yet.
     */
    private int selectedPosition;
    /**
     * Assigned only in requestWifiRoute and in the API 29 link callback. The bind and unbind
     * helpers do nothing until one of those has run.
     */
    private ConnectivityManager connectivityManager;
    /**
     * Device-network callback for API 29 and above. It is released before each new request and
     * when restoring.
     */
    private android.net.ConnectivityManager.NetworkCallback api29Callback;
    /**
     * Result of the SSID check made on each API 29 link-properties change; cleared at the start of
     * every request.
     */
    private boolean bWifi29Success = false ;
    /**
     * Built with the no-argument constructor, so posted tasks run on the looper of the thread that
     * constructed this view.
     */
    private Handler handler = new Handler();
    /**
     * Posted 120 seconds after an API 29 request is filed. It runs only if no link change,
     * onUnavailable or Wi-Fi-disabled path removed it first, and then it marks failure with state
     * 1 and restores Wi-Fi.
     */
    private Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            Log.d("AP Mode", "connect2DeviceWifiAboveAPI29 timeout -->");
            setState(1);
            restoreWifi();
        }
    };
    private String m_strUserName = null , m_strDevName = null ;
    private String m_strDevPassword = null ;
    private DeviceConfig m_objLoginData ;
    private DeviceInfo m_objTunnelData ;
    private String m_strDevUID = null ;
    /**
     * Kept until setLoginData or setDevMacAddr supplies the device MAC; setDefault clears it to
     * null.
     */
    private String m_strDevMacAddr = "FFFFFFFFFFFF" ;
    private String m_strDevSSID = null ;
    /**
     * SSID handed to the device by setupWifi. The older restore path tries to put the phone back
     * on this network first.
     */
    private String m_strRestoreSSID = null ;
    private String m_strDevIPAddr = null;

    /**
     * Set to 2 when the login model begins with SP; otherwise it stays at its default of 0.
     */
    private int m_nDevType;
    private int m_nDevProtocolVer = 0 ;
    /**
     * Chosen in connectByLan from the subnet of the phone's address on the device network.
     */
    private int m_nDevWebPort = 0 ;

    /**
     * Inflates the layout, binds the survey list to its adapter and records the current Wi-Fi
     * connection before anything is switched; state starts at 0.
     */
    public APMode_ScanPage(Context context) {
        super(context);
        wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        wifiInfoAtStart = wifiManager.getConnectionInfo();
        AppLog.debug("APMode_ScanPage Wifi  SSID="+((wifiInfoAtStart == null)?"null":wifiInfoAtStart.getSSID()));
        this.state = 0;

        LayoutInflater.from(context).inflate(R.layout.m_ap_mode_scan_page, this,true);
        surfaceView = (SurfaceView)this.findViewById(R.id.m_ap_mode_add_dev_view) ;
        listView = (ListView)this.findViewById(R.id.m_ap_mode_add_dev_lsv_survey);
        surveyAdapter = new SurveyAdapter(context) ;
        listView.setAdapter(surveyAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> APMode_ScanPage.this.onSurveyItemClick(parent, view, position, id));
    }

    @Override
    protected void onAttachedToWindow (){
        super.onAttachedToWindow();
        // Surface callbacks exist only while attached, so each new surface after re-attaching is
        // painted white by surfaceCreated.
        surfaceView.getHolder().addCallback(this) ;
        surfaceView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        surfaceView.destroyDrawingCache();
        // Removing the callback on detach stops surface events from reaching a view that is no
        // longer on screen.
        surfaceView.getHolder().removeCallback(this) ;
        surfaceView.setVisibility(View.INVISIBLE);
    }

    public void onSurveyItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppLog.debug( "onClickSurveyItem =" + position);
        // The row is stored before the next-step broadcast so its receiver can read the chosen
        // network through getSelectedData.
        selectedPosition = position;
        Intent intent = new Intent();
        intent.setAction("com.garmetra.edilife.addfragment.callback.action.next");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }
    //************************************************************************************
    // API
    //************************************************************************************
    public void setDefault(){
        // Resets the per-device fields for a new attempt. The restore SSID, login data, tunnel,
        // device address and port, name, type, user name and result are left as they were and
        // carry over.
        state = 0 ;
        lastResult = 0 ;
        m_strDevUID = null ;
        m_strDevPassword = null ;
        m_strDevMacAddr = null ;
        m_nDevProtocolVer = 0 ;
        searchTime = 0 ;
        m_strDevSSID = null ;
        searchType = 1;
    }

    public void setSearchType(int nType){
        searchType = nType;
    }

    public int getSearchType(){
        return searchType ;
    }

    public void setState(int nState){
        state = nState ;
    }

    public int getState(){
        return state;
    }

    public void setResult(int nResult){
        result = nResult ;
    }

    public int getResult(){
        return result;
    }

    public void setLastResult(int nResult){
        lastResult = nResult;
    }

    public int getLastResult(){
        return lastResult ;
    }

    public void setTunnel(DeviceInfo objTunnel){
        m_objTunnelData = null ;
        m_objTunnelData = objTunnel ;
    }

    public DeviceInfo getTunnel(){
        return m_objTunnelData ;
    }

    public void setLoginData(DeviceConfig objLogin){
        // A config without a model, or with a model shorter than two characters, is ignored, so
        // the previous login data, MAC and type stay in place.
        if(objLogin != null && objLogin.basic !=null && objLogin.basic.model !=null && objLogin.basic.model.length()>1) {
            m_objLoginData = null ;
            m_objLoginData = objLogin ;
            m_strDevMacAddr = m_objLoginData.basic.mac;

            // indexOf == 0 is a starts-with test. A model not starting with SP does not reset the
            // type, so an earlier value of 2 stays.
            if(m_objLoginData.basic.model.indexOf("SP")==0)
                m_nDevType = 2;
        }
    }

    public DeviceConfig getLoginData() {
        return m_objLoginData;
    }

    public void setDevSSID(String strSSID){
        m_strDevSSID = strSSID ;
    }


    public int getDevType(){
        return m_nDevType;
    }
    public void setDevUID(String strUID){
        m_strDevUID = strUID ;
    }

    public String getDevUID(){
        return m_strDevUID ;
    }

    public String getDevSSID(){
        return m_strDevSSID ;
    }

    public String getRestoreSSID(){
        return m_strRestoreSSID ;
    }

    public void setDevMacAddr(String strMac){
        m_strDevMacAddr = strMac ;
    }

    public String getDevMacAddr(){
        return m_strDevMacAddr ;
    }

    public void setDevProtocolVer(int nProtocol){
        m_nDevProtocolVer = nProtocol ;
    }

    public int getDevProtocolVer(){
        return m_nDevProtocolVer ;
    }

    public void setDevPassword(String strPassword){
        m_strDevPassword = strPassword ;
    }

    public String getDevPassword(){
        return m_strDevPassword;
    }

    public void setIsHiddenSSID(boolean isHiddenSSID){}

    public void setSearchTime(int nSearch){
        searchTime = nSearch ;
    }

    public int getSearchTime(){
        return searchTime ;
    }

    public String getDevIPAddr(){
        return m_strDevIPAddr ;
    }

    public int getDevPort(){
        return m_nDevWebPort ;
    }


    public SurveyEntry getSelectedData(){
        // Reads whatever row selectedPosition points at in the current list. Because the list is
        // rebuilt on the UI thread, a refresh between tap and read can change the entry returned.
        return surveyAdapter.getItem(selectedPosition) ;
    }

    public void setDevName(String strDev){
        m_strDevName = strDev ;
    }

    public String getDevName(){
        return m_strDevName ;
    }

    //************************************************************************************
    // indirection API
    //************************************************************************************
    public void disconnectDevice(){
        // Builds a device descriptor from the UID alone and asks LifeManager to drop any session
        // it has with that device.
        LifeManager.getInstance().disconnect(new Device(m_strDevUID).toJson()) ;
    }


    public void connectByLan(String strVendor){
        // Each request lifts state to its own step but never lowers it: from state 3 this call
        // gives 5, while from state 8 the value stays 8.
        if(5 > state)
            state = 5 ;

        AppLog.debug("api_Connect_LAN");
        if(isConnectedToDevWifi()){
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int nIPAddrPort = wifiInfo.getIpAddress() ;
            // getIpAddress packs the address with the first dotted field in the lowest byte, so
            // the shifts read the bytes from low to high to print them in the usual order.
            String strIPAddr = String.format(Locale.US, "%d.%d.%d.%d", (nIPAddrPort & 0xff), (nIPAddrPort >> 8 & 0xff), (nIPAddrPort >> 16 & 0xff), (nIPAddrPort >> 24 & 0xff));
            AppLog.debug("api_Connect_LAN strIPAddr=" + strIPAddr + " ,nIPAddrPort=" + nIPAddrPort);
            // The device address and port follow from the subnet its access point hands out
            if(strIPAddr.indexOf("192.168.20.")==0) {
                m_strDevIPAddr = "192.168.20.3" ;
                m_nDevWebPort = 10000 ;
            }
            else if(strIPAddr.indexOf("192.168.100.")==0) {
                m_strDevIPAddr = "192.168.100.3" ;
                m_nDevWebPort = 80 ;
            }
            else {
                // Any other subnet falls back to the first subnet's device address, but with port
                // 80 instead of 10000.
                m_strDevIPAddr = "192.168.20.3";
                m_nDevWebPort = 80;
            }
            // With no explicit UID, the device SSID stands in as the UID for the LAN session and
            // for the disconnect below.
            if(m_strDevUID == null)
                m_strDevUID = m_strDevSSID ;
            // state is already at least 5 here, so a previous session is dropped only for states 5
            // to 10; from 11 upward the existing session is kept.
            if(state < 11)
                disconnectDevice();
            AppLog.debug("api_Connect_LAN connectByIP m_strDevUID="+m_strDevUID+",m_strDevMacAddr="+m_strDevMacAddr+", m_nDevWebPort"+m_nDevWebPort);
            LifeManager.getInstance().connectByIP(new NetworkDevice(m_strDevUID,strVendor, m_strDevMacAddr,m_strDevIPAddr,m_nDevWebPort).toJson());
        }
        else
            connectToDeviceWifi(false);
    }

    public void search2(){
        if(4 > state)
            state = 4 ;
        if(isConnectedToDevWifi()) {
            // searchType 0 runs the plain search; any other value, including the default 1, runs
            // the smart search.
            if(searchType==0) {
                LifeManager.getInstance().search();
                AppLog.debug("search.................");
            }
            else {
                LifeManager.getInstance().searchSmart();
                AppLog.debug("searchSmart.............");
            }
        }
        else
            connectToDeviceWifi(false);

    }

    public void sendLoginCgi(String strVendor,String strCGI){
        if(6 > state)
            state = 6 ;
        AppLog.debug("api_Login");
        if(isConnectedToDevWifi()) {
            // An empty DeviceConfig goes out as the get body, while the credentials travel
            // separately in the CredentialDevice descriptor.
            DeviceConfig dataRequest = new DeviceConfig() ;
            String strJSON = JsonCodec.toRequestJson(strVendor,m_strDevUID,m_strDevMacAddr,"get", dataRequest) ;
            // A missing user name or password is replaced by fixed defaults. These are kept in the
            // fields, so later logins and getDevPassword see them too.
            if(m_strUserName== null)
                m_strUserName = "admin";
            if(m_strDevPassword== null)
                m_strDevPassword = "1234";
            LifeManager.getInstance().login(new CredentialDevice(m_strDevUID,m_strUserName,m_strDevPassword,strCGI).toJson(),strJSON);
        }
        else
            connectToDeviceWifi(false);
    }

    //************************************************************************************
    // indirection API  CGI
    //************************************************************************************
    public void sendDoCgi(String strVendor,String strCGI){
        if(9 > state)
            state = 9 ;

        if(isConnectedToDevWifi()) {
            // Each CGI helper pairs a verb (get, set or do) and a body with its own integer tag in
            // CustomDevice. Here an empty survey response is the do body.
            WifiSurveyResponse dataRequest = new WifiSurveyResponse() ;
            String strJSON = JsonCodec.toRequestJson(strVendor,m_strDevUID,m_strDevMacAddr,"do", dataRequest) ;
            LifeManager.getInstance().customCGI(new CustomDevice(m_strDevUID,strCGI,2).toJson(),strJSON);
        }
        else{
            connectToDeviceWifi(false);
        }
    }

    public void sendSetCgi(String strVendor,String strCGI){
        if(8 > state)
            state = 8 ;

        if(isConnectedToDevWifi()) {
            DateTimeConfig dataRequest = new DateTimeConfig() ;
            // The set body is filled by populateSystemTime from the context just before encoding,
            // so it carries values taken at send time.
            dataRequest.populateSystemTime(getContext()) ;
            String strJSON = JsonCodec.toRequestJson(strVendor, m_strDevUID,m_strDevMacAddr,"set", dataRequest) ;
            LifeManager.getInstance().customCGI(new CustomDevice(m_strDevUID,strCGI,3).toJson(),strJSON);
        }
        else{
            connectToDeviceWifi(false);
        }
    }

    public void sendGetCgi(String strVendor,String strCGI){
        // 12 is the highest step any request sets, so after this call the other request methods
        // leave state unchanged.
        if(12 > state)
            state = 12 ;

        if(isConnectedToDevWifi()) {
            WifiResult dataRequest = new WifiResult() ;
            String strJSON = JsonUtil.buildCommandJson(strVendor, m_strDevUID,m_strDevMacAddr,"get", dataRequest) ;
            LifeManager.getInstance().customCGI(new CustomDevice(m_strDevUID,strCGI,4).toJson(),strJSON);
        }
        else{
            connectToDeviceWifi(false);
        }
    }

    public void setupSelectedWifi(String strVendor, String strCGI,int nWEPIndex, String strPassword, int nIPType,
                                  String strIPAddr, String strNetmask, String strGateway, String strDNS){
        // Passes the tapped row's SSID, BSSID, mode, channel, auth and encryption through
        // unchanged, so the device receives the scanned parameters and only the key and IP
        // settings come from the caller.
        SurveyEntry data = getSelectedData() ;
        this.setupWifi(strVendor, strCGI,data.ssid,data.bssid,data.wifiMode,data.channel,data.authMode,data.encryption,
                nWEPIndex,strPassword,nIPType,strIPAddr,strNetmask,strGateway,strDNS);
    }


    public void setupWifi(String strVendor, String strCGI,String strSSID, String strBSSID,String strMode,int nChannel,String strAuth,String strEncry,
                          int nWEPIndex,String strPassword,int nIPType,
                          String strStaticIPAddr, String strStaticNetmask, String strStaticGateway, String strStaticDNS){
        if(10 > state)
            state = 10 ;

        if(isConnectedToDevWifi()) {
            BaseConfig dataWiFi = new BaseConfig() ;
            // Reads m_objLoginData, so setLoginData must already have stored a config with a
            // model, and with properties for matching models.
            boolean b2101W_V3 = LifeManager.is2101W_V3(m_objLoginData.basic.model);
            // Only models matched by is2101W_V3 get the cloud payload. support.cloud.schedule 1
            // adds the schedule server on port 443 besides the DDNS and OTA domains.
            if(b2101W_V3){
                if(m_objLoginData.properties.supportCloudSchedule==1){
                    dataWiFi = new CloudScheduleConfig() ;
                    ((CloudScheduleConfig) dataWiFi).basic.scheduleDomain = MainApplication.environment.getHost();
                    ((CloudScheduleConfig) dataWiFi).basic.schedulePort = 443;
                    ((CloudScheduleConfig) dataWiFi).basic.ddnsDomain = LifeManager.environment.getRelayDomain();
                    ((CloudScheduleConfig) dataWiFi).basic.otaDomain = LifeManager.environment.getOtaDomain();
                }else{
                    dataWiFi = new CloudConfig() ;
                    ((CloudConfig) dataWiFi).basic.ddnsDomain = LifeManager.environment.getRelayDomain();
                    ((CloudConfig) dataWiFi).basic.otaDomain = LifeManager.environment.getOtaDomain();
                }
            }
            // WEP needs the WifiWepConfig subtype so the key index, format and length below can be
            // set through a cast. The encryption test ignores case.
            if(strEncry.equalsIgnoreCase("WEP"))
                dataWiFi.network = new WifiWepConfig();
            // wifiCheck is set to 1 on every setup request, whatever the encryption or IP type.
            dataWiFi.network.wifiCheck = 1;
            dataWiFi.network.wifiSsid =strSSID;
            // Remembered for restoreWifi. On older releases it first tries to return the phone to
            // this network, the one the device was told to join.
            this.m_strRestoreSSID = strSSID ;
            dataWiFi.network.wifiBssid = strBSSID;
            dataWiFi.network.wifiMode = strMode;
            dataWiFi.network.wifiChannel = nChannel ;
            dataWiFi.network.wifiAuth = strAuth;
            dataWiFi.network.wifiEncryption = strEncry;
            // NONE clears all five key fields. WEP fills the four WEP slots. Any other encryption
            // sends the password as the WPA key and clears the WEP slots.
            if(strEncry.equalsIgnoreCase("NONE")){
                dataWiFi.network.wifiWpaKey = null ;
                dataWiFi.network.wifiWepKey1 = null;
                dataWiFi.network.wifiWepKey2 = null;
                dataWiFi.network.wifiWepKey3 = null;
                dataWiFi.network.wifiWepKey4 = null;
            }
            else if(dataWiFi.network.wifiEncryption.equalsIgnoreCase("WEP")) {
                ((WifiWepConfig)dataWiFi.network).wepKeyIndex = nWEPIndex ;
                // Lengths 5 and 13 match ASCII WEP keys, and 10 and 26 match hex-digit keys, for
                // 64 and 128 bits. The ASCII lengths get format 1 and the hex lengths format 0.
                // Any other length is sent like a 5-character key. For example, a 26-character
                // password gives format 0 with length 128.
                if (strPassword.length() == 5) {
                    ((WifiWepConfig)dataWiFi.network).wepKeyFormat = 1;
                    ((WifiWepConfig)dataWiFi.network).wepKeyLength = 64;
                } else if (strPassword.length() == 10) {
                    ((WifiWepConfig)dataWiFi.network).wepKeyFormat = 0;
                    ((WifiWepConfig)dataWiFi.network).wepKeyLength = 64;
                } else if (strPassword.length() == 13) {
                    ((WifiWepConfig)dataWiFi.network).wepKeyFormat = 1;
                    ((WifiWepConfig)dataWiFi.network).wepKeyLength = 128;
                } else if (strPassword.length() == 26) {
                    ((WifiWepConfig)dataWiFi.network).wepKeyFormat = 0;
                    ((WifiWepConfig)dataWiFi.network).wepKeyLength = 128;
                } else {
                    ((WifiWepConfig)dataWiFi.network).wepKeyFormat = 1;
                    ((WifiWepConfig)dataWiFi.network).wepKeyLength = 64;
                }
                dataWiFi.network.wifiWpaKey = null;
                // The same password goes into all four slots, so whichever index nWEPIndex selects
                // holds the key.
                dataWiFi.network.wifiWepKey1 = strPassword;
                dataWiFi.network.wifiWepKey2 = strPassword;
                dataWiFi.network.wifiWepKey3 = strPassword;
                dataWiFi.network.wifiWepKey4 = strPassword;
            }
            else{
                dataWiFi.network.wifiWpaKey = strPassword ;
                dataWiFi.network.wifiWepKey1 = null;
                dataWiFi.network.wifiWepKey2 = null;
                dataWiFi.network.wifiWepKey3 = null;
                dataWiFi.network.wifiWepKey4 = null;
            }


            dataWiFi.network.ipType = nIPType ;
            // ipType 0 clears the four static fields to null. Any other value copies the given
            // address, netmask, gateway and DNS as they are, without checking them.
            if(nIPType==0 ) {
                dataWiFi.network.staticIp = null;
                dataWiFi.network.staticNetmask = null;
                dataWiFi.network.staticGateway = null;
                dataWiFi.network.staticDns1 = null;
            }
            else {
                dataWiFi.network.staticIp = strStaticIPAddr;
                dataWiFi.network.staticNetmask = strStaticNetmask;
                dataWiFi.network.staticGateway = strStaticGateway;
                dataWiFi.network.staticDns1 = strStaticDNS;
            }
            // Encoded with toRequestJsonSkipNulls, unlike the other request helpers in this file.
            String strJSON = JsonCodec.toRequestJsonSkipNulls(strVendor,m_strDevUID,m_strDevMacAddr,"set", dataWiFi) ;
            AppLog.debug("ap  setup wifi");
            LifeManager.getInstance().customCGI(new CustomDevice(m_strDevUID,strCGI,5).toJson(),strJSON);
            // The shared retry counter is reset only when a setup request is actually sent. When
            // the phone first has to rejoin the device Wi-Fi, it is left as it was.
            AddDeviceFragment.retryCount = 0 ;
        }
        else{
            connectToDeviceWifi(false);
        }
    }

    public void sendQueryCgi(String strVendor,String strCGI) {
        if(11 > state)
            state = 11 ;
        if (isConnectedToDevWifi()) {
            WifiResult dataRequest = new WifiResult() ;
            String strJSON = JsonCodec.toRequestJson(strVendor,m_strDevUID,m_strDevMacAddr,"get", dataRequest) ;
            LifeManager.getInstance().customCGI(new CustomDevice(m_strDevUID,strCGI,6).toJson(),strJSON);
        }
        else
            connectToDeviceWifi(false);
    }



    public void updateSurvey(WifiSurveyResponse objSurvey){
        // Hands the device's survey list to the adapter, which ignores a null list and rebuilds on
        // the UI thread.
        this.surveyAdapter.updateList(objSurvey.network.surveys);
    }
    public void clearSurvey(){
        surveyAdapter.clear();
    }

    //************************************************************************************
    // Preview
    //************************************************************************************
    public void drawPreview() {
        // The bitmap is decoded on every call, but the matrix comes from the surface size at the
        // first draw. Later size changes keep that first placement.
        final Bitmap bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.m_smartplug_gray);
        if (previewMatrix == null)
            computePreviewMatrix(bmp);
        // lockCanvas returns null while the surface is not ready, and then this call draws
        // nothing.
        Canvas canvas = surfaceView.getHolder().lockCanvas();
        if (canvas != null) {
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bmp, previewMatrix, null);
            surfaceView.getHolder().unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Asks LifeManager for a snapshot of the device named by m_strDevUID.
     */
    public void getSnapshot(){
        LifeManager.getInstance().getSnapshot(m_strDevUID) ;
    }

    private void computePreviewMatrix(Bitmap bmp) {
        surfaceWidth = surfaceView.getWidth();
        surfaceHeight = surfaceView.getHeight();
        int nBmpHeight, nBmpWidth ;
        nBmpHeight = bmp.getHeight();
        nBmpWidth = bmp.getWidth();
        // The first test holds whenever the heights differ, so height usually sets the scale.
        // Width is used only when the heights are equal, and if both sizes match, previewScale
        // keeps its earlier value. For example, a 200x100 bitmap on a 400x300 surface gets scale
        // 3.0.
        if (nBmpHeight > surfaceHeight || surfaceHeight > nBmpHeight) {
            previewScale = (float) (((double) surfaceHeight) / (nBmpHeight * 1.0));
        } else if (nBmpWidth > surfaceWidth || surfaceWidth > nBmpWidth) {
            previewScale = (float) (((double) surfaceWidth) / (nBmpWidth * 1.0));
        }
        // The offsets centre the scaled bitmap and can be negative. In the example above,
        // (int)(400 - 600) / 2 gives offsetX -100 and offsetY 0, so the sides are cropped.
        previewOffsetX = (int) (surfaceWidth - bmp.getWidth() * previewScale) / 2;
        previewOffsetY = (int) (surfaceHeight - bmp.getHeight() * previewScale) / 2;
        previewMatrix = new Matrix();
        // The scale is set first and the translation posted after it, so points are scaled and
        // then shifted by the offsets in surface pixels.
        previewMatrix.setScale(previewScale, previewScale);
        previewMatrix.postTranslate(previewOffsetX, previewOffsetY);
    }
    //************************************************************************************
    // Wifi
    //************************************************************************************
    public boolean isConnectedToDevWifi(){
        // Compares the SSID reported by WifiUtils.getDeviceSsid with the stored device SSID,
        // accepting it bare or wrapped in quotes.
        String strSSID = WifiUtils.getDeviceSsid(getContext(), wifiManager);
        AppLog.debug("isConnected2DevWiFi strSSID="+strSSID);
        // With no device SSID stored yet, the first SSID seen becomes the device SSID and counts
        // as a match.
        if(strSSID != null && m_strDevSSID == null){
            m_strDevSSID = strSSID;
            // Every successful check raises state to at least 3, including checks made from the
            // join and callback threads.
            if(3 > state)
                state = 3 ;
            return true;
        }
        if(strSSID != null && (strSSID.equals(m_strDevSSID) || strSSID.equals("\""+m_strDevSSID+"\""))){
            if(3 > state)
                state = 3 ;
            return true;
        }
        // On some other network, any process binding to the device network is dropped so traffic
        // follows the default route again. When no SSID is reported at all, nothing is changed.
        if(strSSID != null)
            unbindProcessNetwork();
        return false;
    }


    /**
     * A forced call can start a join while another is running, but no join starts during a
     * restore. The work always goes to a new thread because the older path blocks for up to about
     * 50 seconds.
     */
    public synchronized void connectToDeviceWifi(final boolean forceAndshowWaitAbove29) {
        if (connecting && !forceAndshowWaitAbove29) {
            AppLog.debug("connect2DeviceWiFi running");
            return;
        }
        if(restoring){
            AppLog.debug("connect2DeviceWiFi restoring");
            return ;
        }
        if (Build.VERSION.SDK_INT >= 29) {
            // The force flag reaches only the API 29 path; the older path ignores it.
            new Thread(() -> connectWifiAboveApi29(forceAndshowWaitAbove29)).start();
        } else {
            new Thread(() -> connectWifiBelowApi29()).start();
        }
    }

    private void connectWifiAboveApi29(boolean forceAndshowWaitAbove29) {
        requestWifiApi29(forceAndshowWaitAbove29);
    }

    private void connectWifiBelowApi29() {
        // Set first so restoreWifi can stop this thread. Every wait loop below checks connecting
        // and leaves early once it turns false.
        connecting = true;
        ConnectivityManager mgrConn = (android.net.ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        AppLog.debug("--> connect2DeviceWiFi NetworkType=" + (mgrConn == null ? "null" : mgrConn.getActiveNetworkInfo()));
        // All deadlines below count from this one start time, not from the start of each loop.
        long nStart = System.currentTimeMillis();

        if (isConnectedToDevWifi() == false) {
            // Enable WiFi
            if (!wifiManager.isWifiEnabled()) {
                // Turns Wi-Fi on and polls every 500 ms until it is enabled, connecting is
                // cleared, or 10 seconds from the start have passed.
                wifiManager.setWifiEnabled(true);
                do {
                    if(!connecting || wifiManager.isWifiEnabled())
                        break  ;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                while ((10000 + nStart) >= System.currentTimeMillis());
            }
            if (wifiManager.isWifiEnabled()) {
                // Add configuration
                if(connecting) {
                    // Adds an open network (key management NONE) for the device SSID, quoting it
                    // unless it is already wrapped in quotes, as WifiConfiguration expects.
                    // m_strDevSSID must be set and non-empty here.
                    WifiConfiguration aConfig = new WifiConfiguration();
                    if((m_strDevSSID.substring(0, 1).equals("\"")) && (m_strDevSSID.substring(m_strDevSSID.length() - 1).equals("\"")))
                        aConfig.SSID = m_strDevSSID;
                    else
                        aConfig.SSID = "\"" + m_strDevSSID + "\"";
                    aConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    wifiManager.addNetwork(aConfig);
                    wifiManager.saveConfiguration();
                }
                List<WifiConfiguration> lstConfig = wifiManager.getConfiguredNetworks();
                WifiConfiguration configDev = null;
                if (lstConfig != null && lstConfig.size() > 0) {
                    // Takes the first saved open network whose SSID matches in either quoted form.
                    // A cleared connecting flag ends the search with no match.
                    for (WifiConfiguration data : lstConfig) {
                        if(!connecting) {
                            configDev = null;
                            break;
                        }
                        if ((data.SSID != null) && (data.SSID.equalsIgnoreCase(m_strDevSSID) || data.SSID.equalsIgnoreCase("\"" + m_strDevSSID + "\"")) && (data.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE))) {
                            configDev = data;
                            break;
                        }
                    }
                } else
                    AppLog.debug("WifiConfiguration is null xxxxxxxxxx");
                if (configDev != null) {
                    boolean bSuccess = false;
                    // Each retry disconnects, enables the device network exclusively, waits 2 s
                    // and then polls. The poll ends 15 s after the start and the retries 50 s
                    // after it, so once 15 s have passed each retry makes one check and waits 500
                    // ms before disconnecting again.
                    do {
                        if(!connecting)
                            break;
                        // Disconnect current connection
                        wifiManager.disconnect();
                        // enable connect to Device
                        wifiManager.enableNetwork(configDev.networkId, true);
                        AppLog.debug("--> connect2DeviceWiFi enableNetwork");
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        do {
                            if(!connecting)
                                break;
                            bSuccess = isConnectedToDevWifi();
                            AppLog.debug("--> connect2DeviceWiFi bSuccess=" + bSuccess);
                            // A first match is confirmed by a second check one second later, and
                            // that second result decides success.
                            if (bSuccess) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                bSuccess = isConnectedToDevWifi();
                                break;
                            }
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        while ((15000 + nStart) >= System.currentTimeMillis());
                        if (bSuccess)
                            break;
                    }
                    while ((50000 + nStart) >= System.currentTimeMillis());
                } else {
                    Log.e("AP Mode", "Can not find WiFi Configuration");
                }
                // Adds a two-second pause after the attempt, skipped once a restore has cleared
                // connecting.
                if(connecting) {
                    try {
                        Thread.sleep(2000);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            else
                Log.e("AP Mode", "WiFi closed");
        }
        // The connect broadcast goes out whether or not the join worked, including when Wi-Fi
        // could not be enabled. It is skipped only when restoreWifi cleared connecting first.
        if(connecting) {
            Intent intent = new Intent();
            intent.setAction("com.garmetra.edilife.mainframe.callback.action.wifi.connect");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            connecting = false;
        }
        Log.d("AP Mode", "connect2DeviceWiFi -->");
    }

    /**
     * A forced request does not set connecting. Its result reaches listeners through the
     * callback's showWaitAbove copy instead, and any earlier device callback is dropped first.
     */
    private synchronized void requestWifiApi29(boolean forceAndshowWaitAbove29) {
        if(!forceAndshowWaitAbove29)
            connecting = true;
        bWifi29Success = false;
        if(forceAndshowWaitAbove29){
            releaseApi29Callback((android.net.ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE));
        }

        // With Wi-Fi off, nothing is requested: the disabled toasts are queued for the UI thread
        // and the page goes straight to failure and restore.
        boolean isWifiEnabled = wifiManager.isWifiEnabled();
        if (isWifiEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                AppLog.debug(" reconnect api29 to dev wifi " + m_strDevSSID);
                android.net.ConnectivityManager mgrConn = (android.net.ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                android.net.wifi.WifiNetworkSpecifier.Builder builder = new android.net.wifi.WifiNetworkSpecifier.Builder();
                builder.setSsid(m_strDevSSID);
                android.net.wifi.WifiNetworkSpecifier wifiNetworkSpecifier = builder.build();
                android.net.NetworkRequest.Builder networkRequestBuilder = new android.net.NetworkRequest.Builder();
                networkRequestBuilder.addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
                // Removing the internet capability lets the request match the device's own access
                // point, which offers no internet, and the specifier pins the request to the
                // device SSID.
                networkRequestBuilder.removeCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
                networkRequestBuilder.setNetworkSpecifier(wifiNetworkSpecifier);
                android.net.NetworkRequest networkAPSetupRequest = networkRequestBuilder.build();

                if (mgrConn != null) {
                    // releaseApi29Callback always clears the field, so the null check below always
                    // passes and every request gets a fresh callback.
                    releaseApi29Callback(mgrConn);
                    if (api29Callback == null) {
                        api29Callback = new android.net.ConnectivityManager.NetworkCallback() {
                            boolean showWaitAbove;
                            {
                                // Copies the force flag so a forced request still sends one
                                // connect broadcast from onLinkPropertiesChanged, after which the
                                // copy is cleared.
                                showWaitAbove = forceAndshowWaitAbove29;
                            }
                            @Override
                            public void onAvailable(@NonNull android.net.Network network) {
                                AppLog.debug("requestNetwork onAvailable=" + (network == null ? "null" : network.toString()));
                                // onAvailable only announces the waiting state, and only for
                                // forced requests; success is decided later, when link properties
                                // arrive.
                                if (forceAndshowWaitAbove29) {
                                    Intent intent = new Intent();
                                    intent.setAction("com.garmetra.edilife.mainframe.callback.action.wifi_waiting");
                                    LocalBroadcastManager.getInstance(APMode_ScanPage.this.getContext()).sendBroadcast(intent);
                                }
                                super.onAvailable(network);
                            }

                            @Override
                            public void onUnavailable() {
                                AppLog.debug("requestNetwork onUnavailable");
                                super.onUnavailable();

                                // No matching network was found. The timeout is cancelled, the
                                // join ends, failure is marked with state 1 and Wi-Fi is restored.
                                handler.removeCallbacks(connectTimeoutTask);
                                connecting = false;
                                setState(1);
                                restoreWifi();
                            }

                            @Override
                            public void onLinkPropertiesChanged(@NonNull android.net.Network network, @NonNull android.net.LinkProperties linkProperties) {
                                super.onLinkPropertiesChanged(network, linkProperties);
                                // Link properties can arrive more than once. Each time the SSID is
                                // checked again, and only a match binds the whole process to this
                                // network so that later sockets reach the device.
                                bWifi29Success = isConnectedToDevWifi();
                                AppLog.debug("requestNetwork onLinkPropertiesChanged=" + (network == null ? "null" : network.toString()) + ",bWifi29Success=" + bWifi29Success + ",m_bWiFiConnect=" + connecting + ",showWaitAbove=" + showWaitAbove);
                                if (bWifi29Success) {
                                    // The bind and unbind helpers work through this field, so it
                                    // must be filled before binding.
                                    connectivityManager = (android.net.ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                                    bindProcessToNetwork(network);
                                }
                                // At most one connect broadcast per request, since both flags are
                                // cleared after sending it. It is sent even when the SSID check
                                // failed.
                                if (connecting || showWaitAbove) {
                                    Intent intent = new Intent();
                                    intent.setAction("com.garmetra.edilife.mainframe.callback.action.wifi.connect");
                                    LocalBroadcastManager.getInstance(APMode_ScanPage.this.getContext()).sendBroadcast(intent);
                                    connecting = false;
                                    showWaitAbove = false;
                                }
                                // Any link change counts as an answer, so the 120-second timeout
                                // is cancelled whether or not the SSID matched.
                                handler.removeCallbacks(connectTimeoutTask);

                            }
                        };
                    }
                    AppLog.debug("requestNetwork Api29");
                    mgrConn.requestNetwork(networkAPSetupRequest, api29Callback);
                    // The request is filed from a worker thread, while the timeout runs on the
                    // handler's looper.
                    handler.postDelayed(connectTimeoutTask, 120 * 1000);
                } else {
                    Log.e("APMode", "connect2DevicceWifi29  mgrConn is null");
                }
            }
        } else {
            // This method runs on a worker thread, so both toasts are posted to the UI thread
            // instead of being shown directly.
            post(this::showWifiDisabledToast);
            post(this::showWifiDisabledToastAgain);
            onWifiDisabled();
            Log.e("APMode", "WiFi is Disable");
        }
    }

    private void showWifiDisabledToast() {
        WifiUtils.showWifiDisabledToast(getContext());
    }

    private void showWifiDisabledToastAgain() {
        WifiUtils.showWifiDisabledToast(getContext());
    }

    private void releaseApi29Callback(ConnectivityManager mgrConn) {
        // Unregistering a callback that is no longer registered throws, and that is swallowed; the
        // field is cleared either way.
        if (api29Callback != null && mgrConn != null) {
            try {
                mgrConn.unregisterNetworkCallback(api29Callback);
            } catch (Exception ignored) {
            }
        }
        api29Callback = null;
    }

    private void onWifiDisabled() {
        // The pending timeout is cancelled so it cannot later report a second failure, then
        // failure is marked and a restore begins.
        handler.removeCallbacks(connectTimeoutTask);

        setState(1);
        restoreWifi();
    }

    private void restoreWifiAboveApi29() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The process is unbound first so the checks below see the system default network
            // rather than the device network.
            this.unbindProcessNetwork();
            AppLog.debug("AP Mode--> restoreWiFi API>29");
            android.net.ConnectivityManager mgrConn = (android.net.ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Dropping the device network request lets the system leave the device access point.
            if (api29Callback != null) {
                mgrConn.unregisterNetworkCallback(api29Callback);
                api29Callback = null;
            }
            long nStart = System.currentTimeMillis();
            android.net.ConnectivityManager.NetworkCallback callback = new android.net.ConnectivityManager.NetworkCallback();
            if (mgrConn != null) {
                // An internet-capable callback is registered for the duration of the wait. The
                // loop polls every 300 ms for up to 15 seconds until the active network has both
                // the INTERNET and VALIDATED capabilities.
                android.net.NetworkRequest req = new android.net.NetworkRequest.Builder().addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
                mgrConn.registerNetworkCallback(req, callback);
                do {
                    android.net.Network net = mgrConn.getActiveNetwork();
                    if (net != null) {
                        AppLog.debug("getActiveNetwork =" + net);
                        android.net.NetworkCapabilities nc = mgrConn.getNetworkCapabilities(net);
                        if (nc != null && (nc.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) && nc.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED))) {
                            break;
                        }
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } while ((nStart + 15000) >= System.currentTimeMillis());
                mgrConn.unregisterNetworkCallback(callback);
            }
            AppLog.debug("Restore Wait time" + (System.currentTimeMillis() - nStart) * 0.001f + "s");
            Intent intent = new Intent();
            intent.setAction("com.garmetra.edilife.mainframe.callback.action.wifi.restore");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            // restoring is cleared only after the restore broadcast, so no new join can start
            // before listeners have heard about the restore.
            restoring = false;
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            AppLog.debug("restoreWiFi 29 --> result SSID=" + (wifiInfo == null ? "null" : wifiInfo.getSSID()));
        }
    }

    @SuppressLint("MissingPermission")
    synchronized public void restoreWifi() {
        // A second call during a restore is ignored. Otherwise connecting is cleared so a running
        // join stops at its next check, and the restore moves to a thread because it can block for
        // tens of seconds.
        if (restoring) {
            Log.e("AP Mode", "restoreWiFi running");
            return;
        }
        if (connecting) {
            connecting = false;
        }
        restoring = true;
        new Thread(this::restoreWifiBelowApi29).start();
    }

    private void restoreWifiBelowApi29(){
        Log.d("AP Mode", "--> restoreWiFi");
        // Already set by restoreWifi, and it stays true until the restore broadcast is sent.
        restoring = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            restoreWifiAboveApi29();
        } else {
            // The process binding is dropped before saved networks are touched, so the polls below
            // observe the normal default route.
            this.unbindProcessNetwork();
            WifiConfiguration configuration = null;
            long nStart = System.currentTimeMillis();
            boolean bSuccess = false;
            WifiInfo wifiInfo = null;
            List<WifiConfiguration> lstConfig = null;
            // Enable WiFi
            if (!wifiManager.isWifiEnabled()) {
                // Turns Wi-Fi on and polls every 500 ms for at most 10 seconds from the start.
                wifiManager.setWifiEnabled(true);
                do {
                    if (wifiManager.isWifiEnabled())
                        break;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                while ((10000 + nStart) >= System.currentTimeMillis());
            }
            if (wifiManager.isWifiEnabled()) {
                // After disconnecting, one pass removes every saved entry for the device SSID. It
                // also enables, without forcing, the restore network, or the network active at
                // construction when no restore SSID exists.
                wifiManager.disconnect();
                boolean isRemoved = false;
                lstConfig = wifiManager.getConfiguredNetworks();
                if (lstConfig != null && lstConfig.size() > 0) {
                    for (WifiConfiguration data : lstConfig) {
                        if(data.SSID==null)
                            continue;
                        if (data.SSID.equalsIgnoreCase(m_strDevSSID) || data.SSID.equalsIgnoreCase("\"" + m_strDevSSID + "\"")) {
                            wifiManager.removeNetwork(data.networkId);
                            wifiManager.disableNetwork(data.networkId);
                            isRemoved = true;
                        }else if(m_strRestoreSSID !=null && (data.SSID.equalsIgnoreCase(m_strRestoreSSID) || data.SSID.equalsIgnoreCase("\"" + m_strRestoreSSID + "\""))) {
                            wifiManager.enableNetwork(data.networkId, false);
                            AppLog.debug("Restore  AP enableNetwork 1");
                            isRemoved = true;
                        }else if((m_strRestoreSSID==null) && (wifiInfoAtStart !=null) && (wifiInfoAtStart.getSSID().indexOf("EdiPlug")<0 || wifiInfoAtStart.getSSID().indexOf("EdiPlug")>1) && (data.SSID.equalsIgnoreCase(wifiInfoAtStart.getSSID()) || data.SSID.equalsIgnoreCase("\"" + wifiInfoAtStart.getSSID() + "\""))) {
                            wifiManager.enableNetwork(data.networkId, false);
                            AppLog.debug("Restore  AP enableNetwork 2");
                            isRemoved = true;
                        }
                    }
                }
                wifiManager.saveConfiguration();
                android.net.ConnectivityManager mgrConn = (android.net.ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                // The phone is reassociated only after a change. It then waits until 10 seconds
                // from the start for a Wi-Fi connection, but only when the active network is Wi-Fi
                // that is not yet connected.
                if (isRemoved) {
                    AppLog.debug("Restore  AP isRemoved");
                    wifiManager.reassociate();
                    android.net.NetworkInfo mWifi = mgrConn.getActiveNetworkInfo();
                    if (mWifi != null && (mWifi.getType() == android.net.ConnectivityManager.TYPE_WIFI)) {
                        if (mWifi.isConnected() == false) {
                            do {
                                mWifi = mgrConn.getActiveNetworkInfo();
                                if (mWifi != null && mWifi.isConnected() && (mWifi.getType() == android.net.ConnectivityManager.TYPE_WIFI))
                                    break;
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            while ((nStart + 10000) >= System.currentTimeMillis());
                        }
                    }
                }
                String currentSSID = null;
                android.net.NetworkInfo mWifi = mgrConn.getActiveNetworkInfo();
                // currentSSID stays null unless the active network is Wi-Fi and connected.
                if (mWifi != null && (mWifi.getType() == android.net.ConnectivityManager.TYPE_WIFI) && mWifi.isConnected() == true) {
                    wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null)
                        currentSSID = wifiInfo.getSSID();
                }
                AppLog.debug("Restore  m_strRestoreSSID=" + m_strRestoreSSID + ",currentSSID=" + currentSSID);
                // Three outcomes follow. Being on the restore network counts as success. On a
                // setup-style network, that network is removed and the phone reassociated. On
                // anything but the device network, including no Wi-Fi, the restore network is
                // enabled exclusively and awaited.
                if (currentSSID != null && m_strRestoreSSID != null && (currentSSID.equalsIgnoreCase(m_strRestoreSSID) || currentSSID.equalsIgnoreCase("\"" + m_strRestoreSSID + "\""))) {
                    bSuccess = true;
                } else if (currentSSID != null && currentSSID.toLowerCase().indexOf("setup") >= 5  && currentSSID.indexOf("Edi")<3) {
                    AppLog.debug("Restore remove AP enableNetwork");
                    lstConfig = wifiManager.getConfiguredNetworks();
                    if (lstConfig != null && lstConfig.size() > 0) {
                        // Only the first matching saved entry is removed. The wait after it ends
                        // at the same point, 10 seconds from the start.
                        for (WifiConfiguration data : lstConfig) {
                            if ((data.SSID != null) && (data.SSID.equalsIgnoreCase(currentSSID) || data.SSID.equalsIgnoreCase("\"" + currentSSID + "\""))) {
                                wifiManager.removeNetwork(data.networkId);
                                wifiManager.saveConfiguration();
                                wifiManager.reassociate();
                                mWifi = mgrConn.getActiveNetworkInfo();
                                if (mWifi != null && mWifi.isConnected() == false) {
                                    do {
                                        mWifi = mgrConn.getActiveNetworkInfo();
                                        if (mWifi != null && mWifi.isConnected() && (mWifi.getType() == android.net.ConnectivityManager.TYPE_WIFI))
                                            break;
                                        try {
                                            Thread.sleep(300);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    while ((nStart + 10000) >= System.currentTimeMillis());
                                }
                                break;
                            }
                        }
                    }
                } else if (currentSSID == null || (currentSSID.equalsIgnoreCase(m_strDevSSID) == false && currentSSID.equalsIgnoreCase("\"" + m_strDevSSID + "\"") == false)) {
                    AppLog.debug("Restore  m_strRestoreSSID enableNetwork");
                    lstConfig = wifiManager.getConfiguredNetworks();
                    if (lstConfig != null && lstConfig.size() > 0) {
                        for (WifiConfiguration data : lstConfig) {
                            if (data.SSID == null)
                                continue;
                            if (m_strRestoreSSID != null) {
                                if (data.SSID.equalsIgnoreCase(m_strRestoreSSID) || data.SSID.equalsIgnoreCase("\"" + m_strRestoreSSID + "\"")) {
                                    // enableNetwork is retried every 500 ms until it returns true
                                    // or 20 seconds from the start have passed. The first matching
                                    // entry ends the scan either way.
                                    do {
                                        boolean bResult = wifiManager.enableNetwork(data.networkId, true);
                                        if (bResult) {
                                            configuration = data;
                                            break;
                                        }
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    while ((nStart + 20000) >= System.currentTimeMillis());
                                    break;
                                }
                            }
                        }
                    }
                    // Success here means any connected Wi-Fi within 30 seconds of the start, not
                    // necessarily the restore network.
                    if (configuration != null) {
                        do {
                            mWifi = mgrConn.getActiveNetworkInfo();
                            if (mWifi != null && (mWifi.getType() == android.net.ConnectivityManager.TYPE_WIFI) && mWifi.isConnected()) {
                                bSuccess = true;
                                break;
                            }
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        while ((nStart + 30000) >= System.currentTimeMillis());
                    }
                }
                // The SSID is read again after the recovery steps, but it is only logged.
                mWifi = mgrConn.getActiveNetworkInfo();
                if (mWifi != null && (mWifi.getType() == android.net.ConnectivityManager.TYPE_WIFI) && mWifi.isConnected() == true) {
                    wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null)
                        currentSSID = wifiInfo.getSSID();
                }
                AppLog.debug("Restore  AP step2 currentSSID=" + currentSSID);
                // Fallback when no earlier step set success: every saved network except
                // setup-style ones is enabled without forcing, and placeholder SSIDs are removed.
                // The phone then waits up to 30 seconds from the start for any Wi-Fi connection.
                // Here setup must begin after index 5.
                if (bSuccess == false) {
                    lstConfig = wifiManager.getConfiguredNetworks();
                    if (lstConfig != null && lstConfig.size() > 0) {
                        for (WifiConfiguration data : lstConfig) {
                            if (data.SSID == null)
                                continue;
                            if (data.SSID.toLowerCase().indexOf("setup") > 5  && data.SSID.indexOf("Edi")<3)
                                continue;
                            // Entries with these placeholder SSIDs are deleted, and the
                            // configuration is saved after each removal.
                            if (data.SSID.equalsIgnoreCase("0x") || data.SSID.equalsIgnoreCase("<unknown ssid>") || data.SSID.equalsIgnoreCase("unknown ssid")) {
                                wifiManager.removeNetwork(data.networkId);
                                AppLog.debug("disable SSID=" + data.SSID);
                                wifiManager.saveConfiguration();
                            } else {
                                wifiManager.enableNetwork(data.networkId, false);
                            }
                        }
                    }
                    wifiManager.reassociate();
                    do {
                        mWifi = mgrConn.getActiveNetworkInfo();
                        if (mWifi != null && (mWifi.getType() == android.net.ConnectivityManager.TYPE_WIFI) && mWifi.isConnected() == true) {
                            break;
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    while ((nStart + 30000) >= System.currentTimeMillis());
                }
                // A last one-second pause before the restore broadcast.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Intent intent = new Intent();
            intent.setAction("com.garmetra.edilife.mainframe.callback.action.wifi.restore");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            // Cleared after the broadcast, in the same order as the API 29 path.
            restoring = false;
            wifiInfo = wifiManager.getConnectionInfo();
            AppLog.debug("restoreWiFi --> SSID=" + (wifiInfo == null ? "null" : wifiInfo.getSSID()));
        }
    }

    //***************************************************************************************
    // Survey List Adapter
    //***************************************************************************************
    private class SurveyAdapter extends BaseListAdapter<SurveyEntry>{

        /**
         * Context used to inflate survey rows.
         */
        private Context context ;

        SurveyAdapter(Context context){
            super();
            this.context = context ;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            // Rows are inflated only when no recycled view is given. The fade-in plays only on new
            // rows, and the holder tag lets updateItemView reach the child views.
            if(convertView == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.m_ap_mode_scan_page_survey_item, null) ;
                ViewHolder holder = new ViewHolder();
                holder.txtSsid= (TextView)convertView.findViewById(R.id.m_ap_mode_add_dev_item_txt_ssid);
                holder.imgSecurity = (ImageView)convertView.findViewById(R.id.m_ap_mode_add_dev_item_img_security) ;
                holder.imgSignal = (ImageView)convertView.findViewById(R.id.m_ap_mode_add_dev_item_img_signal) ;
                convertView.setTag(holder);
                convertView.startAnimation(AnimationUtils.loadAnimation(convertView.getContext(), R.anim.m_fade_in));
            }
            updateItemView(position, convertView, getItem(position));
            return convertView ;
        }

        @Override
        @NonNull
        public SurveyEntry getItem(int position) {
            // Adds only the NonNull annotation; it returns whatever the base list holds at that
            // position.
            return super.getItem(position) ;
        }

        public void updateList(List<SurveyEntry> lstDevs) {
            if(lstDevs == null)
                return ;
            // Posted to the UI thread because survey results can arrive from other threads and the
            // adapter's data may only change there.
            post(() -> populateList(lstDevs));
        }

        private void populateList(List lstDevs){
            // The list is emptied before refilling, so each survey replaces the previous one.
            if(this.getCount() >0)
                clear();

            for(int n = 0; n < lstDevs.size() ;n++) {
                 // Entries with an empty SSID are dropped.
                 if(((SurveyEntry) lstDevs.get(n)).ssid.length()>0) {
                            add((SurveyEntry) lstDevs.get(n));
                  }
            }
            // Extra entry for entering a hidden SSID by hand
            WifiSurveyResponse objSurvey = new WifiSurveyResponse();
            SurveyEntry objEntry = objSurvey.new SurveyEntry();
            objEntry.ssid= getResources().getString(R.string.m_connect_hidden_ssid);
            // NONE hides the lock icon and a signal of -1 hides the signal icon, so the
            // hidden-SSID row shows text only.
            objEntry.encryption = "NONE";
            objEntry.signalStrength = -1 ;
            objEntry.channel = -1 ;
            add(objEntry);
        }


    }

    /**
     * Holds a survey row's three child views in the row's tag so rebinding skips findViewById.
     */
    private class ViewHolder {
        public TextView txtSsid;
        public ImageView imgSecurity, imgSignal ;
    }

    private void updateItemView(int nIdx, View view, SurveyEntry data){
        // Returns silently off the main thread, for a null view or data, or for a view without a
        // holder tag.
        if(Looper.myLooper() !=Looper.getMainLooper()){
            Log.w("Warning","updateOneItem must run on main thread");
            return ;
        }
        if(view== null)
            return ;
        if(data == null)
            return;

        ViewHolder holder;
        holder = (ViewHolder) view.getTag();
        if(holder == null)
            return ;
        holder.txtSsid.setText(data.ssid);
        // Upper-casing makes the test case-insensitive; only NONE hides the lock icon.
        if(data.encryption.toUpperCase().equals("NONE")){
            holder.imgSecurity.setVisibility(View.INVISIBLE);
        }
        else{
            holder.imgSecurity.setVisibility(View.VISIBLE);
        }



        holder.imgSignal.setVisibility(View.VISIBLE);
        int signals=data.signalStrength;
        // Signal buckets: above 75 gives four bars, above 50 three, above 25 two, 0 to 25 one, and
        // a negative value hides the icon. For example, 60 shows three bars and 25 shows one.
        if(signals> 75) {
            holder.imgSignal.setImageResource(R.drawable.m_wifi_signal_4);
        }
        else if(signals> 50) {
            holder.imgSignal.setImageResource(R.drawable.m_wifi_signal_3);
        }
        else if(signals>25) {
            holder.imgSignal.setImageResource(R.drawable.m_wifi_signal_2);
        }
        else if(signals>=0){
            holder.imgSignal.setImageResource(R.drawable.m_wifi_signal_1);
        }
        else{
            holder.imgSignal.setVisibility(View.INVISIBLE);
        }
    }

    //**********************************************************************************
    // Surface
    //**********************************************************************************
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Paints the new surface white before any preview is drawn.
        Canvas canvas = holder.lockCanvas();
        canvas.drawColor(Color.WHITE);
        holder.unlockCanvasAndPost(canvas);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public void logConnectState(){
        // Only with a ready SIM does it request a Wi-Fi route, so the process is bound to Wi-Fi
        // once available rather than following a mobile default. The 100 ms sleep blocks the
        // calling thread.
        TelephonyManager telMgr = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if(telMgr!=null && telMgr.getSimState()== TelephonyManager.SIM_STATE_READY) {
            requestWifiRoute(getContext());
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        AppLog.debug("--> connect2DeviceWiFi state="+(telMgr==null?"null":telMgr.getSimState())+",SDK="+Build.VERSION.SDK_INT);
    }

    private void releaseNetworkCallback(ConnectivityManager.NetworkCallback networkCallback) {
        // Needs connectivityManager to be set. routeCallback is cleared in finally whichever
        // callback is passed, and the callers here pass routeCallback itself.
        if (networkCallback != null && connectivityManager != null
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {
            } finally {
                routeCallback = null;
            }
        }
    }

    /**
     * Outstanding Wi-Fi route request from requestWifiRoute; releaseNetworkCallback clears it.
     */
    private ConnectivityManager.NetworkCallback routeCallback;
    private void requestWifiRoute(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Stored in the shared field so the bind and release helpers can use the same manager.
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return;
        }

        // Any earlier route request is released first, so only one is outstanding from this path.
        releaseNetworkCallback(routeCallback);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Asks for any Wi-Fi transport with no SSID constraint; the first Wi-Fi network made
            // available gets the whole process bound to it.
            NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
            routeCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    Log.e("wifiRote", "onAvailable(): network " + network);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Log.e("wifiRote", "onAvailable(): active network " + connectivityManager.getActiveNetwork());
                    }
                    Log.e("wifiRote", "onAvailable(): active network info " + connectivityManager.getActiveNetworkInfo());
                    bindProcessToNetwork(network);
                }
            };
            connectivityManager.requestNetwork(request, routeCallback);
        }
    }

    /**
     * Returns what the platform call reports, or false when connectivityManager is unset.
     */
    private boolean bindProcessToNetwork(Network network) {
        AppLog.debug("createNetworkRoute "+(network == null ? "null" : network.toString()));

        boolean processDefaultNetwork = false;
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Android M and later use bindProcessToNetwork and Lollipop uses
                // setProcessDefaultNetwork; below Lollipop nothing happens and false is returned.
                processDefaultNetwork = connectivityManager.bindProcessToNetwork(network);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                processDefaultNetwork = ConnectivityManager.setProcessDefaultNetwork(network);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.e("yoyo", "now process network = " + connectivityManager.getBoundNetworkForProcess());
            }

        }
        return processDefaultNetwork;
    }


    private boolean unbindProcessNetwork() {
        boolean processDefaultNetwork = false;
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Binding to null returns the process to the system default network, and the route
                // request is released as well.
                processDefaultNetwork = connectivityManager.bindProcessToNetwork(null);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                processDefaultNetwork = ConnectivityManager.setProcessDefaultNetwork(null);
            }
            releaseNetworkCallback(routeCallback);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.e("yoyo", "now process network = " + connectivityManager.getBoundNetworkForProcess());
            }
            Log.e("yoyo", "after release network route, processBoundToNetwork = " + processDefaultNetwork);
        }
        return processDefaultNetwork;
    }
}
