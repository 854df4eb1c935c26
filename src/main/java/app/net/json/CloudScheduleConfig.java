/*
 * Same shape as CloudConfig, with schedule domain and port keys added to the "basic" object; both
 * nested objects are created on construction.
 */
package app.net.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CloudScheduleConfig extends BaseConfig {
	
	/** Device cloud fields */
	@Expose
	@SerializedName("basic")
	public CloudScheduleDomains basic;
	
	public CloudScheduleConfig() {
		super();
		this.basic = new CloudScheduleDomains();
	}	
   
	public class CloudScheduleDomains {
		
		@Expose
		@SerializedName("cloud.ddns.domain")
		public String ddnsDomain;
		  
		/**
		 * Starts as "" and 443 rather than null and 0, so a request built without setting them
		 * still carries both keys.
		 */
		@Expose
		@SerializedName("cloud.schedule.domain")
		public String scheduleDomain = "";
		  
		@Expose
		@SerializedName("cloud.schedule.port")
		public int schedulePort = 443;	
		
		@Expose
		@SerializedName("cloud.ota.domain")
		public String otaDomain;	
	} 
}
