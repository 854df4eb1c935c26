package com.garmetra.edismart.ipcam.model;

/**
 * The device JSON the host passes in the launching intent's
 * "com.garmetra.edilife.mainactivity.switch.data" extra.
 */
public class DeviceInfo {
    public String mac;
    public String id;
    public String version;
    /** The tunnel the host last reached the camera through. */
    public app.net.json.DeviceInfo tunnel;
}
