/*
 * Token-bearing request that batches device additions and deletions into one "requests" array.
 * Each entry names its operation and carries its device list and a type string.
 */
package api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * DeviceListChangeRequest
 */
public class DeviceListChangeRequest extends TokenRequest {

    @Expose
    @SerializedName("requests")
    private List<DeviceChangeRequest> requests = new ArrayList<DeviceChangeRequest>();

    public DeviceListChangeRequest(String token, ArrayList<DeviceBase> adds, ArrayList<DeviceBase> dels, String type) {
        super(token);
        // A null list skips that operation. With both lists null the array is sent empty, and when
        // both are given the add entry comes before the del entry.
        if (adds != null) {
            requests.add(new DeviceChangeRequest("add", adds, type));
        }
        if (dels != null) {
            requests.add(new DeviceChangeRequest("del", dels, type));
        }
    }

    public class DeviceChangeRequest {

        @Expose
        @SerializedName("request")
        private String request;

        @Expose
        @SerializedName("device_list")
        private List<DeviceBase> devices;

        @Expose
        @SerializedName("type")
        private String type;

        public DeviceChangeRequest(String request, ArrayList<DeviceBase> devices, String type) {
            this.request = request;
            // Keeps the caller's list itself, so any change made to it before serialization
            // appears in the output.
            this.devices = devices;
            this.type = type;
        }
    }
}
