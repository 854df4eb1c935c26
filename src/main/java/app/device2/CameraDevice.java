/*
 * Device subclass for a camera, with vendor, URL, MAC, login and rule fields, each tagged with its
 * Gson key.
 */
package app.device2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CameraDevice extends Device {
    @Expose
    @SerializedName("vendor")
    private String vendor;
    @Expose
    @SerializedName("url")
    private String url;
    @Expose
    @SerializedName("mac")
    private String mac;
    @Expose
    @SerializedName("username")
    private String username;
    @Expose
    @SerializedName("password")
    private String password;
    @Expose
    @SerializedName("rule")
    private int rule;

    /**
     * Every argument is stored as given, with no checks; the id goes to the Device constructor.
     */
    public CameraDevice(final String devID, final String vendor, final String url, final String mac, final String username, final String password, final int rule) {
        super(devID);

        this.vendor = vendor;
        this.url = url;
        this.mac = mac;
        this.username = username;
        this.password = password;
        this.rule = rule;
    }
}
