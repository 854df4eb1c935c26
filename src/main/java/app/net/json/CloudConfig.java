/*
 * Adds to the network-only base a "basic" object with the cloud.ddns.domain and cloud.ota.domain
 * keys; super() runs first, so both nested objects exist before callers fill them.
 */
package app.net.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CloudConfig extends BaseConfig {
	
	/** Device cloud fields */
	@Expose
	@SerializedName("basic")
	public CloudDomains basic;
	
	public CloudConfig() {
		super();
		this.basic = new CloudDomains();
	}	
   
	public class CloudDomains {
		
		@Expose
		@SerializedName("cloud.ddns.domain")
		public String ddnsDomain;
		
		@Expose
		@SerializedName("cloud.ota.domain")
		public String otaDomain;		
	} 
}
