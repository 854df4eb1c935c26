/*
 * Exercises AuthPrefs against the Robolectric application's preferences. The tests cover a login
 * written and read back, the values read when nothing is stored, and removePassword against
 * clearAll. A last test covers EmailValidator's accept and reject cases.
 */
package prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import app.secureprefs.SecurePrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The saved login that decides, at start, between the login page and the device list. */
@RunWith(RobolectricTestRunner.class)
public class AuthPrefsTest {

    /**
     * Robolectric gives each test a fresh application, so each test starts with empty preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loginIsStoredEncryptedAndReadBack() {
        AuthPrefs.setUsername(context, "user@mail.example");
        AuthPrefs.setPassword(context, "secret");
        assertEquals("user@mail.example", AuthPrefs.getUsername(context));
        assertEquals("secret", AuthPrefs.getPassword(context));
        // Reads the raw string under parse.key straight from the default preferences; it must not
        // equal the plain password.
        String stored = PreferenceManager.getDefaultSharedPreferences(context).getString("parse.key", null);
        assertNotEquals("secret", stored);
    }

    @Test
    public void missingValuesReadBackEmpty() {
        // Unset values read back as an empty string for text and 0 for the logout flag, not as
        // null.
        assertEquals("", AuthPrefs.getUsername(context));
        assertEquals("", AuthPrefs.getPassword(context));
        assertEquals(0, AuthPrefs.getLogoutFlag(context));
    }

    @Test
    public void removePasswordKeepsUsernameAndClearAllWipesEverything() {
        AuthPrefs.setUsername(context, "u@mail.example");
        AuthPrefs.setPassword(context, "pw");
        AuthPrefs.setLogoutFlag(context, 1);
        // Only the password goes; the username and the logout flag set just before must survive.
        AuthPrefs.removePassword(context);
        assertEquals("", AuthPrefs.getPassword(context));
        assertEquals("u@mail.example", AuthPrefs.getUsername(context));
        assertEquals(1, AuthPrefs.getLogoutFlag(context));

        // Stored straight through SecurePrefs, not AuthPrefs, to show that clearAll wipes more
        // than the login keys.
        SecurePrefs.putEncryptedInt(context, "sound", 3);
        AuthPrefs.clearAll(context);
        assertEquals("", AuthPrefs.getUsername(context));
        assertEquals(0, AuthPrefs.getLogoutFlag(context));
        // A missing encrypted int reads back as 0, which is what shows the value is gone.
        assertEquals(0, SecurePrefs.getEncryptedInt(context, "sound"));
    }

    @Test
    public void emailCheckUsedBySignUp() {
        assertTrue(EmailValidator.isValidEmail("someone@mail.example"));
        assertFalse(EmailValidator.isValidEmail("someone@"));
        assertFalse(EmailValidator.isValidEmail(""));
        // A null address is rejected with false rather than throwing.
        assertFalse(EmailValidator.isValidEmail(null));
    }
}
