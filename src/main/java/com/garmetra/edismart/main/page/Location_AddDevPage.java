/*
 * Lists every device from DatabaseManager for one chosen location. Each row shows the device's
 * name, the name of its current location and a select icon, and tapping a row moves that device
 * into or out of the location. Taps only flip per-position flags held in the adapter. Nothing is
 * stored until applyLocationToSelected compares those flags with the database and writes the whole
 * device list back. Both the adapter and that method index devices by their position in
 * getAllDevices, so they depend on that list keeping its order and size while the page is open.
 */
package com.garmetra.edismart.main.page;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.net.json.LocationList;

import com.garmetra.edismart.R;
import com.garmetra.edismart.common.db.DatabaseManager;
import com.garmetra.edismart.common.db.DeviceData;

import app.wifi.AppPrefs;

import app.recycler.ListUtils;

import java.util.List;

/**
 * Set "add device" location page.
 */
public class Location_AddDevPage extends FrameLayout{
    private RecyclerView  deviceList;
    private DeviceLocationAdapter  adapter;
    /**
     * The location the page assigns devices to; its id is compared with each device's stored
     * location id.
     */
    private LocationList.Location selectedLocation;
                        
    public Location_AddDevPage(Context context, LocationList.Location location) {
        super(context);
        selectedLocation = location;
        LayoutInflater.from(context).inflate(R.layout.m_location_add_dev_page , this,true);

        deviceList = (RecyclerView)findViewById(R.id.m_location_add_dev_lst_view);
        deviceList.setHasFixedSize(true);

        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        deviceList.setLayoutManager(layoutManager);

        ///////// create adapter //////////////
        adapter = new DeviceLocationAdapter();
        deviceList.setAdapter(adapter);

        ///////// create default item animator //////////////
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        deviceList.setItemAnimator(itemAnimator);
    }

    /**
     * A device's new state is its current membership flipped by its toggle flag. In the location
     * and toggled, it is cleared to "". Outside it and toggled, it gets the location id. Outside
     * it and untouched, nothing changes. In it and untouched, it is set to the same id again,
     * which still counts as an update.
     */
    public void applyLocationToSelected() {
        boolean bUpdate = false;
        // This local list shadows the RecyclerView field of the same name; it is the list edited
        // and written back.
        List<DeviceData> deviceList = DatabaseManager.getInstance().getAllDevices();
        int size = deviceList.size();
        int nIdx ;

        for(nIdx=0; nIdx < size; nIdx++) {
            String curID = deviceList.get(nIdx).getLocation();
            boolean bInLocation = curID != null && curID.equals(selectedLocation.getLocationId());
            if(bInLocation != adapter.toggled[nIdx]) {
                deviceList.get(nIdx).setLocation(selectedLocation.getLocationId());
                bUpdate = true;
            }
            else {
                String strID = deviceList.get(nIdx).getLocation();
                if(strID != null && strID.equals(selectedLocation.getLocationId())) {
                    deviceList.get(nIdx).setLocation("");
                    bUpdate = true;
                }
            }
        }

        if(bUpdate) {
            // Writes the whole list, not just the changed devices, and only when the loop set at
            // least one location.
            DatabaseManager.getInstance().replaceAllDevices(deviceList);
        }
    }

    public class DeviceLocationAdapter extends RecyclerView.Adapter<DeviceLocationAdapter.DeviceViewHolder> {
        /**
         * Field initializers run before the constructor body, so the location list is loaded
         * before the arrays are sized.
         */
        private LocationList locationList = AppPrefs.getLocation(getContext());
        public boolean[] selected;
        /**
         * toggled marks rows tapped an odd number of times, and selected holds what each row
         * shows. Both are sized to the device count at construction and never resized.
         */
        public boolean[] toggled;

        public DeviceLocationAdapter() {
            int nSize = getItemCount();
            selected = new boolean[nSize];
            toggled = new boolean[nSize];

            for(int n=0; n<nSize; n++) {
                selected[n] = false;
                toggled[n] = false;
            }
        }

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.m_location_add_page_item, parent, false);

            return new DeviceViewHolder(v);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(DeviceViewHolder holder, int position) {
            // Reloads all devices on every bind and picks the row's device by position; when
            // safeGet returns null, the row keeps whatever it showed before.
            List<DeviceData> deviceList = DatabaseManager.getInstance().getAllDevices();
            DeviceData data = ListUtils.safeGet(deviceList, position);
            if (data == null) {
                return;
            }

            holder.deviceName.setText(data.getName());
            holder.locationName.setText("");
            // Selection is rebuilt from the database on each bind: the row counts as selected when
            // the device's location id matches an entry in locationList and also equals the chosen
            // location.
            selected[position] = false;

            String strLocationID = data.getLocation();
            if(strLocationID != null && strLocationID.isEmpty() == false) {

                int size = locationList.getLocationCount();
                for(int n=0; n< size; n++) {
                    if(strLocationID.equals(locationList.getLocation(n).getLocationId())) {
                        holder.locationName.setText(locationList.getLocation(n).getLocationName());
                        if(strLocationID.equals(selectedLocation.getLocationId())) {
                            selected[position] = true;
                        }
                    }
                }
            }

            // A tapped row then flips that state, so the icon shows the pending result: a device
            // already in the location and tapped once shows as unselected.
            if(toggled[position] == true) {
                selected[position] = !selected[position];
            }

            if(selected[position])
                holder.selectIcon.setImageResource(R.drawable.m_selected);
            else
                holder.selectIcon.setImageResource(R.drawable.m_unselect);
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // Queries the database on every call instead of caching the count.
            return DatabaseManager.getInstance().getAllDevices().size();
        }

        public class DeviceViewHolder extends RecyclerView.ViewHolder {
            public CardView card;
            public ImageView selectIcon;
            public TextView deviceName;
            public TextView locationName;

            public DeviceViewHolder(View v) {
                super(v);
                card = (CardView)v.findViewById(R.id.m_location_add_item_lay_card);
                selectIcon = (ImageView)v.findViewById(R.id.m_location_add_item_select);
                deviceName = (TextView)v.findViewById(R.id.m_location_add_item_txt_dev);
                locationName = (TextView)v.findViewById(R.id.m_location_add_item_txt_location);

                card.setOnClickListener(v1 -> toggleSelection(v1));
            }

            private void toggleSelection(View v) {
                // Flips both the shown state and the toggle flag, then updates this row's icon
                // directly without notifying the adapter; a later rebind gives the same icon
                // because onBindViewHolder reapplies toggled.
                boolean bSelect = !selected[getAdapterPosition()];
                selected[getAdapterPosition()] = bSelect;
                toggled[getAdapterPosition()] = !toggled[getAdapterPosition()];

                if(bSelect == false)
                    selectIcon.setImageResource(R.drawable.m_unselect);
                else
                    selectIcon.setImageResource(R.drawable.m_selected);
            }
        }
    }
}
