/*
 * Minimal device record carrying only the device id, serialized under "devid". Richer device types
 * extend it.
 */
package api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * DeviceBase
 */
public class DeviceBase {

    @Expose
    @SerializedName("devid")
    private String devId;

    public DeviceBase(String id) {
        this.devId = id;
    }

    public String getDevId() {
        return devId;
    }
}
