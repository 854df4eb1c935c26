/*
 * Request envelope with customer name, uid, mac and a mixed-type "cmd" list; JsonCodec builds one
 * and appends a payload object after the command entry.
 */
package app.net.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CommandRequest {

	@Expose
	@SerializedName("customer.name")
	public String customerName;
	
	@Expose
	@SerializedName("uid")
	public String uid;
	
	@Expose 
	@SerializedName("mac")
	public String mac;
	
	/** Command list */
	@Expose 
	@SerializedName("cmd")
	public List<Object> commands;
	
	public CommandRequest(String strVendor, String strDUID, String strMacAddr, String strCMD) {
		
		this.customerName = strVendor;
		this.uid = strDUID;
		this.mac = strMacAddr;
		
		// The id entry goes in first, so a payload appended later lands at index 1;
		// parseCommandObject relies on this shape by skipping elements that carry "id".
		CommandEntry clsID = new CommandEntry();
		clsID.commandId = strCMD;
		this.commands = new ArrayList<Object>();
		this.commands.add(clsID);
	}
	
	
	public class CommandEntry {
		
		@Expose 
		@SerializedName("id")
		public String commandId;
	}
}
