/*
 * Builds a list of time zones from two parallel resource arrays (names and minute offsets), flags
 * the entry at the stored index as selected, and shows it in a scrollable list. Saving reads the
 * adapter's current selection, stores its position in DeviceConfig, and sends the device a
 * date-time set request with the chosen minute offset, city name and the device's current daylight
 * flag. The constructor loads the list before inflating because setupAdapter needs both the filled
 * list and selectedIndex.
 */
package com.garmetra.edismart.smartplug.page;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.garmetra.edismart.R;
import com.garmetra.edismart.smartplug.widget.CustomImageButton;

import app.ui.TimezoneAdapter;

import app.data.DeviceConfig;
import app.dialog.MainFragment2;
import app.data.TimeZoneItem;

import java.util.ArrayList;


import app.config.DateTimeConfig;

import app.util2.AppUtil;

/**
 * Settings page listing the time zones from resources. The chosen zone is stored as a list
 * position in DeviceConfig's timeZoneIndex field, not as a zone id.
 */
public class TimeZonePage extends BasePage {

    private TimezoneAdapter adapter;
    private ArrayList<TimeZoneItem> timeZones = new ArrayList<>();
    private ListView listView;
    private MainFragment2 fragment;
    private int selectedIndex;

    public TimeZonePage(MainFragment2 fragment) {
        super(fragment.getActivity().getApplicationContext());
        this.fragment = fragment;
        init();
    }

    private void init() {
        loadTimeZones();
        inflateLayout();
    }

    public void loadTimeZones() {
        int zoneId = fragment.getDeviceController().getAdvanceData().datetime.timezoneMinute;
        String zoneName = fragment.getDeviceController().getAdvanceData().datetime.timezoneCity;

        selectedIndex = DeviceConfig.getInstance().timeZoneIndex;

        // Names and minutes are matched by position, so the minute array must be at least as long
        // as the name array or the loop throws ArrayIndexOutOfBoundsException.
        String[] _list = getResources().getStringArray(R.array.timezonelist);
        int[] _list_minute = getResources().getIntArray(R.array.m_timezonelist_number);

        // Clearing first keeps a second call from appending duplicate entries.
        timeZones.clear();
        for (int i = 0; i < _list.length; i++) {
            // Only the item whose position equals the stored index is flagged, so a stored index
            // of 3 marks the fourth entry; an out-of-range index marks none.
            TimeZoneItem item = new TimeZoneItem(_list[i], i, _list_minute[i], selectedIndex == i);
            timeZones.add(item);
        }
    }

    public void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.sp_time_zone_page, this, true);
        listView = (ListView) findViewById(R.id.sp_timezone_list);

        setupAdapter();
    }

    private void setupAdapter() {
        adapter = new TimezoneAdapter(getContext(), timeZones);
        listView.setAdapter(adapter);
        // Scrolls the list so the stored entry is in view when the page opens.
        listView.setSelection(selectedIndex);
    }

    @Override
    public void onStart() {
        saveTimeZone();
    }

    @Override
    public void refresh() {

    }

    @Override
    public void onBack() {
        AppUtil.sendBroadcastAction(getContext(), "com.garmetra.airbox.smartplug.mainframe.action.previous");
    }

    @Override
    public void onStop() {

    }

    @Override
    public void setTitle() {
        AppUtil.fadeTextResource(fragment.titleText, R.string.sp_settings_system_time);
    }

    @Override
    public void setBtnStyle(int style) {
        // The right button shows the save icon while the edit button keeps its current image but
        // is hidden.
        AppUtil.updateButtonImage(fragment.rightButton, R.drawable.sp_save, View.VISIBLE, style);
        CustomImageButton editButton = fragment.editButton;
        AppUtil.updateButtonImage(editButton, editButton.getImageResource(), View.GONE, style);
    }

    public void saveTimeZone() {
        DateTimeConfig _data = new DateTimeConfig();
        int _item = adapter.getSelectedIndex();
        DeviceConfig.getInstance().timeZoneIndex = _item;

        _data.status.systemTime = "-1";
        _data.datetime.timezoneMinute = adapter.getSelectedMinute();

        // Without a selected name the city keeps whatever default DateTimeConfig gives it.
        if (adapter.getSelectedName() != null) {
            _data.datetime.timezoneCity = adapter.getSelectedName();
        }

        // The daylight flag is copied from the device's current data so this request does not
        // change it.
        _data.datetime.daylightEnable = fragment.getDeviceController().getAdvanceData().datetime.daylightEnable;

        String strJSON = fragment.getDeviceDriver().buildSetRequest(_data);

        fragment.getDeviceDriver().sendJob(5, strJSON, 0);
    }
}
