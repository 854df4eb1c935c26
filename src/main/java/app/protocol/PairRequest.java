/*
 * Gson model for a pair command; a fresh instance always serializes as
 * {"gateway":{"command":"pair"}}.
 */
package app.protocol;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PairRequest {
    @Expose
    @SerializedName("gateway")
    public PairGateway gateway = new PairGateway();

    public class PairGateway {
        @Expose
        @SerializedName("command")
        public String command = "pair";
    }
}
