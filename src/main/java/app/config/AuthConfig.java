/*
 * Gson-mapped username and password nested under the basic key; the constructor creates that
 * section, but both strings stay null until set or parsed.
 */
package app.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AuthConfig {

    @Expose
    @SerializedName("basic")
    public LoginConfig basic;

    public AuthConfig() {
        basic = new LoginConfig();
    }

    public class LoginConfig {
        @Expose
        @SerializedName("username")
        public String username;
        @Expose
        @SerializedName("password")
        public String password;
    }
}
