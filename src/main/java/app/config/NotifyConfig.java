/*
 * Gson-mapped notification settings: budget notify flags and upper limits under events, and SMTP
 * mail settings under storage. The constructor creates both sections. Every field has an
 * initializer, so a new instance holds 0 for numbers and empty text for strings, with no nulls.
 * Keys reuse the dotted names found in DeviceSettings and PowerSettings, so the same JSON key
 * fills the matching field in whichever class parses it.
 */
package app.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NotifyConfig {

    @Expose
    @SerializedName("events")
    public BudgetEvents events;
    @Expose
    @SerializedName("storage")
    public SmtpConfig storage;

    public NotifyConfig() {
        events = new BudgetEvents();
        storage = new SmtpConfig();
    }

    /**
     * Adds reconnect.notify to the day, week and month budget flags and limits; this section has
     * no push or enable keys.
     */
    public class BudgetEvents {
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
        @SerializedName("reconnect.notify")
        public int reconnectNotify = 0;
        @Expose
        @SerializedName("power.budget.day.upperlimit")
        public double dayBudgetUpperLimit = 0;
        @Expose
        @SerializedName("power.budget.week.upperlimit")
        public double weekBudgetUpperLimit = 0;
        @Expose
        @SerializedName("power.budget.month.upperlimit")
        public double monthBudgetUpperLimit = 0;
    }

    /**
     * Port uses 0 as its unset value. useSsl, auth and every notify field are ints rather than
     * booleans, so the JSON carries them as numbers.
     */
    public class SmtpConfig {
        @Expose
        @SerializedName("smtp.server")
        public String server = "";
        @Expose
        @SerializedName("smtp.port")
        public int port = 0;
        @Expose
        @SerializedName("smtp.rcpt")
        public String recipient = "";
        @Expose
        @SerializedName("smtp.retn")
        public String returnAddress = "";
        @Expose
        @SerializedName("smtp.usessl")
        public int useSsl = 0;
        @Expose
        @SerializedName("smtp.auth")
        public int auth = 0;
        @Expose
        @SerializedName("smtp.username")
        public String username = "";
        @Expose
        @SerializedName("smtp.password")
        public String password = "";
        @Expose
        @SerializedName("smtp.notify.enable")
        public int notifyEnable = 0;
        @Expose
        @SerializedName("smtp.toggle.notify.enable")
        public int toggleNotifyEnable = 0;
        @Expose
        @SerializedName("smtp.report.day.notify.enable")
        public int reportDayNotifyEnable = 0;
        @Expose
        @SerializedName("smtp.report.week.notify.enable")
        public int reportWeekNotifyEnable = 0;
        @Expose
        @SerializedName("smtp.report.month.notify.enable")
        public int reportMonthNotifyEnable = 0;
    }
}
