/*
 * Gson model for night-light settings under the "feature" key: a colour string and an int enable
 * flag starting at 0. The section is created on construction.
 */
package app.feature;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NightLightConfig {
    @Expose
    @SerializedName("feature")
    public NightLightSettings feature;

    public class NightLightSettings {
        @Expose
        @SerializedName("nightlight.color")
        public String color;
        @Expose
        @SerializedName("nightlight.enable")
        public int enabled = 0;
    }

    public NightLightConfig() {
        this.feature = new NightLightSettings();
    }
}
