/*
 * Device record that is stored as one encrypted JSON blob per row. Only fields marked @Expose are
 * written and read by the Gson instances in AesCrypter. The others (indexKey, fwUpgradeAlert,
 * sensorMap and the three HubStatus objects) exist only in memory and take their initial values
 * each time a row is loaded; the exception is indexKey, which decodeDevice sets from the row.
 * Fields missing from the stored JSON keep their initializers, so a record without pnv reads back
 * with pnv 1.
 */
package com.garmetra.edismart.common.db;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.model.HubStatus;
import app.model.SensorSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceData {

    // Database Index
    private int indexKey;

    @Expose
    @SerializedName("duid")
    private String duid;

    @Expose
    @SerializedName("mac")
    private String mac;

    @Expose
    @SerializedName("pnv")
    private int pnv = 1;

    /**
     * The dotted name is one literal JSON key, not a nested object.
     */
    @Expose
    @SerializedName("device.type")
    private int deviceType;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("username")
    private String username;

    @Expose
    @SerializedName("password")
    private String password;

    @Expose
    @SerializedName("model.name")
    private String model;

    @Expose
    @SerializedName("push.register")
    private int pushRegister = 1;

    @Expose
    @SerializedName("push.sound")
    private String pushSound = "0";

    @Expose
    @SerializedName("cloudSchedule")
    private int cloudSchedule = 0;
    @Expose
    @SerializedName("location")
    private String location = "";

    private int fwUpgradeAlert = 1;

    @Expose
    @SerializedName("fw.upgrade.checktime")
    private long fwUpgradeCheckTime = 0;

    @Expose
    @SerializedName("fw.upgrade.version")
    private String fwUpgradeVersion = "";

    @Expose
    @SerializedName("default.password.alert")
    private int defaultPasswordAlert = 1;

    @Expose
    @SerializedName("ix")
    private int ix;

    @Expose
    @SerializedName("hubname")
    private String hubName;

    @Expose
    @SerializedName("cloudSensorList")
    List<DeviceData> cloudSensors = new ArrayList<>();

    /**
     * Not serialized, so it stays null after a load until setSensorMap is called.
     */
    public Map<String, ArrayList<SensorSummary>> sensorMap;

    /**
     * Final and created per instance, so callers update the status through the object the getter
     * returns.
     */
    private final HubStatus tempHumidityStatus = new HubStatus();

    private final HubStatus doorStatus = new HubStatus();

    private final HubStatus pirStatus = new HubStatus();

    /**
     * Public and exposed, so a direct write is saved on the next encryptDevice.
     */
    @Expose
    @SerializedName("fwversion")
    public String fwversion = "";

    @Expose
    @SerializedName("upgrade.status")
    public int upgradeStatus = 0;

    /**
     * Two devices are equal when their MAC strings match ignoring case, for example AA:BB:CC and
     * aa:bb:cc; all other fields are ignored. insertDevice uses this to replace an existing row
     * for the same MAC. A null mac on this object throws, while a null mac on the other object
     * gives false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;

        if (!(obj instanceof DeviceData))
            return false;

        DeviceData anchor = (DeviceData) obj;

        return mac.equalsIgnoreCase(anchor.mac);
    }

    @Override
    public String toString() {
        // FW shows fwUpgradeVersion, not fwversion.
        return "Name : " + this.name + ",hubname : " + this.hubName + ", MAC : " + this.mac + ", Model : " + this.model + ", ix : " + this.ix + ", FW : " + this.fwUpgradeVersion;
    }

    /**
     * Set by decodeDevice from the row key. updateDevice and removeDevice build their where clause
     * from it, so a record not read from the database holds 0 here.
     */
    public void setIndexKey(int indexKey) {
        this.indexKey = indexKey;
    }

    /**
     * insertDevice fills an empty duid with the MAC followed by a random number from 1 to 1000000;
     * for example, 001122334455 and 42 give 00112233445542.
     */
    public void setDuid(String duid) {
        this.duid = duid;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setPnv(int pnv) {
        this.pnv = pnv;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setPushSound(String pushSound) {
        this.pushSound = pushSound;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setFwUpgradeAlert(int fwUpgradeAlert) {
        this.fwUpgradeAlert = fwUpgradeAlert;
    }

    public void setFwUpgradeVersion(String fwUpgradeVersion) {
        this.fwUpgradeVersion = fwUpgradeVersion;
    }

    public int getIndexKey() {
        return indexKey;
    }

    /**
     * findDevice matches on this as well as on the MAC. It is null until it is set or generated at
     * insert.
     */
    public String getDuid() {
        return duid;
    }

    public String getMac() {
        return mac;
    }

    /**
     * insertDevice skips a device whose type is 0, as it does for an empty MAC or model.
     */
    public int getDeviceType() {
        return deviceType;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getModel() {
        return model;
    }

    public int getPushRegister() {
        return pushRegister;
    }

    public String getPushSound() {
        return pushSound;
    }

    public String getLocation() {
        return location;
    }

    public int getFwUpgradeAlert() {
        return fwUpgradeAlert;
    }

    public String getFwUpgradeVersion() {
        return fwUpgradeVersion;
    }

    public int getIx() {
        return ix;
    }

    public void setIx(int ix) {
        this.ix = ix;
    }

    public String getHubName() {
        return hubName;
    }

    public void setHubName(String hubName) {
        this.hubName = hubName;
    }

    /**
     * Returns the live list, not a copy, so changes to it affect this record.
     */
    public List getCloudSensors() {
        return cloudSensors;
    }

    public void setCloudSensors(List<DeviceData> cloudSensors) {
        this.cloudSensors = cloudSensors;
    }

    public Map<String, ArrayList<SensorSummary>> getSensorMap() {
        return sensorMap;
    }

    public void setSensorMap(Map<String, ArrayList<SensorSummary>> sensorMap) {
        this.sensorMap = sensorMap;
    }

    /**
     * The same object for the lifetime of this record; it is not saved with the row.
     */
    public HubStatus getTempHumidityStatus() {
        return this.tempHumidityStatus;
    }

    public HubStatus getDoorStatus() {
        return this.doorStatus;
    }

    public HubStatus getPirStatus() {
        return this.pirStatus;
    }

    public void setFwversion(String fwversion) {
        this.fwversion = fwversion;
    }

    public void setUpgradeStatus(int upgradeStatus) {
        this.upgradeStatus = upgradeStatus;
    }

    public void setCloudSchedule(int cloudSchedule) {
        this.cloudSchedule = cloudSchedule;
    }
}
