/*
 * Gson model of seven schedule slots, numbered 0 to 6, under a "feature" object. Each slot has
 * three flat dotted keys: an integer on/off switch defaulting to 0, a state string and a rules
 * list string, both null until set or parsed. The slots are separate fields rather than an array,
 * so code reaching slot n must name its field directly. Adding an eighth slot means adding three
 * fields with matching keys.
 */
package app.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ScheduleConfig {
    @SerializedName("feature")
    @Expose
    public ScheduleSlots feature = new ScheduleSlots();
    /**
     * Keys follow schedule.<n>.state.switch, schedule.<n>.state and schedule.<n>.rules.list. A
     * typo in one key silently drops that value, since Gson ignores unmatched JSON names.
     */
    public class ScheduleSlots {
        @SerializedName("schedule.0.state.switch")
        @Expose
        public int schedule0Switch = 0;
        @SerializedName("schedule.0.state")
        @Expose
        public String schedule0State;
        @SerializedName("schedule.0.rules.list")
        @Expose
        public String schedule0Rules;
        @SerializedName("schedule.1.state.switch")
        @Expose
        public int schedule1Switch = 0;
        @SerializedName("schedule.1.state")
        @Expose
        public String schedule1State;
        @SerializedName("schedule.1.rules.list")
        @Expose
        public String schedule1Rules;
        @SerializedName("schedule.2.state.switch")
        @Expose
        public int schedule2Switch = 0;
        @SerializedName("schedule.2.state")
        @Expose
        public String schedule2State;
        @SerializedName("schedule.2.rules.list")
        @Expose
        public String schedule2Rules;
        @SerializedName("schedule.3.state.switch")
        @Expose
        public int schedule3Switch = 0;
        @SerializedName("schedule.3.state")
        @Expose
        public String schedule3State;
        @SerializedName("schedule.3.rules.list")
        @Expose
        public String schedule3Rules;
        @SerializedName("schedule.4.state.switch")
        @Expose
        public int schedule4Switch = 0;
        @SerializedName("schedule.4.state")
        @Expose
        public String schedule4State;
        @SerializedName("schedule.4.rules.list")
        @Expose
        public String schedule4Rules;
        @SerializedName("schedule.5.state.switch")
        @Expose
        public int schedule5Switch = 0;
        @SerializedName("schedule.5.state")
        @Expose
        public String schedule5State;
        @SerializedName("schedule.5.rules.list")
        @Expose
        public String schedule5Rules;
        /**
         * Slot 6 is the last. Its switch default of 0 is still sent when the slot is unused, while
         * its null strings are left out under Gson's default null handling.
         */
        @SerializedName("schedule.6.state.switch")
        @Expose
        public int schedule6Switch = 0;
        @SerializedName("schedule.6.state")
        @Expose
        public String schedule6State;
        @SerializedName("schedule.6.rules.list")
        @Expose
        public String schedule6Rules;
    }
}
