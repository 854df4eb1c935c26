/*
 * A background HandlerThread takes sensor-list, removal-wait and gateway-info payloads through
 * dispatch, handles them on its own looper, and reports each outcome to a reply handler as a
 * message code. A parsed sensor list is written into the session gateway's three eight-slot status
 * lists (temperature/humidity, door/window, PIR). It is then reconciled against the gateway's
 * cloud sensor records: cloud records with no live slot are deleted when the callback allows it,
 * and live slots with no cloud record are registered through a cloud add request. A successful add
 * triggers a device-list refresh that rebuilds the session gateway from the database, keeps the
 * parsed sensor state and clears the static pending queue. Call dispatch only after the looper is
 * prepared, because handler is created in onLooperPrepared.
 */
package app.gateway;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.garmetra.edismart.CloudApi;
import com.garmetra.edismart.MainApplication;
import com.garmetra.edismart.R;
import com.garmetra.edismart.common.MainToast;
import com.garmetra.edismart.common.db.DatabaseManager;
import com.garmetra.edismart.common.db.DeviceData;
import com.garmetra.edismart.main.page.Location_DevListPage;
import com.google.gson.reflect.TypeToken;

import api.model.DeviceBase;
import api.model.DeviceListChangeRequest;
import api.model.DeviceListRequest;
import api.model.DeviceListResponse;
import api.model.HubDeviceInfo;
import api.model.TokenResponse;

import app.config.UpgradeConfig;
import app.data.AppLog;
import app.handler.WeakReferenceHandler;
import app.model.HubStatus;
import app.model.SensorSummary;
import app.session.AppSession;
import app.threads.CallbackData;
import app.sensor.SensorListResponse;
import app.util2.JsonUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class GatewayHandlerThread extends HandlerThread {
    /**
     * Sensors sent in the latest add request and not yet cleared by a device-list refresh. It is
     * static, so every instance and thread shares it, and it is null until the first add.
     * reconcileSensors skips adding while any of the same indices is still in it.
     */
    private static ArrayList<DeviceBase> pendingDevices;
    /**
     * True while at least one removal wait is running; parseLogin returns early while it is set.
     * This object is also the lock that guards removeCountingRunning.
     */
    private static AtomicBoolean removeCountingActive = new AtomicBoolean(false);
    /**
     * Counts overlapping removal waits and is changed only under the removeCountingActive lock.
     * Example: waits started 2 s apart with the 5 s delay keep the flag set until the later one
     * ends at 7 s.
     */
    private static int removeCountingRunning = 0;
    private Handler replyHandler;
    /**
     * Null until onLooperPrepared runs, so a dispatch before the thread has started would throw
     * NullPointerException.
     */
    private Handler handler;
    /**
     * Length of each removal wait started by startRemoveCounting.
     */
    private long removeDelayMs = 5000;

    /**
     * Runs at background priority; of the arguments, only replyHandler is kept.
     */
    public GatewayHandlerThread(Context context, Handler replyHandler) {
        super("MyHandlerThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        this.replyHandler = replyHandler;
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // Bound to this thread's looper, so every message sent through dispatch is handled on this
        // background thread.
        handler = new SensorHandler(this, getLooper());
    }

    public void dispatch(int command, CallbackData callBackData) {
        // command becomes msg.what; handleMessage acts on 11 and 12 and ignores other values.
        // callBackData travels as msg.obj.
        handler.obtainMessage(command, callBackData).sendToTarget();
    }

    public void startRemoveCounting() {
        // The sleep runs on a separate plain thread, so this thread's looper keeps handling
        // messages during the wait.
        new Thread(() -> runRemoveCounting()).start();
    }

    private void runRemoveCounting() {
        try {
            AppLog.debug("------------------------------------------------------------------>countingRemoveGateWay");
            synchronized (removeCountingActive) {
                removeCountingRunning++;
                removeCountingActive.set(true);
            }
            // An interrupt is caught and printed, and the finally block still decrements the
            // count, so the flag cannot stay stuck on.
            Thread.sleep(removeDelayMs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            synchronized (removeCountingActive) {
                // Clearing the flag only when the count reaches zero lets the last of several
                // overlapping waits end the suppression. The clamp keeps the count from going
                // negative.
                if (--removeCountingRunning <= 0) {
                    removeCountingRunning = 0;
                    removeCountingActive.set(false);
                }
            }
            AppLog.debug("countingRemoveGateWay-------------------------------------------------------------------->");
        }
    }

    /**
     * Hooks used by the reconcile flow: isRemoveAllowed gates the cloud delete, onRemoveResult
     * reports the delete response, and onAddResult reports the add response.
     */
    public interface SensorCallback {
        void onRemoveResult(boolean success);
        boolean isRemoveAllowed();
        void onAddResult(boolean success);
    }

    /**
     * Unpacks the payload bytes and length from the callback data.
     */
    private static void parseLoginData(CallbackData cb, DeviceData gatewayDevice, SensorCallback callback) {
        AppLog.debug("gateway parserLogin hander thread");
        parseLogin(cb.getPayload(), cb.getLength(), gatewayDevice, callback);
    }

    /**
     * Decodes the first dataLen bytes with the platform default charset and parses them as JSON.
     * It returns without changes while a removal wait is active, when parsing yields null, or when
     * the sensor map is missing or empty. Exceptions are caught and printed, so a malformed
     * payload never reaches the handler thread's loop.
     */
    public static void parseLogin(byte[] buffer, int dataLen, DeviceData gatewayDevice, SensorCallback callback) {
        try {
            // Locking on gatewayDevice keeps parses of the same device from interleaving their writes
            // to its sensor state.
            synchronized (gatewayDevice) {
                if (removeCountingActive.get()) {
                    return;
                }
                String json = new String(buffer, 0, dataLen);
                AppLog.debug("gateway parserLogin=" + json);
                SensorListResponse responsebean = JsonUtil.parseCommand(json, SensorListResponse.class);
                if (responsebean == null || responsebean.getSensorMap() == null || responsebean.getSensorMap().size()<1)
                    return;

                // The map is stored first because reconcileSensors reads it back from
                // gatewayDevice, not from the response.
                gatewayDevice.setSensorMap(responsebean.getSensorMap());
                gatewayDevice.setFwversion(responsebean.getFwVersion());
                gatewayDevice.setUpgradeStatus(responsebean.getUpgradeStatus());
                reconcileSensors(gatewayDevice, callback);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the three eight-slot status lists from the stored sensor map. It then walks 24
     * positions in step with the index-sorted cloud records to find sensors present on one side
     * only. Extras on the cloud side go to removeCloudSensors, and extras on the device side go to
     * addSensors.
     */
    private static void reconcileSensors(DeviceData gatewayDevice, SensorCallback callback) {
        List<DeviceData> cloudList = gatewayDevice.getCloudSensors();
        Map<String, ArrayList<SensorSummary>> sensorMedMap = gatewayDevice.getSensorMap();
        ArrayList<SensorSummary> HTsensorBeans = sensorMedMap.get("htsensor");
        ArrayList<SensorSummary> DWsensorBeans = sensorMedMap.get("dwsensor");
        ArrayList<SensorSummary> PIRsensorBeans = sensorMedMap.get("pirsensor");
        int sensorHTSize = HTsensorBeans == null ? 0 : HTsensorBeans.size();
        // Each status list is expected to hold at least eight entries, since slots 0–7 are read
        // and replaced below.
        List<HubStatus.SensorStatusBean> sensorHTList = gatewayDevice.getTempHumidityStatus().getSensorList();
        int sensorDWSize = DWsensorBeans == null ? 0 : DWsensorBeans.size();
        List<HubStatus.SensorStatusBean> sensorDWList = gatewayDevice.getDoorStatus().getSensorList();
        int sensorPIRSize = PIRsensorBeans == null ? 0 : PIRsensorBeans.size();
        List<HubStatus.SensorStatusBean> sensorPIRList = gatewayDevice.getPirStatus().getSensorList();

        AppLog.debug("HTSensors device length1=" + sensorHTSize + ",DWSensors length2=" + sensorDWSize + ",PIRSensors length3=" + sensorPIRSize);

        // Every slot is first marked -1 (absent), so a sensor missing from this report does not
        // keep its earlier status.
        for (int i = 0; i < 8; i++) {
            sensorHTList.get(i).setStatus(-1);
            sensorDWList.get(i).setStatus(-1);
            sensorPIRList.get(i).setStatus(-1);
        }
        for (int i = 0; i < 8; i++) {
            // The reported sensor is stored at slot sensor.index, not at i. Example: a report with
            // one HT sensor whose index is 5 fills slot 5, and slots 0–4, 6 and 7 stay at -1. An
            // index outside 0–7 makes set throw, and the exception is caught in parseLogin.
            if (i < sensorHTSize) {
                SensorSummary sensor = HTsensorBeans.get(i);
                HubStatus.SensorStatusBean statusBean = new HubStatus.SensorStatusBean(sensor.index, "Temp&Humidity Sensor " + sensor.index, sensor.value, sensor.status, sensor.battery);
                AppLog.debug("HTSensors i=" + i + ",bean=" + statusBean.toString());
                sensorHTList.set(sensor.index,statusBean);

            }
        }
        for (int i = 0; i < 8; i++) {
            if (i < sensorDWSize) {
                SensorSummary sensor = DWsensorBeans.get(i);
                HubStatus.SensorStatusBean statusBean = new HubStatus.SensorStatusBean(sensor.index, "Door/Window Sensor " + sensor.index, sensor.value, sensor.status, sensor.battery);
                sensorDWList.set(sensor.index, statusBean);
                AppLog.debug("DWSensors index=" + sensor.index + ",bean=" + statusBean.toString());
            }

        }
        for (int i = 0; i < 8; i++) {
            if (i < sensorPIRSize) {
                SensorSummary sensor = PIRsensorBeans.get(i);
                HubStatus.SensorStatusBean statusBean = new HubStatus.SensorStatusBean(sensor.index, "PIR Sensor " + sensor.index, sensor.value, sensor.status, sensor.battery);
                sensorPIRList.set(sensor.index, statusBean);
                AppLog.debug("PIRSensors i=" + i + ",bean=" + statusBean.toString());
            }
        }

        // Sorting by ix in ascending order lets the 24-position walk consume the cloud records
        // with a single cursor.
        Collections.sort(cloudList, (first, second) -> compareSensorIndex(first, second));

        ArrayList<DeviceData> moreCloud = new ArrayList<>();
        ArrayList<HubStatus.SensorStatusBean> moreHTDevice = new ArrayList<>();
        ArrayList<HubStatus.SensorStatusBean> moreDWDevice = new ArrayList<>();
        ArrayList<HubStatus.SensorStatusBean> morePIRDevice = new ArrayList<>();
        AppLog.debug(" cloudList=" + Arrays.toString(cloudList.toArray()));

        // Slots 0-7 are HT, 8-15 DW and 16-23 PIR sensors; the cloud index is type * 10 + slot
        int cloudCount = 0;
        for (int i = 0; i < 24; i++) {
            DeviceData cloud = null;
            if (cloudCount < cloudList.size()) {
                DeviceData data = cloudList.get(cloudCount);
                // Maps a cloud index to a walk position. Example: ix 13 gives 1*8+3 = 11 (DW slot
                // 3), and ix 25 gives 2*8+5 = 21 (PIR slot 5). The cursor advances only on a
                // match, so each position takes at most one cloud record.
                int index = data.getIx() / 10 * 8 + data.getIx() % 10;
                if (index == i) {
                    cloud = data;
                    cloudCount++;
                    AppLog.debug(" Cloud index=" + i);
                }
            }
            // A cloud record whose slot was not reported is an extra on the cloud side. Otherwise
            // the live status bean takes the cloud record's name and uid.
            if (cloud != null) {
                switch (cloud.getIx() / 10) {
                    case 0:
                        if (sensorHTList.get(cloud.getIx() % 10).getStatus() == -1) {
                            moreCloud.add(cloud);
                        } else {
                            sensorHTList.get(cloud.getIx() % 10).setHubName(cloud.getHubName());
                            sensorHTList.get(cloud.getIx() % 10).setUID(cloud.getDuid());
                        }
                        break;
                    case 1:
                        if (sensorDWList.get(cloud.getIx() % 10).getStatus() == -1) {
                            moreCloud.add(cloud);
                        } else {
                            sensorDWList.get(cloud.getIx() % 10).setHubName(cloud.getHubName());
                            sensorDWList.get(cloud.getIx() % 10).setUID(cloud.getDuid());
                        }
                        break;
                    case 2:
                        if (sensorPIRList.get(cloud.getIx() % 10).getStatus() == -1) {
                            moreCloud.add(cloud);
                        } else {
                            sensorPIRList.get(cloud.getIx() % 10).setHubName(cloud.getHubName());
                            sensorPIRList.get(cloud.getIx() % 10).setUID(cloud.getDuid());
                        }
                        break;
                }
            } else {
                // No cloud record exists at this position, so a reported sensor here is an extra
                // on the device side, grouped by type from i / 8.
                switch (i / 8) {
                    case 0:
                        if (sensorHTList.get(i % 8).getStatus() != -1) {
                            moreHTDevice.add(sensorHTList.get(i % 8));
                        }
                        break;
                    case 1:
                        if (sensorDWList.get(i % 8).getStatus() != -1) {
                            moreDWDevice.add(sensorDWList.get(i % 8));
                        }
                        break;
                    case 2:
                        if (sensorPIRList.get(i % 8).getStatus() != -1) {
                            morePIRDevice.add(sensorPIRList.get(i % 8));
                        }
                        break;
                }
            }
        }
        if (moreCloud.size() > 0) {
            AppLog.debug("Cloud has more " + moreCloud.size() + ", data=" + Arrays.toString(moreCloud.toArray()));
        }
        // Removal needs a callback that allows it. The callback in SensorHandler returns false, so
        // parses driven by the handler only log cloud extras.
        if (moreCloud.size()>0&&callback != null && callback.isRemoveAllowed()) {
            removeCloudSensors(gatewayDevice,moreCloud, callback);
        }

        if (moreHTDevice.size() > 0 || moreDWDevice.size() > 0 || morePIRDevice.size() > 0) {
            AppLog.debug("device has more " + (moreHTDevice.size() > 0 ? moreHTDevice.size() + " HT device," : "") + (moreDWDevice.size() > 0 ? moreDWDevice.size() + " DW device," : "") + (morePIRDevice.size() > 0 ? morePIRDevice.size() + " PIR device," : "") + ",data=" + (moreHTDevice.size() > 0 ? Arrays.toString(moreHTDevice.toArray()) : "") + (moreDWDevice.size() > 0 ? Arrays.toString(moreDWDevice.toArray()) : "") + (morePIRDevice.size() > 0 ? Arrays.toString(morePIRDevice.toArray()) : ""));
            // With nothing pending, all device-side extras are registered at once.
            if(pendingDevices==null||pendingDevices.size()<=0){
                addSensors(gatewayDevice,moreHTDevice, moreDWDevice, morePIRDevice, callback);
            }else {
                // Any overlap returns from reconcileSensors entirely, so none of this round's
                // extras are added. They are tried again on a later report after the refresh has
                // cleared the queue. Queued indices are HT index, DW index + 10 and PIR index +
                // 20, as stored by addSensors, which queues only HubDeviceInfo objects.
                synchronized(pendingDevices) {
                    // Skip adding while any of these sensors is still waiting for the cloud
                    for (DeviceBase deviceBean : pendingDevices) {
                        if (moreHTDevice.size() > 0) {
                            for (HubStatus.SensorStatusBean moreDevice : moreHTDevice) {
                                if (((HubDeviceInfo) deviceBean).getIndex() == moreDevice.getIndex())
                                    return;
                            }
                        }
                        if (moreDWDevice.size() > 0) {
                            for (HubStatus.SensorStatusBean moreDevice : moreDWDevice) {
                                if (((HubDeviceInfo) deviceBean).getIndex() == (moreDevice.getIndex() + 10))
                                    return;
                            }
                        }
                        if (morePIRDevice.size() > 0) {
                            for (HubStatus.SensorStatusBean moreDevice : morePIRDevice) {
                                if (((HubDeviceInfo) deviceBean).getIndex() == (moreDevice.getIndex() + 20))
                                    return;
                            }
                        }
                    }
                    addSensors(gatewayDevice,moreHTDevice, moreDWDevice, morePIRDevice, callback);
                }
            }
        }
    }

    /**
     * Subtraction is enough here because ix values are small two-digit slot codes, so the
     * difference cannot overflow.
     */
    private static int compareSensorIndex(DeviceData t1, DeviceData t2){
        return t1.getIx()-t2.getIx();
    }

    /**
     * Builds a delete request from the extra records' duids with the current token. The response
     * is handled asynchronously in onRemoveCloudResult.
     */
    private static void removeCloudSensors(DeviceData gatewayDevice,ArrayList<DeviceData> moreCloud, SensorCallback callback) {
        AppLog.debug("remove moreCloud");
        ArrayList<DeviceBase> dels = new ArrayList<>();
        for (DeviceData df : moreCloud) {
            dels.add(new DeviceBase(df.getDuid()));
        }
        DeviceListChangeRequest requestAddDelete = new DeviceListChangeRequest(CloudApi.getToken(), null, dels, null);
        CloudApi cloudApi = new CloudApi();
        cloudApi.sendRequest(requestAddDelete, (s, e) ->onRemoveCloudResult(gatewayDevice,moreCloud, callback, s, e));
    }

    /**
     * Success requires the first response entry to have status "ok", ignoring case. On success,
     * each deleted duid is dropped from the gateway's cloud list; on failure the callback gets
     * false. errorMessage is only written to the log.
     */
    private static void onRemoveCloudResult(DeviceData gatewayDevice,ArrayList moreCloud, SensorCallback callback, String result, Exception e) {
        AppLog.debug("requestDelete moreCloud sensor result=" + result);
        String errorMessage = null;
        Type collectionType1 = new TypeToken<List<TokenResponse>>() {
        }.getType();
        List<TokenResponse> responselist = (List) JsonUtil.fromJsonWithStringAdapter(result, collectionType1);
        if (responselist == null || responselist.size() < 1 || !responselist.get(0).getStatus().equalsIgnoreCase("ok")) {
            errorMessage = MainApplication.getAppContext().getResources().getString(R.string.delete_fail_massage);
            if (callback != null)
                callback.onRemoveResult(false);
        } else {
            List<DeviceData> cloudList = gatewayDevice.getCloudSensors();
            for (DeviceData dbdata : (ArrayList<DeviceData>) moreCloud) {
                for (DeviceData df : cloudList) {
                    if (df.getDuid().equals(dbdata.getDuid())) {
                        // The break ends the inner loop right after the removal. Continuing the
                        // for-each after removing from the list would throw
                        // ConcurrentModificationException.
                        cloudList.remove(df);
                        AppLog.debug("removeCloudDevice success data=" + df);
                        break;
                    }
                }
            }
            if (callback != null)
                callback.onRemoveResult(true);
        }
        AppLog.debug("removeCloudDevice errorMessage=" + errorMessage);
    }

    /**
     * Replaces the static queue with a new list of add entries and renames the live status beans
     * to match. Device ids append a two-digit code to the gateway MAC. Example: slot 3 gives
     * suffix "03" for HT, "13" for DW and "23" for PIR. The queue itself is sent as the add list.
     */
    private static void addSensors(DeviceData gatewayDevice,ArrayList<HubStatus.SensorStatusBean> HTsensor, ArrayList<HubStatus.SensorStatusBean> DWsensor, ArrayList<HubStatus.SensorStatusBean> PIRsensor, SensorCallback callback) {
        AppLog.debug("addSensors+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
        pendingDevices = new ArrayList<>();
        synchronized (pendingDevices) {
            for (int i = 0; i < HTsensor.size(); i++) {
                // The "0" keeps HT suffixes two digits long like the DW and PIR ones, whose index
                // + 10 or + 20 is already two digits.
                String deviceid = gatewayDevice.getMac() + "0" + HTsensor.get(i).getIndex();
                HTsensor.get(i).setHubName("Temp&Humidity Sensor " + HTsensor.get(i).getIndex());
                HubDeviceInfo DeviceBean = new HubDeviceInfo("", deviceid, deviceid, "Temp&Humidity Sensor " + HTsensor.get(i).getIndex(), gatewayDevice.getPassword(), gatewayDevice.getModel(), HTsensor.get(i).getIndex());
                pendingDevices.add(DeviceBean);
            }
            for (int i = 0; i < DWsensor.size(); i++) {
                String deviceid = gatewayDevice.getMac() + (DWsensor.get(i).getIndex() + 10);
                DWsensor.get(i).setHubName("Door/Window Sensor " + DWsensor.get(i).getIndex());
                HubDeviceInfo DeviceBean = new HubDeviceInfo("", deviceid, deviceid, "Door/Window Sensor " + DWsensor.get(i).getIndex(), gatewayDevice.getPassword(), gatewayDevice.getModel(), DWsensor.get(i).getIndex() + 10);
                pendingDevices.add(DeviceBean);
            }
            for (int i = 0; i < PIRsensor.size(); i++) {
                String deviceid = gatewayDevice.getMac() + (PIRsensor.get(i).getIndex() + 20);
                PIRsensor.get(i).setHubName("PIR Sensor " + PIRsensor.get(i).getIndex());
                HubDeviceInfo DeviceBean = new HubDeviceInfo("", deviceid, deviceid, "PIR Sensor " + PIRsensor.get(i).getIndex(), gatewayDevice.getPassword(), gatewayDevice.getModel(), PIRsensor.get(i).getIndex() + 20);
                pendingDevices.add(DeviceBean);
            }
        }
        // The request carries the "gateway" tag and no delete list; the response goes to
        // onAddSensorsResult.
        DeviceListChangeRequest requestAddDelete2 = new DeviceListChangeRequest(CloudApi.getToken(), pendingDevices, null, "gateway");
        CloudApi CloudApi = new CloudApi();
        CloudApi.sendRequest(requestAddDelete2, (s, e) -> onAddSensorsResult(callback,s, e));
    }

    /**
     * There are four outcomes. A first response entry with status "ok" refreshes the device list
     * and reports true. A first entry whose message mentions "device" is treated as a duplicate.
     * Any other response, or a null result or exception, counts as setup failure. Every failure
     * reports false and shows a long toast. The pending queue is cleared only by
     * onDeviceListResult, so after a failed add the same indices stay blocked in reconcileSensors.
     */
    private static void onAddSensorsResult(SensorCallback callback,String result, Exception e) {
        AppLog.debug("requestAdd addSensors result=" + result);
        String addmessage = null;
        if (result != null && e == null) {
            Type collectionType1 = new TypeToken<List<TokenResponse>>() {
            }.getType();
            List<TokenResponse> responselist = (List) JsonUtil.fromJsonWithStringAdapter(result, collectionType1);
            if (responselist != null && responselist.size() >= 1 && responselist.get(0).getStatus().equalsIgnoreCase("ok")) {
                requestDeviceList();
                if (callback != null)
                    callback.onAddResult(true);
                AppLog.debug("requestAdd sensors success result=" + result);

            } else if (responselist != null && responselist.size() >= 1 && responselist.get(0).getMessage().contains("device")) {
                AppLog.debug("duplicate sensors -------------------------------------------------------->");
                AppLog.debug("requestAdd sensors duplicate result=" + result);
                addmessage = MainApplication.getAppContext().getString(R.string.duplicated_device);
                if (callback != null)
                    callback.onAddResult(false);
            } else {
                AppLog.debug("requestAdd sensors fail result=" + result);
                if (callback != null)
                    callback.onAddResult(false);
                addmessage = MainApplication.getAppContext().getString(R.string.m_setup_failed);
            }
        } else {
            AppLog.debug("requestAdd sensors fail2  result=" + result);
            if (callback != null)
                callback.onAddResult(false);
            addmessage = MainApplication.getAppContext().getString(R.string.m_setup_failed);
        }

        if (addmessage != null)
            MainToast.getInstance().postToast(MainApplication.getAppContext(), addmessage, Toast.LENGTH_LONG);
    }

    /**
     * Fetches the full device list with the current token; onDeviceListResult handles the reply.
     */
    private static void requestDeviceList() {
        DeviceListRequest requestDeviceList = new DeviceListRequest(CloudApi.getToken());
        CloudApi CloudApi = new CloudApi();
        CloudApi.sendRequest(requestDeviceList, (s, e) -> onDeviceListResult(s, e));
    }

    /**
     * Passes the fetched devices to the device list page. It then looks up the stored record with
     * the session gateway's duid and copies the sensor map and all three status lists onto it.
     * That record becomes the session gateway and is written back, so sensor state parsed earlier
     * survives the reload. If no record matches, the session gateway is left unchanged.
     */
    private static void onDeviceListResult(String result, Exception e) {
        try {
            AppLog.debug("GateWayHandlerThread RequestDeviceList =" + result);
            Type collectionType1 = new TypeToken<List<DeviceListResponse>>() {
            }.getType();
            if (result != null) {
                List<DeviceListResponse> responselist = (List) JsonUtil.fromJsonWithStringAdapter(result, collectionType1);
                if (responselist != null && responselist.size() >= 1) {
                    DeviceListResponse responsebean = responselist.get(0);
                    List<HubDeviceInfo> data = responsebean.getDevices();
                    Location_DevListPage.updateDevices(data);

                    DeviceData old = AppSession.getInstance().gatewayDevice;
                    Map<String, ArrayList<SensorSummary>> sensorMedMap = old.getSensorMap();
                    HubStatus ht = old.getTempHumidityStatus();
                    HubStatus dw = old.getDoorStatus();
                    HubStatus pir = old.getPirStatus();
                    AppLog.debug("DEVICE_TYPE_GATEWAY old dataList sensor="+Arrays.toString(old.getCloudSensors().toArray()));
                    List<DeviceData> dataList = DatabaseManager.getInstance().getAllDevices();
                    for (DeviceData newData : dataList) {
                        if (newData.getDuid().equals(old.getDuid())) {
                            newData.setSensorMap(sensorMedMap);
                            newData.getTempHumidityStatus().setSensorList(ht.getSensorList());
                            newData.getDoorStatus().setSensorList(dw.getSensorList());
                            newData.getPirStatus().setSensorList(pir.getSensorList());
                            AppSession.getInstance().gatewayDevice = newData;
                            AppLog.debug("DEVICE_TYPE_GATEWAY new  ");
                            DatabaseManager.getInstance().updateDevice(AppSession.getInstance().gatewayDevice);
                            break;
                        }
                    }
                    AppLog.debug("DEVICE_TYPE_GATEWAY new dataList sensor="+Arrays.toString(AppSession.getInstance().gatewayDevice.getCloudSensors().toArray()));
                }
            }
            // The static field is read once, so the null check and the lock use the same list even
            // if addSensors replaces the field in the meantime. The queue is cleared even when the
            // result is null or has no entries, but not when an earlier step throws.
            ArrayList<DeviceBase> pending = pendingDevices;
            if (pending != null)
                synchronized (pending) {
                    pending.clear();
                }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }


    /**
     * Runs on the gateway thread's looper and turns incoming commands into parses, waits and
     * replies to the owning thread's replyHandler.
     */
    private static class SensorHandler extends WeakReferenceHandler<GatewayHandlerThread> {
        /**
         * Cloud removal is disabled for parses started by this handler. Add results go to the
         * reply handler as what 12 (success) or 13 (failure), with obj 230.
         */
        SensorCallback sensorCallback = new SensorCallback() {
            @Override
            public void onRemoveResult(boolean success) {
            }

            @Override
            public boolean isRemoveAllowed() {
                return false;
            }

            @Override
            public void onAddResult(boolean success) {
                AppLog.debug("updateSensorCallback isSuccess=" + success);
                if (success) {
                    // obtainMessage creates the message here, but sendMessage on replyHandler
                    // makes replyHandler its target.
                    final Message _msg = obtainMessage(12, (Integer) 230);
                    getReference().replyHandler.sendMessage(_msg);
                } else {
                    final Message _msg = obtainMessage(13, (Integer) 230);
                    getReference().replyHandler.sendMessage(_msg);
                }
            }
        };

        public SensorHandler(GatewayHandlerThread reference, Looper looper) {
            super(reference, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CallbackData callBackData;
            switch (msg.what) {
                // The parse runs synchronously before the replies are sent, so replyHandler sees
                // the updated gateway state. The reply is then followed by 12 messages for
                // commands 205 and 57.
                case 11: {
                    callBackData = (CallbackData) msg.obj;
                    GatewayHandlerThread.parseLoginData(callBackData,AppSession.getInstance().gatewayDevice, sensorCallback);
                    Message _msg = obtainMessage(11);
                    getReference().replyHandler.sendMessage(_msg);
                    Message _msg2 = obtainMessage(12, (Integer) 205);
                    getReference().replyHandler.sendMessage(_msg2);
                    Message _msg3 = obtainMessage(12, (Integer) 57);
                    getReference().replyHandler.sendMessage(_msg3);
                    break;
                }
                case 12: {
                    callBackData = (CallbackData) msg.obj;
                    // 205 carries the sensor list, 206 starts the removal wait, 57 carries the gateway info
                    switch (callBackData.getCommand()) {
                        case 205:
                            GatewayHandlerThread.parseLoginData(callBackData, AppSession.getInstance().gatewayDevice, sensorCallback);
                            break;
                        case 206:
                            getReference().startRemoveCounting();
                            break;
                        case 57:
                            getReference().updateGatewayInfo(callBackData);
                            break;
                    }
                    // The echo is sent for every command, including ones the switch above does not
                    // handle.
                    Message _msg = obtainMessage(12,(Integer)callBackData.getCommand());
                    getReference().replyHandler.sendMessage(_msg);
                    break;
                }
            }
        }
    }

    /**
     * Reads the upgrade status from the gateway-info JSON into the session. If parsing returns
     * null, the session value is left unchanged.
     */
    private void updateGatewayInfo(CallbackData cb) {
        String json = new String(cb.getPayload(), 0, cb.getLength());
        UpgradeConfig responsebean = JsonUtil.parseCommand(json, UpgradeConfig.class);
        if (responsebean != null) {
            AppSession.getInstance().upgradeStatus = responsebean.status.upgradeStatus;
        } else {
            return;
        }
    }
}
