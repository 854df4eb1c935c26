/*
 * Gson model of a device's reported state, split into three JSON objects. "storage" holds energy
 * totals per day, week and month. "status" holds the system time, switch state and live current
 * and wattage. "events" holds over-current and over-wattage records and budget settings. Every key
 * is a flat dotted string matched whole, so power.energy.day names one field rather than a nested
 * path.
 */
package app.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceState {
    @SerializedName("storage")
	@Expose
	public Storage storage = new Storage();
    @SerializedName("status")
    @Expose
    public Status status = new Status();
    @SerializedName("events")
    @Expose
    public Events events = new Events();

    /**
     * Gson calls a no-arg constructor when one exists, so sections absent from the parsed JSON
     * keep the non-null defaults from the field initializers.
     */
    public DeviceState() {

    }

    public class Storage {
        @SerializedName("power.energy.day")
        @Expose
        public double energyDay = 0;
        @SerializedName("power.energy.week")
        @Expose
        public double energyWeek = 0;
        @SerializedName("power.energy.month")
        @Expose
        public double energyMonth = 0;
    }

    /**
     * Time fields stay plain strings, so any date parsing is left to the reader; an absent value
     * leaves them null, unlike the zeroed numbers.
     */
    public class Status {
        @SerializedName("systemtime")
        @Expose
        public String systemTime;
        @SerializedName("power.last.toggle.time")
        @Expose
        public String lastToggleTime;
        @SerializedName("power.switch")
        @Expose
        public int switchState = 0;
        @SerializedName("power.current.ampere")
        @Expose
        public float ampere = 0;
        @SerializedName("power.current.watt")
        @Expose
        public float watt = 0;
        @SerializedName("power.nexttoggle")
        @Expose
        public int nextToggle = 0;
    }

    /**
     * Each over-limit pair keeps the measured value next to its time string. The notify flags are
     * set to 0 explicitly, while the push flags have no initializer and start at Java's int
     * default, which is also 0.
     */
    public class Events {
        @SerializedName("power.occur.over.a.value")
        @Expose
        public double occurOverAValue = 0;
        @SerializedName("power.occur.over.a.time")
        @Expose
        public String occurOverATime;
        @SerializedName("power.occur.over.w.value")
        @Expose
        public double occurOverWValue = 0;
        @SerializedName("power.occur.over.w.time")
        @Expose
        public String occurOverWTime;
        @SerializedName("power.budget.unitprice")
        @Expose
        public double budgetUnitPrice = 0;
        @SerializedName("power.budget.day.notify")
        @Expose
        public int budgetDayNotify = 0;
        @SerializedName("power.budget.week.notify")
        @Expose
        public int budgetWeekNotify = 0;
        @SerializedName("power.budget.month.notify")
        @Expose
        public int budgetMonthNotify = 0;
        @SerializedName("power.budget.day.push")
        @Expose
        public int budgetDayPush;
        @SerializedName("power.budget.week.push")
        @Expose
        public int budgetWeekPush;
        @SerializedName("power.budget.month.push")
        @Expose
        public int budgetMonthPush;
    }
}
