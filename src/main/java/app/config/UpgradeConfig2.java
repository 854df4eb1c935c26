/*
 * Gson body whose feature.upgrade string starts null, so by default Gson omits the key until a
 * value is assigned.
 */
package app.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UpgradeConfig2 {
    @SerializedName("feature")
	@Expose
	public Feature feature = new Feature();
    
	public class Feature {
        @SerializedName("upgrade")
        @Expose
        public String upgrade = null;
	}
}
