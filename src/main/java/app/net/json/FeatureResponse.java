/*
 * Gson model whose nested "feature" object carries a single "upgrade" string, which stays null
 * until a response sets it.
 */
package app.net.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FeatureResponse {
	
	@Expose
	@SerializedName("feature")
	public FeatureDetail feature = new FeatureDetail();
	
	private class FeatureDetail {
		
		@Expose
		@SerializedName("upgrade")
		public String upgradeStatus = null;
		
	}

}
