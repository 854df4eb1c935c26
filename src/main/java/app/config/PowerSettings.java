/*
 * Gson-mapped snapshot of a power device with four nested sections, keyed status, basic, storage
 * and events, all created by the constructor so none starts null. Status holds live readings and
 * toggle state, basic holds firmware and length limits, storage holds accumulated energy, and
 * events holds budget and over-limit settings plus the times when the limits were crossed. Time
 * fields are plain Strings that stay null until filled; no date format is parsed here.
 */
package app.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PowerSettings {

    @Expose
    @SerializedName("status")
    public PowerStatus status;
    @Expose
    @SerializedName("basic")
    public BasicInfo basic;
    @Expose
    @SerializedName("storage")
    public EnergyStats storage;
    @Expose
    @SerializedName("events")
    public PowerEvents events;

    public PowerSettings() {
        status = new PowerStatus();
        basic = new BasicInfo();
        storage = new EnergyStats();
        events = new PowerEvents();
    }

    /**
     * Ampere and watt readings are floats while energy and limit fields are doubles, so values
     * moved between them can lose precision.
     */
    public class PowerStatus {
        /**
         * systemTime and lastToggleTime have no initializer and stay null when the JSON omits
         * them, whereas the numeric fields fall back to 0.
         */
        @Expose
        @SerializedName("systemtime")
        public String systemTime;
        @Expose
        @SerializedName("power.switch")
        public int powerSwitch = 0;
        @Expose
        @SerializedName("power.current.ampere")
        public float currentAmpere = 0f;
        @Expose
        @SerializedName("power.current.watt")
        public float currentWatt = 0f;
        @Expose
        @SerializedName("power.nexttoggle")
        public int nextToggle = 0;
        @Expose
        @SerializedName("power.last.toggle.time")
        public String lastToggleTime;
    }

    public class BasicInfo {
        @Expose
        @SerializedName("fwversion")
        public String firmwareVersion = "";
        /**
         * Both max-length values stay 0 when the JSON omits them, so 0 cannot be told apart from a
         * missing key.
         */
        @Expose
        @SerializedName("name.maxlen")
        public int nameMaxLength = 0;
        @Expose
        @SerializedName("password.maxlen")
        public int passwordMaxLength = 0;
    }

    public class EnergyStats {
        @Expose
        @SerializedName("power.energy.day")
        public double energyDay = 0;
        @Expose
        @SerializedName("power.energy.week")
        public double energyWeek = 0;
        @Expose
        @SerializedName("power.energy.month")
        public double energyMonth = 0;
    }

    /**
     * Mirrors DeviceSettings.EventsConfig key for key except push.enable. It adds two occur-time
     * Strings, one beside each over-limit threshold. The three push flags have no initializer and
     * default to 0.
     */
    public class PowerEvents {
        @Expose
        @SerializedName("power.budget.day.push")
        public int dayBudgetPush;
        @Expose
        @SerializedName("power.budget.week.push")
        public int weekBudgetPush;
        @Expose
        @SerializedName("power.budget.month.push")
        public int monthBudgetPush;
        @Expose
        @SerializedName("power.budget.day.notify")
        public int dayBudgetNotify = 0;
        @Expose
        @SerializedName("power.budget.week.notify")
        public int weekBudgetNotify = 0;
        @Expose
        @SerializedName("power.budget.month.notify")
        public int monthBudgetNotify = 0;
        @Expose
        @SerializedName("power.budget.day.enable")
        public int dayBudgetEnable = 0;
        @Expose
        @SerializedName("power.budget.week.enable")
        public int weekBudgetEnable = 0;
        @Expose
        @SerializedName("power.budget.month.enable")
        public int monthBudgetEnable = 0;
        @Expose
        @SerializedName("power.budget.day.upperlimit")
        public double dayBudgetUpperLimit = 0;
        @Expose
        @SerializedName("power.budget.week.upperlimit")
        public double weekBudgetUpperLimit = 0;
        @Expose
        @SerializedName("power.budget.month.upperlimit")
        public double monthBudgetUpperLimit = 0;
        @Expose
        @SerializedName("power.over.w.upperlimit")
        public double overWUpperLimit = 0;
        @Expose
        @SerializedName("power.occur.over.w.time")
        public String overWOccurTime;
        @Expose
        @SerializedName("power.over.a.upperlimit")
        public double overAUpperLimit = 0;
        @Expose
        @SerializedName("power.occur.over.a.time")
        public String overAOccurTime;
        @Expose
        @SerializedName("power.budget.unitprice")
        public double unitPrice = 0;
    }
}
