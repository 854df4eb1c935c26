/*
 * Hosts one gateway fragment in a portrait, screen-on window and relays its exit back to the
 * caller. onCreate adds the fragment with the launch extras. onResume either registers a
 * back-broadcast receiver or, after recreation from saved state, hands off to MainActivity. The
 * receiver turns a back broadcast into an activity result that carries the gateway's duid, then
 * finishes, and onPause unregisters it. finish tells the fragment to exit and resets the shared
 * AppSession, and the back key is passed to the fragment instead of closing the activity.
 */
package com.garmetra.edismart.gateway;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.garmetra.edismart.MainActivity;
import com.garmetra.edismart.MainApplication;
import com.garmetra.edismart.R;

import app.data.AppLog;
import app.net.json.DeviceStatus;
import app.session.AppSession;
import app.util2.JsonUtil;

import broadcast.ActionBroadcaster;

import utils.FragmentUtil;

public class GatewayActivity extends AppCompatActivity {

    /**
     * Set only when onCreate receives saved state; onResume then skips the gateway screen and
     * opens MainActivity.
     */
    private boolean restoredFromState;
    private GatewayActivity activity;

    /**
     * Registered in onResume and unregistered in onPause through the application context. Without
     * extras no result is set, but the activity still finishes; a missing RESULT key reads as 0.
     */
    private BroadcastReceiver backReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.garmetra.edilife.smartplug.homeactivity.callback.action.activity.back")) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    int result = extras.getInt("RESULT");
                    returnResultData(result);
                }

                finish();
            }
        }
    };

    static {
        String tag = MainApplication.deviceKey + "G";
    }

    /**
     * Reuses the launching intent as the result and adds a JSON DeviceStatus whose only field set
     * here is the session gateway's duid.
     */
    private void returnResultData(int result) {
        DeviceStatus dataAct = new DeviceStatus();
        dataAct.setDuid(AppSession.getInstance().gatewayDevice.getDuid());
        String data = JsonUtil.toJsonPlain(dataAct);
        Intent _return = getIntent();
        _return.putExtra("com.garmetra.edilife.mainactivity.switch.data", data);
        setResult(result, _return);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.debug("GatewayActivity----------------------------------------------------------------------------------------------------------");
        activity = this;
        MainApplication.setupLanguage(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (savedInstanceState != null) {
            restoredFromState = true;
        }
        // The fragment receives the launch intent's extras unchanged.
        GatewayFragment2 fragment = GatewayFragment2.newInstance(getIntent().getExtras());
        FragmentUtil.begin(R.id.gw_activity_root, getSupportFragmentManager())
                .add(fragment).commit();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.gw_activity_home);
        overridePendingTransition(R.anim.m_in_from_top, R.anim.m_freeze);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A recreated activity does not rebuild the gateway session; it returns to MainActivity
        // and closes itself instead.
        if (restoredFromState) {
            openMainActivity();
        } else {
            registerBackReceiver();
        }

    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void registerBackReceiver() {
        IntentFilter backIntentFilter = new IntentFilter();
        backIntentFilter.addAction("com.garmetra.edilife.smartplug.homeactivity.callback.action.activity.back");
        ActionBroadcaster.registerReceiver(getApplicationContext(),
                backReceiver, backIntentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterBackReceiver();
    }

    private void unregisterBackReceiver() {
        ActionBroadcaster.unregisterReceiver(getApplicationContext(), backReceiver);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.m_fade_in, R.anim.m_out_to_top);
        // The lookup uses the class name as the tag, so exit runs only if the fragment was added
        // under that tag.
        GatewayFragment2 fragment = (GatewayFragment2) getSupportFragmentManager().
                findFragmentByTag(GatewayFragment2.class.getName());
        AppLog.log("GatewayActivity","error","GatewayActivity finish fragment is null?"+(fragment == null));
        if(fragment != null){
            fragment.exit();
        }
        // Runs after the fragment's exit, so the session is still populated while exit runs.
        AppSession.reset();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never closes the activity by itself: leftAction decides,
        // and nothing happens when no fragment is found.
        GatewayFragment2 fragment = FragmentUtil
                .findFragment(getSupportFragmentManager(), GatewayFragment2.class);
        if (fragment != null)
            fragment.leftAction();
    }
}
