/*
 * Gson model of a Wi-Fi survey reply: the "network" object holds a "wifi.survey" array whose
 * elements become SurveyEntry objects.
 */
package app.net.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class WifiSurveyResponse {
	
	@Expose
	@SerializedName("network")
	public NetworkSurvey network = new NetworkSurvey();
	
	public class NetworkSurvey {

		/**
		 * The dotted key is matched literally. Starting with an empty list keeps surveys non-null
		 * on an instance built in code.
		 */
		@Expose
		@SerializedName("wifi.survey")
		public List<SurveyEntry> surveys = new ArrayList<SurveyEntry>();
	
	}
	
	public class SurveyEntry {
		
		@Expose
		@SerializedName("mac")
		public String macAddress;

		@Expose
		@SerializedName("ssid")
		public String ssid;
		
		@Expose
		@SerializedName("bssid")
		public String bssid;

		@Expose
		@SerializedName("mode")
		public String wifiMode;
		
		@Expose
		@SerializedName("auth")
		public String authMode;
				
		@Expose
		@SerializedName("channel")
		public int channel;
		
		@Expose
		@SerializedName("signal")
		public int signalStrength;
		
		@Expose
		@SerializedName("encryption")
		public String encryption;
		
	}
	
}
