/*
 * Shows the camera's time zone, daylight-saving state and clock, and lets the user toggle daylight
 * saving or send the phone's own zone to the camera. loadSettings copies values from
 * DeviceSession.deviceConfig into fields and updateViews renders them. Clicks fill
 * DeviceSession.timeSettings and send it with tryCustomCgi under custom ID 15 (daylight) or 16
 * (sync). onResponse answers either one with a "get" under ID 34; that reply becomes timeSettings,
 * applyDeviceSettings copies it into deviceConfig, and refresh redraws the page.
 */
package com.garmetra.edismart.ipcam.page;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garmetra.edismart.R;
import com.garmetra.edismart.ipcam.state.AppState;
import com.garmetra.edismart.ipcam.state.DeviceSession;
import com.garmetra.edismart.ipcam.model.TimeSettingsRequest;
import app.util2.JsonUtil;
import com.garmetra.sdk.LifeManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimePage extends MyFrameLayout implements View.OnClickListener{
    private MainFrame mainFrame;
    private TextView systemTimeText;
    private LifeManager lifeManager;
    private ImageButton daylightButton;
    private Button syncTimeButton;
    private Context context;
    private String logTag = "DateTimePage";
    private Boolean debug = false;
    /**
     * The device clock format: fourteen digits from year down to second, parsed in the phone's
     * default time zone.
     */
    private SimpleDateFormat compactFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    private SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    private String cityName;
    private String dateTimeText;
    private boolean daylightSaving;
    private int offsetMinutes;
    private int hours;
    private int minutes;
    private String gmtText = "";
    private String offsetPrefix;

    /**
     * Returns "" for null or empty input and when parsing fails; otherwise it reformats the device
     * time for display.
     */
    private String formatDateTime(String raw) {
        String result = "";
        if (raw != null && raw != "") {
            try {
                Long ts = this.compactFormat.parse(raw).getTime();
                result = this.displayFormat.format(ts);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private String getTimeZoneCity() {
        return TimeZone.getDefault().getDisplayName(Locale.ENGLISH);
    }

    /**
     * The sign comes from the total minutes, and the absolute parts are padded. For example,
     * hrs=8, mins=0 gives "+08:00", and hrs=-5, mins=-30 gives "-05:30". Both offsetPrefix and
     * gmtText are stored as side effects.
     */
    private String formatGmtOffset(int hrs, int mins) {
        if (hrs * 60 + mins >= 0) {
            if (hrs > 9) {
                this.offsetPrefix = "+" + hrs + ":";
            } else {
                this.offsetPrefix = "+0" + hrs + ":";
            }
            if (mins > 0) {
                this.gmtText = this.offsetPrefix + mins;
            } else {
                this.gmtText = "" + this.offsetPrefix + mins + "0";
            }
        } else {
            int positiveHours = Math.abs(hrs);
            int positiveMins = Math.abs(mins);
            if (positiveHours > 9) {
                this.offsetPrefix = "-" + positiveHours + ":";
            } else {
                this.offsetPrefix = "-0" + positiveHours + ":";
            }
            if (positiveMins > 0) {
                this.gmtText = "" + this.offsetPrefix + positiveMins;
            } else {
                this.gmtText = "" + this.offsetPrefix + positiveMins + "0";
            }
        }
        return this.gmtText;
    }

    // Formats a raw zone offset in milliseconds as "+HHMM" / "-HHMM"
    private String formatRawOffset(int offsetMillis) {
        // Example: 19800000 ms gives 5 hours and 330 % 60 = 30 minutes, so "+0530"; -12600000
        // gives "-0330".
        int absMillis = Math.abs(offsetMillis);
        return String.format(Locale.US, "%s%02d%02d", new Object[]{offsetMillis >= 0 ? "+" : "-", Integer.valueOf(absMillis / 3600000), Integer.valueOf((absMillis / 60000) % 60)});
    }

    /**
     * loadSettings runs before initLayout so the fields are ready when bindViews calls
     * updateViews.
     */
    public DateTimePage(MainFrame parent, LifeManager lifeManager) {
        super(parent.getContext());
        this.mainFrame = parent;
        this.lifeManager = lifeManager;
        this.context = parent.getContext();
        loadSettings();
        initLayout();
    }

    private void initLayout() {
        LayoutInflater.from(this.context).inflate(R.layout.ic_datetime_page, this, true);
        bindViews();
    }

    public void refresh() {
        loadSettings();
        bindViews();
    }

    /**
     * Copies the four zone and clock values from the "get" reply into deviceConfig, then reloads
     * and redraws the page.
     */
    public void applyDeviceSettings() {
        DeviceSession.deviceConfig.zoneInfo.daylight = DeviceSession.timeSettings.zoneInfo.daylight;
        DeviceSession.deviceConfig.zoneInfo.offset = DeviceSession.timeSettings.zoneInfo.offset;
        DeviceSession.deviceConfig.zoneInfo.cityName = DeviceSession.timeSettings.zoneInfo.cityName;
        DeviceSession.deviceConfig.clock.time = DeviceSession.timeSettings.clock.time;
        refresh();
    }

    @Override
    public void onResponse(int job, int customId, byte[] bodyBytes, int length) {
        // The body is decoded with the platform default charset.
        String result = new String(bodyBytes, 0, length);
        // IDs 15 and 16 acknowledge a "set"; ID 34 carries the "get" reply; any other ID is
        // ignored.
        if (customId != 15 && customId != 16) {
            if (customId == 34) {
                if (this.debug.booleanValue()) {
                    Log.e(this.logTag, "GET TZMINUTE SUCCESS");
                }
                hideWaiting();
                // The settings are the reply's payload, the "cmd" entry without an "id". If it
                // cannot be parsed, timeSettings is left as it was and the page keeps its current values.
                TimeSettingsRequest parsed = JsonUtil.parseCommand(result, TimeSettingsRequest.class);
                if (parsed == null) {
                    return;
                }
                DeviceSession.timeSettings = parsed;
                // Posted because the view update must run on the UI thread.
                post(() -> applyDeviceSettings());
            }
        } else {
            if (customId == 16) {
                if (this.debug.booleanValue()) {
                    Log.e(this.logTag, "SYNC TIME SUCCESS");
                }
            } else if (this.debug.booleanValue()) {
                Log.e(this.logTag, "SET DAYLIGHT SAVE success");
            }
            // Reload the settings after a successful change
            tryCustomCgi("get", DeviceSession.timeSettings, 34);
        }
    }

    /**
     * First looks for a name entry contained in the phone's zone display name. If none is found,
     * or the GMT entry at that index differs from the phone's raw offset, it searches by GMT
     * string instead. Because indexOfGmt returns 0 on a miss, -1 is only possible when the GMT
     * array is null and no name matched. The raw offset excludes daylight saving.
     */
    public int getTimeZoneNumber() {
        String strArr1[] = this.context.getResources().getStringArray(R.array.m_timezonelist_gmt);
        String strArr2[] = this.context.getResources().getStringArray(R.array.m_timezonelist_name);
        TimeZone 	timezone 		= TimeZone.getDefault();
        int			raw 			= timezone.getRawOffset();
        String		_name 			= timezone.getDisplayName(Locale.ENGLISH);
        String		_gmt			= formatRawOffset(raw);
        int 		_timezone 		= -1;

        if(debug) Log.e(logTag, "_name = " 		+ _name);
        if(debug) Log.e(logTag, "_gmt = " 		+ _gmt);

        if(_name!=null) {
            _timezone = indexOfTimezoneName(strArr2, _name);
            if(debug) Log.e(logTag, "_timezone by name = " + _timezone);
        }

        if(strArr1!=null){
            if(_timezone<0)
                _timezone = indexOfGmt(strArr1, _gmt);
            else if( _timezone>=0 && !_gmt.equalsIgnoreCase(strArr1[_timezone]))
                _timezone = indexOfGmt(strArr1, _gmt);

            if(debug) Log.e(logTag, "_timezone by gmt = " + _timezone);
        }

        return _timezone;
    }

    @Override
    public void onCancel() {
        // The left button is disabled so a second back cannot be sent before the page changes.
        this.mainFrame.leftButton.setEnabled(false);
        setAction(getContext(), "action.back");
        AppState.currentPage = 5;
    }

    @Override
    public void onSave() {
        AppState.saving = true;
        // Saving reconnects the device and does not send the page's values.
        showWaitingById(1);
        this.mainFrame.connectDevice(this.lifeManager, DeviceSession.deviceMac, "ACMECAM", "203.0.113.10", DeviceSession.cloudUser, DeviceSession.username, DeviceSession.password);
    }

    @Override
    public void onClick(View v) {
        // The toggle flips the local state and its image before the camera answers, then sends the
        // new value under ID 15; the button is disabled and re-enabled within this same call.
        if (v.getId() == R.id.ic_daylight) {
            v.setEnabled(false);
            if (this.ipcamConfig == null) {
                showDialog(getResources().getString(R.string.error), true);
            } else {
                this.daylightSaving =! this.daylightSaving;
                setSwitchImage(this.daylightSaving, v);
                showWaitingById(1);
                DeviceSession.timeSettings.zoneInfo.cityName = this.cityName;
                DeviceSession.timeSettings.zoneInfo.offset = this.offsetMinutes;
                DeviceSession.timeSettings.zoneInfo.daylight = this.daylightSaving ? 1 : 0;
                tryCustomCgi("set", DeviceSession.timeSettings, 15);
            }
            v.setEnabled(true);
        } else if (v.getId() == R.id.ic_sync_time) {
            v.setEnabled(false);
            if (this.ipcamConfig != null) {
                // An index of -1 keeps the previous offsetMinutes. The daylight flag follows
                // whether the phone is in daylight time right now, and the switch image is updated
                // even when lifeManager is null and nothing is sent.
                int timeZone = getTimeZoneNumber();
                int[] timeZoneArray = getResources().getIntArray(R.array.m_timezonelist_number);
                this.daylightSaving = Calendar.getInstance().getTimeZone().inDaylightTime(new Date());
                setSwitchImage(this.daylightSaving, this.daylightButton);
                if (this.lifeManager != null) {
                    if (timeZone >= 0) {
                        this.offsetMinutes = timeZoneArray[timeZone];
                    }
                    DeviceSession.timeSettings.zoneInfo.offset = this.offsetMinutes;
                    DeviceSession.timeSettings.zoneInfo.daylight = this.daylightSaving ? 1 : 0;
                    // The city sent is the phone zone's English display name, not a name from the
                    // resource lists.
                    DeviceSession.timeSettings.zoneInfo.cityName = getTimeZoneCity();
                    showWaitingById(1);
                    tryCustomCgi("set", DeviceSession.timeSettings, 16);
                }
            }
            v.setEnabled(true);
        }
    }

    @Override
    public void setCurrentPage() {
        AppState.currentPage = getPageIndex(DateTimePage.class.getSimpleName());
    }

    /**
     * Views are looked up and listeners reassigned on every refresh, then redrawn from the current
     * fields.
     */
    public void bindViews() {
        this.daylightButton = (ImageButton) findViewById(R.id.ic_daylight);
        this.systemTimeText = (TextView) findViewById(R.id.ic_system_time);
        this.syncTimeButton = (Button) findViewById(R.id.ic_sync_time);
        this.daylightButton.setOnClickListener(this);
        this.syncTimeButton.setOnClickListener(this);
        updateViews();
    }

    @Override
    public void setBtnStyle(int state) {
        setButtonState(this.mainFrame.rightButton, R.drawable.m_top_refresh, View.VISIBLE, true);
    }

    @Override
    public void setTitle() {
        this.mainFrame.titleText.setText(R.string.ic_setting_camera_date);
    }

    /**
     * Case-insensitive exact match. A miss returns 0, the same as a match on the first entry.
     */
    public int indexOfGmt(String[] strArr, String value) {
        for(int i = 0; i < strArr.length; i++)
            if( strArr[i].equalsIgnoreCase(value))
                return i;

        return 0;
    }

    // Each entry holds comma-separated zone names; returns the first entry with a name found in value
    public int indexOfTimezoneName(String[] strArr, String value) {
        for(int i = 0; i < strArr.length; i++) {
            String		strings[] 	= strArr[i].split(",");

            for(int j = 0; j < strings.length; j++){
                if(strings[j]==null || strings[j].length()<1)
                    continue;

                // Substring test: an entry "Pacific,PST" matches "Pacific Standard Time" through
                // "Pacific". Empty names are skipped so they cannot match everything.
                if(value.indexOf(strings[j])>-1){
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Does nothing when ipcamConfig is null. timeSettings is replaced with a new, empty request on
     * each load, so later clicks send only the fields they set themselves.
     */
    public void loadSettings() {
        if (this.ipcamConfig == null) {
            return;
        }
        DeviceSession.timeSettings = new TimeSettingsRequest();
        this.cityName = DeviceSession.deviceConfig.zoneInfo.cityName;
        this.dateTimeText = formatDateTime(DeviceSession.deviceConfig.clock.time);
        this.daylightSaving = isOn(DeviceSession.deviceConfig.zoneInfo.daylight);
        this.offsetMinutes = DeviceSession.deviceConfig.zoneInfo.offset;
        // Integer division truncates toward zero: 480 gives 8 and 0, so "+08:00"; -90 gives -1 and
        // -30, so "-01:30".
        this.hours = this.offsetMinutes / 60;
        this.minutes = this.offsetMinutes % 60;
        this.gmtText = formatGmtOffset(this.hours, this.minutes);
    }

    public void updateViews() {
        setSwitchImage(this.daylightSaving, this.daylightButton);
        // Shows three lines: the city, "GMT" with the offset, and the formatted device time.
        this.systemTimeText.setText(this.cityName + "\nGMT " + this.gmtText + "\n" + this.dateTimeText);
    }
}
