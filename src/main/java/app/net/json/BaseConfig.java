/*
 * Gson-mapped root holding an exposed "network" object, created in the constructor so a new
 * instance or subclass starts non-null.
 */
package app.net.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BaseConfig {

	/** Base network information */
	@Expose 
	@SerializedName("network")
    public WifiNetworkConfig network;
	
	public BaseConfig() {
		this.network = new WifiNetworkConfig();	
	}		
	
}
