/*
 * Gson model carrying the firmware version under key fwversion, empty string by default.
 */
package app.protocol;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FirmwareVersion {
    @Expose
    @SerializedName("fwversion")
    public String fwVersion = "";
}
