/*
 * Hosts one MainFragment2 in a portrait, screen-on activity and links it to the caller through
 * local broadcasts. onCreate adds the fragment under its class name as tag, and getFragment finds
 * it again by that tag for back presses, result building and teardown. While the activity is
 * resumed it listens for back and orientation actions. The back action writes the device uid and
 * the DeviceConfig power state as JSON into the result intent, then finishes. An instance
 * recreated from saved state goes to MainActivity in onResume. On destroy the fragment clears its
 * device before the shared DeviceConfig is reset.
 */
package com.garmetra.edismart.smartplug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edismart.MainActivity;
import com.garmetra.edismart.MainApplication;
import com.garmetra.edismart.R;

import app.data.AppLog;
import app.data.DeviceConfig;

import app.dialog.MainFragment2;

import app.net.json.DeviceStatus;

import app.util2.JsonUtil;

/**
 * Hosts the smart plug main fragment.
 */
public class HomeActivity extends AppCompatActivity {
    private final String TAG = "SP HomeActivity";


    /**
     * Self reference used by onConfigurationChanged to reapply the language, and nulled in
     * releaseResources.
     */
    private HomeActivity activity;

    // 回收旧数据
    private boolean recreated = false;
    // 避免处理多次横屏/竖屏 不处理
    private boolean orientationSent = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.log(TAG, "error", "onCreate : " + hashCode());
        activity = this;
        MainApplication.setupLanguage(this);
		// Passing null instead of the saved bundle keeps the fragment manager from restoring
		// earlier fragments, so the fragment added below is not duplicated on recreation.
		super.onCreate(null);

        // Only marks the recreation here; onResume acts on it after the activity is visible.
        if (savedInstanceState != null) recreated = true;

        // The tag must match the one getFragment looks up, or back handling, results and cleanup
        // find no fragment.
        showFragment(MainFragment2.newInstance(getIntent().getExtras()), MainFragment2.class.getName());
        // Locks to portrait; landscape is entered only when the receiver gets the landscape
        // action.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The fragment transaction above is committed asynchronously, so the sp_lay_root container
        // from this layout exists by the time the fragment is attached.
        setContentView(R.layout.sp_home_activity);
        overridePendingTransition(R.anim.m_in_from_top, R.anim.m_freeze);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        AppLog.log(TAG, "error", "onNewIntent" + hashCode());
        super.onNewIntent(intent);
        // registerLocalReceiver unregisters first, so calling it here and again in onResume leaves
        // a single registration.
        registerLocalReceiver();
    }


    /**
     * Replaces a recreated instance: starts MainActivity and finishes this one.
     */
    private void restartMainActivity() {
        AppLog.log(TAG, "error", "isRecycle");
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }


    @Override
    protected void onResume() {
        AppLog.log(TAG, "error", "onResume : " + hashCode());
		super.onResume();

        // A recreated instance never registers the receiver, because it is leaving at once.
        if (recreated) restartMainActivity();
        else registerLocalReceiver();
    }


    /**
     * Data exchange between activities
     */
    private void registerLocalReceiver() {
        final IntentFilter _Filter = new IntentFilter();
        _Filter.addAction("com.garmetra.edilife.smartplug.homeactivity.callback.action.activity.back");

        // Action : do sth when screen orientation changed
        _Filter.addAction("com.garmetra.edilife.smartplug.homeactivity.callback.action.orientation.landscape");
        _Filter.addAction("com.garmetra.edilife.smartplug.homeactivity.callback.action.orientation.portrait");
        // Removing the receiver first makes repeated registration harmless; LocalBroadcastManager
        // ignores the removal of a receiver it does not hold.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(localReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(localReceiver, _Filter);
    }


    @Override
    protected void onPause() {
        AppLog.log(TAG, "error", "onPause : " + hashCode());
        super.onPause();
        // The receiver is active only between onResume and onPause, so actions broadcast while
        // paused are not handled.
        unregisterLocalReceiver();
    }


    @Override
    public void finish() {
        AppLog.log(TAG, "error", "onFinish : " + hashCode());
        super.finish();
        // The transition is set after super.finish so the exit animation applies to this close.
        overridePendingTransition(R.anim.m_fade_in, R.anim.m_out_to_top);
    }



    @Override
    public void onDestroy() {
        AppLog.log(TAG, "error", "onDestroy : plug " + hashCode());
        MainFragment2 fragment = getFragment();
        // The fragment can be absent, for example when the recreated instance finishes early.
        if (fragment != null) fragment.clearDevice();
        super.onDestroy();
        // Runs last because it resets the shared DeviceConfig, which the fragment may still read
        // in clearDevice.
        releaseResources();
    }


    @Override
    protected void onUserLeaveHint() {
        AppLog.log(TAG, "error", "USER LEAVE HINT");
        super.onUserLeaveHint();
    }


    @Override
    public void onBackPressed() {
        // Back is handed to the fragment instead of super; with no fragment found, back does
        // nothing.
        if (getFragment() != null) getFragment().onLeftButton();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MainApplication.setupLanguage(activity);

        // Sends the go broadcast once per landscape period; for example portrait to landscape
        // sends it, a further landscape change does not, and a return to portrait re-arms it.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !orientationSent) {
            orientationSent = true;
            Intent _Intent = new Intent();
            _Intent.setAction("com.garmetra.edilife.smartplug.mainframe.callback.action.go");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(_Intent);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientationSent = false;
        }
    }


    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        super.setRequestedOrientation(requestedOrientation);
    }



    /**
     * Handles back and orientation requests sent by the fragment.
     */
    private BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();


            // Actions here can only be the three in the filter, so strAction is not null.
            if (strAction.equals("com.garmetra.edilife.smartplug.homeactivity.callback.action.activity.back")) {
                AppLog.log(TAG, "error", "GO PREVIOUS ACTIVITY");
                // The sender must put an int RESULT extra; getExtras is not checked for null.
                int result = intent.getExtras().getInt("RESULT");
                // The result must be set before finish for the caller to receive it.
                setResultWithData(result);
                finish();
            }


            /* Screen orientation changed */
            else if (strAction.equals("com.garmetra.edilife.smartplug.homeactivity.callback.action.orientation.landscape")) {
                // Asks for landscape only while in portrait, so a repeated action causes no second
                // request.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            } else if (strAction.equals("com.garmetra.edilife.smartplug.homeactivity.callback.action.orientation.portrait")) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        }
    };



    /**
     * Reuses the launching intent as the result intent and needs the fragment present to read the
     * device uid.
     */
    private void setResultWithData(int result) {
        String data;
        DeviceStatus dataAct = new DeviceStatus();
        dataAct.setDuid(getFragment().getDeviceUid());
        dataAct.setPower(DeviceConfig.getInstance().powerSwitch);
        data = JsonUtil.toJsonPlain(dataAct);

        Intent intent = getIntent();
        intent.putExtra("com.garmetra.edilife.mainactivity.switch.data", data);
        setResult(result, intent);
    }



    /**
     * Returns null before the add transaction has run or once the fragment is gone.
     */
    private MainFragment2 getFragment() {
        FragmentManager fm = getSupportFragmentManager();
        return (MainFragment2) fm.findFragmentByTag(MainFragment2.class.getName());
    }



    private void showFragment(Fragment fragment, String tag) {
        AppLog.log(TAG, "error", "show fragment : " + fragment);
        getSupportFragmentManager().beginTransaction().add(R.id.sp_lay_root, fragment, tag).show(fragment).commit();
    }



    private void releaseResources() {
        // Resets the shared DeviceConfig singleton, which the pages read through getInstance.
        DeviceConfig.resetInstance();
        activity = null;
        AppLog.log(TAG, "error", "Plug SYSTEM GC");
    }



    private void unregisterLocalReceiver() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(localReceiver);
        AppLog.log(TAG, "error", "UNREGISTER ACTIVITY'S RECEIVER");
    }

}
