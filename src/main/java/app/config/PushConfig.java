/*
 * Gson model of an "events" object of push-notification flags: a master enable, per-period budget
 * push flags, switch, overtime and reconnect push flags, plus an overtime entry. None has an
 * initializer, so any unset one serializes as 0.
 */
package app.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PushConfig {
    @SerializedName("events")
    @Expose
    public PushSettings events = new PushSettings();

    public class PushSettings {
        @SerializedName("push.enable")
        @Expose
        public int pushEnable;
        @SerializedName("power.budget.day.push")
        @Expose
        public int budgetDayPush;
        @SerializedName("power.budget.week.push")
        @Expose
        public int budgetWeekPush;
        @SerializedName("power.budget.month.push")
        @Expose
        public int budgetMonthPush;
        @SerializedName("power.switch.push")
        @Expose
        public int switchPush;
        @SerializedName("power.overtime.push")
        @Expose
        public int overtimePush;
        @SerializedName("reconnect.push")
        @Expose
        public int reconnectPush;
        /**
         * power.overtime is read alongside power.overtime.push, but the two keys are separate
         * fields.
         */
        @SerializedName("power.overtime")
        @Expose
        public int overtime;
    }
}
