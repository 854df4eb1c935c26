/*
 * Logs the message at error level under the tag only when the caller's debug flag is true.
 */
package app.util2;

import android.util.Log;

public class LogUtil {

    public static void logIfDebug(String tag, String str, boolean isDebug) {
        if (isDebug)
            Log.e(tag, str);
    }
}
