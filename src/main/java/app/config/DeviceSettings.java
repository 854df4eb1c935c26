/*
 * Gson-mapped device settings split into three nested sections under the basic, events and storage
 * keys. The constructor creates all three, so a newly built instance has no null section.
 * @SerializedName ties each field to its dotted JSON key. Int fields without an initializer
 * default to 0 and String fields to null.
 */
package app.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceSettings {

    @Expose
    @SerializedName("basic")
    public ProduceConfig basic;
    @Expose
    @SerializedName("events")
    public EventsConfig events;
    @Expose
    @SerializedName("storage")
    public StorageConfig storage;

    /**
     * Each section is a non-static inner class, so it can only be created through an enclosing
     * instance, which this constructor supplies.
     */
    public DeviceSettings() {
        basic = new ProduceConfig();
        events = new EventsConfig();
        storage = new StorageConfig();
    }

    public class ProduceConfig {
        @Expose
        @SerializedName("produce.country.code")
        public int countryCode = 0;
    }

    /**
     * Budget fields come as day, week and month triples for push, notify, enable and upper limit,
     * each following a key pattern such as power.budget.day.push. The over.w and over.a limits and
     * the unit price are single values.
     */
    public class EventsConfig {
        @Expose
        @SerializedName("push.enable")
        public int pushEnable;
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
        @SerializedName("power.over.a.upperlimit")
        public double overAUpperLimit = 0;
        @Expose
        @SerializedName("power.budget.unitprice")
        public double unitPrice = 0;
    }

    /**
     * Holds only an SMTP username and one notify flag; NotifyConfig.SmtpConfig carries the full
     * smtp key set, including these two.
     */
    public class StorageConfig {
        @Expose
        @SerializedName("smtp.username")
        public String smtpUsername;
        @Expose
        @SerializedName("smtp.notify.enable")
        public int smtpNotifyEnable = 0;
    }
}
