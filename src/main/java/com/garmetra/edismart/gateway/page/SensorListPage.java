/*
 * Shows a gateway's paired sensors in three lists (temperature/humidity, door/window and PIR
 * motion) and lets the user rename or remove each sensor. Each refresh method reads the eight
 * slots of one sensor table on the session's gateway device, keeps only slots whose status is not
 * -1, and hands them to the list's adapter behind a fixed first entry. A rename checks the name
 * locally, checks it against the cloud device list, then deletes the sensor's cloud entry and
 * re-adds it under the new name; if the re-add fails, the old name is added back. A removal first
 * sends a job to the gateway and stores the chosen slot, type and table entry; removeCloudDevice
 * later reads that state to delete the cloud entry, and then the local slot is cleared.
 */
package com.garmetra.edismart.gateway.page;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import sensor.list.adapter.DoorSensorAdapter;
import sensor.list.adapter.PirSensorAdapter;
import sensor.list.adapter.TempHumiditySensorAdapter;
import app.sensor.callback.SensorListDbErrorHandler;
import app.sensor.callback.SensorListErrorHandler;
import api.model.DeviceBase;
import api.model.DeviceListChangeRequest;
import api.model.DeviceListRequest;
import api.model.DeviceListResponse;
import api.model.HubDeviceInfo;
import api.model.TokenResponse;
import app.net.json.JsonCodec;
import app.protocol.RemoveDeviceRequest;
import dialog.DialogBuilder;
import app.model.HubStatus;
import listener.DialogCallback;
import app.data.AppLog;
import app.wifi.WifiUtils;
import app.recycler.ItemViewHolder;
import app.hub.ClimateSensor;
import app.hub.SensorDetail;
import app.hub.SensorInfo;
import app.session.AppSession;
import app.util2.AppUtil;
import app.util2.InputLengthFilter;
import app.util2.JsonUtil;

import com.garmetra.edismart.CloudApi;
import com.garmetra.edismart.R;
import com.garmetra.edismart.common.MainToast;
import com.garmetra.edismart.common.db.DatabaseManager;
import com.garmetra.edismart.common.db.DeviceData;
import com.garmetra.edismart.gateway.GatewayFragment2;
import app.model.SensorSummary;
import com.garmetra.edismart.smartplug.page.BasePage;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The view is built only from code with a context and a gateway fragment, so it lacks the standard
 * view constructors that this lint check looks for.
 */
@SuppressLint("ViewConstructor")
public class SensorListPage extends BasePage implements View.OnClickListener {
    /**
     * Each list is reached through its own get*Adapter method, and that method throws when the
     * list or its adapter is missing.
     */
    private RecyclerView tempHumidityRv, doorWindowRv, pirMotionRv;
    /**
     * The gateway fragment supplies the title, the toolbar buttons, the waiting indicator, page
     * navigation, the device UID and the request sender used below.
     */
    private final GatewayFragment2 gateway;

    /**
     * The table entry chosen by removeSensor. It stays null until the first removal, and
     * removeCloudDevice and onRemoveCloudResult both depend on it.
     */
    private HubStatus.SensorStatusBean currentSensor;

    /**
     * Returning true lets the animator rebind a changed row in its existing ViewHolder instead of
     * cross-fading between an old holder and a new one. Only the temperature/humidity list uses
     * this animator.
     */
    DefaultItemAnimator itemAnimator = new DefaultItemAnimator() {
        @Override
        public boolean canReuseUpdatedViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder) {
            return true;
        }
    };
    /**
     * The slot index of the sensor being removed, or -1 before any removal. It is used both as the
     * table index and as the slot sent to the gateway.
     */
    private int selectedPosition = -1;

    /**
     * The sensor type code of the pending removal: 0 for temperature/humidity, 1 for door/window,
     * 2 for PIR. It stays -1 until removeSensor runs.
     */
    private int selectedType = -1;

    /**
     * The page inflates and wires its views inside the constructor. Because of that, gateway must
     * be non-null here: the title, button and click handlers all dereference it without a check.
     */
    public SensorListPage(Context context, GatewayFragment2 gateway) {
        super(context);
        final WeakReference<GatewayFragment2> weakRef = new WeakReference<>(gateway);
        this.gateway = weakRef.get();
        init();
    }

    /**
     * initialize the page
     */
    private void init() {
        initData();
        initViews();
    }

    public void initData() {

    }

    /**
     * Inflating with attachToRoot set to true makes this page the parent of the layout, so
     * findViewById below searches that layout. Each list starts with one item built with -1, the
     * same kind of entry that the refresh methods keep at position 0.
     */
    public void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.gw_page_sensor_list, this, true);

        final List<ClimateSensor> thList = new ArrayList<>();
        thList.add(new ClimateSensor(-1));
        tempHumidityRv = findViewById(R.id.temp_humidity_rv);
        tempHumidityRv.setLayoutManager(new LinearLayoutManager(getContext()));
        tempHumidityRv.setHasFixedSize(false);
        // Each adapter gets its own listener class, and that class passes a different type code
        // (0, 1 or 2) on to rename and remove.
        tempHumidityRv.setAdapter(new TempHumiditySensorAdapter(new TempHumidityClickListener(this), true, false, getContext(), thList));
        tempHumidityRv.setItemAnimator(itemAnimator);

        final List<SensorDetail> doorList = new ArrayList<>();
        doorList.add(new SensorDetail(-1));
        doorWindowRv = findViewById(R.id.door_window_rv);
        doorWindowRv.setLayoutManager(new LinearLayoutManager(getContext()));
        doorWindowRv.setHasFixedSize(false);
        doorWindowRv.setAdapter(new DoorSensorAdapter(new DoorClickListener(this), true, false, getContext(), doorList));

        final List<SensorDetail> pirList = new ArrayList<>();
        pirList.add(new SensorDetail(-1));
        pirMotionRv = findViewById(R.id.pir_motion_rv);
        pirMotionRv.setLayoutManager(new LinearLayoutManager(getContext()));
        pirMotionRv.setHasFixedSize(false);
        pirMotionRv.setAdapter(new PirSensorAdapter(new PirClickListener(this), true, false, getContext(), pirList));

        // Only the add-device text is registered with this page's onClick; row clicks go through
        // the adapter listeners instead.
        findViewById(R.id.gw_add_device_tv).setOnClickListener(this);
    }

    /**
     * Stopping the page does nothing, and refresh below does nothing either. The lists are rebuilt
     * only by refreshAll or after a successful rename or removal.
     */
    @Override
    public void onStop() {
    }

    /**
     * refresh all list
     */
    public void refreshAll() {
        // Each list is rebuilt on its own from the session gateway's tables, so an exception
        // caught inside one refresh does not stop the other two.
        refreshTempHumidityList();
        refreshDoorList();
        refreshPirList();
    }

    @Override
    public void onBack() {
        // Going back only sends this broadcast action; whatever receives it decides what happens
        // next.
        AppUtil.sendBroadcastAction(getContext(), "com.garmetra.edilife.smartplug.homeactivity.callback.action.activity.back");
    }

    @Override
    public void onStart() {
        // This opens the gateway settings page on the gateway fragment, and the debug line logs it
        // as a right-button click.
        AppLog.debug(getClass().getSimpleName() + " rightClick");
        gateway.showPage(new GateWaySettingsPage(gateway));
    }

    @Override
    public void refresh() {
    }

    @Override
    public void setTitle() {
        // The title is the session gateway's name, faded in.
        AppUtil.fadeTextString(gateway.titleText, AppSession.getInstance().gatewayDevice.getName());
    }

    @Override
    public void setBtnStyle(int style) {
        // The back and settings buttons are shown and the edit button is hidden. The edit button
        // keeps the image it already has so that only its visibility and style change.
        AppUtil.updateButtonImage(gateway.btnLeft, R.drawable.m_back, View.VISIBLE, style);
        AppUtil.updateButtonImage(gateway.btnRight, R.drawable.m_top_setting, View.VISIBLE, style);
        AppUtil.updateButtonImage(gateway.btnEdit, gateway.btnEdit.getImageResource(), View.GONE, style);
    }

    /**
     * Callers wrap this in a catch of Exception, so a missing list or adapter only prints a stack
     * trace. The cast depends on initViews having set this adapter type.
     */
    private TempHumiditySensorAdapter getTempHumidityAdapter() throws Exception {
        if (tempHumidityRv == null || tempHumidityRv.getAdapter() == null) {
            throw new NullPointerException("No adapter");
        }
        return (TempHumiditySensorAdapter) tempHumidityRv.getAdapter();
    }

    private DoorSensorAdapter getDoorAdapter() throws Exception {
        if (doorWindowRv == null || doorWindowRv.getAdapter() == null) {
            throw new NullPointerException("No adapter");
        }
        return (DoorSensorAdapter) doorWindowRv.getAdapter();
    }

    private PirSensorAdapter getPirAdapter() throws Exception {
        if (pirMotionRv == null || pirMotionRv.getAdapter() == null) {
            throw new NullPointerException("No adapter");
        }
        return (PirSensorAdapter) pirMotionRv.getAdapter();
    }

    @Override
    public void onClick(View v) {
        // Only the add-device text is handled here; it replaces the current page with the pairing
        // page.
        if (v.getId() == R.id.gw_add_device_tv) {
            gateway.showPage(new PairingPage(getContext(), gateway));
        }
    }

    /**
     * Routes child-view clicks in a temperature/humidity row: a click on the hover view or the
     * name opens the rename dialog, and a click on the remove view starts a removal, both with
     * type 0. Whole-row clicks do nothing.
     */
    private static final class TempHumidityClickListener implements ItemViewHolder.OnItemClickListener {

        private final SensorListPage page;

        TempHumidityClickListener(SensorListPage page) {
            final WeakReference<SensorListPage> weakRef = new WeakReference<>(page);
            this.page = weakRef.get();
        }

        @Override
        public void onItemClick(int positon) {
        }

        @Override
        public void onItemChildClick(int viewId, int position) {
            switch (viewId) {
                case R.id.gw_hover_vdl:
                case R.id.gw_list_item_name_tv:
                    try {
                        // position is the adapter position, and the first entry is included in
                        // that count. The sensor's own getIndex, not position, is what later
                        // selects the table slot.
                        SensorInfo data = page.getTempHumidityAdapter().getItem(position);
                        page.showRenameDialog(0, AppSession.getInstance().gatewayDevice.getTempHumidityStatus(), data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.gw_list_remove_view:
                    try {
                        SensorInfo data = page.getTempHumidityAdapter().getItem(position);
                        page.removeSensor(0, AppSession.getInstance().gatewayDevice.getTempHumidityStatus(), data.getIndex());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }

        }
    }

    /**
     * The door/window version of the row handler; it passes type 1 and the door status table.
     */
    private static final class DoorClickListener implements ItemViewHolder.OnItemClickListener {

        private final SensorListPage page;

        DoorClickListener(SensorListPage page) {
            final WeakReference<SensorListPage> weakRef = new WeakReference<>(page);
            this.page = weakRef.get();
        }

        @Override
        public void onItemClick(int positon) {
        }

        @Override
        public void onItemChildClick(int viewId, int position) {
            switch (viewId) {
                case R.id.gw_hover_vdl:
                case R.id.gw_list_item_name_tv:
                    try {
                        SensorInfo data = page.getDoorAdapter().getItem(position);
                        page.showRenameDialog(1, AppSession.getInstance().gatewayDevice.getDoorStatus(),data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.gw_list_remove_view:
                    try {
                        SensorInfo data = page.getDoorAdapter().getItem(position);
                        page.removeSensor(1, AppSession.getInstance().gatewayDevice.getDoorStatus(), data.getIndex());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }

        }
    }

    /**
     * The PIR version of the row handler; it passes type 2 and the PIR status table.
     */
    private static final class PirClickListener implements ItemViewHolder.OnItemClickListener {

        private final SensorListPage page;

        PirClickListener(SensorListPage page) {
            final WeakReference<SensorListPage> weakRef = new WeakReference<>(page);
            this.page = weakRef.get();
        }

        @Override
        public void onItemClick(int positon) {
        }

        @Override
        public void onItemChildClick(int viewId, int position) {
            switch (viewId) {
                case R.id.gw_hover_vdl:
                case R.id.gw_list_item_name_tv:
                    try {
                        SensorInfo data = page.getPirAdapter().getItem(position);
                        page.showRenameDialog(2, AppSession.getInstance().gatewayDevice.getPirStatus(),data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.gw_list_remove_view:
                    AppSession.getInstance().gatewayDevice.getModel();
                    AppSession.getInstance().gatewayDevice.getMac();
                    try {
                        SensorInfo data = page.getPirAdapter().getItem(position);
                        page.removeSensor(2, AppSession.getInstance().gatewayDevice.getPirStatus(), data.getIndex());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }

        }
    }

    /**
     * getSensorList is called before the try, so a failure there is not caught here. Inside the
     * try, a table with fewer than eight entries makes get(i) throw, and the outer catch then
     * leaves the adapter unchanged.
     */
    private void refreshTempHumidityList() {
        HubStatus sensorTable = AppSession.getInstance().gatewayDevice.getTempHumidityStatus();
        final List<HubStatus.SensorStatusBean> list = sensorTable.getSensorList();
        try {
            final List<HubStatus.SensorStatusBean> list1 = list;
            TempHumiditySensorAdapter adapter = getTempHumidityAdapter();
            List<ClimateSensor> dataList = new ArrayList<>(9);
            dataList.add(new ClimateSensor(-1));
            // Exactly slots 0 to 7 are read, giving a list of nine items together with the first
            // entry.
            for (int i = 0; i < 8; i++) {
                HubStatus.SensorStatusBean tableBean = list1.get(i);
                ClimateSensor data = new ClimateSensor(tableBean.getIndex(), tableBean.getHubName(), tableBean.getStatus(), tableBean.getLowBattery());
                try {
                    // sensor status holds "temperature,humidity"
                    if (tableBean.getStatus() != -1) {
                        // Readings are parsed only when the slot status is 1. For example, "25,60"
                        // gives a temperature of 25 and a humidity of 60. A value with no comma
                        // fails at HT[1] in the log line, and a non-integer fails at parseInt.
                        // Either way the inner catch still adds the item, just without readings.
                        if (tableBean.getStatus() == 1) {
                            if(tableBean.getSensorStatus() != null && !tableBean.getSensorStatus().equals("")){
                                String[] HT = tableBean.getSensorStatus().split(",");
                                AppLog.debug("HT[0]="+HT[0]+",HT[1]="+HT[1]);
                                data.setTemperature(Integer.parseInt(HT[0]));
                                data.setHumidity(Integer.parseInt(HT[1]));
                            }


                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dataList.add(data);
            }
                AppLog.debug("updateHumidityTempList old size=" + adapter.getItems().size() + ",new size=" + dataList.size() + ",count=" + adapter.getItemCount());
            final List<ClimateSensor> dataList2 = new ArrayList<>();
            dataList2.add(dataList.get(0));
            // The second pass keeps the first entry and drops slots whose status is -1. For
            // example, slot statuses 1, -1, 0 followed by five slots at -1 give the first entry,
            // slot 0 and slot 2.
            for (int i = 1; i <= 8 ; i++) {
                ClimateSensor data = dataList.get(i);
                if(data.getStatus() != -1) dataList2.add(data);
            }
            // The adapter receives the filtered list, replacing what it held before.
            adapter.updateItems(dataList2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like the temperature/humidity refresh, except that the sensor status is one integer: 1
     * marks the sensor open and any other integer marks it closed. An empty or null status leaves
     * open unset, and a non-numeric status is caught so the slot is still listed.
     */
    private void refreshDoorList() {
        final HubStatus sensorTable = AppSession.getInstance().gatewayDevice.getDoorStatus();
        final List<HubStatus.SensorStatusBean> list = sensorTable.getSensorList();
        try {
            final List<HubStatus.SensorStatusBean> list1 = list;
            DoorSensorAdapter adapter = getDoorAdapter();
            List<SensorDetail> dataList = new ArrayList<>(9);
            dataList.add(new SensorDetail(-1));
            for (int i = 0; i < 8; i++) {
                HubStatus.SensorStatusBean tableBean = list1.get(i);
                SensorDetail data = new SensorDetail(tableBean.getIndex(), tableBean.getHubName(), tableBean.getStatus(), null, tableBean.getLowBattery());
                try {
                    final String open = tableBean.getSensorStatus();
                    if (open != null && open.length() != 0) {
                        // parseInt accepts a leading sign, so "+1" also counts as open.
                        if (Integer.parseInt(open) == 1) {
                            data.setOpen(true);
                        } else {
                            data.setOpen(false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dataList.add(data);
            }
            AppLog.debug("updateDoorList size=" + dataList.size());
            final List<SensorDetail> dataList2 = new ArrayList<>();
            dataList2.add(dataList.get(0));
            for (int i = 1; i <= 8 ; i++) {
                SensorDetail data = dataList.get(i);
                if(data.getStatus() != -1) dataList2.add(data);
            }
            adapter.updateItems(dataList2);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * No sensor status is parsed for PIR slots. The debug line reports the unfiltered size, which
     * is always nine when the loop finishes.
     */
    private void refreshPirList() {
        final List<HubStatus.SensorStatusBean> list = AppSession.getInstance().gatewayDevice.getPirStatus().getSensorList();
        try {
            PirSensorAdapter adapter = getPirAdapter();
            List<SensorDetail> dataList = new ArrayList<>(9);
            dataList.add(new SensorDetail(-1));
            for (int i = 0; i < 8; i++) {
                HubStatus.SensorStatusBean tableBean = list.get(i);
                SensorDetail data = new SensorDetail(tableBean.getIndex(), tableBean.getHubName(), tableBean.getStatus(), null, tableBean.getLowBattery());
                dataList.add(data);
            }
            final List<SensorDetail> dataList2 = new ArrayList<>();
            dataList2.add(dataList.get(0));
            for (int i = 1; i <= 8 ; i++) {
                SensorDetail data = dataList.get(i);
                if(data.getStatus() != -1) dataList2.add(data);
            }
            AppLog.debug("updatePirList size=" + dataList.size());
            adapter.updateItems(dataList2);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * show rename dialog
     * @param table table
     * @param baseSensorData sensor data
     */
    private void showRenameDialog(int type, HubStatus table, SensorInfo baseSensorData) {
        // table must be the status table of the same type as the type code, because the sensor's
        // slot index is looked up in it both here and in sendRenameRequest.
        AppLog.debug("showChangeNameDialog table size="+table.getSensorList().size());
        new DialogBuilder()
                .setTitle(R.string.m_device_name)
                .setLayout(R.layout.m_own_dialog_new_name)
                .setPositiveButton(R.string.m_ok)
                .setNegativeButton(R.string.cancel)
                .setCallback(new DialogCallback(this) {
                    @Override
                    public void onPositiveClick(String tag, Dialog dialog) {
                        boolean mark = true;
                        final EditText nameET = dialog.findViewById(R.id.m_own_dialog_new_name_et);
                        nameET.setFilters(new InputFilter[]{new InputLengthFilter(25, true)});
                        final String name = nameET.getText().toString();
                        // default sensor names may not be reused
                        final String regex = "^(Door/Window Sensor |Temp&Humidity Sensor |PIR Sensor )\\d{0,2}";
                        final Pattern pattern =Pattern.compile(regex);
                        final Matcher matcher = pattern.matcher(name);

                        AppLog.debug("new Sensor name=" + name+",getIndex="+baseSensorData.getIndex());
                        // A name is also rejected when it is empty, starts with a space, is longer than 25, or equals
                        // the slot's current name. The table lookup uses the sensor's slot index,
                        // not the list position.
                        if (name == null || name.isEmpty() || name.equals("") || name.startsWith(" ") || name.length() > 25 || matcher.matches() || name.equals(table.getSensorList().get(baseSensorData.getIndex()).getHubName())) {
                            mark = false;
                        }
                        if (mark) {
                            // The dialog closes and the waiting indicator shows before the cloud
                            // device list arrives; onQueryResult decides whether the rename goes
                            // on.
                            gateway.showWaiting(0);
                            new CloudApi().request(new DeviceListRequest(CloudApi.getToken()), (str, e) -> onQueryResult(name, type, table, baseSensorData, str, e));
                            dialog.cancel();
                        } else {
                            TextView textView = dialog.findViewById(R.id.m_own_dialog_new_name_error);
                            textView.setVisibility(View.VISIBLE);
                            // An empty name gets its own message; every other rejection shows the
                            // incorrect_account string.
                            if (name.isEmpty() || name.equals("")) {
                                textView.setText(R.string.m_device_name_empty);
                            } else {
                                textView.setText(R.string.incorrect_account);
                            }
                        }
                    }

                    // Only the devices of the first response entry are checked. A new name equal
                    // to any of their hub names (case-sensitive) stops the rename with a duplicate
                    // toast. When there is no duplicate, the waiting indicator stays up and
                    // sendRenameRequest begins the cloud delete.
                    private void onQueryResult(String name, int type, HubStatus table, SensorInfo baseSensorData, String str, Exception ex) {
                        AppLog.debug("queryDeviceLise name =" + str);
                        final Type collectionType = new TypeToken<List<DeviceListResponse>>() {
                        }.getType();
                        // A null body, whether from a transport error or not, is reported with the
                        // same generic failure toast as an empty list.
                        if (str != null) {
                            final List<DeviceListResponse> list = JsonUtil.fromJsonWithStringAdapter(str, collectionType);
                            if (list != null && list.size() >= 1) {
                                final DeviceListResponse data = list.get(0);
                                final List<HubDeviceInfo> mCloudList = data.getDevices();
                                for (HubDeviceInfo sensordata : mCloudList) {
                                    if (name.equals(sensordata.getHubName())) {
                                        MainToast.getInstance().postToast(SensorListPage.this.getContext(), SensorListPage.this.getContext().getString(R.string.duplicated_name), Toast.LENGTH_LONG);
                                        gateway.hideWaiting();
                                        return;
                                    }
                                }
                                sendRenameRequest(type,name,table,baseSensorData);
                            } else {
                                MainToast.getInstance().postToast(SensorListPage.this.getContext(), SensorListPage.this.getContext().getString(R.string.str_setting_fail), Toast.LENGTH_LONG);
                                gateway.hideWaiting();
                                AppLog.debug("queryDeviceLise name fail 1");
                            }
                        } else {
                            MainToast.getInstance().postToast(SensorListPage.this.getContext(), SensorListPage.this.getContext().getString(R.string.str_setting_fail), Toast.LENGTH_LONG);
                            gateway.hideWaiting();
                            AppLog.debug("queryDeviceLise name fail 2");
                        }
                    }
                })
                .show(gateway.getFragmentManager());
    }

    /**
     * send rename new name to server
     * @param type sensor adapter type
     * @param sensorName new name
     * @param table sensor table
     * @param baseSensorData sensor data
     */
    private void sendRenameRequest(int type, String sensorName, HubStatus table, SensorInfo baseSensorData) {
        // update cloud
        HubStatus.SensorStatusBean bean= table.getSensorList().get(baseSensorData.getIndex());
        // The cloud rename is done in two steps: this call deletes the sensor's cloud entry, and
        // onRenameDeleteResult, reached through handleRenameDeleteResult, re-adds it under the new
        // name. bean is the table entry at the sensor's slot index.
        String strDeviceUID = bean.getUID();
        String oldNmae = bean.getHubName();

        AppLog.debug("updateName ToServer "+oldNmae+",bean="+bean);
        // cloud index combines sensor type and slot
        int setIX= type*10 + bean.getIndex();

        // With no UID on the table entry, the gateway's cloud sensors are searched for an ix of
        // type*10+slot; for example, a door sensor (type 1) in slot 3 matches ix 13. If nothing
        // matches, the UID stays null and the delete is still sent.
        if(strDeviceUID == null){
            List<DeviceData> cloudSensorList = AppSession.getInstance().gatewayDevice.getCloudSensors();
            for(int i=0;i< cloudSensorList.size();i++){
                final DeviceData data = cloudSensorList.get(i);
                if(data.getIx() == (type*10+bean.getIndex())){
                    strDeviceUID = data.getDuid();
                    break;
                }
            }

        }
        DeviceBase delrequest = new DeviceBase(strDeviceUID);
        ArrayList<DeviceBase> dellist = new ArrayList<>();
        dellist.add(delrequest);

        // The added list is null and the removed list holds one device, so this request only
        // deletes.
        final DeviceListChangeRequest requestAddDelete = new DeviceListChangeRequest(CloudApi.getToken(), null, dellist, null);
        int ix = setIX;
        // The handler carries ix, both names, the table entry and the type, which the later add
        // step and the restore step need.
        new CloudApi().request(requestAddDelete, new SensorListErrorHandler(this,ix, sensorName, oldNmae,  bean,  type,  baseSensorData));
    }

    /**
     * Continues only when the first response status equals "ok", ignoring case. The waiting
     * indicator is hidden at the end of both branches, before the add request completes.
     */
    private void onRenameDeleteResult(final int ix, final String sensorName, final String oldNmae, final HubStatus.SensorStatusBean bean, final int type,final SensorInfo baseSensorData, String result, Exception e) {
        AppLog.debug("setDevName Delete result=" + result);
        final Type type2 = new TypeToken<List<TokenResponse>>() {
        }.getType();
        List<TokenResponse> list2 = JsonUtil.fromJsonWithStringAdapter(result, type2);
        if (list2 != null && list2.size() >= 1 && list2.get(0).getStatus().equalsIgnoreCase("ok")) {
            final DeviceData mData = AppSession.getInstance().gatewayDevice;
            // The re-added entry uses the gateway MAC with the two ix digits appended as its
            // device ID, so slot 13 gets the MAC string followed by "13" and slot 3 by "03". The
            // new name goes in as the hub name.
            final String deviceId = String.format(Locale.US, "%s%02d", mData.getMac(), ix);
            // The device ID fills both of the second and third arguments; the password and model
            // are copied from the gateway record.
            final HubDeviceInfo parseDevice = new HubDeviceInfo("", deviceId, deviceId, sensorName, mData.getPassword(), mData.getModel(), ix);
            final ArrayList<DeviceBase> adds = new ArrayList<>();
            adds.add(parseDevice);
            // This time the added list holds the renamed device, there is no removed list, and the
            // last argument is "gateway".
            final DeviceListChangeRequest requestAdd = new DeviceListChangeRequest(CloudApi.getToken(), adds, null, "gateway");
            new CloudApi().request(requestAdd, new SensorListDbErrorHandler(this,mData, ix, sensorName, oldNmae,  bean,  type,baseSensorData));
        } else {
            AppLog.debug("setName delete fail");
            String str3 = getResources().getString(R.string.m_setup_failed);
            MainToast.getInstance().postToast(getContext(), str3, Toast.LENGTH_LONG);
        }
        gateway.hideWaiting();

    }

    /**
     * After an "ok" add, every cloud sensor with a matching ix takes the new name and the gateway
     * record is saved. The table entry then takes the name, and the list for the type is rebuilt.
     * Any other outcome shows a toast and re-adds the device under oldNmae.
     */
    private void onRenameAddResult(final DeviceData mData, final int ix, final String sensorName, final String oldNmae, final HubStatus.SensorStatusBean bean, final int type,final SensorInfo baseSensorData ,final String result, Exception e) {
        AppLog.debug("setSensorName requestADD gateway result=" + result);
        String errorRespose = null;
        if (result != null && e == null) {
            final Type type2 = new TypeToken<List<TokenResponse>>() {
            }.getType();
            List<TokenResponse> list2 = JsonUtil.fromJsonWithStringAdapter(result, type2);
            if (list2 != null && list2.size() >= 1 && list2.get(0).getStatus().equalsIgnoreCase("ok")) {
                final List<DeviceData> cloudSensorList2 = mData.getCloudSensors();
                for (int j = 0; j < cloudSensorList2.size(); j++) {
                    AppLog.debug("setDevName ix=" + cloudSensorList2.get(j).getIx() + ",setIX=" + ix+",sensorName="+sensorName+",oldNmae="+oldNmae);
                    if (ix == cloudSensorList2.get(j).getIx()) {
                        cloudSensorList2.get(j).setHubName(sensorName);
                        AppLog.debug("setDevName update  cloud name ok mac" + cloudSensorList2.get(j).getMac() + ",ix=" + cloudSensorList2.get(j).getIx() + ",set ix=" + ix);

                    // The whole gateway record, including its cloud sensor list, is saved once for
                    // each matching entry.
                    DatabaseManager.getInstance().updateDevice(mData);
                    }
                }


                bean.setHubName(sensorName);
                gateway.hideWaiting();

                // View.post runs the refresh on the UI thread, because the adapter update has to
                // happen there whichever thread delivers the cloud result. A type outside 0 to 2
                // refreshes nothing.
                post(() -> {
                    switch (type) {
                        case 0:
                            try {
                                refreshTempHumidityList();
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                            break;
                        case 1:
                            try {
                                refreshDoorList();
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                            break;
                        case 2:
                            try {
                                refreshPirList();
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                            break;
                    }
                });
                
            } else {
                errorRespose = getResources().getString(R.string.m_setup_failed);
                AppLog.debug("setName add fail 1");
            }
        } else {
            errorRespose = getResources().getString(R.string.m_setup_failed);
            AppLog.debug("setName add fail 2");
        }

        if(errorRespose != null){
            // failed, restore the original name
            MainToast.getInstance().postToast(getContext(), errorRespose, Toast.LENGTH_LONG);
            gateway.hideWaiting();

            // The device is rebuilt with the same MAC-plus-two-digit ID as in the delete step, so
            // the old name goes back under the same identity.
            final String deviceId = String.format(Locale.US, "%s%02d", mData.getMac(), ix);
            HubDeviceInfo parseDevice = new HubDeviceInfo("", deviceId, deviceId, oldNmae, mData.getPassword(), mData.getModel(), ix);
            ArrayList<DeviceBase> adds = new ArrayList<>();
            adds.add(parseDevice);
            DeviceListChangeRequest requestAdd = new DeviceListChangeRequest(CloudApi.getToken(), adds, null, "gateway");
            new CloudApi().request(requestAdd, (str, e1) -> onAddBackResult(str, e1));

        }
    }

    /**
     * The result of restoring the old name is only logged; no toast or state change follows it.
     */
    private static void onAddBackResult(String result, Exception e) {
        AppLog.debug("setDevName requestADDBack result=" + result);

    }
    private void showToastAsync(String content) {
        // The toast is posted so that the caller's thread does not matter.
        post(() -> showToast(content));
    }

    private void showToast(String content) {
        final Toast aToast = Toast.makeText(getContext(), content, Toast.LENGTH_SHORT);
        aToast.setGravity(Gravity.CENTER, 0, 0);
        aToast.show();
    }

    /**
     * remove sensor
     * @param type sensor type
     * @param table sensor table
     * @param slot the sensor's slot
     */
    private void removeSensor(int type, HubStatus table, int slot) {
        // Without a network connection, nothing is stored or sent, and a toast is shown instead.
        if (!WifiUtils.isNetworkConnected(getContext())) {
            showToastAsync(getResources().getString(R.string.m_no_internet));
            return;
        }
        // The slot is the table index and the slot sent to the gateway.
        selectedPosition = slot;
        // slot must be a valid index into the table, or get throws before any state is changed
        // except selectedPosition.
        currentSensor = table.getSensorList().get(selectedPosition);
        selectedType = type;
        RemoveDeviceRequest command = null;
        // The gateway command name follows the type code: 0 is htsensor, 1 is dwsensor, 2 is
        // pirsensor. These are also the sensor-map keys used in removeLocalSensor. Any other type
        // code leaves command null.
        switch (type) {
            case 0:
                command = new RemoveDeviceRequest("htsensor", selectedPosition);
                break;
            case 1:
                command = new RemoveDeviceRequest("dwsensor", selectedPosition);
                break;
            case 2:
                command = new RemoveDeviceRequest("pirsensor", selectedPosition);
                break;
        }
        int jobNumber = 206;
        String cmd= "do";
        // The JSON request names the gateway's device UID and the session MAC, and carries the
        // removal command under the "do" action.
        String strJSON = JsonCodec.toRequestJson("GARMETRA", gateway.getDuid(), AppSession.getInstance().mac, cmd, command);
        AppLog.debug("getway  doRemove  job strJSON=" + strJSON);
        gateway.getRequestSender().sendJob(jobNumber, strJSON, 2);
    }

    /**
     * Requires removeSensor to have run first, because it reads currentSensor and selectedType;
     * before any removal, currentSensor is null and getUID throws.
     */
    public void removeCloudDevice() {
        AppLog.debug("removeCloudDevice position=" + selectedPosition + ",sensor=" + currentSensor);
        String UID = currentSensor.getUID();

        if(UID == null){
            List<DeviceData> cloudSensorList = AppSession.getInstance().gatewayDevice.getCloudSensors();
            for(int i=0;i< cloudSensorList.size();i++){
                final DeviceData data = cloudSensorList.get(i);
                // A temperature/humidity sensor in slot 0 has ix 0*10+0 = 0.
                if (data.getIx() == (selectedType*10+currentSensor.getIndex())) {
                    UID = data.getDuid();
                    break;
                }
            }

        }
        DeviceBase delrequest = new DeviceBase(UID);
        ArrayList<DeviceBase> dellist = new ArrayList<>();
        dellist.add(delrequest);

        final DeviceListChangeRequest requestAddDelete = new DeviceListChangeRequest(CloudApi.getToken(), null, dellist, null);
        // UID is reassigned above, so it is not effectively final; this copy lets the lambda
        // capture it.
        String UUID = UID;
        new CloudApi().request(requestAddDelete, (s, e) -> onRemoveCloudResult(UUID,s,e));
    }

    /**
     * On an "ok" status the slot is marked empty with status -1 and no UID. Every cloud sensor
     * with that UID is dropped, the gateway record is saved if anything was removed, and the local
     * lists are updated on the UI thread. The waiting indicator is hidden on both branches.
     */
    private void onRemoveCloudResult(String UUID, String result, Exception e) {

        AppLog.debug("removeCloudDevice sensor result=" + result);
        String  errorMessage = null;
        final Type type2 = new TypeToken<List<TokenResponse>>() {
        }.getType();
        List<TokenResponse> list2 = JsonUtil.fromJsonWithStringAdapter(result, type2);
        if (list2 != null && list2.size() >= 1 && list2.get(0).getStatus().equalsIgnoreCase("ok")) {
            currentSensor.setStatus(-1);
            currentSensor.setUID(null);
            final List<DeviceData> cloudSensorList = AppSession.getInstance().gatewayDevice.getCloudSensors();
            AppLog.debug("removeCloudDevice cloudSensorList=" + Arrays.toString(cloudSensorList.toArray()));
            boolean isRemove = false;
            for (int i = 0; i < cloudSensorList.size(); i++) {
                final DeviceData sensorData = cloudSensorList.get(i);
                if (sensorData.getDuid().equals(UUID)) {
                    cloudSensorList.remove(sensorData);
                    // Stepping back keeps the element that shifted into slot i from being skipped.
                    // With two entries holding the same UID at 0 and 1, both are removed.
                    i--;
                    isRemove = true;
                    AppLog.debug("removeCloudDevice remian size=" + cloudSensorList.size() + ",removed sensrData=" + sensorData);
                }
            }

            if (isRemove)
                DatabaseManager.getInstance().updateDevice(AppSession.getInstance().gatewayDevice);

        post(() -> {
            removeLocalSensor();
        });
        } else {
            errorMessage = getResources().getString(R.string.delete_fail_massage);
            MainToast.getInstance().postToast(getContext(), errorMessage, Toast.LENGTH_LONG);
        }
        AppLog.debug("removeCloudDevice errorMessage=" + errorMessage);
        gateway.hideWaiting();
    }

    /**
     * This empties the selected slot in its table and drops the sensor of that slot from the
     * gateway's sensor-map list for that type. Any failure here is swallowed.
     */
    private void removeLocalSensor(){
        // Setting status -1 makes the refresh drop the slot, and the sensor map summary with the
        // same index is removed. If the map has no list for the key, the null list throws, the
        // catch swallows it and the refresh for that type is skipped.
        try {
            switch (selectedType) {
                case 0:
                    AppSession.getInstance().gatewayDevice.getTempHumidityStatus().getSensorList().get(selectedPosition).setStatus(-1);
                    ArrayList<SensorSummary> lists = AppSession.getInstance().gatewayDevice.getSensorMap().get("htsensor");
                    lists.removeIf(sensor -> sensor.index == selectedPosition);
                    refreshTempHumidityList();
                    break;
                case 1:
                    AppSession.getInstance().gatewayDevice.getDoorStatus().getSensorList().get(selectedPosition).setStatus(-1);
                    ArrayList<SensorSummary> dw = AppSession.getInstance().gatewayDevice.getSensorMap().get("dwsensor");
                    dw.removeIf(sensor -> sensor.index == selectedPosition);
                    refreshDoorList();
                    break;
                case 2:
                    AppSession.getInstance().gatewayDevice.getPirStatus().getSensorList().get(selectedPosition).setStatus(-1);
                    ArrayList<SensorSummary> pir = AppSession.getInstance().gatewayDevice.getSensorMap().get("pirsensor");
                    pir.removeIf(sensor -> sensor.index == selectedPosition);
                    refreshPirList();
                    break;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * entry point for the callback of the delete step of a rename
     */
    public static void handleRenameDeleteResult(SensorListPage page, int ix, String sensorName, String oldNmae,
            HubStatus.SensorStatusBean bean, int type, SensorInfo baseSensorData, String result, Exception e) {
        // Public static forwarders let the callback handlers in their own package reach the
        // private rename steps of a given page.
        page.onRenameDeleteResult(ix, sensorName, oldNmae, bean, type, baseSensorData, result, e);
    }

    /**
     * entry point for the callback of the add step of a rename
     */
    public static void handleRenameAddResult(SensorListPage page, DeviceData mData, int ix, String sensorName,
            String oldNmae, HubStatus.SensorStatusBean bean, int type, SensorInfo baseSensorData, String result,
            Exception e) {
        // Forwards the add-step result, along with the gateway record that the first step
        // captured, to the private handler.
        page.onRenameAddResult(mData, ix, sensorName, oldNmae, bean, type, baseSensorData, result, e);
    }
}
