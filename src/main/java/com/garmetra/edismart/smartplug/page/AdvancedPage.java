/*
 * Settings page for firmware upgrade, date and time, sharing, factory reset and help, built as a
 * view over the fragment's device driver and the shared DeviceConfig. loadFirmwareInfo copies the
 * upgrade status and firmware versions into fields, and updateUpgradeViews and showUpgradeDialog
 * switch on that cached upgradeState, so both reload first. Device requests are built and queued
 * through fragment.getDeviceDriver(); firmware checks and resets are sent only over a LAN tunnel,
 * and otherwise a dialog is shown. Dialog buttons come back through onDialogAction and onResult,
 * whose tags decide whether an upgrade or reset is sent. pollTask sends a status query every 15
 * seconds while polling is set, and stopPolling clears the flag and pending posts.
 */
package com.garmetra.edismart.smartplug.page;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garmetra.edismart.R;

import java.util.ArrayList;

import app.data.AppLog;
import app.data.DeviceConfig;

import app.config.ResetConfig;
import app.config.UpgradeConfig;
import app.config.UpgradeConfig2;

import app.dialog.DialogActionCallback;
import app.dialog.DialogResultListener;
import app.dialog.MainFragment2;
import app.dialog.StringCallback;

import app.handler.WeakReferenceHandler;

import app.util2.AppUtil;
import app.util2.DialogHelper;

public class AdvancedPage extends BasePage implements View.OnClickListener, DialogActionCallback, DialogResultListener, StringCallback, BasePage.DataPage {

    private int upgradeState;
    private String fwVersion, latestFwVersion;
    private MainFragment2 fragment;
    /**
     * Used only to post and remove pollTask.
     */
    private PageHandler handler;
    private boolean polling;



    /**
     * The fragment must be attached, since getActivity() is dereferenced for the application
     * context.
     */
    public AdvancedPage(MainFragment2 fragment) {
        super(fragment.getActivity().getApplicationContext());
        this.fragment = fragment;
        initialize();
    }



    /**
     * The handler is created before anything else so that stopPolling can always remove callbacks
     * from it.
     */
    private void initialize() {
        handler = new PageHandler(this);
        loadFirmwareInfo();
        initViews();
    }



    public void loadFirmwareInfo() {
        // upgradeState comes from DeviceConfig.upgradeStatus; the values 0, 1, 3, 6 and 7 select the
        // views and dialogs below.
        upgradeState = DeviceConfig.getInstance().upgradeStatus;
        // Requires the controller's advance data, with its status and basic parts, to be loaded; a
        // null part throws here.
        latestFwVersion = fragment.getDeviceController().getAdvanceData().status.upgradeFirmwareVersion;
        String releaseNote = fragment.getDeviceController().getAdvanceData().status.upgradeReleaseNoteUrl;
        fwVersion = fragment.getDeviceController().getAdvanceData().basic.firmwareVersion;

        AppLog.debug("mFWVersion=" + fwVersion + ",mUpgradeFWVersion=" + latestFwVersion);
    }



    public void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.sp_advanced_page, this, true);

        // check update visibility
        findViewById(R.id.sp_advance_check_update_btn).setVisibility(VISIBLE);

        // The model is upper-cased before matching, so any letter case of SP-2101W_V3 with
        // cloudSchedule 0 hides the date and time row and leaves it without a listener.
        if (DeviceConfig.getInstance().model.toUpperCase().contains("SP-2101W_V3") && DeviceConfig.getInstance().cloudSchedule == 0) {
            findViewById(R.id.sp_advance_date_time).setVisibility(GONE);
        } else {
            findViewById(R.id.sp_advance_date_time).setOnClickListener(this);
            findViewById(R.id.sp_advance_date_time).setFocusableInTouchMode(true);
        }


        findViewById(R.id.sp_advance_share).setOnClickListener(this);
        findViewById(R.id.sp_advance_share).setFocusableInTouchMode(true);

        // The upgrade row and the check button both start a firmware check in onClick.
        findViewById(R.id.sp_advance_upgrade_layout).setOnClickListener(this);
        findViewById(R.id.sp_advance_check_update_btn).setOnClickListener(this);

        findViewById(R.id.sp_plug_settings_reset_button).setOnClickListener(this);
        findViewById(R.id.sp_plug_settings_reset_button).setFocusableInTouchMode(true);

        findViewById(R.id.sp_plug_settings_help_button).setOnClickListener(this);
        findViewById(R.id.sp_plug_settings_help_button).setFocusableInTouchMode(true);

    }


    @Override
    public void refresh() {
        // Reloads from DeviceConfig first, because updateUpgradeViews reads only the cached
        // fields.
        loadFirmwareInfo();
        updateUpgradeViews();
        invalidate();
    }


    @Override
    public void onStart() {
    }



    @Override
    public void onStop() {

    }



    @Override
    public void onBack() {
        // Polling stops before leaving, so no status queries are sent after the page is closed.
        stopPolling();
        AppUtil.sendBroadcastAction(getContext(), "com.garmetra.airbox.smartplug.mainframe.action.previous");
    }



    @Override
    public void setTitle() {
        AppUtil.fadeTextResource(fragment.titleText, R.string.setting_advance);
    }



    @Override
    public void setBtnStyle(int style) {
        // Hides the right and edit buttons; the edit button keeps its current image.
        AppUtil.updateButtonImage(fragment.rightButton, R.drawable.m_refresh, View.GONE, style);
        AppUtil.updateButtonImage(fragment.editButton, fragment.editButton.getImageResource(), View.GONE, style);
    }



    /**
     * State 1 shows the new-firmware notice, state 3 shows progress and makes the row unfocusable,
     * and any other value shows the check button. For example, upgradeState 3 hides both the
     * button and the notice. The version label always shows the installed fwVersion.
     */
    private void updateUpgradeViews() {
        if (upgradeState == 1) {
            findViewById(R.id.sp_advance_check_update_btn).setVisibility(INVISIBLE);
            findViewById(R.id.sp_advance_fw_new_notify).setVisibility(VISIBLE);
            findViewById(R.id.sp_advance_upgrade_progress).setVisibility(INVISIBLE);
            findViewById(R.id.sp_advance_upgrade_layout).setFocusableInTouchMode(true);
        } else if (upgradeState == 3) {
            findViewById(R.id.sp_advance_check_update_btn).setVisibility(INVISIBLE);
            findViewById(R.id.sp_advance_fw_new_notify).setVisibility(INVISIBLE);
            findViewById(R.id.sp_advance_upgrade_progress).setVisibility(VISIBLE);
            findViewById(R.id.sp_advance_upgrade_layout).setFocusableInTouchMode(false);
        } else {
            findViewById(R.id.sp_advance_check_update_btn).setVisibility(VISIBLE);
            findViewById(R.id.sp_advance_fw_new_notify).setVisibility(INVISIBLE);
            findViewById(R.id.sp_advance_upgrade_progress).setVisibility(INVISIBLE);
            findViewById(R.id.sp_advance_upgrade_layout).setFocusableInTouchMode(true);
            findViewById(R.id.sp_advance_check_update_btn).setFocusableInTouchMode(true);
        }
        ((TextView) findViewById(R.id.sp_advance_update_version)).setText(getContext().getString(R.string.ic_setting_check_latest_fw) + " (" + fwVersion + ")");
    }



    public void requestFirmwareCheck() {
        AppLog.debug("tunne=" + ((DeviceConfig.getInstance().getTunnelData() == null) ? "null" : DeviceConfig.getInstance().getTunnelData().tunnelType));
        // Null tunnel data counts as not LAN and shows the LAN message dialog instead of sending a
        // request.
        if (DeviceConfig.getInstance().getTunnelData() != null && DeviceConfig.getInstance().getTunnelData().tunnelType.equalsIgnoreCase("LAN")) {

            UpgradeConfig _data = new UpgradeConfig();
            String strJSON = fragment.getDeviceDriver().buildGetRequest(_data);
            fragment.getDeviceDriver().sendJob(57, strJSON, 1);
        } else {
            DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.ic_sam_lan, fragment.getFragmentManager());
        }
    }



    private void requestUpgrade() {
        // Sends a do-request built from UpgradeConfig2, unlike the get-requests used for checking
        // and polling.
        UpgradeConfig2 _data = new UpgradeConfig2();
        String strJSON = fragment.getDeviceDriver().buildDoRequest(_data);
        fragment.getDeviceDriver().sendJob(102, strJSON, 2);
    }



    public void stopPolling() {
        polling = false;
        handler.removeCallbacks(pollTask);
    }



    /**
     * Returns before sending when polling is false, so a post that ran after stopPolling ends the
     * chain; otherwise it sends one query and schedules itself again 15000 ms later.
     */
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (!polling) return;
            UpgradeConfig _data = new UpgradeConfig();
            String strJSON = fragment.getDeviceDriver().buildGetRequest(_data);
            fragment.getDeviceDriver().sendJob(58, strJSON, 1);

            handler.postDelayed(pollTask, 15 * 1000);
        }
    };



    /**
     * showdialog gates only states 1 and 3; states 0, 6 and 7 always show their message, and other
     * values show no dialog. For example, state 1 with showdialog false only updates the views.
     */
    public void showUpgradeDialog(boolean showdialog) {
        loadFirmwareInfo();
        updateUpgradeViews();

        if (upgradeState == 0) {
            DialogHelper.showMessageDialog(null, R.string.m_fw_upgrade_title, R.string.setting_already_update_latest_fw, fragment.getFragmentManager());
        } else if (upgradeState == 1 && showdialog) {
            // The button presses on this dialog come back to this page through onDialogAction.
            DialogHelper.showYesNoDialog(this, R.string.m_fw_upgrade_title, R.string.m_fw_upgrade_msg, R.string.m_ok, R.string.cancel, fragment.getFragmentManager());
        } else if (upgradeState == 3 && showdialog) {
            DialogHelper.showOkDialog(this, R.string.m_fw_upgrade_title, R.string.m_fw_upgrading, R.string.m_ok, fragment.getFragmentManager());
        } else if (upgradeState == 6) {
            DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.setting_download_latest_fw_fail, fragment.getFragmentManager());
        } else if (upgradeState == 7) {
            DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.setting_check_latest_fw_fail, fragment.getFragmentManager());
        }


        findViewById(R.id.sp_advance_check_update_btn).setFocusableInTouchMode(true);
    }



    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.sp_advance_date_time:
                // Here the model match is case-sensitive; an SP-2101W_V3 without a valid schedule
                // reloads data instead of opening the page, and the user must tap again.
                if (DeviceConfig.getInstance().model.contains("SP-2101W_V3") && !DeviceConfig.getInstance().isScheduleValid()) {
                    getData();
                    return;
                }
                AppUtil.sendNextPage(getContext(), 2);
                break;

            case R.id.sp_advance_upgrade_layout:
            case R.id.sp_advance_check_update_btn:
                requestFirmwareCheck();
                break;


            case R.id.sp_advance_share:
                AppUtil.sendNextPage(getContext(), 18);
                break;



            case R.id.sp_plug_settings_about_button:

                ArrayList<String> _arrayMsg = new ArrayList<String>();
                String _fw = fragment.getDeviceController().getAdvanceData().basic.firmwareVersion;

                _arrayMsg.add(getResources().getString(R.string.app_version) + " " + getAPPVersion());
                _arrayMsg.add(getResources().getString(R.string.m_device_name) + " : " + DeviceConfig.getInstance().deviceName);
                // A null or empty firmware version is shown as ---.
                _arrayMsg.add(getResources().getString(R.string.fw_version) + " " + ((_fw == null || _fw.length() < 1) ? "---" : _fw));

                DialogHelper.showListDialog(null, R.string.app_name, _arrayMsg, fragment.getFragmentManager());
                break;


            case R.id.sp_plug_settings_help_button:

                String url = "http://www.plugmaker.example/SP-1101W_FAQ.html";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK is required because getContext() here is the application context, not
                // an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(url));
                getContext().startActivity(intent);
                break;


            case R.id.sp_plug_settings_reset_button:
                // Reset follows the same LAN-only rule as the firmware check and asks for
                // confirmation first.
                if (DeviceConfig.getInstance().getTunnelData() != null && DeviceConfig.getInstance().getTunnelData().tunnelType.equalsIgnoreCase("LAN")) {
                    DialogHelper.showYesNoDialogWithTag(this, R.string.settings_reset, R.string.settings_reset_dialog, R.string.m_yes, R.string.m_no, "RESET_DEFAULT", fragment.getFragmentManager());
                } else {
                    DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.ic_sam_lan, fragment.getFragmentManager());
                }
                break;
            default:
                break;
        }


    }


    @Override
    public void onDialogResult(String tag, Dialog dialog) {
    }



    @Override
    public void onDialogAction(String tag, Dialog dialog, int which) {
        // Negative closes any dialog; positive acts on the tag, and unknown tags leave the dialog
        // open.
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                dialog.cancel();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                if (tag.equals("yesno")) {
                    // confirm upgrade firmware
                    requestUpgrade();
                    dialog.cancel();
                    // After queuing the upgrade, result code 99 is sent back through AppUtil, the
                    // same code onResult sends for ok.
                    AppUtil.sendBackResult(getContext(), 99);
                } else if (tag.equals("ok")) {
                    dialog.cancel();
                } else if (tag.equals("RESET_DEFAULT")) {
                    resetToDefault();
                    dialog.cancel();
                }
                break;
            default:
                break;
        }
        AppLog.debug("Advance onDialogButtonClick which=" + which + ",tag=" + tag);
    }



    @Override
    public void onResult(String tag) {
        if (tag.equals("ok")) {
            AppUtil.sendBackResult(getContext(), 99);
        }
    }



    private String getAPPVersion() {
        return "2.0.17.1019";
    }



    /**
     * Sets reset to 0 in the feature block and sends it as a do-request.
     */
    private void resetToDefault() {
        ResetConfig _data = new ResetConfig();
        _data.feature.reset = 0;

        String strJSON = fragment.getDeviceDriver().buildDoRequest(_data);
        AppLog.debug("reset default json=" + strJSON);
        fragment.getDeviceDriver().sendJob(100, strJSON, 2);
    }


    @Override
    public void getData() {
        // SP-2101W_V3 firmware with cloudSchedule 1 uses the V3 system-info request; everything else uses
        // the standard one.
        if (DeviceConfig.getInstance().model.contains("SP-2101W_V3") && DeviceConfig.getInstance().cloudSchedule == 1) {
            fragment.getDeviceDriver().requestAdvanceInfoThenSchedule();
        } else {
            fragment.getDeviceDriver().requestAdvanceInfo();
        }
    }


    /**
     * handleMessage only defers to the base class; the handler exists to post pollTask.
     */
    private static class PageHandler extends WeakReferenceHandler<AdvancedPage> {

        public PageHandler(AdvancedPage reference) {
            super(reference);
        }



        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }


}
