/*
 * Device subclass holding a cgi string plus a username and password, each tagged with its Gson
 * key.
 */
package app.device2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CredentialDevice extends Device {
    @Expose
    @SerializedName("cgi")
    private String cgi;
    @Expose
    @SerializedName("username")
    private String username;
    @Expose
    @SerializedName("password")
    private String password;

    /**
     * Parameters run id, username, password, cgi, unlike the field order; pwd lands in password.
     */
    public CredentialDevice(final String devid, final String username, final String pwd, final String cgi) {
        super(devid);

        this.cgi = cgi;
        this.username = username;
        this.password = pwd;
    }
}
