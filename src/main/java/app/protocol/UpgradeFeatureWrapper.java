/*
 * Gson model producing {"feature":{"upgrade":...}}; upgrade starts null, which Gson omits unless
 * null serialization is enabled.
 */
package app.protocol;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UpgradeFeatureWrapper {
    @Expose
    @SerializedName("feature")
    public UpgradeFeature feature = new UpgradeFeature();

    public class UpgradeFeature {
        @Expose
        @SerializedName("upgrade")
        public String upgrade = null;
    }
}
