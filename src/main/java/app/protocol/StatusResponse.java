/*
 * Gson model wrapping an UpgradeStatus under key status, defaulting to a fresh instance.
 */
package app.protocol;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StatusResponse {
    @Expose
    @SerializedName("status")
    public UpgradeStatus status = new UpgradeStatus();
}
