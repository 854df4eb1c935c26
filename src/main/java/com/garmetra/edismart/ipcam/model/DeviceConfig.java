package com.garmetra.edismart.ipcam.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The camera's settings: the login sends it with "get" and the camera answers it filled in. Every
 * section starts filled, so a section the answer leaves out keeps its defaults.
 */
public class DeviceConfig {
    @Expose
    @SerializedName("system")
    public SystemInfo system = new SystemInfo();

    @Expose
    @SerializedName("push")
    public PushConfig pushConfig = new PushConfig();

    @Expose
    @SerializedName("timezone")
    public ZoneInfo zoneInfo = new ZoneInfo();

    @Expose
    @SerializedName("clock")
    public Clock clock = new Clock();

    public static class SystemInfo {
        @Expose
        @SerializedName("id")
        public String id;

        /** Includes the terminating byte, so names may be one character shorter. */
        @Expose
        @SerializedName("name.maxlen")
        public int nameLength;

        @Expose
        @SerializedName("password.maxlen")
        public int passwordLength;
    }

    /** 1 on, 0 off. */
    public static class PushConfig {
        @Expose
        @SerializedName("push")
        public int push;

        @Expose
        @SerializedName("sound")
        public int sound;

        @Expose
        @SerializedName("vibrate")
        public int vibrate;
    }

    public static class ZoneInfo {
        /** 1 while daylight saving is on. */
        @Expose
        @SerializedName("daylight")
        public int daylight;

        /** The zone's offset from GMT in minutes, e.g. 480 or -330. */
        @Expose
        @SerializedName("offset")
        public int offset;

        @Expose
        @SerializedName("city")
        public String cityName;
    }

    public static class Clock {
        /** yyyyMMddHHmmss */
        @Expose
        @SerializedName("time")
        public String time;
    }
}
