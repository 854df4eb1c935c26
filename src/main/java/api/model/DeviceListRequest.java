/*
 * Token-bearing request that asks for the device list. The constructor puts a single entry with
 * request "list" into the "requests" array, so the JSON always carries a one-element array.
 */
package api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * DeviceListRequest
 */
public class DeviceListRequest extends TokenRequest {

    @Expose
    @SerializedName("requests")
    private List<ListRequest> requests = new ArrayList<ListRequest>();

    public DeviceListRequest(String token) {
        super(token);
        requests.add(new ListRequest("list"));
    }

    public class ListRequest {
        @Expose
        @SerializedName("request")
        private String request;

        public ListRequest(String request) {
            this.request = request;
        }
    }
}
