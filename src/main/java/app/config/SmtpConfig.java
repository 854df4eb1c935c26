/*
 * Gson model of mail-server settings under "storage": server host, port, recipient, return
 * address, SSL and auth flags, username and password. Strings default to empty and numbers to 0,
 * so a fresh object serializes every key.
 */
package app.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SmtpConfig {
    @SerializedName("storage")
    @Expose
    public Storage storage = new Storage();

    public class Storage {
        @SerializedName("smtp.server")
        @Expose
        public String smtpServer = "";
        @SerializedName("smtp.port")
        @Expose
        public int smtpPort = 0;
        @SerializedName("smtp.rcpt")
        @Expose
        public String smtpRecipient = "";
        @SerializedName("smtp.retn")
        @Expose
        public String smtpReturnAddress = "";
        /**
         * usessl and auth are integer flags rather than booleans, matching the numeric form in the
         * JSON.
         */
        @SerializedName("smtp.usessl")
        @Expose
        public int smtpUseSsl = 0;
        @SerializedName("smtp.auth")
        @Expose
        public int smtpAuth = 0;
        @SerializedName("smtp.username")
        @Expose
        public String smtpUsername = "";
        @SerializedName("smtp.password")
        @Expose
        public String smtpPassword = "";
    }
}
