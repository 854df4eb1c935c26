/*
 * Gson-mapped "status" object with an upgrade firmware version, an int status starting at 0 and a
 * release-note URL, created in the constructor so it is non-null on a fresh instance.
 */
package app.net.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UpgradeInfo {

	@Expose
	@SerializedName("status")
	public UpgradeStatus status;
	
	
	public UpgradeInfo() {
		this.status = new UpgradeStatus();
	}
	
	
	public class UpgradeStatus {	
		
		@Expose
		@SerializedName("upgrade.fwversion")
		public String fwVersion;
		
		@Expose
		@SerializedName("upgrade.status")
		public int upgradeStatus = 0;
		
		@Expose
		@SerializedName("upgrade.releasenote.url")
		public String releaseNoteUrl;		
	}
}
