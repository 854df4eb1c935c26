/*
 * Gson model for push settings under "events": per-period budget push toggles plus switch,
 * overtime and reconnect pushes, and an overtime value. All eight ints lack initializers, so a
 * fresh object holds zeros.
 */
package app.config.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PushConfig {
    @Expose
    @SerializedName("events")
    public PushSettings events;

    public class PushSettings {
        @Expose
        @SerializedName("push.enable")
        public int pushEnable;
        @Expose
        @SerializedName("power.budget.day.push")
        public int dayPush;
        @Expose
        @SerializedName("power.budget.week.push")
        public int weekPush;
        @Expose
        @SerializedName("power.budget.month.push")
        public int monthPush;
        @Expose
        @SerializedName("power.switch.push")
        public int switchPush;
        @Expose
        @SerializedName("power.overtime.push")
        public int overtimePush;
        @Expose
        @SerializedName("reconnect.push")
        public int reconnectPush;
        /**
         * A separate key from power.overtime.push above, read into its own int.
         */
        @Expose
        @SerializedName("power.overtime")
        public int overtime;
    }

    /**
     * Creates the section so events is non-null on a new object.
     */
    public PushConfig() {
        this.events = new PushSettings();
    }
}
