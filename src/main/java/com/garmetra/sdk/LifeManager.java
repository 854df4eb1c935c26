/*
 * Wraps the native "LifeAPI" library for reaching camera devices by ID. Building the singleton
 * takes the relay host and IP from the fixed environment, starts a background IPv4 lookup of that
 * host, and calls native init with this class's path and the names of its four callback methods so
 * native code can call into them. Requests go out through the native methods, and results come
 * back through LifeMainCallback, LifeVideoCallback and LifeAudioCallback, which forward to the
 * single registered LifeCallback. releaseInstance tears down native state and clears the singleton
 * so the next getInstance builds a fresh manager.
 */
package com.garmetra.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * To monitor camera with P2P/Relay/Cloud server
 * please note the package and class name are fixed for c->jni->java use
 * if need to change the package and class name, pls change all relatived code that in C
 */
public class LifeManager
{
	static {
		// Runs once when the class is first used; a load failure is only logged, so the class
		// still loads and the first native call then throws UnsatisfiedLinkError instead.
		try 
		{
			Log.e("LifeManager", "LifeAPI go->-------------------------------------------->");
			System.loadLibrary("LifeAPI");
		} 
		catch (UnsatisfiedLinkError ule) 
		{
			Log.e("LifeManager", ule.getLocalizedMessage());
		}
	}
	//---define the callback stub-------------------------------
	public interface LifeCallback {
		/**
		 * Implemented by the app; each method gets, unchanged, the arguments that the matching
		 * Life*Callback below received from native code.
		 */
		public void onMain(String strDUID, int nJob, int nCustomID, byte[] bpData, int nDataSize, int nReturn);
		public void onVideo(String strDUID, byte[] bpData, int nDataSize, int nFormat, int nIFrame, int nWidth, int nHeight, long nPlayTime);
		public void onAudio(String strDUID, byte[] bpData, int nDataSize, int nFormat, long nPlayTime);
    }
	//---Cloud environment---------------------------------------
	public final static CloudEnvironment environment = CloudEnvironment.Produvt;
	
	//---Call Backs-----------------------------------------------     
	private LifeCallback m_myCallback = null;
    /**
     * Closed and set to null by releaseInstance; the constructor starts it as null.
     */
    private InputStream m_isDatFile = null;
    //---private values------------------------------------------
    private static Bitmap m_bmp = null;
    /**
     * Static busy flag for video delivery: it is 1 while a frame is inside onVideo, and frames
     * arriving during that time are dropped, not queued.
     */
    private static int m_nImgLock = 0;
    private static BitmapFactory.Options m_bmpOpt = null;
    //-------------------- CONSTANT for JNI ---------------------
    public static final int LIFE_ERR_RELEASE               = -1;
    /**
     * Error codes are negative and clustered by area in runs of -1 to -7, -10 to -15, -20 to -25,
     * -30 to -34 and -40 to -41, with 0 meaning success.
     */
    public static final int LIFE_ERR_INVLIDE_JOB           = -2;
    public static final int LIFE_ERR_SIZE                  = -3;
    public static final int LIFE_ERR_INDEX                 = -4;
    public static final int LIFE_ERR_PARSER                = -5;
    public static final int LIFE_ERR_FORMAT                = -6;
    public static final int LIFE_ERR_PNV_V1                = -7;

    public static final int LIFE_ERR_DEVICE_NOT_FOUND      = -10;
    public static final int LIFE_ERR_CLOUD_NOT_FOUND       = -11;
    public static final int LIFE_ERR_CLOUD_NO_RESPONSE     = -12;
    public static final int LIFE_ERR_DEVICE_FW_OLD         = -13;
    public static final int LIFE_ERR_CLIENT_FW_OLD         = -14;
    public static final int LIFE_ERR_DEVICE_FW_UPGRADING   = -15;

    public static final int LIFE_ERR_TUNNEL_CLOSED         = -20;
    public static final int LIFE_ERR_TUNNEL_OPENED         = -21;
    public static final int LIFE_ERR_TUNNEL_OPENING        = -22;
    public static final int LIFE_ERR_TUNNEL_CLOSING        = -23;
    public static final int LIFE_ERR_CONNECTION_FAILED     = -24;
    public static final int LIFE_ERR_TIMEOUT               = -25;

    public static final int LIFE_ERR_PASSWORD              = -30;
    public static final int LIFE_ERR_CMD_NOT_SUPPORT       = -31;

    public static final int LIFE_ERR_TOO_MANY              = -32;
    public static final int LIFE_ERR_DIGEST                = -33;
    public static final int LIFE_ERR_JOB_RUNNING           = -34;

    public static final int LIFE_ERR_OPEN_FILE             = -40;
    public static final int LIFE_ERR_FILE_INFO             = -41;

    public static final int LIFE_ERR_SUCCESS               = 0;

    public static final int LIFE_DEV_PTL_VER_FIRST         = 10000;
    public static final int LIFE_DEV_PTL_VER_PNV_V2        = 20120;
    public static final int LIFE_DEV_PTL_VER_CLOUD_RTSP    = 30000;
    public static final int LIFE_DEV_PTL_LIFE              = 40000;
    public static final int LIFE_DEV_PTL_VER_PNV_V3        = 50000;

    /**
     * Unlike the static constants around them, these state, format, audio and pan-tilt values are
     * instance fields, so reading them needs a LifeManager object such as getInstance().
     */
    public final int LIFE_TUNNEL_STATE_CLOSED              = 0;
    public final int LIFE_TUNNEL_STATE_OPENED              = 1;
    public final int LIFE_TUNNEL_STATE_OPENING             = 2;
    public final int LIFE_TUNNEL_STATE_CLOSING             = 3;

    public static final int LIFE_TUNNEL_TYPE_NONE          = 0;
    public static final int LIFE_TUNNEL_TYPE_LAN           = 1;
    public static final int LIFE_TUNNEL_TYPE_P2P           = 2;
    public static final int LIFE_TUNNEL_TYPE_RELAY         = 3;

    public static final int LIFE_TUNNEL_TYPE_IP		 	   = 4;

    public static final int LIFE_TUNNEL_RULE_AUTO          = 0;
    public static final int LIFE_TUNNEL_RULE_CLOUD_ONLY    = 1;
    public static final int LIFE_TUNNEL_RULE_P2P_ONLY      = 2;
    public static final int LIFE_TUNNEL_RULE_RELAY_ONLY    = 3;
    public static final int LIFE_TUNNEL_RULE_LAN_P2P       = 4;
    public static final int LIFE_TUNNEL_RULE_LAN_RELAY     = 5;
    public static final int LIFE_TUNNEL_RULE_LAN_ONLY      = 6;


    public final int LIFE_RTP_VIDEO_FORAMT_BITMAP          = 0;
    public final int LIFE_RTP_VIDEO_FORAMT_JPEG            = 1;
    public final int LIFE_RTP_VIDEO_FORAMT_H264            = 2;

    public final int LIFE_RTP_AUDIO_FORMAT_PCM_8000_1      = 0;
    public final int LIFE_RTP_AUDIO_FORMAT_PCM_16000_2     = 1;
    public final int LIFE_RTP_AUDIO_FORMAT_PCM_16000_1     = 2;
    public final int LIFE_RTP_AUDIO_FORMAT_AAC_16000_1     = 3;
    public final int LIFE_RTP_AUDIO_FORMAT_AAC_16000_2     = 4;

    // AUDIO OUT PAYLOAD TYPE
    public final int LIFE_AUDIO_OUT_FORMAT_PCM_8000_1_TO_GSM    = 0;
    public final int LIFE_AUDIO_OUT_FORMAT_PCM_16000_1_TO_ADPCM = 1;
    public final int LIFE_AUDIO_OUT_FORMAT_PCM_8000_1_TO_MULAW  = 2;

	public final int LIFE_PT_MOVE_UP            = 0;
	public final int LIFE_PT_MOVE_DOWN          = 1;
	public final int LIFE_PT_MOVE_LEFT          = 2;
	public final int LIFE_PT_MOVE_RIGHT         = 3;
	public final int LIFE_PT_MOVE_UP_LEFT       = 4;
	public final int LIFE_PT_MOVE_DOWN_LEFT     = 5;
	public final int LIFE_PT_MOVE_UP_RIGHT      = 6;
	public final int LIFE_PT_MOVE_DOWN_RIGHT    = 7;
	public final int LIFE_PT_MOVE_CENTER 	    = 8;

    public static final int LIFE_JOB_NONE                  = 0;

    public static final int LIFE_JOB_CONNECT               = 1;
    public static final int LIFE_JOB_DISCONNECT            = 2;
    public static final int LIFE_JOB_RELEASE               = 3;
    public static final int LIFE_JOB_LOGIN                 = 10;
    public static final int LIFE_JOB_CUSTOM_CGI            = 11;

    public static final int LIFE_JOB_PAN_TILT              = 110;
    public static final int LIFE_JOB_GET_EVENT_LIST        = 111;
    public static final int LIFE_JOB_GET_EVENT_FILE        = 112;
    /**
     * The audio jobs are declared out of order; by value the sequence is start 150, send 151, stop
     * 152.
     */
    public static final int LIFE_JOB_SEND_AUDIO            = 151;
    public static final int LIFE_JOB_START_SEND_AUDIO      = 150;
    public static final int LIFE_JOB_STOP_SEND_AUDIO       = 152;

    public static final int LIFE_JOB_SEARCH                = 90;
    public static final int LIFE_JOB_SEARCH_SMART          = 92;
    public static final int LIFE_JOB_KEEP_ALIVE            = 91;

    public static final int LIFE_JOB_GET_SNAPSHOT          = 100;
    public static final int LIFE_JOB_START_RTSP            = 101;
    public static final int LIFE_JOB_STOP_RTSP             = 102;
    //-------------------- CGI command for JNI ---------------------

    public static final String LIFE_CMD_GET                = "get";
    public static final String LIFE_CMD_SET                = "set";
    public static final String LIFE_CMD_DO                 = "do";
    public static final String LIFE_HTTP_CGI_EDILIFE_BOA   = "/edilife";
    public static final String LIFE_HTTP_CGI_EDILIFE       = "/edilife.cgi";
    public static final String LIFE_HTTP_CGI_LISTALL       = "/camera-cgi/admin/param.cgi?action=listall";
    public static final String LIFE_HTTP_CGI_LISTALL_PNV   = "/camera-cgi/pnv/param.cgi?action=listall";
    public static final String LIFE_HTTP_CGI_SNAPSHOT      = "/snapshot.jpg";
    public static final String LIFE_HTTP_CGI_EVENT_LIST    = "/camera-cgi/getEventJPEG.cgi";
    public static final String LIFE_HTTP_CGI_SEND_AUDIO    = "/camera-cgi/audio/transmit.cgi";
    /**
     * Holds a %s placeholder for the move value, so it must go through String.format before it is
     * a usable path.
     */
    public static final String LIFE_HTTP_CGI_PAN_TILT      = "/camera-cgi/com/ptz.cgi?move=%s";

    //---singleton instance--------------------------------------
    public static volatile LifeManager g_mgr = null;

    /**
     * Case-insensitive substring test: "xx-sp-2101w_v3" upper-cases to a string containing
     * "SP-2101W_V3" and returns true; a null duid throws NullPointerException.
     */
    public static boolean is2101W_V3(String duid) {
        if (duid.toUpperCase().contains("SP-2101W_V3"))
            return true;
        return false;
    }

    /**
     * Order matters: LIFE_CLOUD_DOMAIN must be set before getCloudIPAddress, whose thread reads
     * it, and LIFE_CLOUD_IP starts as the environment's IP so it has a value until the lookup
     * replaces it.
     */
    public LifeManager() {
        CloudEnvironment environment = LifeManager.environment;
        LIFE_CLOUD_DOMAIN = environment.getRelayDomain();
        LIFE_CLOUD_IP = environment.getRelayIP();
        m_myCallback = null;
        m_isDatFile = null;
        getCloudIPAddress();
        // Native code uses the slash-separated class path and these method names to find this
        // class and its methods, so renaming either breaks callbacks; init's return value is
        // ignored.
        init("com/garmetra/sdk/LifeManager", "LifeMainCallback", "LifeVideoCallback", "LifeAudioCallback", "LiveMsgCallback");
    }
    //---API for jni method--------------------------------------
    public native void login(String strUsername, String strPassword);
    public native void customCGI(String strDUID, String strCGI);
    public native void search();
    public native void searchSmart();
    public native void connect(String strDUID);
    public native void connectByIP(String strIP);
    public native void startRTSP(String strDUID);
    public native void stopRTSP(String strDUID);
    public native void getSnapshot(String strDUID);
    public native void panTilt(String strCMD);
    public native void getEventList(String strDUID);
    public native void getEventFile(String strDUID);
    public native void startSendAudio(String strDUID, byte[] bpData, int nSize);
    public native void sendAudio(String strDUID, byte[] bpData, int nSize);
    public native void stopSendAudio(String strDUID);
    public native void disconnect(String strDUID);
    private native void release();
    private native int init(String strAPI, String strCLCB, String strVCB, String strACB, String strMsg);
    //---Support to get instance of the class---------------
    public static LifeManager getInstance() {
        if (g_mgr == null) {
            synchronized (LifeManager.class) {
                if (g_mgr == null) {
                    g_mgr = new LifeManager();
                }
            }
        }
        return g_mgr;
    }
    //---To release Manager instance------------------------
    public void releaseInstance() {
        // The callback is cleared before native release so any callback that arrives during or
        // after teardown is not forwarded to the app.
        m_myCallback = null;
        release();
        m_bmpOpt = null;
        m_bmp = null;
        // Copying the field to a local lets the null check and the close use one reference even if
        // the field changes meanwhile.
        InputStream datFile = m_isDatFile;
        if (datFile != null) {
            try {
                datFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            m_isDatFile = null;
        }
        // Clearing the singleton makes the next getInstance construct a new manager, which runs
        // native init again.
        g_mgr = null;
    }
    //---For debug information---------------------------------
    public void LiveMsgCallback(String strMSG) {
        Log.i("LifeManagerSDK", strMSG);
    }

    public String getVersion() {
        return "0.02";
    }
    //---Public interface for setting call back method---------
    public void setLifeCallbackListener(LifeCallback callback) {
        // Passing null unregisters the listener, after which every callback is silently dropped.
        m_myCallback = null;
        m_myCallback = callback;
    }


    //---To received all main call backs------------------------------
    public void LifeMainCallback(String strDUID, int nJob, int nCustomID, byte[] bpData, int nDataSize, int nReturn) {
        if (nDataSize != 0) {
            String strMsg = new String(bpData, 0, nDataSize);
        }
        // Reading the field once into a local means a concurrent setLifeCallbackListener(null)
        // cannot turn the null check and the call into a NullPointerException.
        LifeCallback callback = m_myCallback;
        if (callback != null) {
            callback.onMain(strDUID, nJob, nCustomID, bpData, nDataSize, nReturn);
        }
    }
    //---To received video stream data------------------------------
    public void LifeVideoCallback(String strDUID, byte[] bpData, int nDataSize, int nFormat, int nIFrame, int nWidth, int nHeight, long nPlayTime) {
        LifeCallback callback = m_myCallback;
        if (callback == null) {
            return;
        }
        if (m_nImgLock != 0) {
            return;
        }
        m_nImgLock = 1;
        // The finally block resets the flag even if onVideo throws; otherwise the flag would stay
        // 1 and every later frame would be dropped.
        try {
            callback.onVideo(strDUID, bpData, nDataSize, nFormat, nIFrame, nWidth, nHeight, nPlayTime);
        } finally {
            m_nImgLock = 0;
        }
    }
    //---To received audio stream data------------------------------
    public void LifeAudioCallback(String strDUID, byte[] bpData, int nDataSize, int nFormat, long nPlayTime) {
        // Audio has no busy flag, so every audio buffer is forwarded, even while a video frame is
        // being handled.
        LifeCallback callback = m_myCallback;
        if (callback != null) {
            callback.onAudio(strDUID, bpData, nDataSize, nFormat, nPlayTime);
        }
    }

    /**
     * LIFE_CLOUD_DOMAIN is fixed at construction, while LIFE_CLOUD_IP stays non-final so the
     * lookup thread can overwrite it.
     */
    public final String LIFE_CLOUD_DOMAIN;
    public String LIFE_CLOUD_IP;
    //To get cloud server ip
    private void getCloudIPAddress() {
        // The lookup runs on its own thread so the constructor returns without waiting on DNS;
        // callers that read LIFE_CLOUD_IP right away get the environment's value.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The first IPv4 address wins: a result of [IPv6, IPv4 A, IPv4 B] sets A; if
                    // none is IPv4 or the host is unknown, the environment's IP is kept.
                    InetAddress[] aryIA = InetAddress.getAllByName(LIFE_CLOUD_DOMAIN);
                    if (aryIA != null) {
                        for (int n=0; n<aryIA.length; n++) {
                            if (aryIA[n] instanceof Inet4Address) {
                                LIFE_CLOUD_IP = aryIA[n].getHostAddress();
                                break;
                            }
                        }
                    }
                } catch (UnknownHostException e) {}
            }
        }).start();
    }

}
