/*
 * Gson model of the same seven schedule slots as the full schedule model, carrying only each
 * slot's state and rules list strings and no on/off switch. Every field starts null, so under
 * Gson's default settings a serialized object holds only the slots that were assigned.
 */
package app.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ScheduleRulesConfig {
    @SerializedName("feature")
    @Expose
    public Feature feature = new Feature();
    
    /**
     * Keys must match schedule.<n>.state and schedule.<n>.rules.list exactly, for n from 0 to 6,
     * or Gson leaves the field null on parse.
     */
    public class Feature {
        @SerializedName("schedule.0.state")
        @Expose
        public String schedule0State;
        @SerializedName("schedule.0.rules.list")
        @Expose
        public String schedule0Rules;
        @SerializedName("schedule.1.state")
        @Expose
        public String schedule1State;
        @SerializedName("schedule.1.rules.list")
        @Expose
        public String schedule1Rules;
        @SerializedName("schedule.2.state")
        @Expose
        public String schedule2State;
        @SerializedName("schedule.2.rules.list")
        @Expose
        public String schedule2Rules;
        @SerializedName("schedule.3.state")
        @Expose
        public String schedule3State;
        @SerializedName("schedule.3.rules.list")
        @Expose
        public String schedule3Rules;
        @SerializedName("schedule.4.state")
        @Expose
        public String schedule4State;
        @SerializedName("schedule.4.rules.list")
        @Expose
        public String schedule4Rules;
        @SerializedName("schedule.5.state")
        @Expose
        public String schedule5State;
        @SerializedName("schedule.5.rules.list")
        @Expose
        public String schedule5Rules;
        @SerializedName("schedule.6.state")
        @Expose
        public String schedule6State;
        @SerializedName("schedule.6.rules.list")
        @Expose
        public String schedule6Rules;
    }
}
