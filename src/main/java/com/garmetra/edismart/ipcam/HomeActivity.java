/*
 * Runs the camera viewing screen. onCreate prepares the window, fetches the LifeManager and
 * DatabaseManager singletons and schedules loadDeviceRunnable. That runnable parses the device
 * JSON from the launching intent, fills DeviceSession's static fields from the matching database
 * record and then shows and connects MainFrame, so it must complete before MainFrame reads those
 * fields. While resumed, SDK callbacks whose MAC equals deviceMac are forwarded to MainFrame, and
 * local broadcasts either change the requested orientation or close the activity. finish
 * disconnects the device and returns result 99 or 98 to the caller according to DeviceSession
 * flags.
 */
package com.garmetra.edismart.ipcam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edismart.R;
import com.garmetra.edismart.common.db.DatabaseManager;
import com.garmetra.edismart.common.db.DeviceData;
import app.device2.Device;
import com.garmetra.edismart.ipcam.state.AppState;
import com.garmetra.edismart.ipcam.state.DeviceSession;
import com.garmetra.edismart.ipcam.model.DeviceConfig;
import com.garmetra.edismart.ipcam.model.DeviceInfo;
import com.garmetra.edismart.ipcam.page.MainFrame;
import app.util2.JsonUtil;
import app.wifi.AppPrefs;
import com.garmetra.sdk.LifeManager;

import java.util.List;
import java.util.Locale;

public class HomeActivity extends AppCompatActivity {
    /**
     * Static handle to the live activity: set only in onCreate for a fresh start and cleared by
     * clearInstance during finish, so getInstance returns null before creation and after
     * finishing.
     */
    public static HomeActivity instance;
    private String logTag = "HomeActivity";
    private String deviceMac;
    /**
     * Replaced in initViews before the device load is posted, and nulled in onDestroy once the
     * pending load has been removed.
     */
    private Handler handler = new Handler();
    private MainFrame mainFrame;
    private FrameLayout rootLayout;
    /**
     * Gates every Log.e call in this class; while false, nothing is logged.
     */
    private Boolean debug = false;
    private LifeManager lifeManager = null;
    private DatabaseManager databaseManager = null;
    private DeviceSession deviceSession = new DeviceSession();
    /**
     * Registered in onResume and unregistered in onPause, so broadcasts are handled only while the
     * activity is in the foreground.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The four device actions (show, reboot, reset, firmware update) all fall through to
            // finish; every other action is handled below and returns without closing.
            if (!action.equals("action.show.device") && !action.equals("action.device.reboot") && !action.equals("action.reset.device") && !action.equals("action.fw.update")) {
                if (action.equals("action.orientation.landscape")) {
                    // The request is made only when the current orientation differs, so a
                    // landscape request while already landscape changes nothing, including
                    // AppState.isPortrait.
                    if (HomeActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        HomeActivity.this.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        AppState.isPortrait = false;
                        return;
                    }
                    return;
                } else if (action.equals("action.orientation.portrait")) {
                    if (HomeActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        HomeActivity.this.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        AppState.isPortrait = true;
                        return;
                    }
                    return;
                } else if (action.equals("action.orientation.sensor")) {
                    if (HomeActivity.this.debug.booleanValue()) {
                        Log.e(HomeActivity.this.logTag, "ACTION_ORIENTATION_SENSOR");
                    }
                    // Sensor mode leaves AppState.isPortrait alone; onConfigurationChanged sets it
                    // later from the real display size.
                    HomeActivity.this.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    return;
                } else {
                    return;
                }
            }
            if (HomeActivity.this.debug.booleanValue()) {
                Log.e(HomeActivity.this.logTag, "ic_CBReceive finish");
            }
            HomeActivity.this.finish();
        }
    };
    /**
     * Posted 50 ms after initViews; it must run before showMainFrame because the connection
     * parameters come from the DeviceSession fields filled here.
     */
    private Runnable loadDeviceRunnable = () -> {
        Bundle intentBundle = getIntent().getExtras();
        if (intentBundle != null) {
            String strJSON = intentBundle.getString("com.garmetra.edilife.mainactivity.switch.data");
            if (debug) {
                Log.e(logTag, "strJSON = \n" + strJSON);
            }
            if (DeviceSession.deviceInfo == null) {
                DeviceSession.deviceInfo = new DeviceInfo();
            }
            DeviceSession.deviceInfo = JsonUtil.fromJson(strJSON, DeviceInfo.class);
            String mac = DeviceSession.deviceInfo.mac;
            deviceMac = mac;
            DeviceSession.idText = "" + DeviceSession.deviceInfo.id;
            DeviceSession.versionText = "" + DeviceSession.deviceInfo.version;
            // A null or one-character MAC counts as missing: the database lookup is skipped and
            // DeviceSession keeps any earlier values, but showMainFrame is still called below.
            if (mac == null || mac.length() <= 1) {
                if (debug) {
                    Log.e(logTag, "get Device MAC fail");
                }
            } else {
                loadDeviceInfo();
                // The tunnel entry is the network-layer DeviceInfo type; tunnelType is copied only
                // when the JSON carried one.
                app.net.json.DeviceInfo tunnel = DeviceSession.deviceInfo.tunnel;
                if (tunnel != null) {
                    DeviceSession.tunnelType = tunnel.tunnelType;
                    if (debug) {
                        Log.e(logTag, "TunnleType = " + DeviceSession.tunnelType);
                    }
                }
            }
        }
        showMainFrame();
    };

    /**
     * Scans every stored device record; each record whose MAC equals deviceMac overwrites the
     * DeviceSession fields, so with duplicate MACs the last match wins, and with no match nothing
     * is changed.
     */
    private void loadDeviceInfo() {
        if (this.debug.booleanValue()) {
            Log.e(this.logTag, "set DB to DeviceInformation");
        }
        List<DeviceData> deviceRecords = this.databaseManager.getAllDevices();
        for (int i = 0; i < deviceRecords.size(); i++) {
            if (deviceRecords.get(i).getMac().equals(this.deviceMac)) {
                // Fresh camera info and config objects are created for each match, dropping
                // anything left by an earlier session.
                DeviceSession.cameraInfo = new app.net.json.DeviceInfo();
                DeviceSession.deviceConfig = new DeviceConfig();
                DeviceSession.deviceMac = this.deviceMac;
                DeviceSession.lifeManager = this.lifeManager;
                DeviceSession.databaseManager = this.databaseManager;
                DeviceSession.username = deviceRecords.get(i).getUsername();
                DeviceSession.password = deviceRecords.get(i).getPassword();
                DeviceSession.cloudUser = deviceRecords.get(i).getMac();
                DeviceSession.deviceModel = deviceRecords.get(i).getModel();
                DeviceSession.cameraName = deviceRecords.get(i).getName();
                DeviceSession.pushSound = deviceRecords.get(i).getPushSound();
                // Push registration is on only when the stored value is exactly 1.
                DeviceSession.pushRegistered = deviceRecords.get(i).getPushRegister() == 1;
            }
        }
    }

    public static HomeActivity getInstance() {
        return instance;
    }

    private void initViews() {
        this.rootLayout = (FrameLayout) findViewById(R.id.ic_lay_root);
        this.handler = new Handler();
        this.handler.postDelayed(this.loadDeviceRunnable, 50L);
    }

    /**
     * Applies the language stored in AppPrefs. "zh_TW" and "zh_CN" (the Locale.toString forms) map
     * to the Taiwan and China locales, "ukr" maps to uk_UA, and any other value is used as a bare
     * language code. A null value leaves the configuration untouched.
     */
    private void applyLocale() {
        String locale = AppPrefs.getLanguage(this);
        Configuration config = getResources().getConfiguration();
        if (locale == null) {
            return;
        }
        if (locale.equals(Locale.TAIWAN.toString())) {
            config.locale = Locale.TAIWAN;
        } else if (locale.equals(Locale.CHINA.toString())) {
            config.locale = Locale.CHINA;
        } else if (locale.equals("ukr")) {
            config.locale = new Locale("uk", "UA");
        } else {
            config.locale = new Locale(locale);
        }
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    /**
     * Clears the static instance, disconnects the device by its MAC, then sets the result: 99 if a
     * refresh was requested, otherwise 98 if a return was requested, otherwise none. Each flag is
     * reset once used so the next session starts without it.
     */
    @Override
    public void finish() {
        if (this.debug.booleanValue()) {
            Log.e(this.logTag, "IPCam HomeActivity finish");
        }
        clearInstance();
        if (this.lifeManager != null) {
            if (this.debug.booleanValue()) {
                Log.e(this.logTag, "finish 2 disconnect");
            }
            this.lifeManager.disconnect(new Device(this.deviceMac).toJson());
        }
        if (DeviceSession.resultRefresh) {
            DeviceSession.resultRefresh = false;
            setResult(99, getIntent());
        } else if (DeviceSession.resultReturn) {
            DeviceSession.resultReturn = false;
            setResult(98, getIntent());
        }
        super.finish();
    }

    public void clearInstance() {
        instance = null;
        MainFrame.resetState();
    }

    public void setScreenOrientation(int screenOrientation) {
        if (this.debug.booleanValue()) {
            Log.e(this.logTag, "setScreenOrientation, orientation=" + screenOrientation);
        }
        setRequestedOrientation(screenOrientation);
    }

    /**
     * Back never calls super, so it only closes through mainFrame.onCancel; it is ignored before
     * mainFrame exists or while a refresh result is pending.
     */
    @Override
    public void onBackPressed() {
        if (this.mainFrame != null && !DeviceSession.resultRefresh) {
            this.mainFrame.onCancel();
        }
    }

    /**
     * Returns before calling super when mainFrame is not built yet. orientationChanged is only
     * ever set to true here, never cleared.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        if (newConfig == null || this.mainFrame == null) {
            return;
        }
        if (AppState.lastOrientation != newConfig.orientation) {
            AppState.orientationChanged = true;
        }
        applyLocale();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Portrait is judged from actual pixel size, not the configuration: a 1920x1080 display
        // counts as landscape.
        if (dm.widthPixels > dm.heightPixels) {
            AppState.isPortrait = false;
        } else {
            AppState.isPortrait = true;
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (this.debug.booleanValue()) {
                Log.e(this.logTag, "Orientation = Landscape");
            }
            if (!AppState.immersiveLocked) {
                // Keep the status bar hidden while in landscape
                View decorView = getWindow().getDecorView();
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                // Whenever system UI visibility changes, for example when the user swipes the
                // status bar into view, it is hidden again if the screen is still landscape and
                // not locked.
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // This checks the current configuration, not the newConfig captured at the
                        // time the listener was set.
                        if (HomeActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !AppState.immersiveLocked) {
                            HomeActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                        }
                    }
                });
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (this.debug.booleanValue()) {
                Log.e(this.logTag, "Orientation = Portrait");
            }
            // Portrait restores the status bar that landscape hid.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        // Saved so the next configuration change can tell whether the orientation really changed.
        AppState.lastOrientation = newConfig.orientation;
        super.onConfigurationChanged(newConfig);
        if (this.debug.booleanValue()) {
            Log.e(this.logTag, "onConfigurationChanged finish");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.debug.booleanValue()) {
            Log.e(this.logTag, "IPCam HomeActivity OnCreate:" + hashCode());
        }
        // A recreated activity is closed instead of restored
        if (savedInstanceState != null) {
            if (this.debug.booleanValue()) {
                Log.e(this.logTag, "onCreate finish:" + hashCode());
            }
            finish();
            return;
        }
        // Set only after the recreated-activity check, so a restored copy never becomes the
        // instance.
        instance = this;
        // The window is translucent and the screen stays on while viewing.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ic_home_activity);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (Build.VERSION.SDK_INT > 9) {
            // permitAll removes StrictMode thread checks, so disk and network calls made on the
            // main thread are not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        overridePendingTransition(R.anim.m_fade_in, R.anim.m_no_change);
        // Both managers must be fetched before initViews posts the load, because loadDeviceInfo
        // and showMainFrame read them.
        this.lifeManager = LifeManager.getInstance();
        this.databaseManager = DatabaseManager.getInstance();
        initViews();
    }

    @Override
    protected void onDestroy() {
        if (this.debug.booleanValue()) {
            Log.e(this.logTag, "IPCam HomeActivity onDestroy:" + hashCode());
        }
        Handler handler = this.handler;
        if (handler != null) {
            // Removes a load that has not run yet, so it cannot build MainFrame after the activity
            // is destroyed.
            handler.removeCallbacks(this.loadDeviceRunnable);
            this.handler = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (this.debug.booleanValue()) {
            Log.e(this.logTag, "IPCam HomeActivity onPause:" + hashCode());
        }
        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(this.actionReceiver);
        if (this.mainFrame != null) {
            this.mainFrame.pauseView();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.debug.booleanValue()) {
            Log.e(this.logTag, "IPCam HomeActivity onResume:" + hashCode());
        }
        // The listener is installed again on every resume. Video frames are ignored; job and audio
        // callbacks reach MainFrame only when their MAC equals deviceMac.
        this.lifeManager.setLifeCallbackListener(new LifeManager.LifeCallback() {
            @Override
            public void onVideo(String did, byte[] data, int dataLen, int frameType, int iFrame, int width, int height, long timestamp) {
            }

            @Override
            public void onMain(String mac, int job, int customId, byte[] data, int size, int result) {
                if (HomeActivity.this.mainFrame != null && mac != null && HomeActivity.this.deviceMac != null && HomeActivity.this.mainFrame != null && mac.equals(HomeActivity.this.deviceMac)) {
                    HomeActivity.this.mainFrame.onJobCallback(mac, job, customId, data, size, result);
                }
            }

            @Override
            public void onAudio(String deviceMac, byte[] data, int size, int format, long timestamp) {
                if (HomeActivity.this.mainFrame != null && deviceMac.equals(HomeActivity.this.deviceMac)) {
                    HomeActivity.this.mainFrame.onAudioTrack(deviceMac, data, size, format);
                }
            }
        });
        // Lists exactly the seven actions actionReceiver handles.
        IntentFilter actionsFilter = new IntentFilter();
        actionsFilter.addAction("action.show.device");
        actionsFilter.addAction("action.orientation.landscape");
        actionsFilter.addAction("action.orientation.portrait");
        actionsFilter.addAction("action.orientation.sensor");
        actionsFilter.addAction("action.device.reboot");
        actionsFilter.addAction("action.reset.device");
        actionsFilter.addAction("action.fw.update");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.actionReceiver, actionsFilter);
        // On the first resume mainFrame is normally still null because the load runs 50 ms later,
        // so nothing is resumed then.
        if (this.mainFrame != null) {
            this.mainFrame.resumeView();
            boolean reserved = AppState.reserved;
        }
    }

    /**
     * Returns true for every event, so touches reaching the activity are consumed; only ACTION_UP
     * is logged.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP && this.debug.booleanValue()) {
            Log.e(this.logTag, "HomeActityon ACTION_UP Event");
        }
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
        if (this.debug.booleanValue()) {
            Log.e(this.logTag, "Home btn press");
        }
        super.onUserLeaveHint();
    }

    /**
     * Reuses an existing MainFrame. It is detached first because addView throws if the view
     * already has a parent. The connection uses the credentials that loadDeviceInfo placed in
     * DeviceSession.
     */
    public void showMainFrame() {
        if (this.debug.booleanValue()) {
            Log.e(this.logTag, "showMainFrame");
        }
        if (this.mainFrame == null) {
            this.mainFrame = new MainFrame(this, this.lifeManager);
        }
        this.mainFrame.removeFromParent(this.mainFrame);
        this.rootLayout.addView(this.mainFrame);
        this.mainFrame.setVisibility(View.VISIBLE);
        this.mainFrame.setTitle();
        this.mainFrame.viewPaused = false;
        this.mainFrame.connectDevice(this.lifeManager, this.deviceMac, "ACMECAM", "203.0.113.10", DeviceSession.cloudUser, DeviceSession.username, DeviceSession.password);
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        super.setRequestedOrientation(requestedOrientation);
    }
}
