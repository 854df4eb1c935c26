package com.garmetra.edismart.ipcam.config;

import com.garmetra.edismart.ipcam.model.DeviceConfig;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the "set" that changes the camera's push flags.
 */
public class PushSettingsHolder {
    @Expose
    @SerializedName("push")
    public DeviceConfig.PushConfig settings = new DeviceConfig.PushConfig();
}
