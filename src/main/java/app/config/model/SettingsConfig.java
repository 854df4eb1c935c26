/*
 * Gson model for settings with two sections. "events" holds per-period budget notify flags, upper
 * limits and a reconnect notify flag. "storage" holds SMTP server, account, port, TLS, auth and
 * report-notification settings. Keys are flat dotted names inside each section.
 */
package app.config.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SettingsConfig {
    @Expose
    @SerializedName("events")
    public BudgetConfig events;
    @Expose
    @SerializedName("storage")
    public SmtpConfig storage;

    /**
     * Shares the notify and upper-limit keys with NotificationConfig's events section and adds
     * reconnect.notify, with none of the push or enable keys.
     */
    public class BudgetConfig {
        @Expose
        @SerializedName("power.budget.day.notify")
        public int dayNotify = 0;
        @Expose
        @SerializedName("power.budget.week.notify")
        public int weekNotify = 0;
        @Expose
        @SerializedName("power.budget.month.notify")
        public int monthNotify = 0;
        @Expose
        @SerializedName("reconnect.notify")
        public int reconnectNotify = 0;
        @Expose
        @SerializedName("power.budget.day.upperlimit")
        public double dayUpperLimit = 0.0d;
        @Expose
        @SerializedName("power.budget.week.upperlimit")
        public double weekUpperLimit = 0.0d;
        @Expose
        @SerializedName("power.budget.month.upperlimit")
        public double monthUpperLimit = 0.0d;
    }

    /**
     * SMTP section: its string fields start null on construction and its int flags and port start
     * at 0.
     */
    public class SmtpConfig {
        @Expose
        @SerializedName("smtp.server")
        public String server;
        @Expose
        @SerializedName("smtp.rcpt")
        public String recipient;
        @Expose
        @SerializedName("smtp.retn")
        public String returnAddress;
        @Expose
        @SerializedName("smtp.username")
        public String username;
        @Expose
        @SerializedName("smtp.password")
        public String password;
        @Expose
        @SerializedName("smtp.port")
        public int port = 0;
        @Expose
        @SerializedName("smtp.usessl")
        public int useSsl = 0;
        @Expose
        @SerializedName("smtp.auth")
        public int auth = 0;
        /**
         * The same key is mapped as smtpNotifyEnable in NotificationConfig's storage section.
         */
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

    /**
     * Creates both sections so neither is null on a new object.
     */
    public SettingsConfig() {
        this.events = new BudgetConfig();
        this.storage = new SmtpConfig();
    }
}
