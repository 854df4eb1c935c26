/*
 * Request base holding only the user id under "user_id". Subclasses add their own fields, and
 * toJson passes the whole object to JsonUtil.toJson2.
 */
package api.model;

import app.util2.JsonUtil;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * UserIdRequest
 */
public class UserIdRequest {

    @Expose
    @SerializedName("user_id")
    private String userId;

    public UserIdRequest(String user_id) {
        this.userId = user_id;
    }

    public String toJson() {
        return JsonUtil.toJson2(this);
    }
}
