/*
 * Gson model whose "feature" object has no fields. The constructor still creates it, so it
 * serializes as an empty object.
 */
package app.feature;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FeatureConfig {
    @Expose
    @SerializedName("feature")
    public FeatureSection feature;

    public class FeatureSection {
    }

    public FeatureConfig() {
        this.feature = new FeatureSection();
    }
}
