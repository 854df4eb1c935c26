/*
 * Gson-mapped wrapper whose "basic" object carries a device name and owner token, with only the
 * name settable from code.
 */
package app.net.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceBasicSettings {

	@Expose
	@SerializedName("basic")
	private BasicSettings basic = new BasicSettings();
	
	
	public BasicSettings getBasic() {
		return basic;
	}
	
	
	public static final class BasicSettings {
		@Expose 
		@SerializedName("name")
		private String name;
		
		/**
		 * Has no getter or setter in this class; Gson reads and writes it through its exposed key.
		 */
		@Expose 
		@SerializedName("owner.token")
		private String ownerToken;
		
		public void setName(String strName)
		{
			name = strName;
		}
	}
}
