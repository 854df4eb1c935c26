package com.garmetra.edismart.ipcam.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The time sections of the camera's settings, sent with "set" to change them and with "get" to
 * read them back.
 */
public class TimeSettingsRequest {
    @Expose
    @SerializedName("timezone")
    public DeviceConfig.ZoneInfo zoneInfo = new DeviceConfig.ZoneInfo();

    @Expose
    @SerializedName("clock")
    public DeviceConfig.Clock clock = new DeviceConfig.Clock();
}
