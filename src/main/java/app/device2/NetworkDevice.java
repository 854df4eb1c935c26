/*
 * Device subclass for a network endpoint: vendor, MAC, IP and an int port under their Gson keys.
 * The constructor stores each argument unchecked, so any port value is kept as given.
 */
package app.device2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NetworkDevice extends Device {
    @Expose
    @SerializedName("vendor")
    private String vendor;
    @Expose
    @SerializedName("mac")
    private String mac;
    @Expose
    @SerializedName("ip")
    private String ip;
    @Expose
    @SerializedName("port")
    private int port;

    public NetworkDevice(final String devID, final String vendor, final String mac, final String ip, final int port) {
        super(devID);

        this.vendor = vendor;
        this.mac = mac;
        this.ip = ip;
        this.port = port;
    }
}
