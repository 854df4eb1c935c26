/*
 * Gson model of a "basic" JSON object holding a name and password, which the two setters fill in
 * before serialization.
 */
package app.config;

import android.util.Base64;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import api.model.DeviceInfo;

public class BasicConfig {
    @SerializedName("basic")
    @Expose
    public Basic basic = new Basic();
    public DeviceInfo extra;

    public void setPassword(String strPassword) {
        // Stores Base64 of the string's default-charset bytes, with NO_WRAP keeping it on one
        // line; a null argument throws.
        this.basic.password = Base64.encodeToString(strPassword.getBytes(), Base64.NO_WRAP);
    }

    public void setName(String Name) {
        this.basic.name = Name;
    }

	public class Basic {
        @SerializedName("password")
        @Expose
        public String password = "";
        @SerializedName("name")
        @Expose
        public String name = "";
	}
}
