package app.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PowerLimitConfig {

    @Expose
    @SerializedName("events")
    public PowerLimitEvents events;

    public PowerLimitConfig() {
        events = new PowerLimitEvents();
    }

    /**
     * Only the two over-limit keys from the events section.
     */
    public class PowerLimitEvents {
        @Expose
        @SerializedName("power.over.w.upperlimit")
        public double overWUpperLimit = 0;
        @Expose
        @SerializedName("power.over.a.upperlimit")
        public double overAUpperLimit = 0;
    }
}
