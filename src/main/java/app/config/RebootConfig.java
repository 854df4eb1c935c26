/*
 * Gson body whose feature.reboot string starts null, and Gson skips null fields by default, so an
 * unset object omits the key.
 */
package app.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RebootConfig {
    @SerializedName("feature")
	@Expose
	public Feature feature = new Feature();
    
	public class Feature {
        @SerializedName("reboot")
        @Expose
        public String reboot = null;
	}
}
