/*
 * Gson body whose single feature key, schedule.update, defaults to 1, so a new instance sends 1
 * unless changed.
 */
package app.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ScheduleUpdateConfig {
    @SerializedName("feature")
    @Expose
    public Feature feature = new Feature();
    
    public class Feature {
        @SerializedName("schedule.update")
        @Expose
        public int scheduleUpdate = 1;
    }
}
