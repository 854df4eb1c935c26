/*
 * Gson-mapped system settings in four sections keyed status, basic, datetime and feature, all
 * created by the constructor. Status repeats the upgrade keys of UpgradeConfig, and basic repeats
 * fwversion from PowerSettings.BasicInfo, so one JSON reply can fill any of these classes.
 */
package app.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SystemConfig {

    @Expose
    @SerializedName("status")
    public StatusConfig status;
    @Expose
    @SerializedName("basic")
    public BasicConfig basic;
    @Expose
    @SerializedName("datetime")
    public DateTimeConfig datetime;
    @Expose
    @SerializedName("feature")
    public FeatureConfig feature;

    public SystemConfig() {
        status = new StatusConfig();
        basic = new BasicConfig();
        datetime = new DateTimeConfig();
        feature = new FeatureConfig();
    }

    public class StatusConfig {
        @Expose
        @SerializedName("systemtime")
        public String systemTime;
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

    public class BasicConfig {
        @Expose
        @SerializedName("fwversion")
        public String firmwareVersion = "";
    }

    /**
     * The timezone is an int minute count plus a city string, and daylight.enable is an int flag;
     * all three start at 0 or empty.
     */
    public class DateTimeConfig {
        @Expose
        @SerializedName("tzminute")
        public int timezoneMinute = 0;
        @Expose
        @SerializedName("tzcity")
        public String timezoneCity = "";
        @Expose
        @SerializedName("daylight.enable")
        public int daylightEnable = 0;
    }

    public class FeatureConfig {
        @Expose
        @SerializedName("nightlight.enable")
        public int nightlightEnable = 0;
        /**
         * nightlightColor has no initializer and stays null, unlike the other strings in this
         * class.
         */
        @Expose
        @SerializedName("nightlight.color")
        public String nightlightColor;
    }
}
