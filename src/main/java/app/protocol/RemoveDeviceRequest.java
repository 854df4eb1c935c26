/*
 * Gson model for a remove command, built from a raw map under the gateway key. The constructor
 * fills that map with command remove plus the given device type and index, the index boxed as an
 * Integer.
 */
package app.protocol;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class RemoveDeviceRequest {
    @Expose
    @SerializedName("gateway")
    public Map gateway;

    public RemoveDeviceRequest(String deviceType, int deviceIndex) {
        gateway = new HashMap();
        gateway.put("command", "remove");
        gateway.put("type", deviceType);
        gateway.put("index", deviceIndex);
    }
}
