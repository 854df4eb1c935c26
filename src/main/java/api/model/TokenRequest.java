/*
 * Concrete token request used as the base for the device list requests. It only forwards the token
 * and its two methods to the parent.
 */
package api.model;

import app.util2.JsonUtil;

/**
 * TokenRequest
 */
public class TokenRequest extends BaseTokenRequest {

    public TokenRequest(String token) {
        super(token);
    }

    @Override
    public String toJson() {
        return JsonUtil.toJson2(this);
    }


    @Override
    public void setToken(String token) {
        super.setToken(token);
    }
}
