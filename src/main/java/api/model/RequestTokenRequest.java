/*
 * Login request body that asks for a session token. It sends the user id, password, request name,
 * a fixed cid and a checksum of that cid.
 */
package api.model;

import com.garmetra.edismart.MainApplication;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * RequestTokenRequest
 */
public class RequestTokenRequest extends UserIdRequest {

    @Expose
    @SerializedName("request")
    private String request = "request_token";

    @Expose
    @SerializedName("cid")
    private String cid = "001122334455";

    @Expose
    @SerializedName("passwd")
    private String password;

    @Expose
    @SerializedName("chk")
    private String checksum;

    public RequestTokenRequest(String user_id, String pass) {
        super(user_id);
        this.password = pass;
        // Runs after the field initializers, so cid is already set when the checksum is computed
        // from it.
        this.checksum = MainApplication.getInstance().computeChecksum(cid);
    }

}
