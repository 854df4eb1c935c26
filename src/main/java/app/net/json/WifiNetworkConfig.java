/*
 * Gson-mapped Wi-Fi and IP settings flattened into one object, used as the "network" section of
 * BaseConfig and extended by WifiWepConfig. The Wi-Fi strings start as "" while the static IP
 * strings start null.
 */
package app.net.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WifiNetworkConfig {
	   
	
	/**
	 * wifiCheck starts at 1, the only int here not starting at 0.
	 */
	@Expose
	@SerializedName("wifi.check")
	public int wifiCheck = 1;	
	
	@Expose
	@SerializedName("wifi.mode")
	public String wifiMode = "";
	
	@Expose
	@SerializedName("wifi.ssid")
	public String wifiSsid = "";
	
	@Expose
	@SerializedName("wifi.bssid")
	public String wifiBssid = "";
	
	@Expose
	@SerializedName("wifi.channel")
	public int wifiChannel = 0;
	
	@Expose
	@SerializedName("wifi.auth")
	public String wifiAuth = "";
	
	@Expose
	@SerializedName("wifi.encryption")
	public String wifiEncryption = "";
	
	@Expose
	@SerializedName("wifi.wpakey")
	public String wifiWpaKey = "";	
	
	   
	@Expose
	@SerializedName("wifi.wepkey1")
	public String wifiWepKey1 = "";
	   
    @Expose
	@SerializedName("wifi.wepkey2")
	public String wifiWepKey2 = "";
      
    @Expose
	@SerializedName("wifi.wepkey3")
	public String wifiWepKey3 = "";
      
    @Expose
	@SerializedName("wifi.wepkey4")
	public String wifiWepKey4 = "";	
	
	
	/**
	 * These four start null, so toRequestJsonSkipNulls drops them unless set, while toRequestJson
	 * and toJson write them as null.
	 */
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
	@SerializedName("ip.type")
	public int ipType = 0;	
}
