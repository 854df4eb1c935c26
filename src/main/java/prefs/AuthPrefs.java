/*
 * Stores login data through SecurePrefs: the username and password are kept encrypted under
 * "user.key" and "parse.key", and a logout flag is kept as a plain int under "logout.key". Reads
 * fall back to an empty string or to 0 when nothing is stored.
 */
package prefs;

import android.content.Context;

import app.secureprefs.SecurePrefs;

public class AuthPrefs {

    public static void setPassword(Context context, String password) {
        SecurePrefs.putEncryptedString(context, "parse.key", password );
    }

    public static String getPassword(Context context) {
        return SecurePrefs.getDecryptedString(context, "parse.key", "");
    }

    public static void setUsername(Context context, String username) {
        SecurePrefs.putEncryptedString(context, "user.key", username );
    }

    public static void clearAll(Context context) {
        // Removes the password and username keys first, then calls SecurePrefs.clearAll for the
        // rest of the store.
        SecurePrefs.removeKeys(context, "parse.key", "user.key");
        SecurePrefs.clearAll(context );
    }

    public static void removePassword(Context context) {
        SecurePrefs.removeKeys(context, "parse.key" );
    }

    public static String getUsername(Context context) {
        return SecurePrefs.getDecryptedString(context, "user.key", "");
    }

    public static void setLogoutFlag(Context context, int value) {
        SecurePrefs.putInt(context, "logout.key", value );
    }

    public static int getLogoutFlag(Context context) {
        // Returns 0 when no flag has been stored yet.
        return SecurePrefs.getInt(context, "logout.key", 0);
    }
}
