/*
 * Device record from a hub's device list, which adds the device's index and the hub name to the
 * inherited device fields.
 */
package api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * HubDeviceInfo
 */
public class HubDeviceInfo extends DeviceInfo {

    @Expose
    @SerializedName("ix")
    private int index;

    @Expose
    @SerializedName("hubname")
    private String hubName;

    /**
     * Watch the argument order: hubname sits between nickname and pass, unlike in the parent
     * constructor.
     */
    public HubDeviceInfo(String id, String mac, String nickname, String hubname, String pass, String model, int ix) {
        super(id, mac, nickname, pass, model);
        this.index = ix;
        this.hubName = hubname;
    }

    public int getIndex() {
        return index;
    }

    public String getHubName() {
        return hubName;
    }
}
