package basicmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Push toggles of a plug without a meter (SP-1101W): only the push, power switch and reconnect
 * keys of app.config.model.PushConfig, under "events".
 */
public class PushConfigBasic {
    @Expose
    @SerializedName("events")
    public PushSettings events = new PushSettings();

    public class PushSettings {
        @Expose
        @SerializedName("push.enable")
        public int pushEnabled;

        @Expose
        @SerializedName("power.switch.push")
        public int powerEnabled;

        @Expose
        @SerializedName("reconnect.push")
        public int reconnEnabled;
    }
}
