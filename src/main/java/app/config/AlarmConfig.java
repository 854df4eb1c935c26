/*
 * Gson-mapped alarm settings: the constructor pre-creates the events section, whose one field,
 * keyed power.off.alarm, starts at 0.
 */
package app.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AlarmConfig {

    @Expose
    @SerializedName("events")
    public PowerOffEvents events;

    public AlarmConfig() {
        events = new PowerOffEvents();
    }

    public class PowerOffEvents {
        @Expose
        @SerializedName("power.off.alarm")
        public int powerOffAlarm = 0;
    }
}
