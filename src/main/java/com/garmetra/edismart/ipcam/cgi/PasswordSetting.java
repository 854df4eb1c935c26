package com.garmetra.edismart.ipcam.cgi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the "set" that changes the camera's login password.
 */
public class PasswordSetting {
    @Expose
    @SerializedName("system")
    private Account account = new Account();

    public void setPassword(String password) {
        account.password = password;
    }

    private static class Account {
        @Expose
        @SerializedName("password")
        private String password;
    }
}
