/*
 * Device subclass adding a cgi string and an int custom id under the keys cgi and custom; customID
 * is stored in custom.
 */
package app.device2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CustomDevice extends Device {
    @Expose
    @SerializedName("cgi")
    private String cgi;
    @Expose
    @SerializedName("custom")
    private int custom;

    public CustomDevice(final String devID, final String cgi, final int customID) {
        super(devID);

        this.cgi = cgi;
        this.custom = customID;
    }
}
