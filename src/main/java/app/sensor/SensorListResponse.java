package app.sensor;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.model.SensorSummary;
import app.protocol.FirmwareVersion;
import app.protocol.UpgradeStatus;

import java.util.ArrayList;
import java.util.Map;

/**
 * The gateway's answer to DeviceStateReport (its login and the sensor list, custom job 205): the
 * sensors of each kind ("htsensor", "dwsensor", "pirsensor"), its firmware version and its
 * upgrade status.
 */
public class SensorListResponse {

    @Expose
    @SerializedName("gateway")
    private Map<String, ArrayList<SensorSummary>> gateway;

    @Expose
    @SerializedName("basic")
    private FirmwareVersion basic = new FirmwareVersion();

    @Expose
    @SerializedName("status")
    private UpgradeStatus status = new UpgradeStatus();

    public Map<String, ArrayList<SensorSummary>> getSensorMap() {
        return gateway;
    }

    public String getFwVersion() {
        return basic.fwVersion;
    }

    public int getUpgradeStatus() {
        return status.upgradeStatus;
    }
}
