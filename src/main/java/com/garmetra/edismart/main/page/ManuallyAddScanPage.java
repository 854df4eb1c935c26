/*
 * Handles the text of a scanned QR code as device credentials. Text containing braces is parsed as
 * JSON directly; any other text goes through DatabaseManager.decryptQrString and is parsed only if
 * the result has braces. A plain JSON code for a new device starts a cloud connection with the
 * scanned fields, while an encrypted code for a new device must carry a timestamp less than 24
 * hours old and is then saved to the database. Already-added devices, bad formats and expired
 * codes end with the back broadcast, which every show method also sends after its toast. The
 * getters read scanData, so they need a successful scan first.
 */
package com.garmetra.edismart.main.page;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.callback.ImageCallback;
import app.device2.CameraDevice;
import app.device2.CredentialDevice;
import app.net.json.DeviceCredentials;
import app.net.json.DeviceConfig;
import app.net.json.DeviceInfo;
import app.net.json.JsonCodec;

import com.garmetra.edismart.R;
import com.garmetra.edismart.common.db.DatabaseManager;
import com.garmetra.edismart.common.db.DeviceData;
import com.garmetra.sdk.LifeManager;
import com.ns.greg.library.barcodecodec.capture.CaptureView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class ManuallyAddScanPage extends CaptureView implements ImageCallback {

    private DeviceInfo tunnel;
    /**
     * Last parsed credentials; cleared before each encrypted decode, so a decode without braces
     * leaves nothing from an earlier scan.
     */
    private DeviceCredentials scanData;


    public ManuallyAddScanPage(Context context) {
        this(context, null);
    }
    public ManuallyAddScanPage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public ManuallyAddScanPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Decoded text arrives on this object through onImageReady.
        setAnalysisListener(this);
    }

    @Override
    protected int getBoundStyle() {
        return 0;
    }

    @Override
    protected int getBoundColor() {
        return getResources().getColor(R.color.colorAccent);
    }


    // --------------------------------------------------------------------------------------------
    @Override
    public void onImageReady(String text, Bitmap bitmap) {
        handleScanResult(text);
    }
    private void handleScanResult(String scanResult) {
        if (scanResult == null || scanResult.length() < 1) {
            showFormatError();
            return;
        }
        // Braces in the raw text pick the path: present means plain JSON, absent means an
        // encrypted string.
        if (scanResult.contains("{") && scanResult.contains("}")) {
            if (scanData != null) {
                scanData = null;
            }
            scanData = (DeviceCredentials) JsonCodec.parseObject(scanResult, DeviceCredentials.class);

        } else {
            // Encrypted QR content
            scanData = null;
            // The decrypted text still needs braces; without them scanData stays null and the
            // format error follows.
            String strDecrypt = DatabaseManager.getInstance().decryptQrString(scanResult);
            if (strDecrypt.contains("{") && strDecrypt.contains("}")) {
                if (scanData != null) {
                    scanData = null;
                }
                scanData = (DeviceCredentials) JsonCodec.parseObject(strDecrypt, DeviceCredentials.class);
            }
        }
        if (scanData != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Long _time = null;
            Long now_time = null;
            // The raw text's braces pick the branch again, so plain JSON codes skip the timestamp
            // check.
            if (scanResult.contains("{") && scanResult.contains("}")) {
                if (isAlreadyAdded(scanData)) {
                    postToast(getResources().getString(R.string.m_already_add));
                    sendBackBroadcast();
                    return ;
                } else {
                    // A new plain-JSON device is connected with the fixed vendor string and the
                    // cloud IP from LifeManager; it is not saved here.
                    connectDevice("GARMETRA", LifeManager.getInstance().LIFE_CLOUD_IP);
                }
            } else {
                // An encrypted code for a known device goes back without a toast.
                if (isAlreadyAdded(scanData)) {
                    sendBackBroadcast();
                    return ;
                }

                try {
                    // The scanned timestamp is parsed in the device's default time zone; the
                    // formatter switches to GMT only afterwards, for the current time.
                    _time = (sdf.parse(scanData.timestamp)).getTime();
                    sdf.setTimeZone(TimeZone.getTimeZone("gmt"));      //設定 formater 的時區為 gmt
                    // Formatting and then parsing the current time in GMT yields the current
                    // instant cut to whole seconds.
                    now_time = (sdf.parse(sdf.format(System.currentTimeMillis()))).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Accepts codes less than 86,400,000 ms (24 hours) old: one made 25 hours earlier
                // differs by 90,000,000 ms and is rejected. A parse failure leaves a null time and
                // also leads to the timestamp error.
                if (_time != null && now_time != null && now_time - _time < 86400000L) {
                    addAndFinish(scanData);
                } else {
                    showTimestampError();
                }
            }
        } else {
            showFormatError();
        }
    }


    /**
     * Walks every stored device; an exact DUID match or a case-insensitive MAC match counts as
     * already added.
     */
    private Boolean isAlreadyAdded(DeviceCredentials scanData) {
        String duid = scanData.devId;
        List<DeviceData> list = DatabaseManager.getInstance().getAllDevices();
        for(int i=0,size=list.size();i<size;i++)
        {
            DeviceData data = (DeviceData) list.get(i);
            // saveDevice keeps an id that is not 64 characters as the MAC plus a random number,
            // so the MAC (the table's own key) finds such a device too.
            if(data.getDuid().equals(duid) || data.getMac().equalsIgnoreCase(scanData.macAddress))
                return true;
        }
        return false;
    }


    /**
     * Upper-cases the scanned id, while getDeviceName returns it unchanged.
     */
    public String getDUID() {
        return scanData.devId.toUpperCase();
    }
    public String getMacAddr() {
        return scanData.macAddress;
    }
    public String getUsername() {
        return scanData.username;
    }
    public String getPassword() {
        return scanData.password;
    }
    public String getDeviceName() {
        return scanData.devId;
    }
    public String getDeviceModelName() {
        return scanData.model;
    }

    public void setTunnel(DeviceInfo data) {
        tunnel = null;
        tunnel = data;
    }
    public DeviceInfo getTunnel() {
        return tunnel;
    }

    public void showConnectFailed() {
        postToast(getResources().getString(R.string.m_unable_connect));
        sendBackBroadcast();
    }
    public void showIncorrectPassword() {
        postToast(getResources().getString(R.string.m_incorrect_password));
        sendBackBroadcast();
    }
    public void showLoginFailed() {
        postToast(getResources().getString(R.string.m_incorrect_login));
        sendBackBroadcast();
    }
    public void showModelUnsupported() {
        postToast(getResources().getString(R.string.m_model_not_support));
        sendBackBroadcast();
    }
    public void showFormatError() {
        postToast(getResources().getString(R.string.ic_err_fromat));
        sendBackBroadcast();
    }
    public void showTimestampError() {
        postToast(getResources().getString(R.string.ic_err_time_stamp));
        sendBackBroadcast();
    }

    private void postToast(String str) {
        post(() -> showToast(str));
    }
    private void showToast(String str) {
        Toast aToast = Toast.makeText(getContext(), str, Toast.LENGTH_SHORT);
        aToast.setGravity(Gravity.CENTER, 0, 0);
        aToast.show();
    }


    @Override
    public void onDone() {
    }


    // ------------------------------------------------------------------------
    public void connectDevice(String strVendor, String strCloudIP) {
        LifeManager.getInstance().connect(new CameraDevice(getDUID(), strVendor, strCloudIP, getMacAddr(), getUsername(), getPassword(), 5).toJson());
    }
    /**
     * Builds a get request with an empty DeviceConfig for this device and passes it to
     * LifeManager.login together with the given user, password and CGI.
     */
    public void loginDevice(String strVendor, String strUser, String strPassword, String strCGI) {
        DeviceConfig m_data = new DeviceConfig();
        String strJSON = JsonCodec.toRequestJson(strVendor, getDUID(), getMacAddr(), "get", m_data);
        LifeManager.getInstance().login(new CredentialDevice(getDUID(), strUser, strPassword, strCGI).toJson(), strJSON);
    }
    /**
     * Local back-action broadcast sent on every exit path of a scan, including success through
     * addAndFinish.
     */
    private void sendBackBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.garmetra.edilife.addfragment.callback.action.back");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }


    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------
    private void addAndFinish(DeviceCredentials data) {
        saveDevice(data);
        sendBackBroadcast();
    }

    /**
     * A 64-character id is kept; any other id becomes the MAC followed by a random number from 1
     * to 1,000,000, e.g. MAC 001122AABBCC and draw 42 give 001122AABBCC42. A model starting with
     * SP sets device type 2; other models keep DeviceData's default type.
     */
    public void saveDevice(DeviceCredentials data) {
        DeviceData newDB = new DeviceData();
        if(data.devId.length() == 64) {
            newDB.setDuid(data.devId);
        } else {
            newDB.setDuid(data.macAddress + ((int) (Math.random() * 1000000 + 1)) + "");
        }
        newDB.setMac(data.macAddress);
        String model = data.model;
        if(model.indexOf("SP") == 0) {
            newDB.setDeviceType(2);
        }
        newDB.setModel(model);
        newDB.setName(data.deviceName);
        newDB.setUsername(data.username);
        newDB.setPassword(data.password);
        DatabaseManager.getInstance().addDevice(newDB);
    }

}
