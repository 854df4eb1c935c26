/*
 * Returns true only for a non-empty sequence that fully matches Android's built-in email address
 * pattern.
 */
package prefs;

import android.text.TextUtils;
import android.util.Patterns;

public class EmailValidator {

    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

}
