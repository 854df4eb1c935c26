/*
 * Forgot-password request body: the inherited user id plus the request name, a fixed cid and a
 * checksum computed from that cid.
 */
package api.model;

import com.garmetra.edismart.MainApplication;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * ForgetPasswordRequest
 */
public class ForgetPasswordRequest extends UserIdRequest {

    @Expose
    @SerializedName("request")
    private String request = "forget_password";

    @Expose
    @SerializedName("cid")
    private String cid = "001122334455";

    /**
     * Must stay declared after cid. Field initializers run in source order, so moving this line
     * above cid would pass a null cid to computeChecksum.
     */
    @Expose
    @SerializedName("chk")
    private String checksum = MainApplication.getInstance().computeChecksum(cid);

    public ForgetPasswordRequest(String user_id) {
        super(user_id);
    }

}
