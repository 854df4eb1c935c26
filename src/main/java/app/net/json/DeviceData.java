/*
 * Gson-mapped device state grouped into status, basic, properties and datetime objects, which the
 * constructor creates so a reply missing any of them still yields non-null sections. The basic and
 * properties groups reuse the keys of DeviceConfig, with basic adding user group and cloud enable
 * keys.
 */
package app.net.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class DeviceData {
	
	@Expose
	@SerializedName("status")
	public StatusInfo status;
	
	/** Device basic fields */
	@Expose
	@SerializedName("basic")
	public BasicInfo basic;	   
	
	/** Properties fields */
	
	@Expose
	@SerializedName("properties")
	public PropertiesInfo properties;	
	
	/** RTC fields */
	@Expose
	@SerializedName("datetime")
	public DateTimeInfo datetime;	
	
	public DeviceData() {
		this.status = new StatusInfo();
		this.basic = new BasicInfo();
		this.properties = new PropertiesInfo();
		this.datetime = new DateTimeInfo();
	}
	
	/**
	 * Live readings; systemTime is the only field here that starts null, and every numeric field
	 * starts at 0 on a fresh instance.
	 */
	public class StatusInfo {    
		
		@Expose
		@SerializedName("systemtime")
		public String systemTime;
		
		@Expose
		@SerializedName("online.number")
		public int onlineNumber = 0;
		
		@Expose
		@SerializedName("power.switch")
		public int powerSwitch = 0;
		
		@Expose
		@SerializedName("power.nexttoggle")
		public int powerNextToggle = 0;
		
		@Expose 
		@SerializedName("temperature")
		public int temperature = 0;
	    
	    @Expose 
		@SerializedName("moisture")
	    public int moisture = 0;
	}	


	/**
	 * Keys match DeviceConfig.BasicConfig except for the added "usergroup" and "cloud.enable";
	 * model and cgiVersion start null, while the other strings start as "".
	 */
	public class BasicInfo {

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
		
		@Expose
		@SerializedName("name.maxlen")
		public int nameMaxLen = 0;	
		
		@Expose
		@SerializedName("password.maxlen")
		public int passwordMaxLen = 0;	
		
		@Expose 
		@SerializedName("usergroup")
		public int userGroup = 0;
		
		@Expose
		@SerializedName("cloud.enable")
		public int cloudEnable = 0;	
		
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
	
	
	public class PropertiesInfo {
			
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
	
	public class DateTimeInfo {
		
		/**
		 * Starts at 1, unlike every other int in this class, which starts at 0.
		 */
		@Expose
		@SerializedName("tzminute")
		public int timeZoneMinute = 1;	  
		
		@Expose
		@SerializedName("daylight.enable")
		public int daylightEnable = 0;				
	}
	
}
