/*
 * Page with one switch that turns camera push notifications on or off. It copies the push, sound
 * and vibrate flags from DeviceSession.deviceConfig.pushConfig into a PushSettingsHolder, toggles
 * push on click, and on save sends the holder with tryCustomCgi under id 8. The flags are written
 * back to the device config only when onResponse receives id 8, so cancelling leaves the stored
 * config unchanged.
 */
package com.garmetra.edismart.ipcam.page;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.garmetra.edismart.R;
import com.garmetra.edismart.ipcam.config.PushSettingsHolder;
import com.garmetra.edismart.ipcam.state.AppState;
import com.garmetra.edismart.ipcam.state.DeviceSession;
import com.garmetra.sdk.LifeManager;

public class PushPage extends MyFrameLayout implements View.OnClickListener {
    private PushSettingsHolder pushSettings;
    private MainFrame mainFrame;
    private LifeManager lifeManager;
    private RelativeLayout pushSwitchLayout;
    private String mytag = "SoundDetection";
    private Boolean debug = false;
    private boolean pushEnabled, soundEnabled, vibrateEnabled;

    public PushPage(MainFrame mainFrame, LifeManager lifeManager) {
        super(mainFrame.getContext());
        this.mainFrame = mainFrame;
        getContext();
        this.lifeManager = lifeManager;
        init();
    }

    /**
     * Settings must be loaded before initViews runs, since setupExtra draws the switch from
     * pushEnabled.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.ic_push_page, this, true);
        pushSwitchLayout = findViewById(R.id.ic_layout_push_switch);
        loadSettings();
        setClickListeners();
        initViews();
    }

    private void initViews() {
        setupExtra();
    }



    /**
     * Copies the flags field by field, so the holder can be edited without touching DeviceSession
     * until the device confirms the change.
     */
    private void copySettings() {
        pushSettings.settings.push = DeviceSession.deviceConfig.pushConfig.push;
        pushSettings.settings.sound = DeviceSession.deviceConfig.pushConfig.sound;
        pushSettings.settings.vibrate = DeviceSession.deviceConfig.pushConfig.vibrate;
    }

    @Override
    public void onResponse(int job, int customId, byte[] data, final int length) {
        // Only custom id 8 is handled, the same number sendSettings passes as the request id. It
        // hides the overlay, stores the flags and goes back. Other ids leave the waiting overlay
        // showing.
        switch (customId) {
            case 8:
                if (debug) Log.e(mytag, "SET PUSH NOTIFY SUCCESS");
                hideWaiting();
                saveToConfig();
                setAction(getContext(), "action.back");
                break;
        }
    }
    @Override
    public void onCancel() {
        // Disables the left button, leaves through action.back and sets the current page to 0, the
        // index that getPageIndex gives IpcamSetting.
        mainFrame.leftButton.setEnabled(false);
        setAction(getContext(), "action.back");
        AppState.currentPage = 0;
    }

    @Override
    public void onSave() {
        // Shows the waiting overlay with text id 1 before sending; onResponse hides it when id 8
        // comes back.
        showWaitingById(1);
        sendSettings();
    }

    @Override
    public void onClick(View v) {
        // The push switch row turns push on or off; onSave sends it.
        if (v.getId() == R.id.ic_layout_push_switch) pushSettings.settings.push = (pushEnabled = !pushEnabled) ? 1 : 0;
        // Runs after every click and redraws the switch image from pushEnabled.
        setupExtra();
    }

    @Override
    public void setCurrentPage() {
        AppState.currentPage = getPageIndex(PushPage.class.getSimpleName());
    }

    public void setClickListeners() {
        pushSwitchLayout.setOnClickListener(this);
    }

    @Override
    public void setBtnStyle(int setType) {
        setButtonState(mainFrame.rightButton, R.drawable.m_done, View.VISIBLE, true);
    }

    @Override
    public void setTitle() {
        mainFrame.titleText.setText(R.string.settings_notify_push);
    }

    public void loadSettings() {
        if (ipcamConfig == null)
            return;

        pushSettings = new PushSettingsHolder();
        copySettings();
        // Any nonzero flag counts as on; for example, a stored push value of 2 gives pushEnabled
        // true and is saved back as 1.
        pushEnabled = pushSettings.settings.push != 0;
        soundEnabled = pushSettings.settings.sound != 0;
        vibrateEnabled = pushSettings.settings.vibrate != 0;
        String iCamID_name =DeviceSession.cameraName;
    }

    public void sendSettings() {
        tryCustomCgi("set", pushSettings, 8);
    }

    /**
     * Sound and vibrate go back as they were loaded, reduced to 0 or 1; only push can change on
     * this page.
     */
    public void saveToConfig() {
        DeviceSession.deviceConfig.pushConfig.push = pushEnabled ? 1 : 0;
        DeviceSession.deviceConfig.pushConfig.sound = soundEnabled ? 1 : 0;
        DeviceSession.deviceConfig.pushConfig.vibrate = vibrateEnabled ? 1 : 0;
    }

    private void setupExtra(){
        setSwitchImage(pushEnabled, findViewById(R.id.ic_push_switch));
    }


}
