/*
 * Plain Gson model describing a device's address, identity, firmware and tunnel settings, keyed by
 * short JSON names.
 */
package app.net.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceInfo {
	
	@Expose
	@SerializedName("ip")
	public String ipAddress;
	
	@Expose
	@SerializedName("alias")
	public String alias;
	
	@Expose
	@SerializedName("prodid")
	public String prodId;
	
	@Expose
	@SerializedName("model")
	public String model;
	
	@Expose
	@SerializedName("type")
	public String deviceType;
	
	@Expose
	@SerializedName("fwver")
	public String firmwareVersion;
	
	/**
	 * Read as a long here, while SearchResult holds its protocol version as a string.
	 */
	@Expose
	@SerializedName("protocolver")
	public long protocolVersion;
	
	@Expose
	@SerializedName("tunneltype")
	public String tunnelType;
	
	@Expose
	@SerializedName("port")
	public int port;
	
}
