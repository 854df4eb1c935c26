/*
 * Shows and edits one camera's settings page, drawing every value from the static DeviceSession
 * state. The constructor copies DeviceSession into fields, inflates the layout, hides rows by
 * model and queues the texts. Name and password changes go from dialogs to the camera through
 * tryCustomCgi, tagged with custom ids 3 and 4. onResponse receives the replies and writes the
 * database, then reloads DeviceSession from it. Leaving the page sets the live and page flags in
 * AppState and may reconnect with whatever credentials DeviceSession then holds.
 */
package com.garmetra.edismart.ipcam.page;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmetra.edismart.R;
import com.garmetra.edismart.common.db.DeviceData;
import com.garmetra.edismart.ipcam.state.AppState;
import com.garmetra.edismart.ipcam.state.DeviceSession;
import com.garmetra.edismart.ipcam.cgi.CameraSettings;
import com.garmetra.edismart.ipcam.cgi.PasswordSetting;
import com.garmetra.edismart.ipcam.widget.InputDialog;
import com.garmetra.sdk.LifeManager;

import app.device2.Device;
import app.net.json.JsonCodec;

import java.util.List;

/**
 * Settings page for one camera. It reads its values from the static DeviceSession state, edits the
 * name and password through dialogs, and keeps the local device database in step with what the
 * camera accepts.
 */
public class IpcamSetting extends MyFrameLayout implements
        View.OnClickListener {
    /**
     * Host frame. The page uses its title text, left and right buttons, home activity and
     * connectDevice.
     */
    private MainFrame mainFrame;
    /**
     * Passed to connectDevice on every reconnect from this page, and used to disconnect the camera
     * after the camera accepts a password change.
     */
    private LifeManager lifeManager;
    private Context context2;
    /**
     * Each of these dialogs is built anew each time its button is clicked, so no state carries
     * over between openings.
     */
    private InputDialog nameDialog;
    private InputDialog passwordDialog;
    private InputDialog idDialog;
    private ImageButton showMdButton;
    private Button lightModeButton;
    private RelativeLayout soundLayout;
    private RelativeLayout motionLayout;
    private RelativeLayout lightModeLayout;
    private LinearLayout pushLayout;
    private LinearLayout advanceLayout;
    private LinearLayout privacyLayout;
    /**
     * Copies of DeviceSession values made by loadDeviceInfo and shown by refreshTexts. They keep
     * their previous values, or null at first, when loadDeviceInfo returns early.
     */
    private String cameraName;
    private String cameraId;
    private String username;
    private String password;
    private String model;
    /**
     * Both are set by the password dialog's Done button. confirmPassword must still hold the sent
     * value when the camera's reply reaches saveNewPassword, and another Done press before that
     * reply overwrites it.
     */
    private String newPassword;
    private String confirmPassword;
    private Button nameButton;
    private Button passwordButton;
    private TextView cameraIdText;
    private TextView usernameText;
    private TextView motionText;
    /**
     * Shared by all three dialogs and reassigned each time one opens. The listeners look up their
     * views through this field when they run, so they always use the most recently inflated
     * dialog.
     */
    View dialogView;
    /**
     * Set to one less than the device's reported name length, so a reported length of 33 allows 32
     * characters. A result of zero or less makes the name dialog use 32 instead.
     */
    private int maxNameLength;
    /**
     * Taken from the device without adjustment and applied to both password fields.
     */
    private int maxPasswordLength;
    private String TAG = "IpcamSetting";
    /**
     * Gates the Log.e calls in most methods. setBtnStyle and setTitle log whatever its value.
     */
    private Boolean debug2 = false;
    /**
     * Created by loadDeviceInfo and reused as the payload of every name or password request. Each
     * request overwrites only the value it changes.
     */
    private CameraSettings cameraSettings;
    private PasswordSetting passwordSetting;

    /**
     * loadDeviceInfo must run before initView, because updateVisibility reads model and
     * refreshTexts reads the copied strings, and both run during initView.
     */
    public IpcamSetting(MainFrame mainFrame, LifeManager lifeManager) {
        super(mainFrame.getContext());
        this.mainFrame = mainFrame;
        // Cached so that initView can inflate with the same context the superclass was built with.
        context2 = getContext();
        this.lifeManager = lifeManager;
        loadDeviceInfo();
        initView();
    }

    /**
     * Every call starts by making the four common rows visible, so repeated calls give the same
     * result for the same model. Only the model branches below then hide or show rows.
     */
    private void updateVisibility() {
        motionLayout.setVisibility(View.VISIBLE);
        privacyLayout.setVisibility(View.VISIBLE);
        pushLayout.setVisibility(View.VISIBLE);
        advanceLayout.setVisibility(View.VISIBLE);
        // Without a configuration, model may be unset, so the page keeps all four rows visible and
        // no model rule is applied.
        if (ipcamConfig == null) {
            return;
        }
        // These listed models keep motion, push and advanced settings but lose the privacy row.
        if (model.equals("IC-7112W")
                || model.equals("IC-7113W")
                || model.equals("IC-9110W")
                || model.equals("IC-3140W")
                || model.equals("IC-3116W")) {
            privacyLayout.setVisibility(View.GONE);
        } else if (model.equals("IC-6220DC")) {
            motionLayout.setVisibility(View.GONE);
            privacyLayout.setVisibility(View.VISIBLE);
        } else if (model.equals("IC-6230DC")) {
            // This model keeps the motion row but relabels it for PIR.
            motionText
                    .setText(R.string.ic_setting_camera_pir_enable);
            privacyLayout.setVisibility(View.VISIBLE);
        } else if (model.equals("IC-3210W")) {
            lightModeLayout.setVisibility(View.VISIBLE);
            motionLayout.setVisibility(View.GONE);
            privacyLayout.setVisibility(View.VISIBLE);
            soundLayout.setVisibility(View.VISIBLE);
        }
    }

    private void initView() {
        // Attaching to this view is what lets the findViewById calls in initLayout find the
        // inflated children.
        LayoutInflater.from(context2).inflate(R.layout.ic_setting_page,
                this,
                true);
        // The views must be looked up before refreshTexts queues writes to them.
        initLayout();
        refreshTexts();
    }

    private void refreshTexts() {
        // post runs the writes on the view's UI thread queue, so the text change happens there
        // whichever thread calls this method. It reads the fields when the runnable runs, not when
        // it is queued.
        post(() -> {
            nameButton.setText(cameraName);
            cameraIdText.setText(cameraId);
            passwordButton.setText(password);
            usernameText.setText(username);
        });
    }

    /**
     * Must run after inflation. It finds the views, registers this page as their click listener
     * and ends by applying the model rules, which need both the views and model.
     */
    public void initLayout() {
        if (debug2) {
            Log.e(TAG, "initLayout");
        }
        soundLayout = findViewById(R.id.ic_layout_sound);
        pushLayout = findViewById(R.id.ic_layout_push);
        advanceLayout = findViewById(R.id.ic_layout_advance);
        privacyLayout = findViewById(R.id.ic_layout_privacy);
        lightModeLayout = findViewById(R.id.lay_light_mode);
        motionLayout = findViewById(R.id.ic_layout_motion);
        showMdButton = findViewById(R.id.ic_settings_show_md_button);
        lightModeButton = findViewById(R.id.ic_light_mode);
        nameButton = findViewById(R.id.ic_edit_ipcam_name);
        passwordButton = findViewById(R.id.ic_edit_ipcam_passwd);
        cameraIdText = findViewById(R.id.ic_edit_ipcam_id);
        usernameText = findViewById(R.id.ic_edit_ipcam_username);
        motionText = findViewById(R.id.ic_set_motion);
        soundLayout.setOnClickListener(this);
        pushLayout.setOnClickListener(this);
        advanceLayout.setOnClickListener(this);
        showMdButton.setOnClickListener(this);
        lightModeButton.setOnClickListener(this);
        nameButton.setOnClickListener(this);
        passwordButton.setOnClickListener(this);
        // Runs last, because it touches the layouts found above.
        updateVisibility();
    }

    public void loadDeviceInfo() {
        // With no configuration, nothing is reloaded, so the fields and the two request objects
        // keep their previous values.
        if (ipcamConfig == null) {
            return;
        }
        cameraSettings = new CameraSettings();
        passwordSetting = new PasswordSetting();
        cameraName = DeviceSession.cameraName;
        cameraId = DeviceSession.deviceConfig.system.id;
        username = DeviceSession.username;
        // For example, a reported nameLength of 33 stores 32 here. A reported length of 1 stores
        // 0, which the name dialog later replaces with 32.
        maxNameLength = DeviceSession.deviceConfig.system.nameLength - 1;
        password = DeviceSession.password;
        maxPasswordLength = DeviceSession.deviceConfig.system.passwordLength;
        model = DeviceSession.deviceModel;
    }

    /**
     * Changes only the in-memory record and returns it. The caller must pass it to updateDevice to
     * persist it. Only the first record whose id equals DeviceSession.deviceMac is touched. An unknown
     * Type returns that record unchanged, and no match returns null.
     */
    public DeviceData updateDeviceInfo(String Type, String value) {
        // The list is fetched anew on every call, so edits from earlier calls are only seen if
        // they were written with updateDevice.
        List<DeviceData> deviceRecordList = DeviceSession.databaseManager
                .getAllDevices();
        for (int i = 0; i < deviceRecordList.size(); i++) {
            // Matching here uses exact, case-sensitive equality on the device id.
            if (deviceRecordList.get(i).getDuid()
                    .equals(DeviceSession.deviceMac)) {
                if (DeviceSession.deviceModel
                        .equalsIgnoreCase("IC-3210W")) {
                    if (Type.equals("strName")) {
                        deviceRecordList.get(i)
                                .setName(value);
                    } else if (Type.equals("devicePassword")) {
                        deviceRecordList.get(i)
                                .setPassword(value);
                    }
                } else {
                    if (Type.equals("strName")) {
                        deviceRecordList.get(i)
                                .setName(value);
                    } else if (Type.equals("devicePassword")) {
                        deviceRecordList.get(i)
                                .setPassword(value);
                    }
                }
                // The loop ends at the first match, so a second record with the same id is never
                // changed.
                return deviceRecordList.get(i);
            }
        }
        return null;
    }

    /**
     * Runs only after the camera has answered the password request. The new value therefore
     * reaches the database and DeviceSession only once the device has it. confirmPassword equals
     * newPassword here, because the dialog sends nothing unless they match.
     */
    public void saveNewPassword() {
        if (debug2) {
            Log.e(TAG, "update new password to DB");
        }
        // The button shows the new password at once. The database writes below continue on the
        // calling thread.
        post(() -> passwordButton.setText(confirmPassword));
        // For this model, every record whose id matches while ignoring case is changed and
        // written. For example, two records differing only in letter case would both get the
        // password. Other models change and write only the first exact match, through
        // updateDeviceInfo.
        if (DeviceSession.deviceModel
                .equalsIgnoreCase("IC-3210W")) {
            List<DeviceData> Data = DeviceSession.databaseManager
                    .getAllDevices();
            for (int i = 0; i < Data.size(); i++) {
                if (Data.get(i).getDuid()
                        .equalsIgnoreCase(DeviceSession.deviceMac)) {
                    Data.get(i).setPassword(
                            confirmPassword);
                    DeviceSession.databaseManager
                            .updateDevice(
                                    Data.get(i));
                }
            }
        } else {
            DeviceData device = updateDeviceInfo("devicePassword",
                    confirmPassword);
            DeviceSession.databaseManager
                    .updateDevice(device);
        }
        // Reloads DeviceSession from the database so later reconnects use the new password.
        getDataBase();
    }

    /**
     * Reloads the fields from DeviceSession and then queues the text refresh, in that order, so the
     * refresh shows the reloaded values.
     */
    public void onStatusUpdated(int customId, int nReturn) {
        // The two parameters are only logged. The work is the same for every status.
        if (debug2) {
            Log.e(TAG, "updateStatus, customID=" + customId
                    + ",nReturn="
                    + nReturn);
        }
        loadDeviceInfo();
        refreshTexts();
    }

    @Override
    public void onResponse(int job, int customId, byte[] buf, int len) {
        // Only the first len bytes are decoded, using the platform's default charset.
        String result = new String(buf, 0, len);
        // The custom ids match those passed to tryCustomCgi: 4 is the password change and 3 is the
        // name change. The waiting indicator is hidden for any id. A password the camera refused
        // (cmd_result other than 1) is not stored.
        if (customId == 4 && JsonCodec.parseCommandResultCode(result) == 1) {
            saveNewPassword();
            // The disconnect comes after saveNewPassword, so the database and DeviceSession
            // already hold the new password when the link drops.
            lifeManager
                    .disconnect(new Device(
                                    DeviceSession.deviceMac)
                            .toJson());
        } else if (customId == 3) {
            if (debug2) {
                Log.e(TAG, "SET DEVICE NAME SUCCESS");
            }
            // The name was already written to the database when Done was pressed, so this reload
            // copies it into DeviceSession.cameraName.
            getDataBase();
        }
        // Runs for every reply, including a refused password, so the indicator opened with id 1 is
        // always closed here.
        hideWaiting();
    }

    /**
     * Copies the matching database record into the static DeviceSession fields that connectDevice and
     * the page texts read. With no matching record, DeviceSession keeps its current values.
     */
    public void getDataBase() {
        if (debug2) {
            Log.e(TAG, "get DB to DeviceInformation");
        }
        // The loop does not stop at a match, so if several records share the id, the last one's
        // values end up in DeviceSession.
        List<DeviceData> tempData = DeviceSession.databaseManager
                .getAllDevices();
        for (int i = 0; i < tempData.size(); i++) {
            if (tempData.get(i).getDuid().equals(DeviceSession.deviceMac)) {
                // The record was chosen because its id equals deviceMac, so this assignment leaves
                // the value unchanged.
                DeviceSession.deviceMac = tempData.get(i)
                        .getDuid();
                DeviceSession.username = tempData.get(i)
                        .getUsername();
                DeviceSession.password = tempData.get(i)
                        .getPassword();
                // The record's getMac value is what becomes cloudUser for later connectDevice
                // calls.
                DeviceSession.cloudUser = tempData.get(i).getMac();
                DeviceSession.cameraName = tempData.get(i)
                        .getName();
                if (debug2) {
                    Log.e(TAG, "get Name from DB = "
                            + DeviceSession.username);
                    Log.e(TAG, "get Pass from DB");
                }
            }
        }
    }

    @Override
    public void onCancel() {
        if (debug2) {
            Log.e(TAG, "SettingPage back to LivePage, live_state = "
                    + DeviceSession.connectState);
        }
        // setCurrentPage enables the left button again when the page becomes current.
        mainFrame.leftButton.setEnabled(false);
        // The two flags record that the app has left the settings page and is returning from it.
        AppState.backFromSettings = true;
        AppState.inSettings = false;
        // The settings page may have fixed the orientation; returning hands it back to the sensor.
        mainFrame.homeActivity.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // Live state 2 means a reconnect is needed before the live page resumes. It uses the
        // credentials now in DeviceSession, which may have been reloaded after a change. Both paths
        // end in live state 1.
        if (DeviceSession.connectState == 2) {
            DeviceSession.connectState = 1;
            mainFrame.connectDevice(lifeManager,
                    DeviceSession.deviceMac, "EXAMPLECO", "203.0.113.10",
                    DeviceSession.cloudUser,
                    DeviceSession.username,
                    DeviceSession.password);
        } else {
            DeviceSession.connectState = 1;
        }
        // The back action is sent before the page index is cleared to -1, which marks that no page
        // is current.
        setAction(getContext(), "action.back");
        AppState.currentPage = -1;
    }

    @Override
    public void onSave() {
        // Reconnects with the current DeviceSession credentials. The waiting indicator with id 2
        // stays up until something hides it.
        mainFrame.connectDevice(lifeManager,
                DeviceSession.deviceMac, "EXAMPLECO", "203.0.113.10",
                DeviceSession.cloudUser,
                DeviceSession.username,
                DeviceSession.password);
        showWaitingById(2);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The button is disabled only while the waiting indicator with id 1 is requested, then
            // enabled again at once.
            case R.id.ic_settings_show_md_button:
                v.setEnabled(false);
                showWaitingById(1);
                v.setEnabled(true);
                break;
            case R.id.ic_edit_ipcam_id:
                cameraIdText.setEnabled(false);
                idDialog = new InputDialog(getContext(),
                        R.style.ic_MyDialog, InputDialog.DialogType.password_input);
                dialogView = LayoutInflater.from(
                        getContext()).inflate(
                        R.layout.ic_own_dialog_input4, null);
                idDialog.setCancelable(true);
                idDialog.setCanceledOnTouchOutside(true);
                idDialog.setContentView(
                        dialogView);
                idDialog.setOnCancelListener(
                        dialog -> cameraIdText.setEnabled(true));
                idDialog.setOnShowListener(
                        dialog -> {
                            EditText et = dialogView
                                    .findViewById(
                                            R.id.ic_input_value);
                            Button okButton = dialogView
                                    .findViewById(
                                            R.id.ic_ok);
                            if (cameraId != null) {
                                et.setText(
                                        cameraId);
                            }
                            if (et.getText()
                                    .toString()
                                    .length() == 12) {
                                okButton.setEnabled(true);
                            } else {
                                okButton.setEnabled(false);
                            }
                            et.addTextChangedListener(
                                    new SettingTextWatcher(
                                            this));
                            okButton.setOnClickListener(
                                    v1 -> {
                                        EditText et1 = dialogView
                                                .findViewById(
                                                        R.id.ic_input_value);
                                        String newId = et1
                                                .getText()
                                                .toString();
                                        TextView changeIdText = findViewById(
                                                R.id.ic_edit_ipcam_id);
                                        changeIdText.setText(
                                                newId);
                                        idDialog.cancel();
                                    });
                            dialogView
                                    .findViewById(
                                            R.id.ic_cancel)
                                    .setOnClickListener(
                                            v12 -> idDialog.cancel());
                        });
                idDialog.show();
                break;
            case R.id.ic_edit_ipcam_name:
                // The button stays disabled while the dialog is open. dialog.cancel() in both the
                // Done and Cancel paths fires the cancel listener, which enables it again.
                nameButton.setEnabled(false);
                nameDialog = new InputDialog(getContext(),
                        R.style.ic_MyDialog, InputDialog.DialogType.password_input);
                dialogView = LayoutInflater.from(
                        getContext()).inflate(
                        R.layout.ic_own_dialog_change_name, null);
                nameDialog.setCancelable(true);
                nameDialog.setCanceledOnTouchOutside(true);
                nameDialog.setContentView(
                        dialogView);
                nameDialog.setOnCancelListener(
                        dialog -> nameButton.setEnabled(true));
                // The views are wired in onShow, after setContentView, so findViewById on
                // dialogView finds the inflated layout.
                nameDialog.setOnShowListener(
                        dialog -> {
                            ((TextView) dialogView
                                    .findViewById(R.id.ic_settings_old_name))
                                    .setText(
                                            DeviceSession.cameraName);
                            EditText changeNameText = dialogView
                                    .findViewById(
                                            R.id.ic_settings_new_name);
                            // For example, maxNameLength 0 or -1 passes 32, and 20 passes 20.
                            setMaxLenth(
                                    changeNameText,
                                    maxNameLength <= 0
                                            ? 32
                                            : maxNameLength);
                            Button doneButton = dialogView
                                    .findViewById(
                                            R.id.ic_done);
                            doneButton.setOnClickListener(
                                    view -> {
                                        EditText changeNameText1 = dialogView
                                                .findViewById(
                                                        R.id.ic_settings_new_name);
                                        String newName = changeNameText1
                                                .getText()
                                                .toString();
                                        if (newName == null) {
                                            dialogView
                                                    .findViewById(
                                                            R.id.ic_settings_password_error)
                                                    .setVisibility(
                                                            View.VISIBLE);
                                            return;
                                        }
                                        // An empty entry shows the error view and returns without
                                        // closing, so the user can try again.
                                        if (newName
                                                .length() < 1) {
                                            dialogView
                                                    .findViewById(
                                                            R.id.ic_settings_password_error)
                                                    .setVisibility(
                                                            View.VISIBLE);
                                            return;
                                        }
                                        // This model only updates the name held locally. Other
                                        // models also send it to the camera with custom id 3, and
                                        // onResponse then reloads DeviceSession from the database.
                                        if (model.equals(
                                                "IC-3210W")) {
                                            DeviceSession.cameraName = newName;
                                        } else {
                                            showWaitingById(
                                                    1);
                                            // Only the name in the shared settings object changes
                                            // before it is sent. Other fields are sent as they
                                            // already stand.
                                            cameraSettings.info.name = newName;
                                            tryCustomCgi(
                                                    "set",
                                                    cameraSettings,
                                                    3);
                                        }
                                        // For both branches the button and the database record
                                        // change at once, before any reply. A camera that refuses
                                        // the name still leaves the new name stored locally.
                                        nameButton.setText(
                                                newName);
                                        // updateDeviceInfo returns null when no record matches
                                        // DeviceSession.deviceMac, and that value is passed on
                                        // unchecked.
                                        DeviceData device = updateDeviceInfo(
                                                "strName",
                                                newName);
                                        DeviceSession.databaseManager.updateDevice(
                                                device);
                                        dialog.cancel();
                                    });
                            Button cancelButton = dialogView
                                    .findViewById(
                                            R.id.ic_cancel);
                            cancelButton.setOnClickListener(
                                    view -> dialog.cancel());
                        });
                nameDialog.show();
                break;
            case R.id.ic_edit_ipcam_passwd:
                // Enabled again by the cancel listener, which both the Done success path and the
                // Cancel button trigger.
                passwordButton.setEnabled(false);
                passwordDialog = new InputDialog(getContext(),
                        R.style.ic_MyDialog, InputDialog.DialogType.password_input);
                dialogView = LayoutInflater.from(
                        getContext()).inflate(
                        R.layout.ic_own_dialog_change_pw, null);
                passwordDialog.setCancelable(true);
                passwordDialog.setCanceledOnTouchOutside(true);
                passwordDialog.setContentView(
                        dialogView);
                passwordDialog.setOnCancelListener(
                        dialog -> passwordButton.setEnabled(true));
                // An anonymous class, not a lambda, so it can keep passwordVisible. A new listener
                // is made per opening, so each dialog starts with the value false and hidden text.
                passwordDialog.setOnShowListener(
                        new DialogInterface.OnShowListener() {
                            private boolean passwordVisible;

                            // Both fields start masked, in step with passwordVisible being false.
                            @Override
                            public void onShow(
                                    DialogInterface dialog) {
                                ((EditText) dialogView
                                        .findViewById(R.id.ic_settings_new_password))
                                        .setTransformationMethod(
                                                PasswordTransformationMethod.getInstance());
                                ((EditText) dialogView
                                        .findViewById(R.id.ic_settings_cnew_password))
                                        .setTransformationMethod(
                                                PasswordTransformationMethod.getInstance());
                                // Both fields get the same limit, so a confirmation can never be
                                // longer than the new password.
                                setMaxLenth((EditText) dialogView
                                                .findViewById(R.id.ic_settings_new_password),
                                        maxPasswordLength);
                                setMaxLenth((EditText) dialogView
                                                .findViewById(R.id.ic_settings_cnew_password),
                                        maxPasswordLength);
                                Button doneButton = dialogView
                                        .findViewById(
                                                R.id.ic_done);
                                doneButton.setOnClickListener(
                                        view -> {
                                            // The entries are read into the page fields, not into
                                            // locals, because saveNewPassword later reads
                                            // confirmPassword when the camera replies.
                                            newPassword = ((EditText) dialogView
                                                    .findViewById(
                                                            R.id.ic_settings_new_password))
                                                    .getText()
                                                    .toString();
                                            confirmPassword = ((EditText) dialogView
                                                    .findViewById(
                                                            R.id.ic_settings_cnew_password))
                                                    .getText()
                                                    .toString();
                                            // The checks run in order: missing text, then
                                            // mismatch, then empty, then too short. Only an entry
                                            // passing all four is sent.
                                            if (newPassword == null
                                                    || confirmPassword == null) {
                                                ((TextView) dialogView
                                                        .findViewById(R.id.ic_settings_password_error))
                                                        .setText(
                                                                R.string.sp_add_plug_no_password);
                                                dialogView
                                                        .findViewById(R.id.ic_settings_password_error)
                                                        .setVisibility(View.VISIBLE);
                                            } else {
                                                // Different entries show the incorrect-password
                                                // message and keep the dialog open.
                                                if (newPassword.equals(
                                                        confirmPassword)) {
                                                    // Equal but empty entries get the no-password
                                                    // message, and the return keeps the dialog open.
                                                    if (newPassword.length() < 1
                                                            || confirmPassword.length() < 1) {
                                                        ((TextView) dialogView
                                                                        .findViewById(R.id.ic_settings_password_error))
                                                                .setText(
                                                                        R.string.sp_add_plug_no_password);
                                                        dialogView
                                                                .findViewById(R.id.ic_settings_password_error)
                                                                .setVisibility(
                                                                        View.VISIBLE);
                                                        return;
                                                    }
                                                    if (newPassword != null
                                                            && confirmPassword != null) {
                                                        // For example, "abc1234" (7 characters) shows the
                                                        // length error, while "abc12345" (8) is sent. The
                                                        // limit is fixed at 8 whatever maxPasswordLength is.
                                                        if (newPassword.length() < 8) {
                                                            ((TextView) dialogView
                                                                    .findViewById(
                                                                            R.id.ic_settings_password_error))
                                                                    .setText(
                                                                            R.string.m_err_password_len);
                                                            dialogView
                                                                    .findViewById(
                                                                            R.id.ic_settings_password_error)
                                                                    .setVisibility(
                                                                            View.VISIBLE);
                                                        } else {
                                                            // Only this path sends the request. Custom id 4
                                                            // routes an accepted reply to saveNewPassword and then
                                                            // to a disconnect.
                                                            passwordSetting.setPassword(
                                                                    confirmPassword);
                                                            showWaitingById(
                                                                    1);
                                                            tryCustomCgi(
                                                                    "set",
                                                                    passwordSetting,
                                                                    4);
                                                            // The dialog closes right after sending, before the
                                                            // camera answers. The result is applied later in
                                                            // onResponse.
                                                            dialog.cancel();
                                                        }
                                                    }
                                                } else {
                                                    ((TextView) dialogView
                                                            .findViewById(R.id.ic_settings_password_error))
                                                            .setText(
                                                                    R.string.m_incorrect_password);
                                                    dialogView
                                                            .findViewById(R.id.ic_settings_password_error)
                                                            .setVisibility(View.VISIBLE);
                                                }
                                            }
                                        });
                                Button cancelButton = dialogView
                                        .findViewById(
                                                R.id.ic_cancel);
                                cancelButton.setOnClickListener(
                                        v -> passwordDialog.cancel());

                                ImageButton showPasswordButton = dialogView
                                        .findViewById(
                                                R.id.ic_settings_dialog_show_pw_button);
                                // Each press flips between showing plain text and masking, and
                                // swaps the icon to match.
                                showPasswordButton.setOnClickListener(
                                        v -> {
                                            passwordVisible = !passwordVisible;
                                            // Inside this lambda, these local EditText names hide
                                            // the String fields of the same names, so the fields
                                            // are not changed by toggling.
                                            EditText newPassword = dialogView
                                                    .findViewById(
                                                            R.id.ic_settings_new_password);
                                            EditText confirmPassword = dialogView
                                                    .findViewById(
                                                            R.id.ic_settings_cnew_password);
                                            if (passwordVisible) {
                                                showPasswordButton
                                                        .setImageResource(
                                                                R.drawable.m_on);
                                                newPassword.setTransformationMethod(
                                                        HideReturnsTransformationMethod.getInstance());
                                                confirmPassword.setTransformationMethod(
                                                        HideReturnsTransformationMethod.getInstance());
                                            } else {
                                                showPasswordButton
                                                        .setImageResource(
                                                                R.drawable.m_off);
                                                newPassword.setTransformationMethod(
                                                        PasswordTransformationMethod.getInstance());
                                                confirmPassword.setTransformationMethod(
                                                        PasswordTransformationMethod.getInstance());
                                            }
                                            // Changing the transformation method can move the
                                            // cursor, so each field's cursor is set back to the
                                            // end of its text.
                                            String pwd = newPassword
                                                    .getText()
                                                    .toString();
                                            if (pwd != null) {
                                                newPassword.setSelection(
                                                        pwd.length());
                                            }
                                            String cpwd = confirmPassword
                                                    .getText()
                                                    .toString();
                                            if (cpwd != null) {
                                                confirmPassword.setSelection(
                                                        cpwd.length());
                                            }
                                        });
                            }
                        });
                passwordDialog.show();
                break;
            case R.id.ic_layout_sound:
                // The numbers are page indexes for setNextPageAction: 4 push sound, 3 push, 5 advanced.
                MyFrameLayout.setNextPageAction(getContext(), 4);
                break;
            case R.id.ic_layout_push:
                MyFrameLayout.setNextPageAction(getContext(), 3);
                break;
            case R.id.ic_layout_advance:
                MyFrameLayout.setNextPageAction(getContext(), 5);
                break;
        }
    }

    @Override
    public void setCurrentPage() {
        // Enables the back button that onCancel disables on leaving.
        mainFrame.leftButton.setEnabled(true);
        // The page index is looked up by the class's simple name, so renaming the class changes
        // the lookup key.
        AppState.currentPage = (getPageIndex(
                IpcamSetting.class.getSimpleName()));
    }

    @Override
    public void setBtnStyle(int pageStyle) {
        Log.e(TAG, "setBtnStyle");
        // The left button shows the back image and the right shows the refresh image. The last
        // argument is false for the left button and true for the right.
        setButtonState(mainFrame.leftButton,
                R.drawable.m_back, View.VISIBLE, false);
        setButtonState(mainFrame.rightButton,
                R.drawable.m_top_refresh, View.VISIBLE, true);
    }

    @Override
    public void setTitle() {
        Log.e(TAG, "setTitle");
        // The shared title bar shows this page's title string each time the page sets its title.
        mainFrame.titleText.setText(
                R.string.sp_title_plugsettings);
    }
}
