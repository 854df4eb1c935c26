/*
 * Gson-mapped "feature" object with a single power.switch int, created in the constructor so a
 * fresh instance serializes as {"feature":{"power.switch":0}}.
 */
package app.net.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceFeatures {

	/** Device feature fields */
	@Expose
	@SerializedName("feature")
	public PowerFeature feature;
	
	public DeviceFeatures() {
		this.feature = new PowerFeature();
	}	
	
	public class PowerFeature {
		
		@Expose 
		@SerializedName("power.switch")
		public int powerSwitch = 0;
		
	}
	
}
