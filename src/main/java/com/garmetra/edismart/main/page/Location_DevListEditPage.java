/*
 * Shows the devices stored in the local database as a list of cards, each with a delete button,
 * and narrows the list to one location when a location is set. Rows whose location differs stay in
 * the adapter but are collapsed to zero height. Deleting runs only when no location is set: a
 * Yes/No dialog, then a network check, then a cloud request listing the device's id, plus the ids
 * of its cloud sensors for device type 4. An ok reply unregisters push, removes the row on the UI
 * thread and broadcasts the DUID, while any other reply shows a long toast. A broadcast shows the
 * waiting overlay before the request, and another hides it after the reply.
 */
package com.garmetra.edismart.main.page;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.model.DeviceBase;
import api.model.DeviceListChangeRequest;
import api.model.TokenResponse;

import broadcast.ActionBroadcaster;
import app.cloud.CloudClient;
import app.device2.Device;
import app.net.json.LocationList;
import app.recycler.ListUtils;
import app.data.AppLog;
import app.wifi.SnapshotStore;
import app.wifi.WifiUtils;

import app.util2.JsonUtil;

import com.garmetra.edismart.CloudApi;
import com.garmetra.edismart.MainActivity;
import com.garmetra.edismart.R;
import com.garmetra.edismart.common.MainToast;
import com.garmetra.edismart.common.db.DatabaseManager;
import com.garmetra.edismart.common.db.DeviceData;
import com.garmetra.sdk.LifeManager;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Location_DevListEditPage extends FrameLayout {

    /**
     * Location used to filter the rows; null shows every device and is the only state in which
     * delete asks for confirmation. Setting it does not refresh the adapter, so set it before the
     * list is bound.
     */
    private LocationList.Location location = null;

    private RecyclerView devList;
    private DevListAdapter adapter;

    public Location_DevListEditPage(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.m_location_dev_list_edit_page, this, true);

        devList = (RecyclerView) findViewById(R.id.m_location_devs_list_edit_lst_view);

        devList.setHasFixedSize(false);
        LinearLayoutManager llm = new LinearLayoutManager(context);
        devList.setLayoutManager(llm);
        adapter = new DevListAdapter();
        devList.setAdapter(adapter);
        devList.setItemAnimator(new DefaultItemAnimator());
    }


    /**
     * Returns the adapter's own list object, so it reflects rows removed by successful deletes and
     * also holds devices hidden by the location filter.
     */
    public List<DeviceData> getResult() {
        return adapter.getDevices();
    }
    public void setLocationData(LocationList.Location location) {
        this.location = location;
    }
    public LocationList.Location getLocationData() {
        return this.location;
    }

    public void showNoNetworkMessage() {
        postToast(getResources().getString(R.string.m_no_internet));
    }

    public void applyRotation(Bitmap bmpSrc, int nAngle) {}

    /**
     * Posting to the view's queue lets this be called from any thread while the toast itself is
     * shown on the UI thread.
     */
    private void postToast(String str) {
        post(() -> showToast(str));
    }
    private void showToast(String str) {
        Toast aToast = Toast.makeText(getContext(), str, Toast.LENGTH_SHORT);
        aToast.setGravity(Gravity.CENTER, 0, 0);
        aToast.show();
    }


    // --------------------------------------------------------------------------------------------
    public class DevListAdapter extends RecyclerView.Adapter<DevListAdapter.DevItemHolder> {
        /**
         * Read from the database once, when the adapter is created; it holds all devices, not only
         * those of the current location, and changes only through removeDeviceAt.
         */
        private final List<DeviceData> devices = DatabaseManager.getInstance().getAllDevices();
        public class DevItemHolder extends RecyclerView.ViewHolder {
            public CardView cardView;
            public ImageButton deleteButton;
            public ImageButton photoButton;
            public TextView nameText;

            public DevItemHolder(View itemLayoutView) {
                super(itemLayoutView);
                cardView = (CardView) itemLayoutView.findViewById(R.id.m_location_dev_list_page_edit_item_lay_card);
                deleteButton = (ImageButton)itemLayoutView.findViewById(R.id.m_location_dev_list_edit_item_btn_delete);
                photoButton = (ImageButton)itemLayoutView.findViewById(R.id.m_location_dev_list_edit_item_dev_photo);
                nameText = (TextView)itemLayoutView.findViewById(R.id.m_location_dev_list_edit_item_txt_name);

                ImageView dragButton = (ImageView)itemLayoutView.findViewById(R.id.m_location_dev_list_edit_item_imv_drag);

                // The position is read at click time through getAdapterPosition, so it follows
                // rows removed earlier.
                deleteButton.setOnClickListener(this::onDeleteClicked);
            }
            private void onDeleteClicked(View v) {
                confirmDelete(this.getAdapterPosition());
            }

        }


        @Override
        public int getItemCount() {
            synchronized (devices) {
                return devices.size();
            }
        }
        public List<DeviceData> getDevices() {
            return devices;
        }

        @NonNull
        @Override
        public DevItemHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.m_location_dev_list_edit_page_item, viewGroup, false);
            return new DevItemHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull DevItemHolder viewHolder, int position) {
            // When safeGet yields no item for the position, the holder is left as it was.
            DeviceData databaseData = ListUtils.safeGet(devices, position);
            if (databaseData == null) {
                return;
            }
            // Objects.equals treats two null location ids as a match, so a device without a
            // location shows only under a location whose id is also null.
            if (location != null && !java.util.Objects.equals(databaseData.getLocation(), location.getLocationId())) {
                // Every list entry gets a row, so a filtered-out device is hidden by zero height
                // plus GONE; the else branch restores full size because holders are recycled
                // between hidden and visible rows.
                viewHolder.cardView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
                viewHolder.cardView.setVisibility(View.GONE);
                return;
            } else {
                viewHolder.cardView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                viewHolder.cardView.setVisibility(View.VISIBLE);
            }

            // A stored snapshot looked up by MAC and device type takes priority; without one, type
            // 4 gets the gateway icon and every other type the smart plug icon.
            Bitmap snapshotBmp = SnapshotStore.loadSnapshot(getContext(), databaseData.getMac(), databaseData.getDeviceType());
            if (snapshotBmp == null) {
                // fallback to icon
                if (databaseData.getDeviceType() == 4) {
                    viewHolder.photoButton.setImageResource(R.drawable.gateway_icon);
                } else {
                    viewHolder.photoButton.setImageResource(R.drawable.m_icon_smartplug);
                }
            } else {
                viewHolder.photoButton.setImageBitmap(snapshotBmp);
            }

            // Set the name
            if (databaseData.getName() == null) {
                if (databaseData.getMac() == null) {
                    viewHolder.nameText.setText(databaseData.getModel());
                } else {
                    viewHolder.nameText.setText(databaseData.getMac());
                }
            } else {
                viewHolder.nameText.setText(databaseData.getName());
            }
        }


        /**
         * Called from a row's delete button with the row's current adapter position.
         */
        private void confirmDelete(int nPosition) {
            DeviceData removeDevice = ListUtils.safeGet(devices, nPosition);
            if (removeDevice == null) {
                return;
            }
            // Confirmation and deletion happen only with no location set.
            if (location == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                String str = getResources().getString(R.string.delete_massage);
                builder.setMessage(str);
                builder.setPositiveButton(getResources().getString(R.string.m_yes), (dialog,which) -> onDeleteConfirmed(removeDevice, nPosition, dialog, which));
                builder.setNegativeButton(getResources().getString(R.string.m_no), null);
                builder.show();
            } else {
                // With a location set, the row is only re-bound and nothing is deleted.
                adapter.notifyItemChanged(nPosition);
            }
        }

        private void onDeleteConfirmed(DeviceData removeDevice, int nPosition, DialogInterface dialog, int which) {
            deleteDevice(removeDevice, nPosition);
        }
        private void deleteDevice(DeviceData removeDevice, int nPosition) {
            // Without a connection, only the no-network toast is shown and nothing is sent.
            if (!WifiUtils.isNetworkConnected(getContext())) {
                showNoNetworkMessage();
            } else {
                CloudClient epns = new CloudClient(MainActivity.getInstance());
                ArrayList<DeviceBase> dels = new ArrayList<DeviceBase>();
                // Type 4 also deletes every cloud sensor attached to it, so one with two sensors
                // sends three ids: its own first, then the sensors in list order.
                if(removeDevice.getDeviceType() != 4)
                {
                    DeviceBase devicebase = new DeviceBase(removeDevice.getDuid());
                    ((ArrayList) dels).add(devicebase);
                }
                else
                {
                    DeviceBase devicebase = new DeviceBase(removeDevice.getDuid());
                    ((ArrayList) dels).add(devicebase);
                    List<DeviceData> cloudList = removeDevice.getCloudSensors();
                    for(int i=0;i<cloudList.size();i++)
                    {
                        DeviceData data = (DeviceData) cloudList.get(i);
                        DeviceBase base = new DeviceBase(data.getDuid());
                        ((ArrayList) dels).add(base);
                    }
                }
                // The request carries the current cloud token and the delete list, with null in
                // the two other list positions.
                DeviceListChangeRequest requestAddDelete = new DeviceListChangeRequest(CloudApi.getToken(),null,(ArrayList) dels,null);
                // Shows the waiting overlay on the main page; onDeleteResponse hides it again
                // after either outcome.
                ActionBroadcaster.create("waiting.main.page").putExtra("waiting.page.visible", VISIBLE).send(getContext());
                CloudApi api = new CloudApi();
                api.request(requestAddDelete, (result, ex) -> onDeleteResponse(removeDevice, epns, nPosition, result, ex));
            }
        }
        /**
         * Success needs the result to parse as a list of TokenResponse whose first element has
         * status ok, ignoring case; a result that parses to null or an empty list ends in the
         * failure toast.
         */
        private void onDeleteResponse(DeviceData removeDevice, CloudClient epns, int nPosition, String result, Exception ex) {
            AppLog.log("requestEditDelete result=" + result);
            Type StatusRequestType = new TypeToken<List<TokenResponse>>(){}.getType();
            List<TokenResponse> statusRequests = JsonUtil.fromJsonWithStringAdapter(result, StatusRequestType);
            if(statusRequests != null && statusRequests.size() >= 1 && ((TokenResponse) statusRequests.get(0)).getStatus().equalsIgnoreCase("ok"))
            {
                // Push is unregistered by DUID when the DUID has at least 64 characters, otherwise
                // by MAC.
                if(removeDevice.getDuid().length() >= 64)
                    epns.unregisterPush("EPNS", removeDevice.getDuid(), removeDevice.getUsername(), removeDevice.getPassword());
                else
                    epns.unregisterPush("EPNS", removeDevice.getMac(), removeDevice.getUsername(), removeDevice.getPassword());
                // The list change and its notification are posted so they run on the UI thread, as
                // adapter updates require.
                post(() -> removeDeviceAt(nPosition, removeDevice));
            }
            else
            {
                String errorMessage = getResources().getString(R.string.delete_fail_massage);
                MainToast.getInstance().postToast(getContext(), errorMessage, Toast.LENGTH_LONG);
            }

            // Runs after both branches and hides the overlay that deleteDevice showed.
            ActionBroadcaster.create("waiting.main.page").putExtra("waiting.page.visible", GONE).send(getContext());
        }
        private void removeDeviceAt(int nPosition, DeviceData removeDevice) {
            // Disconnects the device whose DUID is at this position before the entry is removed
            // from the list.
            LifeManager.getInstance().disconnect(new Device(devices.get(nPosition).getDuid()).toJson());
            adapter.notifyItemRemoved(nPosition);
            devices.remove(nPosition);

            // Announces the deletion with a local broadcast carrying the DUID under the key DUID.
            Intent intent = new Intent();
            intent.putExtra("DUID",removeDevice.getDuid());
            intent.setAction("com.garmetra.edilife.mainactivity.callback.action.delete.dev");
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
            localBroadcastManager.sendBroadcast(intent);
        }
        // END OF RecyclerView.Adapter -----------------------------------
    }

}
