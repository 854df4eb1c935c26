/*
 * Gson-mapped device configuration split into "basic", "network" and "properties" objects, each
 * created by the constructor. Parsing a reply that lacks one of these sections still leaves that
 * section as a non-null object built here.
 */
package app.net.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceConfig {
	/** Device basic fields */
	@Expose
	@SerializedName("basic")
	public BasicConfig basic;	
	
	/** Network information */
	@Expose 
	@SerializedName("network")
	public NetworkConfig network;
	
	/** Properties information */
	@Expose 
	@SerializedName("properties")
	public PropertiesConfig properties;
	
	public DeviceConfig() {
		this.basic = new BasicConfig();
		this.network = new NetworkConfig();	
		this.properties = new PropertiesConfig();
	}
	
	/**
	 * Identity and limits for the device; model and cgiVersion start null while the other strings
	 * start as "", so toJson writes null for the first two on a fresh instance.
	 */
	public class BasicConfig {

		@Expose
		@SerializedName("model")
		public String model;
				
		@Expose
		@SerializedName("cgiversion")
		public String cgiVersion;

		@Expose
		@SerializedName("mac")
		public String mac = "";

		@Expose
		@SerializedName("name")
		public String name = "";
		
		/**
		 * The limits are plain ints, and 0 is only the starting value of a fresh instance.
		 */
		@Expose
		@SerializedName("name.maxlen")
		public int nameMaxLen = 0;	
		
		@Expose
		@SerializedName("password.maxlen")
		public int passwordMaxLen = 0;	
		   
		@Expose
		@SerializedName("model.id")
		public int  modelId = 0;
		  
		@Expose
		@SerializedName("fwversion")
		public String fwVersion = "";	
		  
		@Expose
		@SerializedName("protocolversion")
		public String protocolVersion = "";		
		
		@Expose
		@SerializedName("produce.country.code")
		public int produceCountryCode = 0;	
	}
		
		
	/**
	 * Holds static addressing strings that start null, so toRequestJsonSkipNulls omits them unless
	 * set, while toJson writes them as null.
	 */
	public class NetworkConfig {
		
		@Expose
		@SerializedName("ip.dhcp.ip")
		public String dhcpIp;	
			   
		@Expose
		@SerializedName("ip.static.ip")
		public String staticIp;		
		      
		@Expose
		@SerializedName("ip.static.netmask")
		public String staticNetmask;		
	
		@Expose
		@SerializedName("ip.static.gateway")
		public String staticGateway;		
	    
		@Expose
		@SerializedName("ip.static.dns1")
		public String staticDns1;	
	
		
		@Expose
		@SerializedName("http.port")
		public int httpPort = 0;	
		
		@Expose
		@SerializedName("ip.type")
		public int ipType = 0;		
	}
	
	/**
	 * Each support.* key is an int flag starting at 0 on a fresh instance;
	 * DeviceData.PropertiesInfo maps the same five keys.
	 */
	public class PropertiesConfig {
		 
		@Expose
		@SerializedName("support.schedule")
		public int supportSchedule = 0;
				
		@Expose
		@SerializedName("support.push")
		public int supportPush = 0;			
			   
		@Expose
		@SerializedName("support.meter")
		public int supportMeter = 0;			
			    
		@Expose
		@SerializedName("support.meter.history")
		public int supportMeterHistory = 0;			
		
		@Expose
		@SerializedName("support.cloud.schedule")
		public int supportCloudSchedule = 0;		
	} 
	
}
