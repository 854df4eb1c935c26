/*
 * Shows the result of registering a gateway with the cloud account, reusing one inflated status
 * layout for every step. startCheck shows a waiting animation and requests the device list.
 * onDeviceListResult keeps the gateways whose nickname starts with "WS2000PK-". If the given MAC
 * is already among them it reports success at once; otherwise it builds a numbered nickname from
 * the MAC's last two characters and hands a new device record to addGateway. onAddResult sorts the
 * add reply into success, duplicate or failure, and both success paths broadcast a back action two
 * seconds later.
 */
package com.garmetra.edismart.main.page.gateway;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.garmetra.edismart.R;
import com.garmetra.edismart.CloudApi;
import com.google.gson.reflect.TypeToken;

import broadcast.ActionBroadcaster;
import app.data.AppLog;
import api.model.DeviceBase;
import api.model.DeviceListChangeRequest;
import api.model.DeviceListRequest;
import api.model.DeviceListResponse;
import api.model.HubDeviceInfo;
import api.model.TokenResponse;
import app.util2.JsonUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AP-mode gateway checking page
 */

public class Gateway_CheckPage extends FrameLayout {

    public Gateway_CheckPage(Context context) {
        this(context, null);
    }

    public Gateway_CheckPage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors chain here, so the layout is inflated once whichever constructor
     * is used.
     */
    public Gateway_CheckPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private void initView() {
        // Attaching the layout to this view is what lets updateStatusView find its icon and text
        // views with findViewById.
        LayoutInflater.from(getContext()).inflate(R.layout.gw_page_ap_mode_checking, this, true);
    }

    private void showStatus(@DrawableRes int imageResId, boolean isGif, @StringRes int titleResId, @StringRes int messageResId) {
        // Posting queues the view update on this view's message queue, so the network callbacks
        // can call showStatus whatever thread they run on.
        post(() -> updateStatusView(isGif, imageResId, titleResId, messageResId));
    }

    private void updateStatusView(boolean isGif, @DrawableRes int imageResId, @StringRes int titleResId, @StringRes int messageResId) {
        final ImageView iconIV = findViewById(R.id.gw_ap_mode_checking_icon_iv);
        RequestManager requestManager = Glide.with(getContext());
        if(isGif)
            requestManager.asGif();
        requestManager.load(imageResId).into(iconIV);

        final TextView titleTV = findViewById(R.id.gw_ap_mode_checking_title_tv);
        // A resource id of -1 blanks the text; startCheck passes it for the title.
        if(titleResId > -1)
            titleTV.setText(getResources().getString(titleResId));
        else
            titleTV.setText("");

        final TextView messageTV = findViewById(R.id.gw_ap_mode_checking_message_tv);
        if(messageResId > -1)
            messageTV.setText(getResources().getString(messageResId));
        else
            messageTV.setText("");
    }

    /**
     * mac must be non-null and at least two characters long, since its last two characters
     * build the gateway name.
     */
    public void startCheck(String mac) {
        // The waiting GIF with an empty title stays until one of the result handlers replaces it.
        showStatus(R.drawable.gw_waiting, true, -1, R.string.m_waitting);
        queryDeviceList(mac);
    }

    //请求网关列表
    private boolean queryDeviceList(String mac) {
        // The reply arrives asynchronously in onDeviceListResult, with the same mac carried
        // through the lambda.
        final CloudApi api = new CloudApi();
        api.send(new DeviceListRequest(CloudApi.getToken()),
                (String s, Exception e) -> onDeviceListResult(mac, s, e));
        return true;
    }

    //*******************************************************************************************************************************************************************
    //设备列表，判断上一页扫到的条码，设备列表中是否有相同的条码，有的话就显示已注册，没有，就把传过来的条码放进去，对条码进行算法，拼成名字
    private void onDeviceListResult(String mac, String json, Exception e) {

        AppLog.log("Addfragment RequestDeviceList ="+json);
        Type collectionType = new TypeToken<java.util.List<DeviceListResponse>>(){}.getType();
        // Only a null body counts as a failure here; the exception argument is not consulted when
        // a body is present.
        if(json != null){
            List<DeviceListResponse> requestListData = JsonUtil.fromJson(json, collectionType);
            java.util.List<HubDeviceInfo> addedList = new ArrayList<>();
            if (requestListData == null || requestListData.size() < 1) {
                // invalid response
                showStatus(0, false, R.string.gw_ap_mode_register_failue, R.string.m_setup_failed);
                return;
            }
            // Only the first response entry is examined, and its devices are narrowed to nicknames
            // with the "WS2000PK-" prefix.
            DeviceListResponse data = requestListData.get(0);
            List<HubDeviceInfo> beans = data.getDevices();
            for(HubDeviceInfo gateWayBean : beans){
                if(gateWayBean.getNickname() != null &&gateWayBean.getNickname().startsWith("WS2000PK-")){
                    addedList.add(gateWayBean);
                }
            }

            List<Integer> intList = new ArrayList<>();
            for(HubDeviceInfo gateWayBean : addedList){
                // A gateway already bound to this MAC means registration is done, so the page
                // reports success without sending an add request.
                if(mac.equalsIgnoreCase(gateWayBean.getMac())) {
                    showStatus(R.drawable.m_ic_gw_orange, false, R.string.gw_ap_mode_register_successful, R.string.gw_ap_mode_success);
                    postDelayed(() -> notifyBackAction(), 2000);
                    return;
                }else{
                    // This name match is case-sensitive, unlike the MAC comparison above: a MAC
                    // ending "e5" only matches names starting "WS2000PK-e5".
                    if(gateWayBean.getNickname().startsWith("WS2000PK-"+mac.substring(mac.length()-2))){
                        int intOrder = 0;
                        try {
                            // The number after the prefix and the two MAC characters is parsed:
                            // for "WS2000PK-e53" the substring from index 11 is "3". A bare
                            // "WS2000PK-e5" leaves an empty string, which fails to parse and is
                            // skipped by the catch.
                            intOrder = Integer.parseInt(gateWayBean.getNickname().substring(("WS2000PK-").length()+2));
                            intList.add(intOrder);
                        }catch (Exception e1){
                            e1.printStackTrace();
                        }
                    }
                }
            }
            // With no numbered match the name carries no number; otherwise the highest number
            // found plus one is appended, so suffixes 1 and 3 for a MAC ending "e5" give
            // "WS2000PK-e54".
            String nickName = "WS2000PK-"+mac.substring(mac.length()-2);
            if(intList.size() >0){
                Object[] orders = intList.toArray();
                Arrays.sort(orders);
                int number = (Integer) orders[orders.length-1]+1;
                nickName = nickName + number;
            }
            // The new record carries the caller's MAC and the generated nickname; addGateway sends
            // it as a one-item list.
            HubDeviceInfo deviceBean = new HubDeviceInfo("", mac, nickName, "WS2000PK", "1234", "WS2000PK", 99);
            addGateway(deviceBean);
        }else{
            showStatus(0, false, R.string.gw_ap_mode_register_failue, R.string.m_setup_failed);
            return;
        }

    }

    //成功返回之后，回上一页
    private void notifyBackAction() {
        // Runs two seconds after the success status is posted, so the status stays visible that
        // long first.
        ActionBroadcaster.of("com.garmetra.edilife.addfragment.callback.action.back").send(getContext());
    }



    //*******************************************************************************************************************************************************************
    //target : add new gateway
    private void addGateway(HubDeviceInfo deviceBean) {
        final ArrayList<DeviceBase> adds = new ArrayList<>();
        adds.add(deviceBean);
        DeviceListChangeRequest requestAddDelete = new DeviceListChangeRequest(CloudApi.getToken(), adds, null, "gateway");
        AppLog.log( "addNewGateWay");
        CloudApi api = new CloudApi();
        api.send(requestAddDelete,
                (String s, Exception e) -> onAddResult(s, e));
    }

    //添加设备返回
    private void onAddResult(String result, Exception ex){
        AppLog.log( "requestAdd result=" + result);
        if(result != null && ex == null){
            Type StatusRequestType = new TypeToken<java.util.List<TokenResponse>>(){}.getType();
            List<TokenResponse> statusRequests = JsonUtil.fromJson(result, StatusRequestType);
            // Success needs a parsed, non-empty reply whose first entry has status "ok" in any
            // letter case.
            if (statusRequests != null && statusRequests.size() >= 1 && statusRequests.get(0).getStatus().equalsIgnoreCase("ok")) {
                showStatus(R.drawable.m_ic_gw_orange, false, R.string.gw_ap_mode_register_successful, R.string.gw_ap_mode_success);
                postDelayed(() -> notifyBackActionDelayed(), 2000);
            }else if(statusRequests != null && statusRequests.size() >= 1 && statusRequests.get(0).getMessage().contains("device")){
                AppLog.log( "setCloud duplicate");
                showStatus(0, false, R.string.gw_ap_mode_register_failue, R.string.duplicated_device);
            } else {
                AppLog.log( "setCloud fail");
                showStatus(0, false, R.string.gw_ap_mode_register_failue, R.string.gw_ap_mode_failure);
            }
        }else {
            AppLog.log( "setCloud fail2");
            showStatus(0, false, R.string.gw_ap_mode_register_failue, R.string.gw_ap_mode_failure);
        }
    }

    /**
     * Sends the same broadcast as notifyBackAction; this one is scheduled after a fresh add
     * succeeds.
     */
    private void notifyBackActionDelayed() {
        ActionBroadcaster.of("com.garmetra.edilife.addfragment.callback.action.back").send(getContext());
    }
}
