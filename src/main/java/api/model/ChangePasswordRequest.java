/*
 * Change-password request body that adds the request name, a fixed cid, the user id, the new
 * password and a checksum to the inherited token. @Expose marks each field for Gson writers set to
 * honour that annotation.
 */
package api.model;

import app.util2.JsonUtil;
import com.garmetra.edismart.MainApplication;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * ChangePasswordRequest
 */
public class ChangePasswordRequest extends BaseTokenRequest {

    @Expose
    @SerializedName("request")
    private String request = "change_password";

    @Expose
    @SerializedName("cid")
    private String cid = "001122334455";

    @Expose
    @SerializedName("user_id")
    private String userId;

    @Expose
    @SerializedName("passwd")
    private String password;

    @Expose
    @SerializedName("chk")
    private String checksum;

    public ChangePasswordRequest(String user_id, String pass, String token) {
        super(token);
        this.userId = user_id;
        this.password = pass;
        // Field initializers have already run when this line executes, so cid holds its fixed
        // value when the checksum is computed from it.
        this.checksum = MainApplication.getInstance().computeChecksum(cid);
    }

    @Override
    public String toJson() {
        return JsonUtil.toJson2(this);
    }
}
