/*
 * Parsed reply to a device list request, holding the request name, status, message, numeric code
 * and the list of hub devices.
 */
package api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * DeviceListResponse
 */
public class DeviceListResponse {

    @Expose
    @SerializedName("request")
    private String request;

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("code")
    private int code;

    @Expose
    @SerializedName("device_list")
    private List<HubDeviceInfo> devices;

    /**
     * Returns null when the reply has no "device_list" key, since Gson leaves fields without a
     * matching key at their defaults.
     */
    public List<HubDeviceInfo> getDevices() {
        return devices;
    }
}
