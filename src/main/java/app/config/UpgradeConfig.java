package app.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UpgradeConfig {

    @Expose
    @SerializedName("status")
    public UpgradeInfo status;

    public UpgradeConfig() {
        status = new UpgradeInfo();
    }

    /**
     * Same upgrade keys as SystemConfig.StatusConfig, without systemtime.
     */
    public class UpgradeInfo {
        @Expose
        @SerializedName("upgrade.status")
        public int upgradeStatus = 0;
        @Expose
        @SerializedName("upgrade.fwversion")
        public String upgradeFirmwareVersion = "";
        @Expose
        @SerializedName("upgrade.releasenote.url")
        public String upgradeReleaseNoteUrl = "";
    }
}
