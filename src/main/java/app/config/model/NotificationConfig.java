/*
 * Gson model for notification settings. "events" holds push toggles and per-period budget notify
 * flags, enable flags and upper limits; "storage" holds the SMTP notify toggle. Dotted keys such
 * as "power.budget.day.upperlimit" are single field names inside their section, not nested paths.
 * Several keys also appear in PushConfig and SettingsConfig, so the same JSON fields map into
 * those models too.
 */
package app.config.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NotificationConfig {
    @Expose
    @SerializedName("events")
    public NotifyPushSettings events;
    @Expose
    @SerializedName("storage")
    public SmtpNotifyConfig storage;

    /**
     * Inner (non-static) class, so instances are made through an enclosing NotificationConfig, as
     * the constructor does.
     */
    public class NotifyPushSettings {
        /**
         * The four push ints have no initializer, but Java still starts them at 0 like the
         * explicitly zeroed fields below.
         */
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
        @SerializedName("power.budget.day.notify")
        public int dayNotify = 0;
        @Expose
        @SerializedName("power.budget.week.notify")
        public int weekNotify = 0;
        @Expose
        @SerializedName("power.budget.month.notify")
        public int monthNotify = 0;
        @Expose
        @SerializedName("power.budget.day.enable")
        public int dayEnable = 0;
        @Expose
        @SerializedName("power.budget.week.enable")
        public int weekEnable = 0;
        @Expose
        @SerializedName("power.budget.month.enable")
        public int monthEnable = 0;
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

    public class SmtpNotifyConfig {
        @Expose
        @SerializedName("smtp.notify.enable")
        public int smtpNotifyEnable = 0;
    }

    /**
     * Builds both sections so a default object serializes with every field at zero or 0.0.
     */
    public NotificationConfig() {
        this.events = new NotifyPushSettings();
        this.storage = new SmtpNotifyConfig();
    }
}
