/*
 * Adds the wifi.wepkeyIndex, wifi.wepkeyformat and wifi.wepkeylength keys to the inherited Wi-Fi
 * fields, starting at 1, 0 and 64.
 */
package app.net.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WifiWepConfig extends WifiNetworkConfig {
	   
	@Expose
	@SerializedName("wifi.wepkeyIndex")
	public int wepKeyIndex = 1;		
	
	@Expose
	@SerializedName("wifi.wepkeyformat")
	public int wepKeyFormat = 0;	  
	
	@Expose
	@SerializedName("wifi.wepkeylength")
	public int wepKeyLength = 64;			
}
