/*
 * Gson model whose @Expose fields map to dotted wire keys: an "events" object with a single int
 * and a "storage" object holding the SMTP settings. Both objects are created along with the model,
 * so neither is null before any parsing fills them.
 */
package legacy;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Mail settings of a plug without a meter (SP-1101W): the SMTP keys of app.config.NotifyConfig
 * with the mail and toggle switches, and only the reconnect alarm among the events.
 */
public class LegacyMailData {
    @Expose
    @SerializedName("events")
    public Events events = new Events();

    /**
     * The SMTP block travels under the key "storage", not under a mail-specific name.
     */
    @Expose
    @SerializedName("storage")
    public Settings settings = new Settings();

    public class Events {
        @Expose
        @SerializedName("reconnect.notify")
        public int reconnectNotify = 0;
    }

    public class Settings {
        @Expose
        @SerializedName("smtp.notify.enable")
        public int notifyEnable = 0;
        @Expose
        @SerializedName("smtp.toggle.notify.enable")
        public int toggleNotifyEnable = 0;
        /**
         * Text fields start empty and numbers at 0, which is what is serialized for anything never
         * set.
         */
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
    }
}
