/*
 * Gson body carrying the single "feature" key power.switch, an integer switch state that defaults
 * to 0.
 */
package app.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PowerSwitchConfig {
    @SerializedName("feature")
    @Expose
    public Feature feature = new Feature();

    public class Feature {
        @SerializedName("power.switch")
        @Expose
        public int powerSwitch = 0;
    }
}
