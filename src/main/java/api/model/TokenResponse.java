/*
 * Reply to a token request carrying the status, message, numeric code and the issued token. Any
 * absent key leaves its field null, or 0 for code.
 */
package api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * TokenResponse
 */
public class TokenResponse extends BaseResponse {

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("token")
    private String token;

    @Expose
    @SerializedName("code")
    private int code;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getToken() {
        return token;
    }

    public int getCode() {
        return code;
    }
}
