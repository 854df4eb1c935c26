/*
 * Shows the account's smart plugs and gateways as a list of cards, tracks each one's connection
 * state, and polls each device through the LifeManager SDK. A cloud DeviceListRequest fills the
 * database through updateDevices, which folds sensors into their index-99 gateway. updateStatusMap
 * then copies the stored rows into devices and gives each DUID a DeviceStatusEntry in statusMap. A
 * shared 2-second Timer runs RefreshTimerTask, which connects idle devices whose nextUpdateTime
 * has passed. onDeviceEvent routes each SDK result to a handler chosen by the entry's job value,
 * and the handlers update the entry and redraw its row through notifyItemAt. onResume must run
 * before the timer or push methods, because it creates pushClient and starts the timer.
 */
package com.garmetra.edismart.main.page;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.net.json.DateTimeConfig;
import app.net.json.DeviceFeatures;
import app.net.json.DeviceInfo;
import app.net.json.DeviceStatus;
import plug.DeviceStatusEntry;
import app.net.json.FeatureResponse;
import app.net.json.JsonCodec;
import app.net.json.LocationList;
import app.net.json.UpgradeInfo;
import app.config.UpgradeConfig;

import com.garmetra.edismart.CloudApi;
import com.garmetra.edismart.MainActivity;
import com.garmetra.edismart.MainApplication;
import com.garmetra.edismart.R;
import com.garmetra.edismart.common.db.DatabaseManager;
import com.garmetra.edismart.common.db.DeviceData;
import com.garmetra.sdk.LifeManager;
import com.google.gson.reflect.TypeToken;

import api.model.DeviceListRequest;
import api.model.DeviceListResponse;
import api.model.HubDeviceInfo;

import app.cloud.CloudClient;
import app.cloud.CloudEvent;

import app.device2.CameraDevice;
import app.device2.CredentialDevice;
import app.device2.CustomDevice;
import app.device2.Device;

import app.util2.EncodingHelper;
import app.util2.JsonUtil;

import app.gateway.GatewayHandlerThread;
import app.protocol.DeviceStateReport;
import app.wifi.SnapshotStore;
import app.wifi.WifiUtils;
import app.secureprefs.SecurePrefs;
import app.data.AppLog;
import app.recycler.ListUtils;
import schedule.callback.ResponseCallback;
import request.RequestStatus;
import broadcast.ActionBroadcaster;
import badge.EventBadge;
import schedule.client.ScheduleClient;
import dialog.AlarmDialog;
import dialog.UpdateDialog;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Location_DevListPage extends FrameLayout {

    /**
     * Shared by every instance of the page and guarded by the Timer.class lock in onResume,
     * onPause and restartTimer. A null value means polling is stopped, and RefreshTimerTask checks
     * it to skip a tick that fires after a cancel.
     */
    private static Timer refreshTimer;
    /**
     * Read when computing refreshDelay and in finishLogin. While it is false, refreshDelay is
     * 20000 ms and finishLogin never drops RELAY tunnels.
     */
    private static boolean fastRefresh = false;
    /**
     * Set again by each constructor and cleared by the first device-list response. Only that first
     * response may open the user fragment when the request fails and the database holds no
     * devices.
     */
    private static boolean firstLaunch = true;

    /**
     * Fixed when the page is built: 20000 ms while fastRefresh is false, 60000 ms when it is true.
     * It is the gap to the next poll after an idle event and after each connect the timer starts.
     */
    private final long refreshDelay =
            fastRefresh ? 60000 : 20000;

    /**
     * Maps DUID to the live connection state of a device. updateStatusMap adds missing entries and
     * keeps the existing ones, so a device's login, alarm and busy state survive a reload of the
     * list.
     */
    private final Hashtable<String, DeviceStatusEntry> statusMap = new Hashtable<>();

    private RecyclerView listView;
    private DeviceAdapter adapter;
    private LinearLayout locationLayout;
    private TextView locationText;

    /**
     * Location whose devices are shown; null shows every device. onBindViewHolder compares it with
     * each row's location id.
     */
    private LocationList.Location location;

    /**
     * Row opened by onItemClick; -1 means none. onResume resets it, and getSelectedDevUID reads
     * it.
     */
    private int selectedIndex = -1;

    /**
     * Created on the first onResume and kept afterwards. refreshDatabase, initStatus and
     * retryRegister use it without a null check, so those calls depend on onResume having run.
     */
    private CloudClient pushClient = null;

    /**
     * True while the phone reports a connected SSID. In that case onResume skips the cloud query
     * and RefreshTimerTask returns without polling.
     */
    private boolean   connectedToWifi = false;
    private boolean networkAvailable = false;


    /**
     * The page's working copy of the device rows. Its positions are passed to notifyItemAt as
     * adapter positions, so its order must match the adapter's items. Writers hold its monitor.
     */
    private final List<DeviceData> devices = new ArrayList<>();
    /**
     * Allows only one device-list request in flight. queryDevices sets it with compareAndSet and
     * onDeviceListResponse clears it, so a call made while a request is pending is dropped, not
     * queued.
     */
    private AtomicBoolean querying = new AtomicBoolean();

    /**
     * Counts resends of the default cloud schedule. deleteDevice resets it to 0, and both schedule
     * methods stop once it reaches 3.
     */
    private int retryCount = 0;

    public Location_DevListPage(@NonNull Context context) {
        super(context);

        // Resets the shared flag, so each newly built page treats its first device-list response
        // as the first launch.
        firstLaunch = true;
        location = null;
        LayoutInflater.from(context).inflate(R.layout.m_location_dev_list_page, this, true);
        listView = findViewById(R.id.m_location_dev_list_page_lst_view);
        locationLayout = findViewById(R.id.m_location_dev_list_page_lay_location);
        locationText = findViewById(R.id.m_location_dev_list_page_txt_location);

        // Rows change height because hidden locations collapse to zero size, so a fixed size is
        // not set.
        listView.setHasFixedSize(false);
        listView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new DeviceAdapter();
        listView.setAdapter(adapter);
        listView.setItemAnimator(new DefaultItemAnimator());

        // touchCallback turns off long-press drag and swipe, so this helper only moves rows when a
        // drag is started from code.
        ItemTouchHelper swipeHelper = new ItemTouchHelper( touchCallback );
        swipeHelper.attachToRecyclerView( listView );
    }

    /**
     * Takes the devices lock for a single add, so a caller that needs the whole list to change at
     * once must hold the lock itself, as updateStatusMap does.
     */
    private void addToList(@NonNull DeviceData data) {
        synchronized (devices) {
            devices.add(data);
        }
    }

    /**
     * Adds in order with one lock per element. A reader outside the lock could see a half-filled
     * list between two adds.
     */
    private void addAllToList(@NonNull List<DeviceData> list) {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            addToList(list.get(i));
        }
    }

    /**
     * Empties the working list under its own lock. replaceDevices runs it first, which is why
     * readers must hold the lock to avoid seeing the list empty.
     */
    private void clearList() {
        synchronized (devices) {
            devices.clear();
        }
    }

    /**
     * Runs when the page becomes visible again. It redraws the location header, creates pushClient
     * on first use, samples Wi-Fi and network state, starts a cloud query when possible, restarts
     * the 2-second refresh timer, and clears every busy flag and job.
     */
    public void onResume() {

        selectedIndex = -1;

        if (location == null) {
            locationLayout.setVisibility(GONE);
        } else {
            locationText.setText(location.getLocationName());
            locationLayout.setVisibility(VISIBLE);
        }

        if (pushClient == null) {
            pushClient = new CloudClient(MainActivity.getInstance());
            // Push results come back through onEpnsCallback to handleEpnsResult, which updates
            // pushPending flags and retries failed registrations.
            pushClient.setListener(event -> this.onEpnsCallback(event));
        }

        // A non-null SSID counts as being on the device's own Wi-Fi. That blocks both the cloud
        // query below and the timer's polling.
        connectedToWifi = (null != WifiUtils.getConnectedSsid(getContext()));

        networkAvailable = WifiUtils.isNetworkConnected(getContext());

        AppLog.log("device list onResume m_bConnected2DevWiFi=" + connectedToWifi + ",m_bNetworkAvailable=" + networkAvailable +
                ",atomicQuerying=" + querying.get());

        // The device list is fetched only with a working network and no device Wi-Fi. Otherwise
        // the page keeps the rows it already has.
        if (!connectedToWifi && networkAvailable) {
            queryDevices(0);
        }

        // Stops any running timer before making a new one, so only one timer exists. The first
        // tick runs at once and later ticks follow every 2000 ms.
        synchronized (Timer.class) {
            stopTimer();

            if(refreshTimer == null) {
                refreshTimer = new Timer(true);
                refreshTimer.schedule(new RefreshTimerTask(), 0, 2000);
            }
        }
        // A job interrupted while the page was away would keep RefreshTimerTask skipping that
        // device, because the task only polls devices whose job is 0. Clearing it here lets
        // polling resume.
        resetStatusFlags();
    }

    private void onEpnsCallback(@NonNull CloudEvent data) {
        handleEpnsResult(data);
    }

    /**
     * When bDisconnect is false, the next polls are spaced through updateStatusTimeouts. In both
     * cases the shared timer is stopped under the Timer.class lock.
     */
    public void onPause(boolean bDisconnect) {

        AppLog.log("device list  onPause bDisconnect=" + bDisconnect);

        if (!bDisconnect) {
            updateStatusTimeouts();
        }

        synchronized (Timer.class) {
                stopTimer();
        }
    }

    /**
     * Cancels the timer, drops queued tasks and nulls the field, so a later start creates a fresh
     * Timer. onResume, onPause and restartTimer call it while holding the Timer.class lock.
     */
    private void stopTimer() {
        if(refreshTimer != null){
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
    }

    private void queryDevices(long delaytime) {
        // Only the caller that flips querying from false to true sends a request. The flag stays
        // set until onDeviceListResponse finishes.
        if (querying.compareAndSet(false, true)) {
            AppLog.log("Location_DevListPage queryDevices ");
            new CloudApi().send(new DeviceListRequest(CloudApi.getToken()), (json, e) -> onDeviceListResponse(json, e));
        }
    }

    /**
     * Handles the cloud answer. It hides the waiting page, stores the first response's devices
     * through updateDevices, reloads devices from the database, restarts polling on the UI thread
     * and starts push sync. When the request failed with an empty database on the first launch, it
     * asks for the user fragment instead. querying is cleared at the end on every path.
     */
    private void onDeviceListResponse(String json, Exception e) {
        AppLog.log("Location_DevListPage RequestDeviceList length=" + (json == null ? "null" : json.length()) + (e == null ? "null" : e.getMessage()));
        ActionBroadcaster.action("waiting.main.page")
                .extra("waiting.page.visible", View.GONE)
                .send(getContext());

        // Read before it is cleared, so only the first answer after construction can open the user
        // fragment.
        boolean wasFirstLaunch = firstLaunch;
        firstLaunch = false;
        Type collectionType = new TypeToken<List<DeviceListResponse>>(){}.getType();
        if (json != null) {
            List<DeviceListResponse> response = JsonUtil.fromJsonWithStringAdapter(json, collectionType);
            // An empty or unparsed response leaves the database and the list as they were. Only
            // querying is cleared.
            if(response != null && response.size() >= 1) {

                DeviceListResponse data = response.get(0);

                List<HubDeviceInfo> hubDeviceInfoList = data.getDevices();

                updateDevices(hubDeviceInfoList);

                // Reloads from the database instead of using the parsed list, so sensors folded
                // into a gateway by updateDevices do not appear as rows of their own.
                updateStatusMap(DatabaseManager.getInstance().getAllDevices());

                // restartTimer ends in adapter.setItems, so it is posted to the view's thread.
                // Push sync runs on its own thread.
                post(() -> restartTimer());
                startPushSync();
            }
        } else if (e != null) {

            List<DeviceData> dataList = DatabaseManager.getInstance().getAllDevices();

            if(dataList.size() == 0 && wasFirstLaunch) {
                ActionBroadcaster.action("action.show.userFragment").send(getContext());
                AppLog.log("ACTION_SHOW_USER_FRAGMENT---------------------------------->");
            }
        }
        querying.set(false);
    }

    /**
     * initStatus registers push for each row and loads the adapter before polling restarts, so the
     * first tick already sees rows with non-null deviceData.
     */
    private void restartTimer() {
        initStatus();

        synchronized (Timer.class) {
            stopTimer();

            if (refreshTimer == null) {
                refreshTimer = new Timer(true);
                refreshTimer.schedule(new RefreshTimerTask(), 0, 2000);
            } else {
                AppLog.log("m_timerRefresh not null ");
            }
        }
    }

    // removes and returns the entries whose MAC shares the first 12 characters with the gateway's
    private static List<DeviceData> takeSensorsOf(@NonNull DeviceData device, @NonNull List<DeviceData> input) {

        // The gateway was already removed from input by updateDevices, so it cannot match itself.
        List<DeviceData> output = new ArrayList<>();

        if (input.size() > 0) {
            ArrayList<Integer> indices = new ArrayList<>();

            for (int h = 0; h < input.size(); h++) {
                // Compares the first 12 characters of each MAC, so every MAC must be at least 12
                // characters long. Any device type with the same prefix is taken, not only
                // sensors.
                if (input.get(h).getMac().substring(0, 12).equals(device.getMac().substring(0, 12))) {
                    indices.add(h);
                }
            }

            // Removes from the highest index down, so earlier removals do not shift later indices.
            // Example: matches at 0 and 2 remove index 2 and then index 0, which leaves output in
            // reverse list order.
            for (int k = indices.size() - 1; k >= 0; k--) {
                final DeviceData mData = input.remove(indices.get(k).intValue());
                output.add(mData);
            }
        }

        AppLog.log("getSensors end sensor size=" + output.size() + ",remain size=" + input.size());

        return output;
    }

    /**
     * Converts the cloud list, folds each index-99 gateway's same-prefix devices into it, and
     * replaces all stored devices with the result. devices must not be null. It locks
     * MainFragment2.class and then the database list, so other code that uses the same locks waits
     * for the rewrite to finish.
     */
    public static void updateDevices(List<HubDeviceInfo> devices) {
        AppLog.log("updateDevices size=" + (devices == null ?  "null" : devices.size()));
        synchronized (MainFragment2.class) {
            List<DeviceData> dataList = DatabaseManager.getInstance().getAllDevices();

            synchronized (dataList) {

                int size = devices.size();

                List<DeviceData> pendingList = new ArrayList<>();

                for (int i = 0; i < size; i++) {
                    // parseDevice runs for each entry and also reads the stored push sound for
                    // each DUID.
                    pendingList.add(parseDevice(devices.get(i)));
                }

                List<DeviceData> storeList = new ArrayList<>();

                // The loop runs at most as many times as the list had entries at the start, so
                // gateways rotated to the back cannot make it spin forever. A gateway whose index
                // is not 99 goes to the back so that a 99 gateway later in the list can still
                // collect it. Whatever is still in pendingList when the count runs out is not
                // stored. Example: [sensor ix 1, gateway ix 99] with the same MAC prefix takes two
                // passes. The first pass moves the sensor behind the gateway; the second stores
                // the gateway with that one sensor.
                for (int counts = 0, len = pendingList.size(); pendingList.size() > 0 && counts < len; counts++) {

                    // Always takes the head. Each branch below removes it, so the next pass sees a
                    // new head.
                    final DeviceData data = pendingList.get(0);

                    // Type 4 is set for models starting with ws or WS. Every other device is
                    // stored as it is.
                    if (data.getDeviceType() != 4) {
                        pendingList.remove(data);
                        storeList.add(data);
                        continue;
                    }

                    // a gateway with index 99 collects its sensors
                    if (data.getDeviceType() == 4 && data.getIx() == 99) {
                        pendingList.remove(data);
                        storeList.add(data);

                        // The sensors are removed from pendingList, so they are stored inside the
                        // gateway and not as rows of their own.
                        final List<DeviceData> sensors = takeSensorsOf(data, pendingList);
                        data.setCloudSensors(sensors);
                        AppLog.log("DEVICE_TYPE_GATEWAY mac=" + data.getMac() + ",dataList sensor size=" + sensors.size() + ",dataList sensor=" + Arrays.toString(sensors.toArray()));
                        continue;
                    }
                    // any other gateway is moved to the end of the list
                    pendingList.remove(data);
                    // Moving a non-99 gateway to the back uses one pass. If no 99 gateway collects
                    // it before the count runs out, it stays in pendingList and is not stored.
                    pendingList.add(data);
                    AppLog.log("DEVICE_TYPE_GATEWAY move to end data=" + data);
                }

                // Replaces the whole stored set. The returned list is only logged.
                List<DeviceData> storedList = DatabaseManager.getInstance().replaceAllDevices(storeList);

                AppLog.log("dataList2 size=" + storeList.size() + ",dataList2=" + Arrays.toString(storeList.toArray()) + "," +
                        "databaseDataList1 size=" + storedList.size());
            }
        }
    }

    /**
     * Builds a database row from one cloud entry. The model must not be null, because its prefix
     * picks the device type. The username is fixed to admin, and the push sound comes from
     * SecurePrefs under the DUID.
     */
    public static DeviceData parseDevice(HubDeviceInfo data) {

        DeviceData databaseData = new DeviceData();
        databaseData.setMac(data.getMac());
        final String id = data.getDevId();
        databaseData.setDuid(id);
        databaseData.setIx(data.getIndex());
        databaseData.setHubName(data.getHubName());
        // Example: "SP-2101W" gives type 2 and "WS2000" gives type 4. A model such as "Sp1", or
        // one with no matching prefix, leaves the type unset.
        if(data.getModel().startsWith("sp") || data.getModel().startsWith("SP")) {
            databaseData.setDeviceType(2);
        } else if(data.getModel().startsWith("ws") || data.getModel().startsWith("WS")) {
            databaseData.setDeviceType(4);
        }
        databaseData.setModel(data.getModel());
        databaseData.setName(data.getNickname());
        databaseData.setPassword(data.getPassword());
        databaseData.setUsername("admin");

        Context context = MainApplication.getAppContext();

        // The stored int is saved as a string. For a DUID with nothing stored, the value is
        // whatever SecurePrefs returns for a missing key.
        String sound = String.valueOf(SecurePrefs.getEncryptedInt(context, id));

        AppLog.log("id=" + id + ",sound=" + sound);

        databaseData.setPushSound(sound);

        return databaseData;
    }

    /**
     * Every row is redrawn, because onBindViewHolder hides rows whose location differs from the
     * new one.
     */
    public void setLocationData(LocationList.Location data) {
        this.location = data;
        if (data == null) {
            locationLayout.setVisibility(GONE);
        } else {
            locationText.setText(data.getLocationName());
            locationLayout.setVisibility(VISIBLE);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * The intent carries a DeviceStatus JSON under the switch-data key. A missing bundle, a
     * missing DUID or an unlisted device ends the call with no change.
     */
    public void setFWUpgrading(Intent intent) {
        DeviceStatus statusData = getSwitchData(intent);
        if (statusData == null) return;
        if (statusData.getDuid() == null) return;
        int index = indexOfDevice(statusData.getDuid());
        if (index < 0) return;

        // Reads the row by index without the devices lock. The index was found just above.
        DeviceData data = devices.get(index);
        DeviceStatusEntry statusDev = statusMap.get(data.getDuid());
        onFwUpgrading(data, statusDev, index);
    }

    /**
     * Same lookup as setFWUpgrading, but the row goes to the reboot state (statusCode 5), which
     * waits 60 s before the next poll.
     */
    public void setReboot(Intent intent) {
        DeviceStatus statusData = getSwitchData(intent);

        if (statusData == null) return;
        if (statusData.getDuid() == null) return;
        int index = indexOfDevice(statusData.getDuid());
        if (index < 0) return;

        DeviceData data = devices.get(index);
        DeviceStatusEntry statusDev = statusMap.get(data.getDuid());
        onReboot(data, statusDev, index);
    }

    /**
     * Logs the device out, resends the default cloud schedule for SP-2101W_V3 plugs that support
     * it, removes the row, and drops its encrypted prefs. The schedule must be sent before the
     * removal, because setCloudScheduleDefault finds the password through indexOfDevice and
     * returns when the row is gone.
     */
    public void deleteDevice(final String strDUID) {

        AppLog.log("Location_DevListPage delete strDUID=" + strDUID);

        synchronized (devices) {
            DeviceStatusEntry statusDev = statusMap.get(strDUID);
            if (statusDev != null) {
                statusDev.state.loggedIn = false;
                // A logged-out entry due now is polled on the next tick if the row is still there.
                statusDev.state.nextUpdateTime = System.currentTimeMillis();

                // reset the cloud schedule of an SP-2101W_V3 that supports it
                if(statusDev.deviceData != null &&
                        statusDev.deviceData.basic != null &&
                        statusDev.deviceData.basic.model != null &&
                        statusDev.deviceData.basic.model.contains("SP-2101W_V3") &&
                        statusDev.deviceData.properties != null &&
                        statusDev.deviceData.properties.supportCloudSchedule == 1) {
                    // Starts a fresh series of up to three sends for this delete.
                    retryCount = 0;
                    setCloudScheduleDefault(strDUID, statusDev);
                }
            }

            int index = indexOfDevice(strDUID);
            AppLog.log("Location_DevListPage delete index=" + index);
            if (index >= 0) {
                devices.remove(index);
            }
        }

        // Removes every encrypted value stored under the DUID, including the push sound that
        // parseDevice reads.
        SecurePrefs.removeEncryptedKeys(getContext(), strDUID);

    }

    /**
     * Builds the default schedule for one plug. The credential is the Base64 of DUID, admin and
     * password joined by colons, and the MAC comes from the last login data. Nothing is sent when
     * the device is no longer in devices.
     */
    private void setCloudScheduleDefault(final String strDUID, DeviceStatusEntry statusDev) {

        if(retryCount < 3){

            int index = indexOfDevice(strDUID);
            if (index < 0) {
                return;
            }
            String password = devices.get(index).getPassword();

            // Example: DUID "D1" and password "pw" encode the string "D1:admin:pw".
            String json = ScheduleClient.Companion.buildDefaultScheduleJson(EncodingHelper.Base64Encoder.encode(strDUID + ":" + "admin" + ":" + password), strDUID, statusDev.deviceData.basic.mac);

            sendCloudScheduleDefault(json);
        }
    }

    /**
     * Sends the schedule and resends it on FAIL or IO_EXCEPTION, adding 1 to retryCount each time.
     * Starting from 0 this gives at most three sends: after the third failure retryCount is 3 and
     * the call returns. Any other status ends the series.
     */
    private void sendCloudScheduleDefault(final String json) {
        if (retryCount < 3) {
            AppLog.log("delete setCloudScheduleDefault");
            ScheduleClient.Companion.getInstance(MainApplication.environment).setSchedule(json, new ResponseCallback() {
                @Override
                public void onResponse(String result, RequestStatus status, Exception e) {
                    switch (status) {
                        case FAIL:
                        case IO_EXCEPTION:
                            retryCount++;
                            sendCloudScheduleDefault(json);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Takes the power state back from the plug's own page and redraws its row. Gateways are not
     * updated. Afterwards every device's busy flag and job are cleared, so polling resumes for all
     * of them.
     */
    public void setActBackStatus(Intent intent) {
        DeviceStatus statusData = getSwitchData(intent);
        if (statusData != null && statusData.getDuid() != null) {
            int index = indexOfDevice(statusData.getDuid());
            if (index >= 0) {
                DeviceData data = devices.get(index);
                if (data.getDeviceType() == 2) {
                    DeviceStatusEntry statusDev = statusMap.get(statusData.getDuid());
                    // Updates only the in-memory state. The row shows it and the next login
                    // overwrites it with the device's own value.
                    statusDev.deviceData.status.powerSwitch = statusData.getPower();

                    notifyItemAt(index);
                }
            }
        }

        resetStatusFlags();
    }

    /**
     * Frees every device for polling and for power taps. The timer only polls job 0, and
     * onPowerClick only runs when busy is false.
     */
    private void resetStatusFlags() {
        for (Map.Entry<String, DeviceStatusEntry> entry : statusMap.entrySet()) {
            entry.getValue().state.busy.set(false);
            entry.getValue().state.job = 0;
        }
    }

    /**
     * Returns null when the intent has no extras. Otherwise the JSON under the switch-data key is
     * parsed into a DeviceStatus.
     */
    private DeviceStatus getSwitchData(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (null == bundle) {
            return null;
        }

        String strJSON = bundle.getString("com.garmetra.edilife.mainactivity.switch.data");

        AppLog.log("Location dev list data SWITCH_DATA_KEY=" + strJSON);
        DeviceStatus data = JsonUtil.fromJson2(strJSON, DeviceStatus.class);

        return data;
    }

    /**
     * Linear search by DUID that returns the first match or -1. It takes no lock, so callers that
     * need a stable index must hold the devices lock, as deleteDevice does.
     */
    private int indexOfDevice(String strDUID) {

        for (int i = 0, size = devices.size(); i < size; i++) {
            if (devices.get(i).getDuid().equals(strDUID)) {
                return i;
            }
        }

        return -1;
    }

    public LocationList.Location getLocationData() {
        return this.location;
    }

    /**
     * Shows "connecting" (statusCode 1) only for a device that is not logged in. A logged-in row
     * keeps its normal look while it is polled again.
     */
    private synchronized void setConnecting(DeviceData data, DeviceStatusEntry statusDev, int nIdx) {
        if (!statusDev.state.loggedIn) {
            statusDev.state.statusCode = 1;
            notifyItemAt(nIdx);
        }
    }

    /**
     * Entry point for SDK results. The handlers treat nJob 1 as the result of a connect, 10 as the
     * result of a login, 11 as the result of a customCGI call identified by nCustomID, and 2
     * together with a return of -20 as a cue to reconnect. Events for DUIDs not in devices are
     * dropped, and jobs other than 0 to 3 are ignored.
     */
    public void onDeviceEvent(String strDUID, int nJob, int nCustomID, byte[] bpData, int nDataSize, int nReturn) {

        DeviceData data = null;
        int nIdx = 0;

        // Searches without the devices lock. nIdx is the row position used for redraws.
        for (int i = 0, size = devices.size(); i < size; i++) {

            DeviceData temp = devices.get(i);

            if (temp.getDuid().equals(strDUID)) {
                data = temp;
                nIdx = i;
                break;
            }
        }
        if (null == data) {
            return;
        }

        DeviceStatusEntry statusDev = statusMap.get(strDUID);
        AppLog.log("statusDev strDUID="+strDUID+ ", nJob="+nJob + ",clsState.nJob="+statusDev.state.job+ ",nReturn="+nReturn );
        // dispatch by the job the device is currently running
        if (statusDev.state.job == 0) {
            handleStateIdle(strDUID, nJob, nCustomID, bpData, nDataSize, nReturn, nIdx,
                    data, statusDev);
        } else if (statusDev.state.job == 1) {
            handleStatePowerSwitch(strDUID, nJob, nCustomID, bpData, nDataSize, nReturn, nIdx,
                    data, statusDev);
        } else if (statusDev.state.job == 2) {
            handleStateSmartPlug(strDUID, nJob, nCustomID, bpData, nDataSize, nReturn, nIdx,
                    data, statusDev);
        } else if (statusDev.state.job == 3) {
            handleStateGateway(strDUID, nJob, nCustomID, bpData, nDataSize, nReturn, nIdx,
                    data, statusDev);
        }
    }

    /**
     * Normal poll path. A connect result leads to a login with a "get" request, a login result
     * refreshes the device data and firmware checks, and custom request 7 returns upgrade info.
     * Setting nextUpdateTime first makes any event count as a poll. The failure helpers move it to
     * 10 s afterwards.
     */
    private void handleStateIdle(String strDUID, int nJob, int nCustomID, byte[] bpData, int nDataSize, int nReturn, int nIdx,
                                 DeviceData data, DeviceStatusEntry statusDev) {

        statusDev.state.nextUpdateTime = System.currentTimeMillis() + refreshDelay;

        if (nJob == 1) {
            // Returns 0 and -21 both count as connected. A payload, when present, is the tunnel
            // info, and its tunnelType later picks the reconnect tunnel.
            if (nReturn == 0 || nReturn == -21) {

                if(nDataSize > 0) {
                    if(statusDev.deviceInfo != null){
                        statusDev.deviceInfo = null;
                    }

                    statusDev.deviceInfo = (DeviceInfo) JsonCodec.parseObject(new String(bpData, 0, nDataSize), DeviceInfo.class);
                }

                // Gateways log in with a DeviceStateReport "get", and other devices with their own
                // DeviceData "get". Both results return here as nJob 10.
                if (data.getDeviceType() == 4) {

                    final DeviceStateReport deviceStateReport = new DeviceStateReport();

                    String strJSON = JsonCodec.toRequestJson("GARMETRA", data.getDuid(), data.getMac(), "get", deviceStateReport);

                    AppLog.log("WS2000 login json=" + strJSON);
                    LifeManager.getInstance().login(new CredentialDevice(data.getDuid(), data.getUsername(), data.getPassword(), "/edilife.cgi").toJson(), strJSON);

                } else {

                    // Makes sure the request has an object to serialize on the first poll, before
                    // any login data exists.
                    if (statusDev.deviceData == null) {
                        statusDev.deviceData = new app.net.json.DeviceData();
                    }
                    String strJSON = JsonCodec.toRequestJson("GARMETRA", data.getDuid(), data.getMac(), "get", statusDev.deviceData);
                    LifeManager.getInstance().login(new CredentialDevice(data.getDuid(), data.getUsername(), data.getPassword(), "/edilife.cgi").toJson(), strJSON);
                }

            } else if (nReturn == -15) {
                onFwUpgrading(data, statusDev, nIdx);
            } else if (nReturn != -22) {
                onConnectFailed(data, statusDev, nIdx);
            }

        } else if (nJob == 10) {

            if (nReturn == 0) {

                // Kept so updateDeviceInfo can compare the old power fields with the new ones.
                app.net.json.DeviceData oldLoginData = statusDev.deviceData;

                statusDev.deviceData = JsonUtil.parseCommand(new String(bpData,0,nDataSize),app.net.json.DeviceData.class);
                AppLog.log("login success");
                statusDev.state.lastLoginTime = System.currentTimeMillis();

                String model = statusDev.deviceData.basic.model;
                // SP models not ending in V3 copy their cloud-schedule support into the database
                // row object.
                if (model.startsWith("SP") && !model.endsWith("V3")){
                    data.setCloudSchedule(statusDev.deviceData.properties.supportCloudSchedule);
                }

                // Firmware check for plugs only. It needs a firmware string longer than two
                // characters and a model.
                if (data.getDeviceType() != 4 && statusDev.deviceData != null && statusDev.deviceData.basic != null &&
                        statusDev.deviceData.basic.fwVersion.length() > 2 && statusDev.deviceData.basic.model != null) {
                    AppLog.log("login success strFWVer=" + statusDev.deviceData.basic.fwVersion);
                    String strFWVer = statusDev.deviceData.basic.fwVersion;

                    try {
                        AppLog.log("statusDev fw=" + strFWVer + ",model=" + model + ",char=" + Character.getNumericValue(strFWVer.charAt(0))
                        +",cloudSchedule=" + statusDev.deviceData.properties.supportCloudSchedule);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The check runs only while isV2Firmware is false. showUpgradeDialog sets the
                    // flag before showing anything, so one dialog stops the check for later logins
                    // while the flag stays set.
                    if (model.startsWith("SP")&& !model.endsWith("V3") && !MainApplication.getInstance().isV2Firmware()) {

                        // strip a leading 'v' and any trailing non-numeric part before parsing the version
                        if (strFWVer.charAt(0) == 'v' || strFWVer.charAt(0) == 'V') {

                            strFWVer = strFWVer.substring(1);
                        }

                        // Matches a leading integer with an optional fraction. Example: "3.1.4"
                        // gives "3.1", which parses to 3.1, so no dialog is shown.
                        Pattern ptn = Pattern.compile("[0-9]{1,10}(\\.[0-9]{1,10})?");
                        Matcher matcher = ptn.matcher(strFWVer);
                        if (matcher.lookingAt()) {

                            // Only the leading number is kept. Example: "v2.05b" loses the "v",
                            // then becomes "2.05", which parses to 2.05 and is below 3.
                            strFWVer = matcher.group();
                        }

                        float num = Float.parseFloat(strFWVer);

                        AppLog.log(" smart login old strFWVer=" + num + ",model=" + model + ",isCheckV2Firmware=" + MainApplication.getInstance().isV2Firmware());

                        // Firmware below major version 3 asks the user to upgrade. The dialog is
                        // built on the view's thread through post.
                        if(num < 3){
                            post(() -> showUpgradeDialog());
                        }
                    }
                }else if(data.getDeviceType() == 4){

                    // Read before finishLogin sets loggedIn to true. Sensor removal is therefore
                    // allowed only on the first login after a connect.
                    boolean isDelete = !(statusDev.state.loggedIn);

                    // The gateway's login payload goes to GatewayHandlerThread together with the
                    // row. Its add and remove results are ignored here.
                    GatewayHandlerThread.parseLogin(bpData, nDataSize, data, new GatewayHandlerThread.SensorCallback() {
                        @Override
                        public void onRemoveResult(boolean isSuccess) {

                        }

                        @Override
                        public void onAddResult(boolean isSuccess) {

                        }

                        @Override
                        public boolean isRemoveAllowed() {
                            return isDelete;
                        }
                    });

                }
                // Every successful login finishes here. The first login after a connect registers
                // push, and later logins redraw the row only on change.
                finishLogin(data, statusDev, nIdx, oldLoginData);

            } else if (nReturn == -30) {

                // -30 marks the password as wrong, which shows the alarm button that offers a
                // reset.
                onIncorrectLogin(data, statusDev, nIdx);

            } else if (nReturn == -20) {
                AppLog.log("login TUNNEL_CLOSED bLoginOnce=" + statusDev.state.loggedIn);

                // A tunnel that closes before any login is a failure. After a login, the existing
                // rule below decides between retrying now and failing.
                if (!statusDev.state.loggedIn) {
                    onConnectFailed(data, statusDev, nIdx);
                } else {
                    // a tunnel closed within a minute of the last login is retried right away
                    long ms = System.currentTimeMillis() - statusDev.state.lastLoginTime;
                    if (ms < 60000)
                        statusDev.state.nextUpdateTime = System.currentTimeMillis();
                    else {
                        onConnectFailed(data, statusDev, nIdx);
                    }
                }

                // WS2000 models keep their connection; other devices are disconnected after a
                // closed tunnel.
                if(statusDev.deviceInfo != null  && statusDev.deviceInfo.model != null && (statusDev.deviceInfo.model.startsWith("ws2000") || statusDev.deviceInfo.model.startsWith("WS2000"))){
                    return;
                }

                LifeManager.getInstance().disconnect(new Device(data.getDuid()).toJson());
            } else {

                // Any other login error is a failure with a 10 s wait, followed by a disconnect.
                onConnectFailed(data, statusDev, nIdx);

                LifeManager.getInstance().disconnect(new Device(data.getDuid()).toJson());
            }


        } else if (nJob == 11 && nCustomID == 7) {

            if (nReturn == 0) {

                statusDev.upgradeInfo = null;

                statusDev.upgradeInfo = (UpgradeInfo) JsonCodec.parseCommandObject(new String(bpData, 0, nDataSize), UpgradeInfo.class);

                // With upgrade alerts on, an upgradeStatus of 1 shows the update button and 3
                // pauses this thread for 500 ms. With alerts off, a firmware version that differs
                // from the one stored by onUpdateConfirm shows the button. Example: stored "1.0.5"
                // and reported "1.0.6" show it, while "1.0.5" and "1.0.5" do not.
                if (data.getFwUpgradeAlert() == 1) {
                    if (statusDev.upgradeInfo.status.upgradeStatus == 1) {
                        statusDev.state.upgradeNeeded = true;
                        notifyItemAt(nIdx);
                    } else if (statusDev.upgradeInfo.status.upgradeStatus == 3) {

                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ex) {
                        }

                    }
                } else if (!data.getFwUpgradeVersion().equalsIgnoreCase(statusDev.upgradeInfo.status.fwVersion)) {
                    statusDev.state.upgradeNeeded = true;

                    notifyItemAt(nIdx);
                }
            } else {

                onConnectFailed(data, statusDev, nIdx);
            }

        }
    }

    /**
     * Sets the V2 flag before showing, so logins that finish meanwhile do not queue another
     * dialog. The dialog cannot be cancelled, and its only button sets the flag again.
     */
    private void showUpgradeDialog(){
        MainApplication.getInstance().setV2Firmware(true);

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getContext());

        String strMsg = getResources().getString(R.string.v2_upgrade_firmware);

        dlgBuilder.setMessage(strMsg);
        dlgBuilder.setCancelable(false);

        dlgBuilder.setPositiveButton(
                getResources().getString(R.string.m_yes),
                (DialogInterface.OnClickListener) (dialog, which) -> onUpgradeConfirm(dialog, which));

        dlgBuilder.show();
    }

    private static void onUpgradeConfirm(DialogInterface dialog, int which) {

        MainApplication.getInstance().setV2Firmware(true);

    }

    /**
     * Login and connect failure. The row shows "unable to connect" (statusCode 2) and the device
     * is polled again in 10 s.
     */
    private synchronized void onConnectFailed(DeviceData data, DeviceStatusEntry statusDev, int nIdx) {

        AppLog.log("updateStateConnectFial id=" + data.getDuid());
        applyConnectFailed(statusDev, nIdx);
    }

    /**
     * Clears loggedIn and job, so the timer treats the device as idle and connects it again once
     * the 10 s have passed.
     */
    private void applyConnectFailed(DeviceStatusEntry statusDev, int nIdx) {

        statusDev.state.loggedIn = false;
        statusDev.state.job = 0;
        statusDev.state.statusCode = 2;
        statusDev.state.nextUpdateTime = System.currentTimeMillis() + 10000;

        notifyItemAt(nIdx);
    }

    /**
     * The row shows "firmware upgrading" (statusCode 4). The next poll waits 30 s, giving the
     * device time before another connect.
     */
    private synchronized void onFwUpgrading(DeviceData data, DeviceStatusEntry statusDev, int nIdx) {
        AppLog.log("state_FW_Upgrade");

        statusDev.state.loggedIn = false;
        statusDev.state.job = 0;
        statusDev.state.statusCode = 4;

        data.getDeviceType();
        statusDev.state.nextUpdateTime = System.currentTimeMillis() + 30000;
        notifyItemAt(nIdx);
    }

    /**
     * The row shows the restart text (statusCode 5). The next poll waits 60 s.
     */
    private synchronized void onReboot(DeviceData data, DeviceStatusEntry statusDev, int nIdx) {

        statusDev.state.loggedIn = false;
        statusDev.state.job = 0;
        statusDev.state.statusCode = 5;

        statusDev.state.nextUpdateTime = System.currentTimeMillis() + 60000;
        notifyItemAt(nIdx);
    }

    /**
     * The first login after a connect registers push, checks the time settings and asks a plug for
     * its firmware (the Advanced page's check, answered as custom request 7). Later logins
     * redraw the row only when updateDeviceInfo reports a change. loggedIn must be read before it
     * is set to true below.
     */
    private synchronized void finishLogin(DeviceData data, DeviceStatusEntry statusDev, int nIdx, app.net.json.DeviceData oldData) {

        boolean bUpdate = true;

        if (statusDev.state.loggedIn) {

            bUpdate = updateDeviceInfo(data, statusDev, oldData);

            // With fastRefresh set, repeat logins over a RELAY tunnel close the connection again.
            if (statusDev.deviceInfo != null && fastRefresh && statusDev.deviceInfo.tunnelType.equals("RELAY")) {
                LifeManager.getInstance().disconnect(new Device(data.getDuid()).toJson());
            }
        } else {
            // Only the first login after a connect registers push, checks the time settings and,
            // for plugs, asks for upgrade info.
            syncPushAndTime(data, statusDev, nIdx);
            if (data.getDeviceType() == 2) {
                String strJSON = JsonCodec.toRequestJson("GARMETRA", data.getDuid(), data.getMac(), "get", new UpgradeConfig());
                LifeManager.getInstance().customCGI(new CustomDevice(data.getDuid(), "/edilife.cgi", 7).toJson(), strJSON);
            }
        }

        // Clearing job returns the device to normal polling. Setting loggedIn enables the row and
        // its buttons in the adapter.
        statusDev.state.statusCode = 0;
        statusDev.state.job = 0;
        statusDev.state.loggedIn = true;

        if (bUpdate) notifyItemAt(nIdx);
    }


    /**
     * The row shows "incorrect login" (statusCode 3). alarmPassword is set only once, so repeated
     * failures redraw the row only on the first one.
     */
    private synchronized void onIncorrectLogin(DeviceData data, DeviceStatusEntry statusDev, int nIdx) {

        statusDev.state.loggedIn = false;

        statusDev.state.job = 0;
        statusDev.state.statusCode = 3;
        if (!statusDev.state.alarmPassword) {
            statusDev.state.alarmPassword = true;
            notifyItemAt(nIdx);
        }
    }

    /**
     * Job 1 is set by onPowerClick after it flips powerSwitch locally. The connect result logs in
     * with a "set" carrying that power value, and result code -99 sends it again. Any other result
     * finishes the job and clears busy. Failures clear busy, mark the row 2 or 3, and retry in 10
     * s.
     */
    private  void handleStatePowerSwitch(String strDUID, int nJob, int nCustomID, byte[] bpData, int nDataSize, int nReturn, int nIdx,
                                       DeviceData data, DeviceStatusEntry statusDev) {

        // Only a successful step pushes the next poll out by refreshDelay.
        if (nReturn == 0) {
            statusDev.state.nextUpdateTime = System.currentTimeMillis() + refreshDelay;
        }

        if (nJob == 1) {
            if (nReturn == 0 || nReturn == -21) {

                if(nDataSize > 0) {
                    if(statusDev.deviceInfo != null){
                        statusDev.deviceInfo = null;
                    }

                    statusDev.deviceInfo = (DeviceInfo) JsonCodec.parseObject(new String(bpData, 0, nDataSize),DeviceInfo.class);
                }

                DeviceFeatures socket = new DeviceFeatures();
                socket.feature.powerSwitch = statusDev.deviceData.status.powerSwitch;

                String strJSONData = JsonCodec.toRequestJson("GARMETRA", data.getDuid(), data.getMac(), "set", socket);

                String strJSON = JsonCodec.toJson(new CredentialDevice(data.getDuid(), data.getUsername(), data.getPassword(), "/edilife.cgi"));

                AppLog.log("PowerSwitch strJSONData="+strJSONData);
                LifeManager.getInstance().login(strJSON, strJSONData);

            } else if (nReturn != -22) {
                if (statusDev.state.job == 1) {
                    AppLog.log("PowerSwitch next reconnect 10sec");
                    statusDev.state.nextUpdateTime = System.currentTimeMillis() + 10000;
                }

                // A connect failure ends the job and releases the power button before the row is
                // redrawn.
                statusDev.state.job = 0;

                statusDev.state.busy.set(false);

                statusDev.state.loggedIn = false;
                statusDev.state.statusCode = 2;
                statusDev.state.nextUpdateTime = System.currentTimeMillis() + 10000;

                notifyItemAt(nIdx);
            }
        } else if (nJob == 10) {
            if (nReturn == 0) {
                String strJSON = new String(bpData, 0, nDataSize);
                int result = JsonCodec.parseCommandResultCode(strJSON);
                // -99 means the set must be sent again over a new login with the same power value.
                if (result == -99) {

                    DeviceFeatures socket = new DeviceFeatures();
                    socket.feature.powerSwitch = statusDev.deviceData.status.powerSwitch;

                    String json = JsonCodec.toRequestJson("GARMETRA", data.getDuid(), data.getMac(), "set", socket);

                    LifeManager.getInstance().login(new CredentialDevice(data.getDuid(), data.getUsername(), data.getPassword(), "/edilife.cgi").toJson(), json);

                } else {

                    // Any other result finishes the switch. busy is cleared, so the button is
                    // enabled when the row is redrawn.
                    statusDev.state.job = 0;

                    statusDev.state.busy.set(false);

                    notifyItemAt(nIdx);

                }
            } else if (nReturn == -20 || nReturn == -25) {

                AppLog.log("switch reconnect");
                statusDev.state.job = 0;

                statusDev.state.busy.set(false);

                statusDev.state.loggedIn = false;
                statusDev.state.statusCode = 2;
                statusDev.state.nextUpdateTime = System.currentTimeMillis() + 10000;

                notifyItemAt(nIdx);
            } else {

                statusDev.state.job = 0;

                statusDev.state.busy.set(false);

                statusDev.state.loggedIn = false;

                // -30 shows "incorrect login" and every other code shows "unable to connect". Both
                // retry in 10 s.
                if (nReturn == -30) {
                    statusDev.state.statusCode = 3;
                } else {
                    statusDev.state.statusCode = 2;
                }

                statusDev.state.nextUpdateTime = System.currentTimeMillis() + 10000;

                notifyItemAt(nIdx);

            }
        } else if (nJob == 2 && nReturn == -20){

            // Reconnects with tunnel argument 3 when the last tunnel was not LAN, and 5 otherwise.
            // The job stays 1, so the next connect result sends the set again.
            if (statusDev.deviceInfo != null && !statusDev.deviceInfo.tunnelType.equals("LAN")) {

                CameraDevice cameraDevice = new CameraDevice(data.getDuid(), "GARMETRA",
                        LifeManager.getInstance().LIFE_CLOUD_IP,
                        data.getMac(),
                        data.getUsername(), data.getPassword(),
                        3);

                String strJSON = cameraDevice.toJson();

                LifeManager.getInstance().connect(strJSON);

            }else{
                CameraDevice cameraDevice = new CameraDevice(data.getDuid(), "GARMETRA",
                        LifeManager.getInstance().LIFE_CLOUD_IP,
                        data.getMac(),
                        data.getUsername(), data.getPassword(),
                        5);

                String strJSON = cameraDevice.toJson();

                LifeManager.getInstance().connect(strJSON);
            }
        }
    }

    /**
     * Job 2 is set by onAlarmToggleConfirm. After the connect, the plug is sent a "set"
     * DateTimeConfig filled from the phone's clock, and -99 sends it again. A finished set clears
     * the job and alarmState and redraws the row. A closed tunnel reconnects with the job
     * unchanged.
     */
    private  void handleStateSmartPlug(String strDUID, int nJob, int nCustomID, byte[] bpData, int nDataSize, int nReturn, int nIdx,
                                       DeviceData data, DeviceStatusEntry statusDev) {

        if (nJob == 1) {
            if (nReturn == 0 || nReturn == -21) {

                if(nDataSize > 0) {
                    if(statusDev.deviceInfo != null){
                        statusDev.deviceInfo = null;
                    }

                    statusDev.deviceInfo = (DeviceInfo) JsonCodec.parseObject(new String(bpData,0,nDataSize),DeviceInfo.class);
                }

                DateTimeConfig cmd = new DateTimeConfig();

                // Filled at send time, so the plug gets the phone's zone and daylight setting as
                // they are at that moment.
                cmd.populateSystemTime(getContext());

                String strJSON = JsonCodec.toRequestJson("GARMETRA", data.getDuid(), data.getMac(), "set", cmd);
                LifeManager.getInstance().login(new CredentialDevice(data.getDuid(), data.getUsername(), data.getPassword(), "/edilife.cgi").toJson(), strJSON);

            } else if (nReturn != -22) {

                onConnectFailed(data, statusDev, nIdx);
            }
        } else if (nJob == 10) {
            if (nReturn == 0) {
                String strJSON = new String(bpData, 0, nDataSize);
                int result = JsonCodec.parseCommandResultCode(strJSON);
                if (result == -99) {
                    DateTimeConfig cmd = new DateTimeConfig();

                    cmd.populateSystemTime(getContext());

                    String json = JsonCodec.toRequestJson("GARMETRA", data.getDuid(), data.getMac(), "set", cmd);

                    LifeManager.getInstance().login(new CredentialDevice(data.getDuid(), data.getUsername(), data.getPassword(), "/edilife.cgi").toJson(), json);

                } else {

                    // alarmState 0 hides the time alarm button. syncPushAndTime can raise it again
                    // on the next first login if the settings still differ.
                    statusDev.state.job = 0;
                    statusDev.state.alarmState = 0;
                    notifyItemAt(nIdx);

                }
            } else if (nReturn == -20 || nReturn == -25) {

                 // Reconnects over tunnel 3 unless the last tunnel was LAN, and the job stays 2
                 // for the next attempt.
                 if (statusDev.deviceInfo != null && !statusDev.deviceInfo.tunnelType.equals("LAN")) {

                    CameraDevice cameraDevice = new CameraDevice(data.getDuid(), "GARMETRA",
                            LifeManager.getInstance().LIFE_CLOUD_IP,
                            data.getMac(),
                            data.getUsername(), data.getPassword(),
                            3);

                    String strJSON = cameraDevice.toJson();

                    LifeManager.getInstance().connect(strJSON);

                }else{
                     CameraDevice cameraDevice = new CameraDevice(data.getDuid(), "GARMETRA",
                             LifeManager.getInstance().LIFE_CLOUD_IP,
                             data.getMac(),
                             data.getUsername(), data.getPassword(),
                             5);

                     String strJSON = cameraDevice.toJson();

                     LifeManager.getInstance().connect(strJSON);
                 }

            } else if (nReturn == -30) {
                onIncorrectLogin(data, statusDev, nIdx);
            } else {

                // Other login errors end the job through onConnectFailed, which resets job to 0.
                onConnectFailed(data, statusDev, nIdx);
            }
        } else if (nJob == 2 && nReturn == -20){

            if (statusDev.deviceInfo != null && !statusDev.deviceInfo.tunnelType.equals("LAN")) {

                CameraDevice cameraDevice = new CameraDevice(data.getDuid(), "GARMETRA",
                        LifeManager.getInstance().LIFE_CLOUD_IP,
                        data.getMac(),
                        data.getUsername(), data.getPassword(),
                        3);

                String strJSON = cameraDevice.toJson();

                LifeManager.getInstance().connect(strJSON);

            }else{
                CameraDevice cameraDevice = new CameraDevice(data.getDuid(), "GARMETRA",
                        LifeManager.getInstance().LIFE_CLOUD_IP,
                        data.getMac(),
                        data.getUsername(), data.getPassword(),
                        5);

                String strJSON = cameraDevice.toJson();

                LifeManager.getInstance().connect(strJSON);
            }
        }
    }

    /**
     * Job 3 is set by onPowerConfirm from the update dialog. After the connect, the gateway gets a
     * "do" FeatureResponse. A result of 1 moves the row to firmware upgrading, -99 sends it again,
     * and any other result shows the download-failure toast. The job stays 3 on that toast path
     * until resetStatusFlags or a later failure clears it.
     */
    private  void handleStateGateway(String strDUID, int nJob, int nCustomID, byte[] bpData, int nDataSize, int nReturn, int nIdx,
                                       DeviceData data, DeviceStatusEntry statusDev) {

        if (nJob == 1) {
            if (nReturn == 0 || nReturn == -21) {

                if(nDataSize > 0) {
                    if(statusDev.deviceInfo != null){
                        statusDev.deviceInfo = null;
                    }

                    statusDev.deviceInfo = (DeviceInfo) JsonCodec.parseObject(new String(bpData,0,nDataSize),DeviceInfo.class);
                }

                FeatureResponse cmd = new FeatureResponse();

                String strJSON = JsonCodec.toRequestJson("GARMETRA", data.getDuid(), data.getMac(), "do", cmd);
                LifeManager.getInstance().login(new CredentialDevice(data.getDuid(), data.getUsername(), data.getPassword(), "/edilife.cgi").toJson(), strJSON);

            } else if (nReturn != -22) {

                onConnectFailed(data, statusDev, nIdx);
            }
        } else if (nJob == 10) {
            if (nReturn == 0) {

                String strJSON = new String(bpData, 0, nDataSize);
                int result = JsonCodec.parseCommandResultCode(strJSON);
                // onFwUpgrading clears the job, so polling resumes after its 30 s wait.
                if (result == 1) {
                    onFwUpgrading(data, statusDev, nIdx);
                } else if (result == -99) {
                    FeatureResponse cmd = new FeatureResponse();

                    String json = JsonCodec.toRequestJson("GARMETRA", data.getDuid(), data.getMac(), "do", cmd);

                    LifeManager.getInstance().login(new CredentialDevice(data.getDuid(), data.getUsername(), data.getPassword(), "/edilife.cgi").toJson(), json);

                } else {
                    onFwDownloadFail();
                }
            } else if (nReturn == -20 || nReturn == -25) {
                // A closed tunnel reconnects with the job unchanged, so the upgrade request is
                // sent again after the next connect.
                if (statusDev.deviceInfo != null && !statusDev.deviceInfo.tunnelType.equals("LAN")) {

                    CameraDevice cameraDevice = new CameraDevice(data.getDuid(), "GARMETRA",
                            LifeManager.getInstance().LIFE_CLOUD_IP,
                            data.getMac(),
                            data.getUsername(), data.getPassword(),
                            3);

                    String strJSON = cameraDevice.toJson();

                    LifeManager.getInstance().connect(strJSON);

                }else{
                    CameraDevice cameraDevice = new CameraDevice(data.getDuid(), "GARMETRA",
                            LifeManager.getInstance().LIFE_CLOUD_IP,
                            data.getMac(),
                            data.getUsername(), data.getPassword(),
                            5);

                    String strJSON = cameraDevice.toJson();

                    LifeManager.getInstance().connect(strJSON);
                }


            } else if (nReturn == -30) {
                onIncorrectLogin(data, statusDev, nIdx);
            } else {

                onConnectFailed(data, statusDev, nIdx);
            }
        } else if (nJob == 2) {
            // Only a -20 with nJob 2 causes a reconnect. Other codes for nJob 2 are ignored.
            if( nReturn == -20){
                if (statusDev.deviceInfo != null && !statusDev.deviceInfo.tunnelType.equals("LAN")) {

                    CameraDevice cameraDevice = new CameraDevice(data.getDuid(), "GARMETRA",
                            LifeManager.getInstance().LIFE_CLOUD_IP,
                            data.getMac(),
                            data.getUsername(), data.getPassword(),
                            3);

                    String strJSON = cameraDevice.toJson();

                    LifeManager.getInstance().connect(strJSON);

                }else{
                    CameraDevice cameraDevice = new CameraDevice(data.getDuid(), "GARMETRA",
                            LifeManager.getInstance().LIFE_CLOUD_IP,
                            data.getMac(),
                            data.getUsername(), data.getPassword(),
                            5);

                    String strJSON = cameraDevice.toJson();

                    LifeManager.getInstance().connect(strJSON);
                }
            }
        } else if (nJob == 11) {
            // Response for setting Name

            if (nReturn == 0) {

                if (nCustomID == 8) {

                    // Sends the row's name to the device. The reply returns as nJob 11 with
                    // nCustomID 9, which leads to the reconnect below.
                    String strCmd = String.format("/camera-cgi/admin/param.cgi?action=update&System_ipcamName=%s",data.getName());
                    LifeManager.getInstance().customCGI(new CustomDevice(data.getDuid(), strCmd, 9).toJson(), null);

                } else if (nCustomID == 9) {

                    if (statusDev.deviceInfo != null && !statusDev.deviceInfo.tunnelType.equals("LAN")) {

                        CameraDevice cameraDevice = new CameraDevice(data.getDuid(), "GARMETRA",
                                LifeManager.getInstance().LIFE_CLOUD_IP,
                                data.getMac(),
                                data.getUsername(), data.getPassword(),
                                3);

                        String strJSON = cameraDevice.toJson();

                        LifeManager.getInstance().connect(strJSON);

                    }else{
                        CameraDevice cameraDevice = new CameraDevice(data.getDuid(), "GARMETRA",
                                LifeManager.getInstance().LIFE_CLOUD_IP,
                                data.getMac(),
                                data.getUsername(), data.getPassword(),
                                5);

                        String strJSON = cameraDevice.toJson();

                        LifeManager.getInstance().connect(strJSON);
                    }
                }
            } else {

                // A failed custom request is treated as a connect failure.
                onConnectFailed(data, statusDev, nIdx);

            }
        }
    }

    /**
     * Runs on the first login after a connect. It registers push under the MAC, or under the DUID
     * when the protocol version is 50000 or the DUID is 64 characters long, and chooses the sound
     * variant when pushRegister is not 0. For plugs it also raises the time alarm and sets
     * alarmToggle.
     */
    private synchronized void syncPushAndTime(DeviceData data, DeviceStatusEntry statusDev, int nIndex) {

        if (pushClient != null &&  statusDev.deviceData != null) {

            int nProtocolVer = 0;
            try
            {
                // A missing or non-numeric version leaves 0, which selects the MAC unless the DUID
                // length decides otherwise.
                nProtocolVer = Integer.parseInt(statusDev.deviceData.basic.protocolVersion);
            }
            catch ( Exception e )
            {
            }

            String uid = data.getMac();
            // Example: a 64-character DUID registers under the DUID whatever the protocol version.
            // A shorter DUID with version "40000" registers under the MAC.
            if ( nProtocolVer == 50000 || data.getDuid().length() == 64 )
            {
                uid = data.getDuid();
            }

            // pushRegister 0 registers without a sound; any other value passes the stored push
            // sound.
            if (data.getPushRegister() == 0) {
                pushClient.registerPush("EPNS", uid, data.getUsername(), data.getPassword());

            } else {

                pushClient.registerPushWithSound("EPNS",uid, data.getUsername(),data.getPassword(), data.getPushSound(),null);
            }
        }

        if (data.getDeviceType() != 4) {
            // flag a time zone or daylight saving mismatch between phone and device
            if (statusDev.deviceData != null && statusDev.deviceData.datetime != null
                    && statusDev.state.alarmState == 0) {

                DateTimeConfig config = new DateTimeConfig();
                config.populateSystemTime(getContext());

                if (config.dateTime.tzMinute != statusDev.deviceData.datetime.timeZoneMinute
                        || config.dateTime.daylightEnabled != statusDev.deviceData.datetime.daylightEnable)
                    statusDev.state.alarmState = 1;
            }
        }

        new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);

        if (data.getDeviceType() == 2) {

            // Needs non-null login data, which handleStateIdle sets before finishLogin. A next
            // toggle below -1 hides the power button and shows the alarm button.
            statusDev.state.alarmToggle = statusDev.deviceData.status.powerNextToggle < -1;
        }
    }


    /**
     * Decides whether a repeat login needs a redraw. A name that differs from the row saves the
     * row again, a time alarm clears once phone and device agree again, and a plug counts as
     * changed when powerSwitch or powerNextToggle differ from oldData. Example: old powerSwitch 0
     * and new 1 return true.
     */
    private synchronized boolean updateDeviceInfo(DeviceData data, DeviceStatusEntry statusDev, app.net.json.DeviceData oldData) {

        boolean bUpdate = false;

        if (statusDev.deviceData != null && statusDev.deviceData.basic != null && statusDev.deviceData.basic.name != null)
            if (!statusDev.deviceData.basic.name.equals(data.getName())) {

                DatabaseManager.getInstance().updateDevice(data);
                bUpdate = true;
            }

        // The check only clears the alarm; raising it is done by syncPushAndTime.
        if (statusDev.state.alarmState == 1) {
            DateTimeConfig config = new DateTimeConfig();
            config.populateSystemTime(getContext());

            if (config.dateTime.tzMinute == statusDev.deviceData.datetime.timeZoneMinute
                    && config.dateTime.daylightEnabled == statusDev.deviceData.datetime.daylightEnable) {

                statusDev.state.alarmState = 0;
                bUpdate = true;
            }
        }

        if (data.getDeviceType() == 2) {
            // oldData is the login data from before this login, so it must not be null for plugs.
            if (statusDev.deviceData.status.powerSwitch != oldData.status.powerSwitch ||
                    statusDev.deviceData.status.powerNextToggle != oldData.status.powerNextToggle)
                bUpdate = true;

            statusDev.state.alarmToggle = statusDev.deviceData.status.powerNextToggle < -1;
        }

        return bUpdate;
    }


    /**
     * A push message needs a GCM bundle with devid and subid, or it is ignored. The first row
     * whose MAC or DUID matches devid, ignoring case, is marked pushPending and redrawn once.
     * Later rows are not checked.
     */
    public void onGcmMessage(Intent obj) {
        Bundle bundle = obj.getBundleExtra("GCM");
        if (bundle == null) return;
        final String strDevid = bundle.getString("devid");
        if (strDevid == null) return;
        final String strSubid = bundle.getString("subid");
        if (strSubid == null) return;

        for (int i = 0, size = devices.size(); i < size; i++) {
            final DeviceData data = devices.get(i);

            if (!strDevid.equalsIgnoreCase(data.getMac()) && !strDevid.equalsIgnoreCase(data.getDuid()))
                continue;

            DeviceStatusEntry statusDev = getStatus(data);

            if (!statusDev.state.pushPending) {
                statusDev.state.pushPending = true;
                notifyItemAt(i);
            }

            break;
        }
    }


    private DeviceStatusEntry getStatus(DeviceData data) {
        return statusMap.get(data.getDuid());
    }

    /**
     * Dispatches push-service results by code. 9030 with status 200 updates pushPending on every
     * row from the returned id list; 9060, 9040 and 9020 are only logged; a failed 9010
     * registration is retried. Results with a null status are ignored.
     */
    private void handleEpnsResult(CloudEvent data) {

        if (data.status == null) {
            return;
        }

        AppLog.log("callbackEPNS=" + data.toString());

        int nIdx = 0;

        final int size = devices.size();

        if (data.code.equals("9030")) {

            if (data.status.equals("200")) {

                if (data.deviceIds != null && data.deviceIds.size() != 0) {

                    // mark the devices listed in the result, clear all others
                    for (nIdx = 0; nIdx < size; nIdx++) {

                        final DeviceData dbData = devices.get(nIdx);
                        final DeviceStatusEntry statusDev = getStatus(dbData);

                        int nDev = 0;
                        while (nDev < data.deviceIds.size()) {
                            // An id matches on the MAC ignoring case or on the DUID exactly. The
                            // first match sets the flag and ends the inner loop.
                            if (data.deviceIds.get(nDev).equalsIgnoreCase(dbData.getMac()) ||
                                    data.deviceIds.get(nDev).equals(dbData.getDuid())) {
                                if (!statusDev.state.pushPending) {
                                    statusDev.state.pushPending = true;
                                    notifyItemAt(nIdx);
                                }
                                break;
                            }
                            nDev++;
                        }

                        // The inner loop only reaches the end of the list when no id matched, and
                        // then the row's flag is cleared.
                        if (nDev >= data.deviceIds.size()) {
                            if (statusDev.state.pushPending) {
                                statusDev.state.pushPending = false;
                                notifyItemAt(nIdx);
                            }
                        }

                    }
                } else {

                    // An empty or null list clears pushPending on every row.
                    for (nIdx = 0; nIdx < size; nIdx++) {

                        final DeviceData dbData = devices.get(nIdx);
                        final DeviceStatusEntry statusDev = getStatus(dbData);
                        if (statusDev.state.pushPending) {
                            statusDev.state.pushPending = false;
                            notifyItemAt(nIdx);
                        }

                    }
                }
            }
        } else if (data.code.equals("9060")) {

            if (!data.status.equals("200") && !data.status.equals("5006")) {
                Log.e("EPNS", "Sync error");
            }
        } else if (data.code.equals("9040")) {

            AppLog.log("setRead error =" + data.content);

        } else if (data.code.equals("9010")) {

            if (!data.status.equals("200")) {

                final String id = data.content;
                // content carries the id that failed. Only devices found in the database are
                // retried.
                final DeviceData databaseData = DatabaseManager.getInstance().findDevice(id);

                if (databaseData != null) {

                    final DeviceStatusEntry statusData = getStatus(databaseData);

                    // initStatus sets retries to 1 after its own registration, so at most two
                    // retries follow. At 1 the first retry makes it 2, the second makes it 3, and
                    // later failures are only logged.
                    if (statusData.state.retries < 3) {
                        new Thread(() -> retryRegister(id, databaseData, statusData)).start();
                    }
                }

            }


        } else if (data.code.equals("9020")) {

            if (!data.status.equals("200") && !data.status.equals("5007")) {
                Log.e("EPNS", "Deregister error");
            }
        }

    }

    /**
     * Runs on its own thread and waits 10 s first. The registration sits in finally, so it still
     * runs when the sleep is interrupted. Ids shorter than 64 characters use "^" and 64-character
     * ids use "EPNS".
     */
    private void retryRegister(String id, DeviceData databaseData, DeviceStatusEntry statusData) {
        try {

            Thread.sleep(10000);

        } catch (InterruptedException exception) {
            exception.printStackTrace();
        } finally {

            pushClient.registerPushWithSound(id.length() < 64 ? "^" : "EPNS", id, databaseData.getUsername(), databaseData.getPassword(),
                    databaseData.getPushSound(), null);

            statusData.state.retries++;
        }
    }

    /**
     * Opens the detail page for a logged-in row. It sets selectedIndex first because
     * getSelectedDevUID reads it. It builds a DeviceStatus with the tunnel info and nameMaxLen
     * minus 1, adds power and cloud schedule for plugs, and sends a local broadcast whose action
     * depends on the type. Polling stops before leaving, and onResume restarts it.
     */
    private void onItemClick(final int nPosition) {

        // getAdapterPosition gives a negative value for a row that is being removed, and such
        // clicks end here.
        if (nPosition < 0 ) return;

        final DeviceData dbDev = ListUtils.safeGet(devices, nPosition);
        if(dbDev == null) return;

        final DeviceStatusEntry statusDev = statusMap.get(dbDev.getDuid());
        if(statusDev == null) return;

        selectedIndex = nPosition;

        DeviceStatus data = new DeviceStatus();
        data.setDuid(getSelectedDevUID());
        data.setTunnel(statusDev.deviceInfo);
        // Needs login data with a basic section, which a logged-in row has. Rows that are not
        // logged in are disabled, so onItemClicked returns first.
        data.setNameMaxLen(((statusDev.deviceData.basic.nameMaxLen - 1)));
        Intent intent = new Intent();

        if (dbDev.getDeviceType() == 2) {
            data.setPower(statusDev.deviceData.status.powerSwitch);
            data.setCloudSchedule(statusDev.deviceData.properties.supportCloudSchedule);
            intent.setAction("com.garmetra.edilife.mainactivity.callback.action.show.smartplug");
        } else if (dbDev.getDeviceType() == 4) {
            intent.setAction("com.garmetra.edilife.mainactivity.callback.action.show.gateway");
        }

        // Called without the Timer.class lock, unlike the other stop sites.
        stopTimer();

        String strJSON = JsonCodec.toJson(data);
        intent.putExtra("com.garmetra.edilife.mainactivity.switch.data", strJSON);

        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Toggles a plug's power. The busy flag ignores taps while a switch is pending. The new value
     * is set locally and drawn at once. Job 1 is set before the connect, so the connect result
     * dispatches to handleStatePowerSwitch, which sends the value to the plug.
     */
    private void onPowerClick(final int nPosition) {

        if (nPosition < 0) return;

        final DeviceData dbDev = ListUtils.safeGet(devices, nPosition);
        if (dbDev == null) return;

        final DeviceStatusEntry statusDev = statusMap.get(dbDev.getDuid());
        if (statusDev == null) return;

        if (statusDev.deviceData == null) return;


        if (statusDev.state.busy.compareAndSet(false, true)) {

            // Example: 1 becomes 0, and 0 or any other value becomes 1.
            statusDev.deviceData.status.powerSwitch = statusDev.deviceData.status.powerSwitch == 0 ? 1 : 0;
            AppLog.log("JOB_POWER_SWITCH= " + statusDev.deviceData.status.powerSwitch);
            notifyItemAt(nPosition);

            // Must be set before connect, or the result would reach handleStateIdle and only poll
            // the device.
            statusDev.state.job = 1;

            String strJSON = new CameraDevice(dbDev.getDuid(), "GARMETRA", LifeManager.getInstance().LIFE_CLOUD_DOMAIN, dbDev.getMac(), dbDev.getUsername(), dbDev.getPassword(), 5).toJson();
            LifeManager.getInstance().connect(strJSON);
        }
    }

    /**
     * One button covers three alarms, checked in this order: a wrong password shows a reset
     * notice, a time mismatch opens AlarmDialog, and a pending next toggle opens the plug page.
     */
    private void onAlarmClick(final int nPosition) {

        if (nPosition < 0) return;

        final DeviceData dbDev = ListUtils.safeGet(devices, nPosition);
        if (dbDev == null) return;

        final DeviceStatusEntry statusDev = statusMap.get(dbDev.getDuid());
        if (statusDev == null) return;

        AppLog.log("bAlarmPassword=" + statusDev.state.alarmPassword);


        if (statusDev.state.alarmPassword) {

            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getContext());
            String strMsg = getResources().getString(R.string.device_password_error_reset);
            dlgBuilder.setMessage(strMsg);
            dlgBuilder.setCancelable(false);

            dlgBuilder.setPositiveButton(
                    getResources().getString(R.string.m_yes),
                    (DialogInterface.OnClickListener) (dialog, which) -> cancelDialog(dialog, which));

            dlgBuilder.show();

        } else if (statusDev.state.alarmState == 1) {

            AppLog.log("nAlarmDateTime ------------------->");
            AlarmDialog dlg = new AlarmDialog(getContext(), R.style.m_dialog);
            dlg.setCancelable(true);
            dlg.setCanceledOnTouchOutside(true);
            dlg.show();

            // Later sets alarmState to 2, which syncPushAndTime does not raise again, and polls
            // the device at once.
            dlg.laterButton.setOnClickListener(view -> dismissAlarmDialog(dlg, statusDev, nPosition, view));

            // Confirm starts job 2, which writes the phone's time settings to the plug.
            dlg.confirmButton.setOnClickListener(view -> onAlarmToggleConfirm(statusDev, dbDev, dlg, view));

        } else if (statusDev.state.alarmToggle) {

            AppLog.log("bAlarmToggleStatus ------------------->");
            DeviceStatus data = new DeviceStatus();
            data.setDuid(dbDev.getDuid());
            data.setTunnel(statusDev.deviceInfo);
            // Needs login data with a basic section. alarmToggle is set only from login data, so
            // it is present whenever this branch runs.
            data.setNameMaxLen(((statusDev.deviceData.basic.nameMaxLen - 1)));
            data.setPower(statusDev.deviceData.status.powerSwitch);

            Intent intent = new Intent();
            intent.setAction("com.garmetra.edilife.mainactivity.callback.action.show.smartplug");

            String strJSON = JsonCodec.toJson(data);
            intent.putExtra("com.garmetra.edilife.mainactivity.switch.data", strJSON);

            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

        }
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Snoozes the time alarm for this device: state 2 hides the button and keeps syncPushAndTime
     * from raising it again. The immediate poll refreshes the row.
     */
    private void dismissAlarmDialog(final AlarmDialog dlg, DeviceStatusEntry statusDev, final int nPosition, View v) {


        dlg.dismiss();
        statusDev.state.alarmState = 2;
        statusDev.state.nextUpdateTime = System.currentTimeMillis();
        notifyItemAt(nPosition);

    }

    /**
     * Sets job 2 before connecting, so the connect result goes to handleStateSmartPlug. The tunnel
     * argument is 3 for a last tunnel other than LAN and 5 otherwise.
     */
    private static void onAlarmToggleConfirm(DeviceStatusEntry statusDev, DeviceData dbDev, AlarmDialog dlg, View v) {

        statusDev.state.alarmState = 0;
        statusDev.state.job = 2;

        if (statusDev.deviceInfo != null && !statusDev.deviceInfo.tunnelType.equals("LAN")) {

            CameraDevice cameraDevice = new CameraDevice(dbDev.getDuid(), "GARMETRA",
                    LifeManager.getInstance().LIFE_CLOUD_DOMAIN,
                    dbDev.getMac(),
                    dbDev.getUsername(), dbDev.getPassword(),
                    3);

            String strJSON = cameraDevice.toJson();

            LifeManager.getInstance().connect(strJSON);

        }else{
            CameraDevice cameraDevice = new CameraDevice(dbDev.getDuid(), "GARMETRA",
                    LifeManager.getInstance().LIFE_CLOUD_DOMAIN,
                    dbDev.getMac(),
                    dbDev.getUsername(), dbDev.getPassword(),
                    5);

            String strJSON = cameraDevice.toJson();

            LifeManager.getInstance().connect(strJSON);
        }

        dlg.dismiss();
    }


    /**
     * Shows the update dialog for a row. Confirm may mute the alert, and the upgrade button starts
     * job 3 through onPowerConfirm.
     */
    private void onUpdateClick(final int nPosition) {

        if (nPosition < 0 ) return;

        final DeviceData dbDev = ListUtils.safeGet(devices, nPosition);
        if(dbDev == null) return;

        final DeviceStatusEntry statusDev = statusMap.get(dbDev.getDuid());
        if(statusDev == null) return;

        // Updated Dialog
        UpdateDialog dlg = new UpdateDialog(getContext(), R.style.m_dialog);
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();

        dlg.confirmButton.setOnClickListener(view -> onUpdateConfirm(dlg, dbDev, statusDev, nPosition, view));

        dlg.upgradeButton.setOnClickListener(view -> onPowerConfirm(statusDev, dbDev, dlg, nPosition, view));
    }

    private void onUpdateConfirm(final UpdateDialog dlg, DeviceData dbDev, DeviceStatusEntry statusDev, final int nPosition, View v) {

        // With remember checked, the alert is turned off and the current offered version is saved.
        // A later check then shows the button only when a different version is reported.
        if (dlg.rememberCheck.isChecked()) {
            dbDev.setFwUpgradeAlert(0);
            // upgradeInfo is set by the custom request 7 answer, which is also what shows the
            // update button.
            dbDev.setFwUpgradeVersion(statusDev.upgradeInfo.status.fwVersion);
            DatabaseManager.getInstance().updateDevice(dbDev);
        }
        dlg.dismiss();
        statusDev.state.upgradeNeeded = false;
        notifyItemAt(nPosition);
    }

    /**
     * Starts the gateway upgrade. Job 3 is set before the connect, so the result goes to
     * handleStateGateway, which sends the "do" request. The button is hidden until the next
     * upgrade check.
     */
    private void onPowerConfirm(DeviceStatusEntry statusDev, DeviceData dbDev, UpdateDialog dlg, int nPosition, View view) {

        statusDev.state.job = 3;

        dbDev.getModel();

            // Tunnel argument 3 unless the last tunnel was LAN, in which case 5 is used, as in the
            // other reconnects.
            if(statusDev.deviceInfo != null && !statusDev.deviceInfo.tunnelType.equals("LAN")) {
                LifeManager.getInstance().connect(new CameraDevice(dbDev.getDuid(), "GARMETRA",
                        LifeManager.getInstance().LIFE_CLOUD_DOMAIN,
                        dbDev.getMac(),
                        dbDev.getUsername(), dbDev.getPassword(),
                        3).toJson());

            }else{

            LifeManager.getInstance().connect(new CameraDevice(dbDev.getDuid(), "GARMETRA",
                    LifeManager.getInstance().LIFE_CLOUD_DOMAIN,
                    dbDev.getMac(),
                    dbDev.getUsername(), dbDev.getPassword(),
                    5).toJson());
        }

        dlg.dismiss();
        statusDev.state.upgradeNeeded = false;
        notifyItemAt(nPosition);


    }

    public int getSeledIndex() {
        return selectedIndex;
    }

    /**
     * Only valid after onItemClick has set selectedIndex to a row that still exists.
     */
    public String getSelectedDevUID() {
        return devices.get(selectedIndex).getDuid();
    }


    /**
     * Spaces out polls when the page pauses. Rows showing connecting or unable are set back to
     * blank and polled in 10 s. Other rows are moved out to at least 10 s from now. Example: a
     * poll due in 3 s moves to 10 s, while one due in 20 s stays.
     */
    private void updateStatusTimeouts() {
        int size = devices.size();
        for (int i = 0; i < size; i++) {
            DeviceStatusEntry statusDev = statusMap.get(devices.get(i).getDuid());
            if (statusDev != null) {
                if (statusDev.state.statusCode == 2
                        || statusDev.state.statusCode == 1) {
                    statusDev.state.statusCode = 0;
                    statusDev.state.nextUpdateTime = System.currentTimeMillis() + 10000;
                } else {
                    if (System.currentTimeMillis() + 10000 > statusDev.state.nextUpdateTime) {
                        statusDev.state.nextUpdateTime = System.currentTimeMillis() + 10000;
                    }
                }
            }
        }
    }

    /**
     * Reloads devices and the adapter from the database, creating status entries for new DUIDs.
     * pushClient is stopped when the phone is not on device Wi-Fi.
     */
    public synchronized void refreshDatabase() {

        if (!connectedToWifi) {
            pushClient.stop();
        }

        final List<DeviceData> list = DatabaseManager.getInstance().getAllDevices();
        AppLog.log("Location_DevListEditPage refreshDB size=" + list.size());

        updateStatusMap(list);
        // The adapter copies the list, so later changes to list do not reach it.
        adapter.setItems(list);
    }

    public synchronized void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs the push sync off the calling thread and does nothing before onResume has created
     * pushClient.
     */
    private void startPushSync() {

        if (pushClient == null) return;

        new Thread(() -> syncPushList()).start();
    }

    /**
     * Sends every listed DUID as the sync list, or null when the list is empty, then syncs each
     * device and zeroes the badge. Models containing "SP" use "EPNS" and all others "^". Example:
     * "WS2000" gives "^". It reads devices without the lock.
     */
    private void syncPushList() {

        List<String> syncList = new ArrayList<>();
        int countSync = 0;
        for (final DeviceData data : devices) {

            String syncId =data.getDuid();

            syncList.add(syncId);
            countSync++;
        }

        if (countSync == 0) {
            pushClient.setSyncList(null);
        } else {
            pushClient.setSyncList(syncList);

            final int size = devices.size();

            for (int i = 0; i < size; i++) {

                DeviceData mdata = devices.get(i);
                pushClient.syncPush(mdata.getModel().contains("SP") ?"EPNS":"^",
                        mdata.getDuid(),
                        mdata.getUsername(),
                        mdata.getPassword());
            }
        }

        EventBadge.update(getContext(), 0);
    }

    /**
     * Does nothing before onResume has created pushClient. It clears the sync list, cancels every
     * notification of the app and zeroes the badge.
     */
    public void clearNotifications() {
        if (pushClient != null) {
            pushClient.setSyncList(null);

            NotificationManager mgr = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (mgr != null) {
                mgr.cancelAll();
                EventBadge.update(getContext(), 0);
            }
        }
    }


    /**
     * Replaces devices with list and gives each new DUID an empty DeviceStatusEntry. This must run
     * before any code looks up a new device in statusMap, as initStatus and the adapter do.
     */
    private void updateStatusMap(final List<DeviceData> list) {

        List<String> syncList = new ArrayList<>();

        synchronized (devices) {

            // Runs inside the devices lock, so the clear and refill look like one change to other
            // holders of the lock.
            replaceDevices(list);

            AppLog.log("updateStatus databaseList size=" + devices.size()+",list size="+list.size());

            for (final DeviceData databaseData : devices) {

                syncList.add(databaseData.getDuid());

                DeviceStatusEntry dataDev = statusMap.get(databaseData.getDuid());

                // An existing entry is kept, so reloading the list does not reset login or alarm
                // state.
                if (dataDev == null) {
                    dataDev = new DeviceStatusEntry();
                    statusMap.put(databaseData.getDuid(), dataDev);
                }
            }
        }

    }

    /**
     * Clears and refills the working list with the given rows, in the same order.
     */
    private void replaceDevices(@NonNull List<DeviceData> devices) {

        clearList();
        addAllToList(devices);
    }


    /**
     * Prepares each row for polling. It creates empty login data, registers push (gateways with
     * "^", others with "EPNS") and sets retries to 1, then loads the adapter. It needs pushClient
     * and a statusMap entry for each device, which onResume and updateStatusMap provide.
     */
    private void initStatus() {

        synchronized (devices) {

            for (DeviceData databaseData : devices) {

                DeviceStatusEntry statusDev  = getStatus(databaseData);
                if(statusDev.deviceData == null){
                    statusDev.deviceData = new app.net.json.DeviceData();
                }

                String id = databaseData.getDuid();
                String type = databaseData.getDeviceType() == 4 ? "^" : "EPNS";
                statusDev.state.retries = 0;
                pushClient.registerPushWithSound(type, id, databaseData.getUsername(),
                        databaseData.getPassword(), databaseData.getPushSound(), null);
                statusDev.state.retries++;
            }
        }
        AppLog.log("initStatus databaseList size=" + devices.size());

        adapter.setItems(devices);
    }


    /**
     * Redraws one row from any thread by posting to the list view, which is why SDK and timer
     * callbacks can call it. The index is used as an adapter position when the runnable runs.
     */
    private synchronized void notifyItemAt(int nIndex) {
        listView.post(()-> notifyItemChangedAt(nIndex));
    }

    private void notifyItemChangedAt(int nIndex){
        adapter.notifyItemChanged(nIndex);
    }

    /**
     * Shows the failure text as a centred short toast, posted to the view's thread.
     */
    public void onFwDownloadFail() {
        showToastLater(getResources().getString(R.string.setting_download_latest_fw_fail));
    }


    private void showToastLater(final String str){
        post(()-> showToast(str));
    }

    private void showToast(String str) {
        Toast aToast = Toast.makeText(getContext(), str, Toast.LENGTH_SHORT);
        aToast.setGravity(Gravity.CENTER, 0, 0);
        aToast.show();
    }


    /**
     * Holds its own copy of the rows. Each bind reads the live state from statusMap by DUID and
     * filters rows by the page's location.
     */
    public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {

        private final List<DeviceData> items = new ArrayList<>();

        /**
         * Notifies after clearing and again after refilling, so the view sees an empty list before
         * the new rows.
         */
        void setItems(List<DeviceData> objects) {
            synchronized (items) {
                items.clear();
                notifyDataSetChanged();
                items.addAll(objects);
                notifyDataSetChanged();
            }
        }

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.m_location_dev_list_page_item, parent, false);
            return new DeviceViewHolder(v);
        }

        /**
         * Draws one row: rows from another location collapse, the name falls back to MAC and then
         * model, the icon uses a stored snapshot or the type's default, and plugs and gateways
         * each get their own status layout. A missing item or status entry leaves the holder as it
         * was.
         */
        @Override
        public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {

            final DeviceData databaseData = ListUtils.safeGet(items, position);
            if (databaseData == null) return;

            AppLog.log("initStatus onBindViewHolder position=" + position + ",type=" +
                    databaseData.getDeviceType() + ",model=" + databaseData.getModel());

            DeviceStatusEntry statusDev = getStatus(databaseData);
            if (statusDev == null) return;

            app.net.json.DeviceData loginData = statusDev.deviceData;

            // hide devices that belong to another location
            if (location != null) {
                if(!java.util.Objects.equals(databaseData.getLocation(), location.getLocationId())) {
                    holder.card.setVisibility(View.GONE);
                    // Zero-size params make the hidden row take no space, not just go blank.
                    holder.card.setLayoutParams(new RecyclerView.LayoutParams(0,0));
                    return;
                }
            }

            // Recycled holders may come from a collapsed row, so normal size and visibility are
            // set again here.
            holder.card.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            holder.card.setVisibility(View.VISIBLE);


            if (databaseData.getName() == null) {
                if (databaseData.getMac() == null) {
                    holder.nameText.setText(databaseData.getModel());
                } else {
                    holder.nameText.setText(databaseData.getMac());
                }
            } else {
                holder.nameText.setText(databaseData.getName());
            }


            // A stored snapshot for the MAC and type replaces the default icon.
            Bitmap bmp = SnapshotStore.loadSnapshot(getContext(), databaseData.getMac(), databaseData.getDeviceType());
            if (bmp == null) {
                if (databaseData.getDeviceType() == 4) {
                    holder.deviceIcon.setImageResource(R.drawable.gateway_icon);
                } else {
                    holder.deviceIcon.setImageResource(R.drawable.m_icon_smartplug);
                }
            } else {
                holder.deviceIcon.setImageBitmap(bmp);
            }


            if (databaseData.getDeviceType() == 2) {
                bindSmartPlug(holder, statusDev, loginData);

            } else if (databaseData.getDeviceType() == 4) {
                bindGateway(holder, statusDev, loginData);
            }

        }

        /**
         * A logged-in plug shows the power button, or hides it while a next-toggle alarm is set,
         * and disables it while a switch is pending. It also shows the update and alarm buttons. A
         * row that is not logged in is disabled and shows the text for its statusCode.
         */
        private void bindSmartPlug(DeviceViewHolder holder, DeviceStatusEntry statusDev, app.net.json.DeviceData loginData) {

            holder.stateLayout.setVisibility(View.GONE);

            if (statusDev.state.loggedIn && (loginData != null))
            {
                holder.itemLayout.setEnabled(true);
                holder.infoText.setVisibility(View.VISIBLE);

                if (loginData.status.powerNextToggle < -1) {
                    holder.infoText.setText("");
                } else {
                    holder.infoText.setText("");
                }

                if (statusDev.state.alarmToggle) {
                    holder.powerButton.setVisibility(View.GONE);
                } else {
                    holder.powerButton.setVisibility(View.VISIBLE);

                    if (loginData.status.powerSwitch == 0) {
                        holder.powerButton.setImageResource(R.drawable.m_off);
                    } else {
                        holder.powerButton.setImageResource(R.drawable.m_on);
                    }

                    // disable the switch while a power job is running
                    if (statusDev.state.busy.get()) {
                        holder.powerButton.setEnabled(false);

                    } else {
                        holder.powerButton.setEnabled(true);
                    }
                }

                if (statusDev.state.upgradeNeeded) {
                    holder.updateButton.setVisibility(View.VISIBLE);
                } else {
                    holder.updateButton.setVisibility(View.GONE);
                }

                // The time or toggle alarm button stays hidden for SP-2101W_V3 models.
                if ((statusDev.state.alarmState == 1) || statusDev.state.alarmToggle) {

                    if (statusDev.deviceData.basic.model.contains("SP-2101W_V3")) {
                        holder.alarmButton.setVisibility(View.GONE);
                    } else {
                        holder.alarmButton.setVisibility(View.VISIBLE);
                    }

                } else {
                    holder.alarmButton.setVisibility(View.GONE);
                }

            } else {
                holder.itemLayout.setEnabled(false);

                // statusCode 0 hides the text but keeps its space. 1 is connecting, 2 unable to
                // connect, 3 incorrect login, 4 firmware upgrading and 5 restarting.
                if (statusDev.state.statusCode == 0) {
                    holder.infoText.setVisibility(View.INVISIBLE);
                } else {
                    if (statusDev.state.statusCode == 1) {
                        holder.infoText.setText(R.string.m_connecting);

                    } else if (statusDev.state.statusCode == 2) {
                        holder.infoText.setText(R.string.m_unable_connect);

                    } else if (statusDev.state.statusCode == 4) {
                        holder.infoText.setText(R.string.m_fw_upgrading);

                    } else if (statusDev.state.statusCode == 5) {
                        holder.infoText.setText(R.string.ic_setting_camera_restarts);

                    } else if (statusDev.state.statusCode == 3) {
                        holder.infoText.setText(R.string.m_incorrect_login);
                    }

                    holder.infoText.setVisibility(View.VISIBLE);
                }

                holder.powerButton.setVisibility(View.INVISIBLE);
                holder.updateButton.setVisibility(View.GONE);
                // A row that is not logged in can only show the alarm button for a wrong password.
                if (statusDev.state.alarmPassword) {
                    holder.alarmButton.setVisibility(View.VISIBLE);
                } else {
                    holder.alarmButton.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Gateways never show a power button. A logged-in gateway shows the update button and the
         * time alarm button, and one that is not logged in shows its status text and the password
         * alarm.
         */
        private void bindGateway(DeviceViewHolder holder, DeviceStatusEntry statusDev, app.net.json.DeviceData loginData) {

            holder.stateLayout.setVisibility(View.GONE);
            holder.powerButton.setVisibility(View.GONE);

            if (statusDev.state.loggedIn && (loginData != null)) {
                holder.itemLayout.setEnabled(true);

                holder.infoText.setText("");

                if (statusDev.state.upgradeNeeded) {
                    holder.updateButton.setVisibility(View.VISIBLE);
                } else {
                    holder.updateButton.setVisibility(View.GONE);
                }

                if ((statusDev.state.alarmState == 1)) {
                    holder.alarmButton.setVisibility(View.VISIBLE);
                } else {
                    holder.alarmButton.setVisibility(View.GONE);
                }

            } else {
                holder.itemLayout.setEnabled(false);

                if (statusDev.state.statusCode == 0) {
                    holder.infoText.setVisibility(View.INVISIBLE);
                } else {
                    if (statusDev.state.statusCode == 1) {
                        holder.infoText.setText(R.string.m_connecting);

                    } else if (statusDev.state.statusCode == 2) {
                        holder.infoText.setText(R.string.m_unable_connect);

                    } else if (statusDev.state.statusCode == 4) {
                        holder.infoText.setText(R.string.m_fw_upgrading);

                    } else if (statusDev.state.statusCode == 5) {
                        holder.infoText.setText(R.string.ic_setting_camera_restarts);

                    } else if (statusDev.state.statusCode == 3) {
                        holder.infoText.setText(R.string.m_incorrect_login);
                    }

                    holder.infoText.setVisibility(View.VISIBLE);
                }

                holder.updateButton.setVisibility(View.GONE);

                if (statusDev.state.alarmPassword) {
                    holder.alarmButton.setVisibility(View.VISIBLE);
                } else {
                    holder.alarmButton.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            synchronized (items) {
                return items.size();
            }
        }

        /**
         * Finds the row's views and routes each button to the page's click handlers by adapter
         * position. The temperature and moisture views are looked up but not stored.
         */
        public class DeviceViewHolder extends RecyclerView.ViewHolder {

            public CardView card;
            public LinearLayout itemLayout;
            public ImageView deviceIcon;
            public ImageButton updateButton;
            public ImageButton alarmButton;
            public TextView nameText, infoText;
            public LinearLayout stateLayout;
            public ImageButton powerButton;

            public DeviceViewHolder(View v) {
                super(v);
                card = v.findViewById(R.id.m_location_dev_list_page_item_lay_card);
                itemLayout = v.findViewById(R.id.m_location_dev_list_page_item_lay_item);
                deviceIcon = v.findViewById(R.id.m_location_dev_list_page_item_btn_dev);
                updateButton = v.findViewById(R.id.m_location_dev_list_page_item_btn_update);
                alarmButton = v.findViewById(R.id.m_location_dev_list_page_item_btn_alarm);
                nameText = v.findViewById(R.id.m_location_dev_list_page_item_txt_name);
                infoText = v.findViewById(R.id.m_location_dev_list_page_item_txt_info);
                stateLayout = v.findViewById(R.id.m_location_dev_list_page_item_lay_state);
                ImageView tempuratureIcon = v.findViewById(R.id.m_location_dev_list_page_item_imv_temperature);
                TextView tempuratureText = v.findViewById(R.id.m_location_dev_list_page_item_txt_temperature);
                ImageView moistureIcon = v.findViewById(R.id.m_location_dev_list_page_item_imv_moisture);
                TextView moistureText = v.findViewById(R.id.m_location_dev_list_page_item_txt_moisture);
                powerButton = v.findViewById(R.id.m_location_dev_list_page_item_btn_power);

                // Positions come from getAdapterPosition, so a row that is being removed passes a
                // negative value, which every handler rejects.
                itemLayout.setOnClickListener(view -> onItemClicked(view));

                updateButton.setOnClickListener(view -> onUpdateClicked(view));

                alarmButton.setOnClickListener(view -> onAlarmClicked(view));

                powerButton.setOnClickListener(view -> onPowerClicked(view));
            }

            private void onItemClicked(View v) {
                // The row is enabled only while the device is logged in, so the detail page cannot
                // open for a row that is not logged in.
                if (!itemLayout.isEnabled()) return;
                onItemClick(getAdapterPosition());
            }

            private void onUpdateClicked(View v) {
                onUpdateClick(getAdapterPosition());
            }

            private void onAlarmClicked(View v) {
                onAlarmClick(getAdapterPosition());
            }

            private void onPowerClicked(View v) {
                onPowerClick(getAdapterPosition());
            }
        }
    }

    /**
     * Runs every 2 s on the timer's daemon thread. For each idle device whose nextUpdateTime has
     * passed, it starts a cloud device-list query and connects to the device, with tunnel argument
     * 3 for gateways and 5 for others. It does nothing while stopped or on device Wi-Fi.
     */
    private class RefreshTimerTask extends TimerTask {
        @Override
        public void run() {

            if (refreshTimer == null || connectedToWifi) {
                AppLog.log("cancel RefreshTimerTask m_timerRefresh is null=" + (refreshTimer == null) + ",m_bConnected2DevWiFi=" + connectedToWifi);
                return;
            }

            AppLog.log("RefreshTimerTask start size=" + devices.size());

            List<DeviceData> snapshot;
            synchronized (devices) {
                // Loops over a copy taken under the lock, so updateStatusMap can replace devices
                // while the tick runs.
                snapshot = new ArrayList<>(devices);
            }
            int size = snapshot.size();
            for (int i = 0; i < size; i++) {

                final DeviceData dbDev = snapshot.get(i);
                final DeviceStatusEntry statusDev = statusMap.get(dbDev.getDuid());
                // Devices with a running job or no status entry yet are skipped.
                if (statusDev == null || statusDev.state.job != 0)
                    continue;

                if (System.currentTimeMillis() < statusDev.state.nextUpdateTime)
                    continue;

                if (!networkAvailable) {
                    networkAvailable = WifiUtils.isNetworkConnected(getContext());
                    // Without a network the tick ends after rechecking. Devices further down the
                    // list wait for the next tick.
                    return;
                }

                if (!MainApplication.getInstance().isCheckingAccount()) {
                    // Each due device asks for a refresh, but querying lets only one request be in
                    // flight, so the rest are dropped.
                    queryDevices(0);
                }

                int nTunnelType = 5;
                if (dbDev.getDeviceType() == 4) {
                    nTunnelType = 3;
                }

                String connectJson = new CameraDevice(dbDev.getDuid(), "GARMETRA", LifeManager.getInstance().LIFE_CLOUD_DOMAIN, dbDev.getMac(), "admin", dbDev.getPassword(), nTunnelType).toJson();
                // Shows "connecting" for rows that are not logged in before the connect result
                // arrives.
                setConnecting(dbDev, statusDev, i);
                // Pushing the next poll out by refreshDelay keeps the 2 s ticks from reconnecting
                // this device while its connect is pending. The event handlers move it again, so
                // both are set before the connect, whose answer may come back at once.
                statusDev.state.nextUpdateTime = System.currentTimeMillis() + refreshDelay;

                AppLog.log("RefreshTimerTask connect noIPcam mac=" + dbDev.getMac());
                LifeManager.getInstance().connect(connectJson);
            }

        }
    }

    /**
     * Allows dragging up and down but no swipe. Long-press drag and swipe are both turned off, so
     * rows only move when a drag is started from code.
     */
    ItemTouchHelper.Callback touchCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {


            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();

            // Only animates the adapter. The order of devices and of the adapter's items stays the
            // same.
            adapter.notifyItemMoved(fromPosition, toPosition);

            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

            viewHolder.getAdapterPosition();

        }


    };
}
