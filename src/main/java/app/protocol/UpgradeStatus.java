/*
 * Gson model for the numeric upgrade status, stored under the literal dotted key upgrade.status,
 * default 0.
 */
package app.protocol;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UpgradeStatus {
    @Expose
    @SerializedName("upgrade.status")
    public int upgradeStatus = 0;
}
