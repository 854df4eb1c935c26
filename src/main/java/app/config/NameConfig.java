/*
 * Gson-mapped holder for a single name under basic.name; unlike the auth strings, it starts as an
 * empty string rather than null.
 */
package app.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NameConfig {

    @Expose
    @SerializedName("basic")
    public BasicConfig basic;

    public NameConfig() {
        basic = new BasicConfig();
    }

    public class BasicConfig {
        @Expose
        @SerializedName("name")
        public String name = "";
    }
}
