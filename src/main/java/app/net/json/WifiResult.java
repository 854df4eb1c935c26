/*
 * Gson-mapped "network" object holding wifi.settings.result, created in the constructor and
 * starting at -1 on a fresh instance.
 */
package app.net.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WifiResult {

	/** Wifi Result fields */
	@Expose
	@SerializedName("network")
	public NetworkResult network;
	
	public WifiResult() {
		this.network = new NetworkResult();
	}	
   
	public class NetworkResult {
		
		@Expose
		@SerializedName("wifi.settings.result")
		public int wifiSettingsResult = -1;
	} 
}
