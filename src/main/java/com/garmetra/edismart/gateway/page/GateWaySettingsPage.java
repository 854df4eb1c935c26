/*
 * Builds the gateway settings screen from the shared AppSession and carries out its actions
 * through the owning fragment. The name and password rows open input dialogs, and onDialogAction
 * validates what is entered. A rename runs as a chain of cloud calls: list the account's gateways
 * to reject a duplicate, delete the gateway record, add it back under the new name, and on failure
 * add it back under the old one. A password change goes to the gateway first, then savePassword
 * reuses the delete/add chain. Firmware rows send check or update requests, and the session's
 * upgrade status picks the views and dialogs.
 */
package com.garmetra.edismart.gateway.page;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetra.edismart.CloudApi;
import com.garmetra.edismart.R;
import com.garmetra.edismart.common.MainToast;
import com.garmetra.edismart.common.db.DatabaseManager;
import com.garmetra.edismart.common.db.DeviceData;
import com.garmetra.edismart.gateway.GatewayFragment2;
import com.garmetra.edismart.smartplug.page.BasePage;
import com.garmetra.edismart.smartplug.page.PlugSettingsPage;
import com.google.gson.reflect.TypeToken;

import api.model.DeviceBase;
import api.model.DeviceListChangeRequest;
import api.model.DeviceListRequest;
import api.model.DeviceListResponse;
import api.model.HubDeviceInfo;
import api.model.TokenResponse;

import app.config.AuthConfig;
import app.config.UpgradeConfig;
import app.data.AppLog;
import app.dialog.DialogActionCallback;
import app.dialog.DialogResultListener;
import app.dialog.StringCallback;
import app.protocol.DowngradeFeatureWrapper;
import app.protocol.StatusResponse;
import app.protocol.UpgradeFeatureWrapper;
import app.session.AppSession;
import app.util2.AppUtil;
import app.util2.CryptoHelper;
import app.util2.DialogHelper;
import app.util2.InputLengthFilter;
import app.util2.JsonUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GateWaySettingsPage extends BasePage implements View.OnClickListener, DialogActionCallback, DialogResultListener, StringCallback{
    private TextView nameView,passwordView,usernameView;
    /**
     * Copied from gatewayDevice.upgradeStatus: 1 shows the new-firmware notice and 3 shows the
     * progress view, while other values show the check button.
     */
    private int upgradeStatus;
    /**
     * newPassword holds the value sent by setPassWord until savePassword applies it.
     */
    private String deviceName,username,password,latestVersion,newPassword;
    private com.garmetra.edismart.gateway.GatewayFragment2 gatewayFragment;
    private boolean pending,downgradeEnabled = false;

    public GateWaySettingsPage(com.garmetra.edismart.gateway.GatewayFragment2 fragment) {
        // The view is built on the application context, not the activity.
        super(fragment.getActivity().getApplicationContext());
        // Created but never scheduled.
        new Runnable() {
            @Override
            public void run() {
                if(!pending) return;
                UpgradeConfig _data = new UpgradeConfig();
                String strJSON = gatewayFragment.getRequestSender().toRequestJson(_data);
                gatewayFragment.getRequestSender().sendRequest(58, strJSON, 1);
            }
        };

        WeakReference<GatewayFragment2> _wr = new WeakReference<GatewayFragment2>(fragment);
        gatewayFragment = _wr.get();
        // Session data is loaded before the views are built, because setupViews writes those
        // fields into the text views.
        init();
    }

    private void init(){
        loadDeviceInfo();
        setupViews();
    }

    /**
     * Copies the current session values into fields; callers rerun it before redrawing so the page
     * reflects the session's latest values.
     */
    public void loadDeviceInfo(){
        upgradeStatus = AppSession.getInstance().gatewayDevice.upgradeStatus;
        deviceName = AppSession.getInstance().gatewayDevice.getName();
        username = AppSession.getInstance().username;
        password = AppSession.getInstance().password;
        String sessionDeviceName = AppSession.getInstance().model;
    }

    public void setupViews(){
        LayoutInflater.from(getContext()).inflate(R.layout.gw_setting_page, this, true);

        bindClickListeners();
        nameView = (TextView) findViewById(R.id.gw_settings_name);
        passwordView = (TextView) findViewById(R.id.gw_settings_password);
        usernameView = (TextView) findViewById(R.id.gw_settings_username);
        nameView.setText(deviceName);
        usernameView.setText(username);
        passwordView.setText(password);
        // The real password is written first so its length is known, then it is replaced by the
        // same number of asterisks.
        setHidePassWord(passwordView);
        latestVersion = AppSession.getInstance().gatewayDevice.fwversion;
        ((TextView)findViewById(R.id.gw_advance_update_version)).setText(getContext().getString(R.string.ic_setting_check_latest_fw) + " (" + latestVersion + ")");

        findViewById(R.id.gw_advance_upgrade_layout).setOnClickListener(this);
        findViewById(R.id.gw_advance_check_update_btn).setOnClickListener(this);
        // downgradeEnabled starts false and is not changed in this class, so the downgrade row and
        // its divider stay hidden; the downgrade text still gets a click listener.
        if(downgradeEnabled){
            findViewById(R.id.gw_advance_downgrade_layout).setOnClickListener(this);
            findViewById(R.id.gw_advance_downgrade_layout).setVisibility(VISIBLE);
            findViewById(R.id.downgrade_line).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.gw_advance_downgrade_layout).setVisibility(GONE);
            findViewById(R.id.downgrade_line).setVisibility(GONE);
        }
        findViewById(R.id.gw_advance_downgrade_txt).setOnClickListener(this);
    }

    @Override
    public void refresh() {
        loadDeviceInfo();
        nameView.setText(deviceName);
        passwordView.setText(password);
        setHidePassWord(passwordView);
        refreshUpdateButtons();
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
        // Clears pending first, then asks the main frame by broadcast to show the previous page.
        clearPending();
        AppLog.debug(getClass().getSimpleName()+" leftClick");
        AppUtil.sendBroadcastAction(getContext(), "com.garmetra.airbox.smartplug.mainframe.action.previous");

    }

    @Override
    public void setTitle() {
        AppUtil.fadeTextResource(gatewayFragment.titleText, R.string.sp_title_plugsettings);
    }

    @Override
    public void setBtnStyle(int mode) {
        // Only the left back button stays visible; the right and edit buttons are hidden but keep
        // their current image resources.
        AppUtil.updateButtonImage(gatewayFragment.btnLeft, R.drawable.m_back, View.VISIBLE, mode);
        AppUtil.updateButtonImage(gatewayFragment.btnRight, gatewayFragment.btnRight.getImageResource(), View.GONE, mode);
        AppUtil.updateButtonImage(gatewayFragment.btnEdit, gatewayFragment.btnEdit.getImageResource(), View.GONE, mode);
    }

    /**
     * The upgrade row is not focusable in touch mode only while status is 3. The version label is
     * rewritten from latestVersion on every call.
     */
    private void refreshUpdateButtons(){
        if(upgradeStatus == 1){
            findViewById(R.id.gw_advance_check_update_btn).setVisibility(View.INVISIBLE);
            findViewById(R.id.gw_advance_fw_new_notify).setVisibility(View.VISIBLE);
            findViewById(R.id.gw_advance_upgrade_progress).setVisibility(View.INVISIBLE);
            findViewById(R.id.gw_advance_upgrade_layout).setFocusableInTouchMode(true);
        } else if(upgradeStatus == 3){
            findViewById(R.id.gw_advance_check_update_btn).setVisibility(View.INVISIBLE);
            findViewById(R.id.gw_advance_fw_new_notify).setVisibility(View.INVISIBLE);
            findViewById(R.id.gw_advance_upgrade_progress).setVisibility(View.VISIBLE);
            findViewById(R.id.gw_advance_upgrade_layout).setFocusableInTouchMode(false);
        } else {
            findViewById(R.id.gw_advance_check_update_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.gw_advance_fw_new_notify).setVisibility(View.INVISIBLE);
            findViewById(R.id.gw_advance_upgrade_progress).setVisibility(View.INVISIBLE);
            findViewById(R.id.gw_advance_upgrade_layout).setFocusableInTouchMode(true);
            findViewById(R.id.gw_advance_check_update_btn).setFocusableInTouchMode(true);
        }
        ((TextView)findViewById(R.id.gw_advance_update_version)).setText(getContext().getString(R.string.ic_setting_check_latest_fw) + " (" + latestVersion + ")");
    }

    /**
     * Only sends the status request (type 57, mode 1); nothing in this method reads a reply.
     */
    public void requestFirmwareCheck() {
        StatusResponse _data = new StatusResponse();
        String strJSON = gatewayFragment.getRequestSender().toRequestJson(_data);
        gatewayFragment.getRequestSender().sendRequest(57, strJSON, 1);
    }

    /**
     * Marks the upgrade as running in both the field and the session device, so a later
     * loadDeviceInfo keeps status 3, then sends back result 99.
     */
    public void startUpgrade(){
        upgradeStatus = 3;
        AppSession.getInstance().gatewayDevice.setUpgradeStatus(upgradeStatus);
        AppUtil.sendBackResult(getContext(), 99);
    }

    private void requestFirmwareUpdate(boolean upgrade) {
        Object _data;
        if(upgrade){
            _data = new UpgradeFeatureWrapper();
        } else {
            _data = new DowngradeFeatureWrapper();
        }

        // Update commands are wrapped with toCommandJson, whereas the status check uses
        // toRequestJson; the upgrade flag picks which wrapper object is sent.
        String strJSON = gatewayFragment.getRequestSender().toCommandJson(_data);
        AppLog.debug("startUpdateFW="+strJSON);
        gatewayFragment.getRequestSender().sendRequest(102, strJSON, 2);
    }

    public void clearPending(){
        pending = false;
    }

    /**
     * Reloads the status and redraws before choosing a dialog. Statuses 0, 6 and 7 always show a
     * message, 1 and 3 show their dialog only when showdialog is true, and any other value shows
     * nothing. A positive yesno answer in onDialogAction sends the upgrade command.
     */
    public void checkLatestFirmware(boolean showdialog) {
        loadDeviceInfo();
        refreshUpdateButtons();
        AppLog.debug("updateLatestFW mUpgradeStatus="+upgradeStatus);
        if(upgradeStatus == 0){
            DialogHelper.showMessageDialog(null, R.string.m_fw_upgrade_title, R.string.setting_already_update_latest_fw, gatewayFragment.getFragmentManager());
        } else if(upgradeStatus == 1){
            if(showdialog) {
                DialogHelper.showYesNoDialog(this, R.string.m_fw_upgrade_title, R.string.m_fw_upgrade_msg, R.string.m_ok, R.string.cancel, gatewayFragment.getFragmentManager());
            }
        } else if(upgradeStatus == 3){
            if(showdialog)
                DialogHelper.showOkDialog(this, R.string.m_fw_upgrade_title, R.string.m_fw_upgrading, R.string.m_ok, gatewayFragment.getFragmentManager());
        } else if(upgradeStatus == 6){
            DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.setting_download_latest_fw_fail, gatewayFragment.getFragmentManager());
        } else if(upgradeStatus == 7){
            DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.setting_check_latest_fw_fail, gatewayFragment.getFragmentManager());
        }
        findViewById(R.id.gw_advance_check_update_btn).setFocusableInTouchMode(true);
    }

    /**
     * The session's nickname holds the requested name for the whole rename chain. The list check,
     * delete and add callbacks all read it from there.
     */
    private void setNickName(String name) {

        AppSession.getInstance().nickname = name;
        showChangeNameDialog();
    }


    /**
     * Shows the waiting indicator, which each failure path further down hides again, then loads
     * the account's device list with the current token.
     */
    private void showChangeNameDialog() {
        AppLog.debug("showChangeNameDialog");
        gatewayFragment.showWaiting(0);
        GateWaySettingsPage page = this;
        new CloudApi().request(new DeviceListRequest(CloudApi.getToken()), (s, e) -> page.onDeviceListLoaded(s, e));
    }

    /**
     * Only the first response entry's devices are checked. The comparison is exact and
     * case-sensitive: with a gateway named Hall, the new name hall passes. A null result or an
     * empty list ends the chain with a failure toast.
     */
    private void onDeviceListLoaded(String result, Exception ex) {
        AppLog.debug("queryDeviceLise name ="+result);
        Type type = new TypeToken<List<DeviceListResponse>>(){}.getType();
        if(result != null){
            List<DeviceListResponse> dataList = JsonUtil.fromJsonWithStringAdapter(result, type);
            if(dataList != null && dataList.size() >= 1) {
                DeviceListResponse parseData = dataList.get(0);
                List<HubDeviceInfo> gatewayList = parseData.getDevices();
                // The new name must not already be used by another gateway.
                for (HubDeviceInfo gateWayBean : gatewayList) {
                    if (gateWayBean.getNickname().equals(AppSession.getInstance().nickname)) {
                        MainToast.getInstance().postToast(getContext(), getContext().getString(R.string.duplicated_name), 1);
                        gatewayFragment.hideWaiting();
                        return;
                    }
                }
                deleteOldDevice();
            } else {
                MainToast.getInstance().postToast(getContext(), getContext().getString(R.string.str_setting_fail), 1);
                gatewayFragment.hideWaiting();
                AppLog.debug("queryDeviceLise name fail 1");
            }
        } else {
            MainToast.getInstance().postToast(getContext(), getContext().getString(R.string.str_setting_fail), 1);
            gatewayFragment.hideWaiting();
            AppLog.debug("queryDeviceLise name fail 2");
        }
    }

    /**
     * Deletes the record keyed by the session gateway's duid; the request has no adds and no type.
     * Both the rename and savePassword set nickname before calling this.
     */
    private void deleteOldDevice() {
        String strDeviceUID = AppSession.getInstance().gatewayDevice.getDuid();
        DeviceBase device = new DeviceBase(strDeviceUID);
        ArrayList<DeviceBase> dels = new ArrayList<>();
        dels.add(device);
        DeviceListChangeRequest requestAddDelete = new DeviceListChangeRequest(CloudApi.getToken(),null, dels,null);

        GateWaySettingsPage page = this;
        new CloudApi().request(requestAddDelete, (s,e)->page.onDeleteResult(s,e));

    }

    private void onDeleteResult(String result, Exception ex) {
        AppLog.debug("setGateWayName requestDelete result="+result);
        Type StatusRequestType = new TypeToken<List<TokenResponse>>(){}.getType();
        List<TokenResponse> satausRequestList = JsonUtil.fromJsonWithStringAdapter(result,StatusRequestType);
        // The deletion counts only when the first status entry equals ok, ignoring case.
        if(satausRequestList != null && satausRequestList.size() >= 1
                && satausRequestList.get(0).getStatus().equalsIgnoreCase("ok")) {
            // Add the gateway again under its new name.
            DeviceData mData = AppSession.getInstance().gatewayDevice;
            // The record is re-created from the session device's mac, hub name, password and
            // model, with nickname as its name. After savePassword, for example, nickname equals
            // the current name, so only the password differs.
            HubDeviceInfo parseDevice = new HubDeviceInfo("", mData.getMac(), AppSession.getInstance().nickname, mData.getHubName(), mData.getPassword(), mData.getModel(), 0x63);
            ArrayList<DeviceBase> adds = new ArrayList<>();
            adds.add(parseDevice);
            DeviceListChangeRequest requestAdd = new DeviceListChangeRequest(CloudApi.getToken(), adds, null, "gateway");
            GateWaySettingsPage page = this;
            new CloudApi().request(requestAdd, (s,e)-> page.onAddResult(mData,s,e));
        } else {
            AppLog.debug("setName delete fail");
            String errorMessage2 = getResources().getString(R.string.m_setup_failed);
            MainToast.getInstance().postToast(getContext(), errorMessage2, 1);
        }
        // Runs on both branches, so the indicator hides as soon as the add request is sent;
        // onAddResult hides it again on its own paths.
        gatewayFragment.hideWaiting();
    }

    private void onAddResult(DeviceData mData, String result,Exception ex) {
        AppLog.debug("setDevName requestADD gateway result="+result);
        String Message = null;
        // A transport error and a non-ok status both lead to the same failure message and
        // rollback.
        if(result != null && ex == null) {
            Type addRequestType = new TypeToken<List<TokenResponse>>(){}.getType();
            List<TokenResponse> statusRequestAdd = JsonUtil.fromJsonWithStringAdapter(result, addRequestType);
            if (statusRequestAdd != null && statusRequestAdd.size() >= 1
                    && statusRequestAdd.get(0).getStatus().equalsIgnoreCase("ok")) {
                // The session device is renamed and saved only after the cloud confirms the add,
                // so on failure mData still carries the old name.
                mData.setName(AppSession.getInstance().nickname);
                AppLog.debug("setGateWayName success  ");
                deviceName = mData.getName();
                // post queues the label update on the view's UI thread, whatever thread this
                // callback runs on.
                post(()->refreshNameView());
                DatabaseManager.getInstance().updateDevice(mData);
                gatewayFragment.hideWaiting();
            } else {
                Message = getResources().getString(R.string.m_setup_failed);
                AppLog.debug("setName add fail 1");
            }
        } else {
            Message = getResources().getString(R.string.m_setup_failed);
            AppLog.debug("setName add fail 2");
        }
        if(Message != null){
            AppLog.debug("setName fail Message="+Message);
            MainToast.getInstance().postToast(getContext(), Message, 1);
            gatewayFragment.hideWaiting();
            // Restore the gateway under its previous name.
            HubDeviceInfo hubDevice = new HubDeviceInfo("",mData.getMac(),mData.getName(),mData.getHubName(),mData.getPassword(),mData.getModel(),0x63);
            ArrayList<DeviceBase> addsBack = new ArrayList<>();
            addsBack.add(hubDevice);
            DeviceListChangeRequest requestAddBack = new DeviceListChangeRequest(CloudApi.getToken(),addsBack,null, "gateway");
            new CloudApi().request(requestAddBack, (s,e)->onAddBackResult(s,e));
        }
    }

    /**
     * The gateway takes the new password as a "do" request (custom job 3, as the plug's password
     * job); savePassword follows when it has taken it.
     */
    private void setPassWord(String newPassWord) {
        CryptoHelper.Encoder mEncoder = CryptoHelper.getEncoder();
        AuthConfig authConfig = new AuthConfig();
        // Both values are turned into bytes in the platform default charset and passed through the
        // helper's encoder.
        authConfig.basic.username = mEncoder.encodeToString(username.getBytes());
        authConfig.basic.password = mEncoder.encodeToString(newPassWord.getBytes());
        // Kept so that savePassword, called later, can apply the same value; until then the
        // session keeps the old password.
        newPassword = newPassWord;
        gatewayFragment.getRequestSender().sendRequest(3, gatewayFragment.getRequestSender().toCommandJson(authConfig), 0);
    }

    /**
     * The gateway took the new password: the session logs in with it from now on, and the cloud
     * record and the database take it through the rename's chain under the unchanged name.
     */
    public void savePassword() {
        // Precondition: setPassWord has run, because newPassword is read here.
        AppSession.getInstance().password = newPassword;
        AppSession.getInstance().gatewayDevice.setPassword(newPassword);
        refresh();
        // Setting nickname to the current name makes the chain re-create the record unchanged
        // except for the new password; entering at deleteOldDevice skips the duplicate-name check.
        AppSession.getInstance().nickname = deviceName;
        deleteOldDevice();
    }

    private void refreshNameView(){
        nameView.setText(deviceName);
    }

    private static void onAddBackResult(String result,Exception ex) {
        AppLog.debug("setDevName requestADDBack result="+result);
    }

    private void bindClickListeners() {

        int[] mLinear_ids = {
                R.id.gw_settings_notify,
                R.id.gw_settings_push
        };
        int[] mText_ids = {
                R.id.gw_settings_name,
                R.id.gw_settings_password
        };
        LinearLayout _Linear;
        for (int i = 0; i < mLinear_ids.length; i++) {
            // Ids missing from the inflated layout are skipped instead of throwing.
            if ((_Linear = (LinearLayout) findViewById(mLinear_ids[i])) != null) {
                _Linear.setOnClickListener(this);
            }
        }
        TextView _Text;
        for (int i = 0; i < mText_ids.length; i++) {
            if ((_Text = (TextView) findViewById(mText_ids[i])) != null) {
                _Text.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The check button and the upgrade row both send only a status check; the upgrade command
        // itself is sent from the yesno dialog.
        switch (v.getId()) {
            case R.id.gw_advance_check_update_btn:
                AppLog.debug("click gw_advance_check_update_btn");
                requestFirmwareCheck();
                break;
            case R.id.gw_advance_downgrade_layout:
            case R.id.gw_advance_downgrade_txt:
                requestFirmwareUpdate(false);
                break;
            case R.id.gw_advance_upgrade_layout:
                AppLog.debug("click gw_advance_upgrade_layout");
                requestFirmwareCheck();
                break;
            case R.id.gw_settings_name:
                DialogHelper.showCustomDialog(this, R.string.dialog_change_name_title,
                        R.string.m_ok, R.string.cancel, R.layout.sp_own_dialog_change_name, "changeName", gatewayFragment.getFragmentManager());
                break;

            case R.id.gw_settings_password:
                DialogHelper.showCustomDialog(this, R.string.m_change_password,
                        R.string.m_ok, R.string.cancel, R.layout.sp_own_dialog_change_pw, "changePass", gatewayFragment.getFragmentManager());
                break;
        }
    }

    private void setHidePassWord(TextView textview){
        // Builds a string of asterisks as long as the shown text, so abc12 becomes five asterisks
        // and empty text stays empty.
        int _len = textview.getText().toString().length();
        String _newStr = "";
        for(int count=0;count<_len;count++){
            _newStr+="*";
        }
        textview.setText(_newStr);
    }

    @Override
    public void onDialogResult(String tag, Dialog dialog) {
        // Runs when the custom dialog is built: it fills in the current name and installs a length
        // filter of 25 on the new-name field.
        if(tag.equals("changeName")){
            ((TextView)dialog.findViewById(R.id.sp_own_dialog_change_name_old_name)).setText(deviceName);
            EditText name = (EditText) dialog.findViewById(R.id.sp_own_dialog_change_name_new_name);
            InputFilter[] filter = new InputFilter[]{new InputLengthFilter(25, true)};
            name.setFilters(filter);
        }
    }

    @Override
    public void onDialogAction(String tag, Dialog dialog, int action) {
        switch(action){
            case DialogInterface.BUTTON_POSITIVE:
                if(tag.equals("yesno")){
                    requestFirmwareUpdate(true);
                    dialog.cancel();
                } else if(tag.equals("changeName")){
                    EditText name = (EditText) dialog.findViewById(R.id.sp_own_dialog_change_name_new_name);

                    String _new_name = name.getText().toString();
                    // matches() requires the whole entry to fit, so WS2000-1f and ws2000-A are
                    // rejected, while WS2000-1fx and Ws2000-1f pass.
                    String ptn = "^(WS2000-|ws2000-)[0-9a-fA-F]{1,2}";
                    System.out.println("ptn= " + ptn);
                    Pattern pattern = Pattern.compile(ptn);
                    Matcher m = pattern.matcher(_new_name);
                    // Empty or all-space names show the empty-name error. No error path cancels
                    // the dialog, so the user can correct the entry.
                    if (_new_name.length() < 1 || _new_name.trim().length() < 1) {
                        dialog.findViewById(R.id.sp_own_dialog_change_name_name_error).setVisibility(View.VISIBLE);
                        ((TextView) dialog.findViewById(R.id.sp_own_dialog_change_name_name_error)).setText(R.string.m_device_name_empty);

                    } else if (m.matches() || _new_name.startsWith(" ") || _new_name.equals(AppSession.getInstance().gatewayDevice.getName())) {
                        // A leading space, or the gateway's current name, gets the same message as
                        // the reserved pattern.
                        dialog.findViewById(R.id.sp_own_dialog_change_name_name_error).setVisibility(View.VISIBLE);
                        ((TextView) dialog.findViewById(R.id.sp_own_dialog_change_name_name_error)).setText(R.string.incorrect_account);
                    } else {
                        setNickName(_new_name);
                        dialog.cancel();
                    }
                } else if(tag.equals("changePass")) {
                    // A null from checkNewPassword leaves the dialog open and sends nothing.
                    String _new_pw = PlugSettingsPage.checkNewPassword(dialog);
                    if(_new_pw != null) {
                        setPassWord(_new_pw);
                        dialog.cancel();
                    }
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // Cancel closes any of these dialogs without changing anything.
                dialog.cancel();
                break;

        }
    }

    @Override
    public void onResult(String tag) {

    }
}
