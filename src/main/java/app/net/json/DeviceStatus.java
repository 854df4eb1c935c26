/*
 * Gson-mapped status record with a duid, a nested tunnel DeviceInfo and several int flags; fields
 * are private behind accessors except nameMaxLen, which is also public. The flags event,
 * clickEvent and power start at -1.
 */
package app.net.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceStatus {
	
	@Expose
	@SerializedName("duid")
	private String duid;
	
	/** A tunnel data */
	@Expose
	@SerializedName("tunnel")
	private DeviceInfo tunnel;
	
	/* Some flags */
	
	@Expose
	@SerializedName("event")
	private int event = -1;

	/**
	 * event and clickEvent have no getter or setter in this class.
	 */
	@Expose
	@SerializedName("clickevent")
	private int clickEvent = -1;

	@Expose
	@SerializedName("power")
	private int power = -1;


	public void setDuid(String strDuid)
	{
		duid = strDuid;
	}

	public void setPower(int nPower)
	{
		power = nPower;
	}

	public void setTunnel(DeviceInfo infTunnel)
	{
		tunnel = infTunnel;
	}

	public String getDuid()
	{
		return duid;
	}

	public int getPower()
	{
		return power;
	}

	
	public DeviceInfo getTunnel()
	{
		return tunnel;
	}

	@Expose
	@SerializedName("name.maxlen")
	public int nameMaxLen = 0;	

	public int getNameMaxLen()
	{
		return nameMaxLen;
	}
	  
	public void setNameMaxLen(int nNameMaxLen)
	{
		nameMaxLen = nNameMaxLen;
	}	
   
	/**
	 * The key is the camelCase "cloudSchedule", unlike the dotted keys used elsewhere in this
	 * class.
	 */
	@Expose
	@SerializedName("cloudSchedule")
	private int cloudSchedule = 0;	
	
	public int getCloudSchedule()
	{
		return  cloudSchedule;
	}
  
	public void setCloudSchedule(int cloudSchedule)
	{
		this.cloudSchedule = cloudSchedule;
	}
   
}
