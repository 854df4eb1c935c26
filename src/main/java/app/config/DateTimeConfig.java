/*
 * Gson model pairing a "status" object that carries the system time string with a "datetime"
 * object holding the timezone offset in minutes, the timezone city name and a daylight-saving
 * flag.
 */
package app.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DateTimeConfig {
    @SerializedName("status")
	@Expose
	public Status status = new Status();
    @SerializedName("datetime")
	@Expose
	public DateTime datetime = new DateTime();

	public class DateTime {
        @SerializedName("tzminute")
        @Expose
        public int timezoneMinute = 0;
        @SerializedName("tzcity")
        @Expose
        public String timezoneCity = "";
        /**
         * This key contains a literal dot, so Gson matches it as one flat name, not as a nested
         * object.
         */
        @SerializedName("daylight.enable")
        @Expose
        public int daylightEnable = 0;
	}

	public class Status {
        @SerializedName("systemtime")
        @Expose
        public String systemTime;
	}
}
