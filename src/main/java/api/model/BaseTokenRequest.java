/*
 * Request body holding a session token under the JSON key "token". Subclasses add their own
 * fields, and toJson hands the whole object to JsonUtil.toJson2.
 */
package api.model;

import app.util2.JsonUtil;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * BaseTokenRequest
 */
public class BaseTokenRequest {

    @Expose
    @SerializedName("token")
    private String token;

    public BaseTokenRequest(String token) {
        this.token = token;
    }

    public String toJson() {
        return JsonUtil.toJson2(this);
    }

    public void setToken(String token) {
        this.token = token;
    }
}
