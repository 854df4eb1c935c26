package com.garmetra.edismart.ipcam.cgi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the "set" that renames the camera.
 */
public class CameraSettings {
    @Expose
    @SerializedName("system")
    public Info info = new Info();

    public static class Info {
        @Expose
        @SerializedName("name")
        public String name;
    }
}
