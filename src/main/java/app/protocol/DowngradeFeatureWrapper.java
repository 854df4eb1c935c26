/*
 * Gson model producing {"feature":{"downgrade":...}}; downgrade starts null, which Gson omits
 * unless null serialization is enabled.
 */
package app.protocol;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DowngradeFeatureWrapper {
    @Expose
    @SerializedName("feature")
    public DowngradeFeature feature = new DowngradeFeature();

    public class DowngradeFeature {
        @Expose
        @SerializedName("downgrade")
        public String downgrade = null;
    }
}
