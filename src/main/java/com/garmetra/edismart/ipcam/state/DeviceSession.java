package com.garmetra.edismart.ipcam.state;

import com.garmetra.edismart.common.db.DatabaseManager;
import com.garmetra.edismart.ipcam.model.DeviceConfig;
import com.garmetra.edismart.ipcam.model.DeviceInfo;
import com.garmetra.edismart.ipcam.model.TimeSettingsRequest;
import com.garmetra.sdk.LifeManager;

/**
 * The camera being viewed: who it is, how to reach it and what it last reported. HomeActivity fills
 * it from the launching extra and the device's database record; the frame and the pages read and
 * update it. One store for the whole screen, so a value set by one page is the value the others
 * send.
 */
public class DeviceSession {
    /** The launching extra. */
    public static DeviceInfo deviceInfo;
    public static String idText;
    public static String versionText;

    /** The device id of every LifeManager job (the camera's MAC). */
    public static String deviceMac;
    /** The MAC sent beside the device id in connect requests and command envelopes. */
    public static String cloudUser;
    public static String username;
    public static String password;
    public static String deviceModel;
    public static String cameraName;
    /** The push sound's index as text, "0" to "6". */
    public static String pushSound;
    /** "1" opens the event page first instead of the live view. */
    public static String pushType;
    /** The device's push registration is on, so sound changes go to the push client too. */
    public static boolean pushRegistered;

    /** "LAN", "P2P" or "RELAY", from the connect answer. */
    public static String tunnelType;
    /** The connect answer (app.net.json.DeviceInfo). */
    public static app.net.json.DeviceInfo cameraInfo;
    /** The camera's settings from the login answer. */
    public static DeviceConfig deviceConfig;
    public static TimeSettingsRequest timeSettings;
    /** 1 connecting, 2 disconnected (reconnect needed), 3 live stream started. */
    public static int connectState;
    public static boolean loginPending;
    public static boolean eventPending;

    public static LifeManager lifeManager;
    public static DatabaseManager databaseManager;

    /** Results the host reads when the screen finishes: 99 refresh the list, 98 return. */
    public static boolean resultRefresh;
    public static boolean resultReturn;
}
