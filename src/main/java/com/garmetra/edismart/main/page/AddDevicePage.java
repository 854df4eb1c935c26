/*
 * Shows the add-device choices and a list of nearby setup Wi-Fi networks, and reports the user's
 * pick through a local "next" broadcast instead of navigating itself. Each choice writes a code
 * into the AtomicInteger passed to the constructor and then sends that broadcast, so whoever holds
 * the same integer reads the code to decide where to go. updateWifiItems builds one tagged row per
 * scan result, and the getSelected methods later read the row at selectedIndex from the list that
 * the current code selects. startWifiScan, which may first show a GPS prompt, fills the data that
 * updateWifiItems lists. saveDevice writes the chosen device into the local database, using the
 * protocol version held in loginData.
 */
package com.garmetra.edismart.main.page;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import broadcast.ActionBroadcaster;
import app.data.AppLog;
import app.net.json.DeviceData;
import app.wifi.WifiUtils;

import com.garmetra.edismart.R;
import com.garmetra.edismart.common.db.DatabaseManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AddDevicePage extends FrameLayout {

    /**
     * Shared with the constructor's caller, which sees every write here. This class writes 0, 2
     * and 4; the getters also treat 1 as meaning a row of the search list.
     */
    private AtomicInteger selectType;
    private WifiManager wifiManager;

    private LinearLayout wifiItemsLayout;
    private LinearLayout searchItemsLayout;
    /**
     * Position of the chosen row. It is meaningful only for the list it was picked from, because
     * the getters index whichever list selectType currently selects.
     */
    private int selectedIndex;
    private LinearLayout manualLayout;
    private LinearLayout inputMacLayout;
    /**
     * Filled by setLoginData; saveDevice reads its protocol version when it builds the database
     * record.
     */
    private DeviceData loginData = null;

    public AddDevicePage(Context context, AtomicInteger type) {
        super(context);
        selectType = type;

        // Attaching to this view (true) makes the findViewById calls below search the inflated
        // layout.
        LayoutInflater.from(context).inflate(R.layout.m_add_device_page, this, true);
        wifiItemsLayout = (LinearLayout)findViewById(R.id.m_add_dev_lay_wifi_item);
        searchItemsLayout = (LinearLayout)findViewById(R.id.m_add_dev_lay_search_item);

        manualLayout = (LinearLayout)findViewById(R.id.m_add_dev_lay_manually);
        manualLayout.setOnClickListener(view -> {
            onManualClick(view);
        });

        inputMacLayout = (LinearLayout)findViewById(R.id.m_add_dev_lay_input_mac_digit);
        inputMacLayout.setOnClickListener(view -> {
            onInputMacClick(view);
        });

        // The Wi-Fi list starts hidden; updateWifiItems shows it once it holds rows.
        wifiItemsLayout.setVisibility(GONE);
    }

    private void onManualClick(View v)
    {
        checkCameraAndNext();
    }

    private void onInputMacClick(View v)
    {
        // 0 sends the receiver to the MAC entry page, whichever path was chosen before.
        selectType.set(0);
        goNextPage();
    }

    private void selectWifiItem(View view)
    {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        selectedIndex = viewHolder.index;
        // The row's index equals its child position, because updateWifiItems numbers rows in the
        // order it adds them, so getChildAt(selectedIndex) finds the same row again.
        selectType.set(2);

        Intent intent = new Intent();
        intent.setAction("com.garmetra.edilife.addfragment.callback.action.next");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    public void checkCameraAndNext()
    {
        // Without camera permission, no type is written and no "next" is sent. The broadcast only
        // asks the host for the permission, and this call does not continue afterwards.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            ActionBroadcaster.create("request.camera.permission").send(getContext());
        }
        else
        {
            selectType.set(4);
            Intent intent = new Intent();
            intent.setAction("com.garmetra.edilife.addfragment.callback.action.next");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    private void goNextPage()
    {
        Intent intent = new Intent();
        intent.setAction("com.garmetra.edilife.addfragment.callback.action.next");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    public class ViewHolder
    {
        public ImageView icon;
        public TextView nameText;
        public ImageView addedIcon;
        public int index = 0;
        public String mac = null;
        public String ip = null;
        public int webPort = 0;
        public String duid = null;
    }

    public String  getSelectedSSID()
    {
        // Reads only the Wi-Fi list, so it gives the right row only after a Wi-Fi row was picked
        // (type 2).
        LinearLayout subLayout = (LinearLayout)wifiItemsLayout.getChildAt(selectedIndex);
        AddDevicePage.ViewHolder viewHolder = (AddDevicePage.ViewHolder)subLayout.getTag();

        return viewHolder.nameText.getText().toString();
    }

    public String getSelectedDUID()
    {
        ViewHolder viewHolder = null;
        // Type 1 reads the search list and type 2 the Wi-Fi list. Wi-Fi rows are built without a
        // duid, so for them this returns null.
        if (selectType.get() == 1)
        {
            LinearLayout subLayout = (LinearLayout)searchItemsLayout.getChildAt(selectedIndex);
            viewHolder = (AddDevicePage.ViewHolder)subLayout.getTag();
        }
        else if (selectType.get() == 2)
        {
            LinearLayout subLayout = (LinearLayout)wifiItemsLayout.getChildAt(selectedIndex);
            viewHolder = (AddDevicePage.ViewHolder)subLayout.getTag();
        }

        return viewHolder.duid;
    }

    public String getSelectedMac()
    {
        ViewHolder viewHolder = null;
        if (selectType.get() == 1)
        {
            LinearLayout subLayout = (LinearLayout)searchItemsLayout.getChildAt(selectedIndex);
            viewHolder = (AddDevicePage.ViewHolder)subLayout.getTag();
        }
        else if (selectType.get() == 2)
        {
            LinearLayout subLayout = (LinearLayout)wifiItemsLayout.getChildAt(selectedIndex);
            viewHolder = (AddDevicePage.ViewHolder)subLayout.getTag();
        }

        return viewHolder.mac;
    }

    public String getSelectedIP()
    {
        // Reads the search list whatever the type. Wi-Fi rows are built with ip null and webPort
        // 0.
        LinearLayout subLayout = (LinearLayout)searchItemsLayout.getChildAt(selectedIndex);
        AddDevicePage.ViewHolder viewHolder = (AddDevicePage.ViewHolder)subLayout.getTag();

        return viewHolder.ip;
    }

    public int getSelectedWebPort()
    {
        LinearLayout subLayout = (LinearLayout)searchItemsLayout.getChildAt(selectedIndex);
        AddDevicePage.ViewHolder viewHolder = (AddDevicePage.ViewHolder)subLayout.getTag();

        return viewHolder.webPort;
    }

    // Returns -1 if GPS is disabled, 1 if a scan was started, 2 otherwise.
    public int startWifiScan()
    {
        // The GPS check runs only on API 23 and later. When GPS is off, checkGpsEnabled has
        // already shown its dialog and no scan is tried.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGpsEnabled())
		    return -1;

        boolean isScan = true;
        // Fetched once from the application context and then reused by later scans.
        if (wifiManager == null)
            wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // With no WifiManager, or with Wi-Fi switched off, the method skips the scan and returns
        // 2.
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            isScan = wifiManager.startScan();
            // from Android Pie (API 28), a false result from startScan() is treated as a started scan
            if (!isScan && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                isScan = true;
            }

            if (isScan)
                return 1;

        }

        return 2;
    }

    private boolean checkGpsEnabled() {
        LocationManager service = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // The dialog cannot be dismissed with Back or an outside tap. Yes broadcasts a request to
        // open the GPS settings, and No cancels the dialog.
        if (!enabled)
        {
            final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
            builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                    .setCancelable(false)
                    .setPositiveButton(R.string.m_yes, (dialog, id) -> openGpsSettings(dialog, id))
                    .setNegativeButton(R.string.m_no, (dialog, id) -> cancelDialog(dialog, id));
            final android.app.AlertDialog alert = builder.create();
            alert.show();

            return false;
        }

        return true;
    }

    private void openGpsSettings(final DialogInterface dialog, final int id) {
        Intent intent = new Intent();
        intent.setAction("com.garmetra.edilife.mainframe.callback.action.opengps");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private static void cancelDialog(final DialogInterface dialog, final int id) {
        dialog.cancel();
    }

    public boolean updateWifiItems()
    {
        // Views must be rebuilt on the main thread. From any other thread the list is left as it
        // was, and the caller gets false as though nothing was found.
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            Log.w("Warning", "updateWiFiItems must run on main thread");
            return false;
        }

        boolean bNew = false;

        int nIdx = 0;
        // Cleared before rebuilding so that repeated scans do not duplicate rows. A selectedIndex
        // kept from before may now point at a different network.
        wifiItemsLayout.removeAllViews();

        List<ScanResult> list = WifiUtils.getSetupNetworks(getContext());
        AppLog.log("updateWiFiItems size=" + list.size());
        if (list.size() > 0)
        {
            for (int i = 0; i < list.size(); i += 1)
            {
                ScanResult wifi = list.get(i);

                LinearLayout layWiFiItem = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.m_add_device_page_lst_item, null);
                layWiFiItem.setOnClickListener(view -> {
                    onWifiItemClick(view);
                });
                AddDevicePage.ViewHolder viewHolder = new AddDevicePage.ViewHolder();
                viewHolder.icon = (ImageView)layWiFiItem.findViewById(R.id.m_add_dev_search_icon_devcice);
                viewHolder.nameText = (TextView)layWiFiItem.findViewById(R.id.m_add_dev_search_txt_name);
                viewHolder.addedIcon = (ImageView)layWiFiItem.findViewById(R.id.m_add_dev_search_icon_added);
                // Only SSIDs of kind 2 get the plug icon; every other row keeps the icon from the
                // item layout.
                if (WifiUtils.getSsidKind(wifi.SSID) == 2)
                {
                    viewHolder.icon.setImageResource(R.drawable.m_sicon_plug);
                }

                viewHolder.nameText.setText(wifi.SSID);

                viewHolder.addedIcon.setVisibility(View.GONE);
                viewHolder.index = nIdx++;
                // The BSSID serves as the mac. duid is never set here, so it stays null, and
                // webPort stays 0.
                viewHolder.mac = wifi.BSSID;
                viewHolder.ip = null;
                layWiFiItem.setTag(viewHolder);

                wifiItemsLayout.addView(layWiFiItem);
                bNew = true;
            }
        }

        // The list is shown only if at least one row was added. An empty scan hides it and returns
        // false.
        wifiItemsLayout.setVisibility(bNew ? VISIBLE : GONE);
        return bNew;
    }

    private void onWifiItemClick(View view)
    {
        selectWifiItem(view);
    }

    public void saveDevice(DeviceData devData, String strUID, String strUsername, String strPassword)
    {
        com.garmetra.edismart.common.db.DeviceData newDB = new com.garmetra.edismart.common.db.DeviceData();
        int nDevType = 0;
        // A model that starts with "SP" gives device type 2, and any other model gives 0. For
        // example, "SPX" gives 2, while "XSP" gives 0 because indexOf returns 1.
        if (devData.basic.model.indexOf("SP") == 0)
            nDevType = 2;

        int nProtocolVer = 0;
        // Any failure, including loginData being null or a version that is not numeric, leaves the
        // version at 0 and is only logged.
        try
        {
            nProtocolVer = Integer.parseInt(loginData.basic.protocolVersion);
        }
        catch (Exception e)
        {
            Log.e("Add Device", "Get protocol version error");
        }
        // Example: a version of 40000 with a 16-character UID falls through to the generated duid.
        if (nProtocolVer == 50000 || strUID.length() == 64)
        {
            // keep the given UID; otherwise one is generated from the MAC address
            newDB.setDuid(strUID);
        }
        else
        {
            // The random suffix is an int from 1 to 1000000 appended to the MAC, for example the
            // MAC followed by 42. Adding the same device again therefore produces a different
            // duid.
            newDB.setDuid(devData.basic.mac + (int) (Math.random() * 1000000 + 1));
        }

        newDB.setMac(devData.basic.mac);
        newDB.setPnv(devData.basic.cloudEnable);
        newDB.setModel(devData.basic.model);
        newDB.setCloudSchedule(devData.properties.supportCloudSchedule);
        newDB.setDeviceType(nDevType);
        newDB.setName(devData.basic.name);
        newDB.setUsername(strUsername);
        newDB.setPassword(strPassword);

        DatabaseManager.getInstance().addDevice(newDB);
    }

    public void setLoginData(DeviceData data)
    {
        loginData = null;
        loginData = data;
    }

    public DeviceData getLoginData()
    {
        return loginData;
    }

    public void showUnableToConnect()
    {
        postToast(getResources().getString(R.string.m_unable_connect));
    }

    private void postToast(final String str)
    {
        // View.post runs the toast on the UI thread, so showUnableToConnect can be called from a
        // background thread.
        post(() -> {
            showToast(str);
        });
    }

    private void showToast(String str)
    {
        Toast aToast = Toast.makeText(getContext(), str, Toast.LENGTH_SHORT);
        aToast.setGravity(Gravity.CENTER, 0, 0);
        aToast.show();
    }
}
