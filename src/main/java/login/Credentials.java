/*
 * Holds a username, password and time string as plain fields that Gson can map, each exposed and
 * bound to a JSON key of the same name. The getters and setters read and write those fields
 * directly.
 */
package login;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import utils.Preconditions;

public class Credentials {

    @Expose
    @SerializedName("username")
    private String username;

    @Expose
    @SerializedName("password")
    private String password;

    @Expose
    @SerializedName("time")
    private String time;

    @Override
    public String toString() {
        // Builds the text through Preconditions.toStringHelper, adding all three fields under
        // their own names.
        return Preconditions.toStringHelper(this)
                .add("username", username)
                .add("password", password)
                .add("time", time)
                .toString();
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String str) {
        username = str;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String str) {
        password = str;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String str) {
        time = str;
    }
}
