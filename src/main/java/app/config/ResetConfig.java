/*
 * Gson body with one integer feature key, reset, defaulting to 0, so an unchanged object sends 0.
 */
package app.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResetConfig {
    @SerializedName("feature")
	@Expose
	public Feature feature = new Feature();
    
	public class Feature {
        @SerializedName("reset")
        @Expose
        public int reset = 0;
	}
}
