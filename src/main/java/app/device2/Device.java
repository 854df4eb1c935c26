/*
 * Base class for device records, holding only the id under the Gson key devid; toJson passes the
 * runtime object to JsonUtil.toJson2.
 */
package app.device2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.util2.JsonUtil;

public class Device {

    @Expose
    @SerializedName("devid")
    private String deviceId;

    public Device(final String devID) {

        deviceId = devID;
    }

    public String toJson() {

        return JsonUtil.toJson2(this);
    }
}
