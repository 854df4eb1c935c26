/*
 * Registration request body made of the inherited user id plus the request name, a fixed cid, the
 * password and a checksum.
 */
package api.model;

import com.garmetra.edismart.MainApplication;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * RegisterRequest
 */
public class RegisterRequest extends UserIdRequest {

    @Expose
    @SerializedName("request")
    private String request = "register";

    @Expose
    @SerializedName("cid")
    private String cid = "001122334455";

    @Expose
    @SerializedName("passwd")
    private String password;

    @Expose
    @SerializedName("chk")
    private String checksum;

    public RegisterRequest(String user_id, String pass, String check) {
        super(user_id);
        this.password = pass;
        // The checksum is computed from cid, which the field initializers have already set by the
        // time the constructor body runs.
        this.checksum = MainApplication.getInstance().computeChecksum(cid);
    }

}
