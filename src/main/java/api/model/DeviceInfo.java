/*
 * Device record that adds the MAC address, nickname, password and model to the inherited id, each
 * mapped to its own JSON key.
 */
package api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * DeviceInfo
 */
public class DeviceInfo extends DeviceBase {

    @Expose
    @SerializedName("mac")
    private String mac;

    @Expose
    @SerializedName("nickname")
    private String nickname;

    @Expose
    @SerializedName("passwd")
    private String password;

    @Expose
    @SerializedName("model")
    private String model;

    public DeviceInfo(String id, String mac, String nickname, String pass, String model) {
        super(id);
        this.mac = mac;
        this.nickname = nickname;
        this.password = pass;
        this.model = model;
    }

    public String getMac() {
        return mac;
    }

    public String getModel() {
        return model;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Replaces the nickname and password together. The id, MAC and model set at construction stay
     * unchanged.
     */
    public void updateCredentials(String name, String pass) {
        nickname = name;
        password = pass;
    }
}
