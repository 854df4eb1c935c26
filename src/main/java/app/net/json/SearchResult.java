/*
 * Gson model for one device entry of a search reply, filled by SearchResultParser.
 */
package app.net.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SearchResult {
	
	/**
	 * The dotted names are literal JSON keys on each array element, not nested paths.
	 */
	@Expose
	@SerializedName("search.mac")
	public String macAddress;

	@Expose
	@SerializedName("search.name")
	public String deviceName;
	
	@Expose
	@SerializedName("search.ip")
	public String ip;

	@Expose
	@SerializedName("search.gateway")
	public String gateway;	
	
	@Expose
	@SerializedName("search.model")
	public String model;

	@Expose
	@SerializedName("search.subnet")
	public String subnet;	
	
	@Expose
	@SerializedName("search.vendor")
	public String vendor;

	@Expose
	@SerializedName("search.webport")
	public int webPort;
	
	@Expose
	@SerializedName("search.fwversion")
	public String fwVersion;

	@Expose
	@SerializedName("search.pnv")
	public int pnv;
	
	/**
	 * Kept as a string; SearchResultParser replaces a missing value with "0".
	 */
	@Expose
	@SerializedName("search.protocolversion")
	public String protocolVersion;
	
	/**
	 * uid stays null and smartRule stays 0 when the element omits them.
	 */
	@Expose
	@SerializedName("search.uid")
	public String uid = null;
	
	@Expose
	@SerializedName("search.smartrule")
	public int smartRule = 0;

}
