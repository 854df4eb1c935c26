/*
 * Gson model of a device state report: a raw gateway map, the firmware version and the upgrade
 * status, each exposed under its JSON key.
 */
package app.protocol;

import com.google.gson.JsonArray;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class DeviceStateReport {
    @Expose
    @SerializedName("gateway")
    public Map gateway;

    @Expose
    @SerializedName("basic")
    public FirmwareVersion basic;

    @Expose
    @SerializedName("status")
    public UpgradeStatus status;

    public DeviceStateReport() {
        // Seeds the map with empty JsonArray values for dwsensor, htsensor and pirsensor, so a
        // fresh report serializes those keys as [].
        gateway = new HashMap();
        gateway.put("dwsensor", new JsonArray());
        gateway.put("htsensor", new JsonArray());
        gateway.put("pirsensor", new JsonArray());

        basic = new FirmwareVersion();
        status = new UpgradeStatus();
    }
}
