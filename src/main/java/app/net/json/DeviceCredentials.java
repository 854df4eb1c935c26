/*
 * Plain Gson model of device login and identity fields, mapped under short JSON keys such as
 * "mac", "time" and "devid". Every field starts null.
 */
package app.net.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceCredentials {
	
	@Expose
	@SerializedName("username")
	public String username;
	
	@Expose
	@SerializedName("password")
	public String password;
	
	@Expose
	@SerializedName("mac")
	public String macAddress;
	
	@Expose
	@SerializedName("time")
	public String timestamp;
	
	@Expose
	@SerializedName("devid")
	public String devId;
	
	@Expose
	@SerializedName("model")
	public String model;
	
	@Expose
	@SerializedName("name")
	public String deviceName;

}
